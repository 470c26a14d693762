import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Level 0 and the scripted stages of Controller, played through the game's own classes. */
@RunWith(MidletRunner.class)
public class StagesTest {
    private Game game;
    private GameCanvas c;
    /**
     * Sorted, so a failure lists the stages seen in order.
     */
    private final Set<Integer> seen = new TreeSet<Integer>();
    /**
     * Every message shown, in order and with repeats, so the intro order can be checked.
     */
    private final List<Object> texts = new ArrayList<Object>();

    @Test
    public void everyStageOfTheLevelRunsToItsEnd() throws Exception {
        newGame();
        settle();
        // the intro (stage 10) shows its texts 55 to 62 in order, each once
        int first = texts.indexOf(GameCanvas.getString(55));
        // Nine entries: the eight intro texts plus the pistol's label.
        List<Object> intro = new ArrayList<Object>(texts.subList(first, first + 9));
        intro.remove(5);                 // the pistol's label between 59 and 60
        for (int i = 0; i < 8; i++) {
            assertEquals(GameCanvas.getString(55 + i), intro.get(i));
        }
        at(30, 33);                      // hall: 50
        at(31, 19);
        act(3, 0);
        code("RAVEN");                   // 40
        at(32, 11);
        act(3, 0);                       // cable
        at(29, 12);
        act(3, 0);                       // 120
        act(3, 0);                       // 150 to the cave
        at(39, 5);
        act(3, 0);                       // green key
        at(35, 5);
        act(3, 0);                       // lift key
        at(36, 9);
        act(7, 0);                       // 160 back
        at(22, 24);
        act(3, 0);                       // 100, item 40
        act(3, 0);                       // 100, empty
        at(4, 31);
        act(7, 0);                       // fuse
        at(10, 23);
        act(7, 0);                       // red key
        for (int slot = 0; slot < 3; slot++) {
            at(3 + slot, 17);
            act(3, 20);                  // 250, 260, 270
            act(3, 0);                   // 220, 230, 240
        }
        at(40, 24);
        act(1, 0);                       // east door: 70
        at(46, 21);                      // 80
        at(50, 16);
        act(3, 0);                       // map
        at(52, 24);
        act(1, 0);                       // 170 for hero A: a message
        // The items go to hero B with both ownedCounts kept in step with the flags.
        moveItem(13);
        moveItem(14);
        // Hero B is put beside the barrier by hand, and switchSide(2) makes it the hero that acts.
        c.sideB.unit.tileX = 52;
        c.sideB.unit.tileY = 25;
        c.switchSide(2);
        act(1, 0);                       // 170, 171, 172: the barrier goes
        c.switchSide(1);
        at(57, 25);
        act(1, 0);                       // gate: 180-182, then 190-192, 90, 20 on entry
        at(63, 29);
        act(3, 23);                      // 200
        act(3, 24);                      // 210
        act(3, 0);                       // 190-192: the lift
        assertTrue(c.sideA.unit.tileX == 58 && c.sideA.unit.tileY == 26 && c.lightsOn);
        at(58, 29);
        act(7, 0);                       // blue key
        at(65, 30);
        act(3, 0);                       // 820
        // Pairs of {x, item}, all on row 17. Item 0 is bare hands.
        int[][] keys = {{5, 21}, {5, 0}, {5, 22}, {4, 22}, {4, 0}, {4, 21}, {3, 22}, {3, 0}, {3, 21}, {3, 0}, {3, 20}};
        for (int i = 0; i < keys.length; i++) {
            at(keys[i][0], 17);
            act(3, keys[i][1]);          // 300, 240, 330, 320, 230, 290, 310, 220, 280, 220, 250
        }
        assertTrue(c.keyIds[0] == -2 && c.markers[97].visible);
        at(6, 9);
        act(3, 0);
        code("2236");                    // 340
        at(6, 7);
        act(3, 0);                       // 800, the boss falls: 999, 731 and a key to the menu
        // Back to the menu (state 1) within 300 frames.
        game.framesUntil("gameState", 1, 300);
        int[] all = {0, 10, 20, 40, 50, 70, 80, 90, 100, 120, 150, 160, 170, 171, 172, 180, 181, 182, 190, 191, 192,
            200, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300, 310, 320, 330, 340, 731, 800, 820, 999};
        for (int i = 0; i < all.length; i++) {
            assertTrue("stage " + all[i] + " in " + seen, seen.contains(new Integer(all[i])));
        }
    }

