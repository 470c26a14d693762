/*
 * Tests that run in MidletRunner and drive the game through the Game helper: start, main menu, new
 * game, stage 0's messages, the intro and free roam on screen 384. They check the state after each
 * step by reading private fields through game.get, GameCanvas's statics and reflection. The
 * movement tests change the level's arrays (board areas, heights, walls) in place, then call
 * rebuildBlockGrid and refreshCellFlags so the game sees the edits. MidletRunner loads this class
 * afresh for each test, so GameCanvas's statics start new every time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** New game, free roam (screen 384) and the rules a step follows. */
@RunWith(MidletRunner.class)
public class RoamTest {
    /**
     * Set by each test from Game.start(); no state is shared between tests.
     */
    private Game game;
    private GameCanvas canvas;

    @Test
    public void newGameLoadsLevelZeroAndHoldsTheOpeningMessages() {
        game = Game.start().toMainMenu();
        canvas = game.canvas;
        // The main menu opens with the entry whose id is 192 selected, so the following FIRE
        // starts that entry.
        assertEquals(192, ((int[]) game.get("menuItems"))[((Integer) game.get("selectedIndex")).intValue()]);
        game.tap(Game.FIRE).framesUntil("gameState", 8, 5);
        // FIRE leads to gameState 8 with 28 load steps; once gameState 2 is reached, loadStep has
        // reached 28, so every step ran.
        assertEquals(28, ((Integer) game.get("loadStepCount")).intValue());
        game.framesUntil("gameState", 2, 40);
        assertEquals(28, ((Integer) game.get("loadStep")).intValue());
        // the sprite packs /12, /14, /13, /11
        assertNotNull(((Object[]) game.get("unitSprites"))[11]);
        assertNotNull(game.get("heldItemSprites"));
        assertNotNull(((Object[]) game.get("heroSprites"))[1]);
        assertNotNull(((Object[]) game.get("interfaceSprites"))[3]);
        // both heroes on their cells, in an area of the map; the items and stocks of a new game
        Unit a = canvas.units[0];
        Unit b = canvas.units[1];
        assertTrue(a.active && a.tileX == 29 && a.tileY == 47 && a.kind == 0);
        assertTrue(b.active && b.tileX == 30 && b.tileY == 47 && b.kind == 1);
        assertTrue(canvas.currentArea != 0 && board()[29][47] == canvas.currentArea);
        assertTrue(canvas.sideA.slots[0].owned && canvas.sideB.slots[0].owned);
        assertEquals(20, canvas.sideA.counts[1]);

        // stage 0: two messages, each held until fire
        String[] texts = {GameCanvas.getString(47), GameCanvas.getString(48)};
        for (int i = 0; i < 2; i++) {
            // The 50 extra frames show that each message stays on screen 131 until FIRE, rather
            // than closing on a timer.
            game.framesUntil("screenId", 131, 10).frames(50);
            assertEquals(131, GameCanvas.screenId);
            assertEquals(texts[i], game.get("messageText"));
            game.tap(Game.FIRE);
        }
        // then the intro (stage 10); the left soft key skips it up to its item label, then to its end
        game.framesUntil("currentStage", (short) 10, 10).framesUntil("stageState", (byte) 1, 10).tap(Game.LEFT_SOFT);
        assertTrue(GameCanvas.screenId == 131 && GameCanvas.currentStage == 10 && canvas.sideA.slots[2].owned);
        game.tap(Game.LEFT_SOFT);
        assertTrue(GameCanvas.stageState == 2 && GameCanvas.screenId == 384 && GameCanvas.hudVisible);
        assertFalse(((Boolean) game.get("gamePaused")).booleanValue());
    }

    @Test
    public void keyWalksOneCellAndAWallBetweenAreasStops() {
        freeRoam();
        Unit a = canvas.units[0];
        int x = a.tileX;
        int y = a.tileY;
        // Makes the cell above part of the same area and opens the wall between the two cells,
        // using -1 as the open value, as movementRules does.
        board()[x][y - 1] = canvas.currentArea;
        canvas.verticalWalls[x][y] = -1;
        int cameraY = ((Integer) game.get("cameraY")).intValue();
        game.tap(Game.UP).frames(30);
        assertEquals(x, a.tileX);
        assertEquals(y - 1, a.tileY);
        assertEquals(0, a.action);
        // The camera follows the step upward, so cameraY decreases.
        assertTrue(((Integer) game.get("cameraY")).intValue() < cameraY);

        // The next cell up belongs to another area and its wall is set to 0, so the second UP
        // leaves the hero on y - 1.
        board()[x][y - 2] = (byte) (canvas.currentArea + 1);
        canvas.verticalWalls[x][y - 1] = 0;
        game.tap(Game.UP).frames(30);
        assertEquals(y - 1, a.tileY);
    }

