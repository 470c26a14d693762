import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test harness for tests run by {@link MidletRunner}: starts GloftRESE as the emulator does and
 * drives its GameCanvas one frame at a time on the test thread.
 *
 * <pre>
 * Game game = Game.start();
 * game.framesUntil("gameState", 3, 200);
 * game.tap(Game.FIRE);
 * int screen = GameCanvas.screenId;   // package-private and public fields directly
 * </pre>
 */
final class Game {
    /** MIDP key codes. Digits are '0'..'9'. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final GloftRESE midlet;
    final GameCanvas canvas;
    /** The off-screen image every frame is painted into. */
    final Image screen = Image.createImage(128, 128);
    /**
     * One Graphics is made once and reused for every frame's paint.
     */
    private final Graphics graphics = screen.getGraphics();
    /** Virtual milliseconds per frame: GameCanvas.frameIntervalMs, as its run loop sleeps. */
    final int frameMs;

    private Game() {
        midlet = MidletRunner.startMidlet(GloftRESE.class);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        // Read by reflection so that virtual time advances the same amount as one pass of the
        // game's loop.
        frameMs = ((Integer) get("frameIntervalMs")).intValue();
    }

    /** new GloftRESE(), startApp(); the canvas is shown and its thread parked. */
    static Game start() {
        return new Game();
    }

    /** One frame: frameMs of virtual time, posted events, then GameCanvas.paint (input, update, draw). */
    Game frame() {
        // Time advances before events are pumped and the canvas is painted, so timers due in this
        // frame fire in it.
        MidletRunner.advance(frameMs);
        MidletRunner.pumpEvents();
        canvas.paint(graphics);
        return this;
    }

    Game frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
        return this;
    }

    /** Paints frames until the GameCanvas field equals value; fails after max frames. */
    Game framesUntil(String field, Object value, int max) {
        // Compares boxed objects: value must have the field's boxed type, or it never matches
        // (Integer 2 never equals Byte 2).
        for (int i = 0; !value.equals(get(field)); i++) {
            // Checked before each frame, so no frame is painted if the field already matches, and
            // at most max are painted.
            if (i == max) {
                throw new AssertionError(field + " is " + get(field) + ", not " + value + ", after " + max + " frames");
            }
            frame();
        }
        return this;
    }

    Game press(int keyCode) {
        canvas.keyPressed(keyCode);
        return this;
    }

    Game release(int keyCode) {
        canvas.keyReleased(keyCode);
        return this;
    }

    /** Press, one frame, release, one frame: the game sees both the key going down and coming up. */
    Game tap(int keyCode) {
        return press(keyCode).frame().release(keyCode).frame();
    }

    /** Any GameCanvas field, private or static included. */
    Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            // Needed for private fields; for a static field the canvas argument is ignored.
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new IllegalArgumentException("GameCanvas." + name, e);
        }
    }

    int gameState() {
        return ((Integer) get("gameState")).intValue();
    }

    /** Answers the sound question (No) and the key prompt: the main menu, New game selected. */
    Game toMainMenu() {
        // One frame after the dialog shows, before the first key is sent.
        framesUntil("dialogVisible", Boolean.TRUE, 300).frame();
        tap(FIRE).framesUntil("waitingForKey", Boolean.TRUE, 100);
        return tap(FIRE).frames(3);
    }

    /** From the main menu, New game: level 0 loaded, gameState 2. */
    Game newGame() {
        // Boxed as Integer to match the int field gameState.
        return tap(FIRE).framesUntil("gameState", new Integer(2), 40);
    }

    /**
     * Closes stage 0's two messages with fire, then skips the intro with the left soft key (only
     * while a stage runs: otherwise the key pauses): free roam.
     */
    Game toFreeRoam() {
        for (int i = 0; i < 2; i++) {
            framesUntil("screenId", new Integer(131), 100).tap(FIRE);
        }
        for (int i = 0; !roaming(); i++) {
            if (i == 100) {
                throw new AssertionError("no free roam after the intro");
            }
            // Left soft is sent only while a stage other than 0 runs; at any other time it would
            // pause the game.
            if (GameCanvas.stageState == 1 && GameCanvas.currentStage != 0) {
                tap(LEFT_SOFT);
            } else {
                frame();
            }
        }
        return this;
    }

    /** No stage runs, no event waits, screen 384. */
    boolean roaming() {
        // queueState is a byte field, so get returns a Byte.
        return GameCanvas.stageState == 2 && ((Byte) get("queueState")).byteValue() == 2 && GameCanvas.screenId == 384;
    }
}