    @Test
    public void controllerRules() throws Exception {
        newGame();
        Unit a = c.sideA.unit;
        c.clock = 1000;
        call("startFadeOut");
        assertTrue(c.mapLocked && c.fadeTimer == 1 && a.facing == 3);
        c.clock += 100;
        // A tick needs more than 100 ms, so every step below adds 101.
        assertFalse(call("tickFadeOut"));   // 100 ms is not a tick
        for (int i = 0; i < 6; i++) {
            c.clock += 101;
            assertFalse(call("tickFadeOut"));
        }
        c.clock += 101;
        // Seven ticks take fadeTimer from 1 to 8. The map unlocks and the timer goes back to 0.
        assertTrue(call("tickFadeOut"));    // the seventh tick, fadeTimer 8
        assertTrue(!c.mapLocked && c.fadeTimer == 0);
        call("startFadeIn");
        assertTrue(c.fadeTimer == 13 && a.facing == 7);
        c.clock += 101;
        assertTrue(call("tickFadeIn"));    // 14 at once
        call("startFadeIn");
        // Starting from 15, four ticks return false and the fifth returns true.
        c.fadeTimer = 15;
        for (int i = 0; i < 4; i++) {
            c.clock += 101;
            assertFalse(call("tickFadeIn"));
        }
        c.clock += 101;
        assertTrue(call("tickFadeIn") && c.fadeTimer == 0);

        // isAt reads the cell only, also while the unit is walking
        c.setUnitAction(a, 1);
        Method isAt = Controller.class.getDeclaredMethod("isAt", Unit.class, int.class, int.class);
        isAt.setAccessible(true);
        // The unit is mid-step, yet its own cell still counts.
        assertTrue(GameCanvas.isStepping(a) && ((Boolean) isAt.invoke(null, a, new Integer(a.tileX), new Integer(a.tileY))).booleanValue());

        // the sub-state counter: 0 and 3 go to 1, 1 to 0 of the next stage, reset to idle, idle stays
        GameCanvas.currentStage = 170;
        GameCanvas.stageState = 0;
        GameCanvas.advancePhase(false);
        assertEquals(1, GameCanvas.stageState);
        GameCanvas.advancePhase(false);
        assertTrue(GameCanvas.stageState == 0 && GameCanvas.currentStage == 171);
        GameCanvas.stageState = 3;
        GameCanvas.advancePhase(false);
        assertEquals(1, GameCanvas.stageState);
        GameCanvas.advancePhase(true);
        assertTrue(GameCanvas.stageState == 2 && GameCanvas.currentStage == 0);
        GameCanvas.advancePhase(false);
        assertEquals(2, GameCanvas.stageState);
        // a stage Controller does not know answers 0, which ends it
        GameCanvas.currentStage = 173;
        GameCanvas.stageState = 0;
        Controller controller = new Controller(c);
        assertEquals(0, controller.update());

        // the step counter moves on only when its wait is over: stage 80 waits 500 ms, then a message
        GameCanvas.currentStage = 80;
        GameCanvas.stageState = 0;
        controller.update();
        assertTrue(c.markers[94].visible && c.stageStep == 0 && GameCanvas.stageState == 1);
        // Exactly 500 ms is still waiting. The step moves on only at 501.
        c.clock += 500;
        controller.update();
        assertEquals(0, c.stageStep);
        c.clock += 1;
        controller.update();
        assertTrue(c.stageStep == 1 && GameCanvas.screenId == 131);
        c.clock += 5000;
        controller.update();
        // 131 is the message screen that settle() dismisses with fire.
        assertEquals(1, c.stageStep);     // held while the message is open

        // stage 120 started again once its item is taken ends at once: no unit moves, no door
        // slides
        c.hasItem = true;
        c.otherSide.unit.tileX = 29;
        c.otherSide.unit.tileY = 12;
        // With targetX at -1, any walk order given to hero B would show up as a changed target.
        c.otherSide.unit.targetX = -1;
        GameCanvas.currentStage = 120;
        GameCanvas.stageState = 0;
        controller.update();
        assertTrue(GameCanvas.stageState == 2 && c.otherSide.unit.targetX == -1 && c.slidingDoor != 98);
    }

    // ---------------------------------------------------------------- helpers

    private void newGame() {
        game = Game.start().toMainMenu().newGame();
        c = game.canvas;
    }