    @Test
    public void movementRules() {
        freeRoam();
        Unit a = canvas.units[0];
        Unit b = canvas.units[1];
        byte[][] board = board();
        byte[][] horizontalWalls = (byte[][]) game.get("horizontalWalls");
        byte[][] heights = (byte[][]) game.get("heights");
        byte area = canvas.currentArea;
        // a room of the heroes' area with a floor and no walls: x 25..33, y 38..48; A on (29,47), B on (30,47)
        for (int x = 25; x < 34; x++) {
            for (int y = 38; y < 49; y++) {
                board[x][y] = area;
                heights[x][y] = 0;
                horizontalWalls[x][y] = -1;
                canvas.verticalWalls[x][y] = -1;
            }
        }
        a.tileX = 29;
        a.tileY = 47;
        b.tileX = 30;
        b.tileY = 47;

        // canMove: walls of the block grid from both sides, units, other areas, the map's edge
        horizontalWalls[31][47] = 0;
        b.tileX = 29;
        b.tileY = 46;
        board[30][45] = (byte) (area + 1);
        canvas.rebuildBlockGrid();
        canvas.refreshCellFlags();
        assertFalse(canMove(30, 47, 1, false));
        assertFalse(canMove(31, 47, 5, false));
        assertTrue(canMove(30, 47, 3, false));
        assertFalse(canMove(29, 47, 3, false));
        assertFalse(canMove(30, 46, 3, true));
        assertTrue(canMove(30, 46, 3, false));
        assertFalse(canMove(0, 20, 5, false));
        horizontalWalls[31][47] = -1;
        board[30][45] = area;

        // a step is refused into the partner's cell and into another unit's cell
        game.tap(Game.UP).frames(30);
        assertTrue(a.tileX == 29 && a.tileY == 47 && a.facing == 3);
        b.tileX = 1;
        b.tileY = 0;
        canvas.allocUnit(3, 28, 47, 1);
        game.tap(Game.LEFT).frames(30);
        assertTrue(a.tileX == 29 && a.tileY == 47 && a.facing == 5);
        // Deactivated so that the path finding below sees only the wall.
        canvas.units[2].active = false;

        // path finding: around a wall of the block grid to (29,43)
        for (int x = 27; x < 32; x++) {
            canvas.verticalWalls[x][45] = 0;
        }
        canvas.rebuildBlockGrid();
        canvas.moveActorTo(a, 29, 43);
        for (int i = 0; i < 300 && !(a.tileX == 29 && a.tileY == 43 && a.action == 0); i++) {
            int y = a.tileY;
            game.frame();
            assertFalse(y == 45 && a.tileY == 44 && a.tileX > 26 && a.tileX < 32);
        }
        assertTrue(a.tileX == 29 && a.tileY == 43 && a.action == 0);

        // entering another area fires its links: area n (x 28..30, y 40..42) shows a message
        Object[] paths = (Object[]) game.get("areaLinks");
        Object[] locks = (Object[]) game.get("levelEvents");
        // The new area's index is the old length of areaLinks, so areaLinks[n] holds its links.
        byte n = (byte) paths.length;
        Path[] newPaths = new Path[n + 1];
        GameEvent[] newLocks = new GameEvent[locks.length + 1];
        System.arraycopy(paths, 0, newPaths, 0, n);
        System.arraycopy(locks, 0, newLocks, 0, locks.length);
        GameEvent message = new GameEvent(canvas);
        message.arg1 = -1;
        newLocks[locks.length] = message;
        Path link = new Path(canvas);
        link.linkCount = 1;
        link.links = new PathPoint[] {new PathPoint(canvas)};
        // The link points at the event appended at index locks.length; its requiredEventIndex is
        // -1.
        link.links[0].eventIndex = (short) locks.length;
        link.links[0].requiredEventIndex = -1;
        newPaths[n] = link;
        set("areaLinks", newPaths);
        set("levelEvents", newLocks);
        for (int x = 28; x < 31; x++) {
            for (int y = 40; y < 43; y++) {
                board[x][y] = n;
            }
        }
        // Stepping from y 43 to 42 enters area n, which fires its link: the event is marked
        // triggered and string 248 is shown on screen 131.
        game.tap(Game.UP).framesUntil("screenId", 131, 30);
        assertEquals(42, a.tileY);
        assertEquals(n, canvas.currentArea);
        assertTrue(message.triggered);
        assertEquals(GameCanvas.getString(248), game.get("messageText"));
    }

    /** New game, stage 0's messages closed with fire, the intro skipped with the left soft key: screen 384. */
    private void freeRoam() {
        game = Game.start().toMainMenu().newGame().toFreeRoam();
        canvas = game.canvas;
    }

    private byte[][] board() {
        return (byte[][]) game.get("board");
    }

    /**
     * canMove is private in GameCanvas, so the test calls it through reflection on this test's
     * canvas.
     */
    private boolean canMove(int x, int y, int direction, boolean sameArea) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod("canMove", int.class, int.class, int.class, boolean.class);
            m.setAccessible(true);
            return ((Boolean) m.invoke(canvas, x, y, direction, sameArea)).booleanValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces a private GameCanvas field on the canvas; used to swap in the lengthened link and
     * event arrays.
     */
    private void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
