/*
 * Stand-in for the phone maker's sound API (com.nokia.mid.sound.Sound), a device API that no
 * registry serves. It holds the members the game calls but makes no noise: the emulator has no
 * tone player for this format.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
