/*
 * Stand-in for the phone maker's sound API (com.nokia.mid.sound.Sound), a device API that no
 * registry serves. It holds the members the game calls and keeps the tune and the playing state,
 * but makes no noise: the emulator has no tone player for this format.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int type;
    private int loops;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException("no sound data");
        }
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        this.loops = loops;
    }

    public void stop() {
        loops = 0;
    }
}