    private byte[][] board() {
        return (byte[][]) game.get("board");
    }

    /** One frame; notes the stage running and the stages queued. */
    private void frame() {
        game.frame();
        // 0 means the game thread is running. A thrown exception changes it.
        assertEquals("exception at stage " + GameCanvas.currentStage, 0, GameCanvas.threadState);
        seen.add(new Integer(GameCanvas.currentStage));
        GameEvent[] queue = (GameEvent[]) game.get("eventQueue");
        for (int i = 0; i < queue.length; i++) {
            // Type 8 events carry a stage in arg1. Queued stages count as seen too.
            if (queue[i] != null && queue[i].type == 8) {
                seen.add(new Integer(queue[i].arg1));
            }
        }
    }

    /**
     * Frames with fire taps until no stage runs and no event waits; the enemies of the area fall
     * (a fight is not what is tested here), the boss of stage 90 loses its energy.
     */
    private void settle() {
        // Done after 40 idle frames in a row. More than 8000 frames fails as a stage that never
        // ends.
        for (int i = 0, idle = 0; idle < 40; i++) {
            assertTrue("stage " + GameCanvas.currentStage + " does not end", i < 8000);
            // Units 0 and 1 are the heroes and are never felled.
            for (int k = 2; k < 25; k++) {
                Unit u = c.units[k];
                if (u.active && (u.kind == 2 && GameCanvas.stageState == 3 || u.kind != 3 && GameCanvas.stageState == 2)
                        && u.action < 3 && board()[u.tileX][u.tileY] == c.currentArea) {
                    c.setUnitAction(u, 3);
                }
            }
            if (GameCanvas.currentStage == 90 && GameCanvas.stageState == 3) {
                c.itemUnit.energy = 70;
            }
            boolean idleNow = GameCanvas.stageState == 2 && ((Byte) game.get("queueState")).byteValue() == 2
                    && GameCanvas.screenId == 384;
            idle = idleNow ? idle + 1 : 0;
            // The code screen and leaving play both need the caller, so settle() returns without a
            // frame.
            if (GameCanvas.screenId == 137 || game.gameState() != 2) {
                return;
            }
            if (GameCanvas.currentStage == 731 && c.stageStep == 5) {
                // The last step of stage 731 waits for a key.
                game.tap(Game.FIRE);
            }
            if (GameCanvas.screenId == 131) {
                texts.add(game.get("messageText"));
                game.tap(Game.FIRE);
            }
            frame();
        }
    }

    /** Hero A steps in from the next cell: the area's entry runs. */
    private void at(int x, int y) {
        c.playerState.unit.tileX = (byte) x;
        c.playerState.unit.tileY = (byte) y;
        // Without rebuildMap, the moved hero would not count as entering the area.
        c.rebuildMap();
        settle();
    }

    /** Fire on the cell ahead with the item selected (0: bare hands). */
    private void act(int dir, int item) {
        c.playerState.selectedItem = (byte) item;
        GameCanvas.setUnitDirection(c.playerState.unit, dir);
        game.tap(Game.FIRE);
        settle();
    }

    /** Enters the text on the code screen with the keys, then fire. */
    private void code(String text) {
        game.framesUntil("screenId", 137, 20);
        String order = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < text.length(); i++) {
            int n = order.indexOf(text.charAt(i));
            // The wheel wraps through 36 signs. Up to index 18 it is quicker going down, beyond
            // that going up. For example, R (17) takes 17 DOWN taps and 2 (28) takes 8 UP taps.
            for (int k = 0; k < (n <= 18 ? n : 36 - n); k++) {
                game.tap(n <= 18 ? Game.DOWN : Game.UP);
            }
            // RIGHT moves to the next position of the code.
            game.tap(Game.RIGHT);
        }
        assertEquals(text, game.get("codeBuffer").toString());
        game.tap(Game.FIRE);
        settle();
    }

    private void moveItem(int item) {
        c.sideA.slots[item].owned = false;
        c.sideA.ownedCount--;
        c.sideB.slots[item].owned = true;
        c.sideB.ownedCount++;
    }

    private boolean call(String name) throws Exception {
        Method m = Controller.class.getDeclaredMethod(name);
        m.setAccessible(true);
        Object r = m.invoke(null);
        // The methods are static and take no arguments. A void or non-Boolean result counts as
        // false.
        return r instanceof Boolean && ((Boolean) r).booleanValue();
    }
}
