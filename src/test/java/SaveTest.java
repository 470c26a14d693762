import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause menu, Save, Load, Continue and the records behind them. */
@RunWith(MidletRunner.class)
public class SaveTest {
    /**
     * Ids the game puts in menuItems. choose() finds them by value, so their place in the menu
     * does not matter.
     */
    private static final int RESUME = 9, SAVE = 20, LOAD = 21, QUIT = 23, CONTINUE = 193, NEW_GAME = 192;

    @Test
    public void saveQuitStartAgainAndContinue() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        choose(game, NEW_GAME);
        game.toFreeRoam();
        GameCanvas c = game.canvas;
        // what a player could have done by now: the heroes swapped cells, a scripted actor left
        // on the map, an item and ammunition picked up, a door and the code gate opened, a
        // trigger used, three and a half hours played
        c.allocUnit(0, 30, 47, 5);
        c.allocUnit(1, 29, 47, 1);
        c.allocUnit(3, 20, 40, 3);
        c.sideA.slots[7].owned = true;
        c.sideB.counts[1] = 9;
        Marker[] doors = (Marker[]) game.get("markers");
        c.openDoor(5);
        c.verticalWalls[doors[106].tileX][doors[106].tileY] = -1;
        c.codeAccepted = true;
        c.openDoor(106);
        ((GameEvent[]) game.get("levelEvents"))[0].triggered = true;
        set(game, "hours", new Short((short) 3));
        set(game, "minutes", new Short((short) 25));
        set(game, "minuteMillis", new Integer(40000));

        game.tap(Game.LEFT_SOFT);
        choose(game, SAVE);
        assertEquals(231, game.get("dialogTextId")); // "The game is saved."
        game.tap(Game.FIRE);
        choose(game, QUIT);
        confirm(game);
        // -1 means the game thread has stopped, so the next Game.start() begins a fresh run
        // against the same record stores.
        assertEquals(-1, GameCanvas.threadState);

        game = Game.start();
        game.toMainMenu();
        choose(game, CONTINUE);
        // Continue loads in 28 steps. The game must then reach state 2 within 40 frames.
        assertEquals(28, game.get("loadStepCount"));
        game.framesUntil("gameState", new Integer(2), 40);
        c = game.canvas;
        // A continued game opens paused on the pause menu. Load is offered there because a save
        // now exists.
        assertEquals(Boolean.TRUE, game.get("gamePaused"));
        assertEquals(2, game.get("menuScreen"));
        assertTrue(menu(game).indexOf("," + LOAD + ",") >= 0);
        assertEquals("30,47 29,47", c.sideA.unit.tileX + "," + c.sideA.unit.tileY + " " + c.sideB.unit.tileX + "," + c.sideB.unit.tileY);
        assertEquals("3 20,40", c.units[2].kind + " " + c.units[2].tileX + "," + c.units[2].tileY);
        assertTrue(c.units[2].active && c.sideA.slots[7].owned);
        // The owned counts are not saved. They are rebuilt from the slot flags, which is why sideA
        // has 4 with slot 7 set.
        assertEquals("4 3", c.sideA.ownedCount + " " + c.sideB.ownedCount); // owned counts, from the flags
        assertEquals(9, c.sideB.counts[1]);
        doors = (Marker[]) game.get("markers");
        assertTrue(doors[5].visible && doors[106].visible && c.codeAccepted);
        assertEquals(-1, c.verticalWalls[doors[106].tileX][doors[106].tileY]);
        assertTrue(((GameEvent[]) game.get("levelEvents"))[0].triggered);
        assertEquals("3:25", game.get("hours") + ":" + game.get("minutes"));
        int ms = ((Integer) game.get("minuteMillis")).intValue();
        // The saved 40000 keeps running in the frames after loading, so up to 2000 ms more is
        // allowed.
        assertTrue("minuteMillis " + ms, ms >= 40000 && ms < 42000);

        choose(game, RESUME);
        assertEquals(Boolean.FALSE, game.get("gamePaused"));
        game.frames(3);
        assertEquals(384, GameCanvas.screenId);
    }

    @Test
    public void pauseMenuResumesTheSameMoment() {
        Game game = Game.start();
        game.toMainMenu();
        choose(game, NEW_GAME);
        game.toFreeRoam();
        GameCanvas c = game.canvas;
        // An enemy placed two cells from the heroes. processTurn and one frame are enough to reach
        // screen 900.
        Unit enemy = c.allocUnit(2, 26, 47, 1);
        c.processTurn();
        game.frame();
        assertEquals(900, GameCanvas.screenId);

        game.tap(Game.LEFT_SOFT);
        assertEquals(",9,11,14,20,195,22,23,", menu(game)); // no Load without a save
        // These are distances from the clock, not absolute times. Pausing must shift every timer
        // so that they stay the same.
        long clock = ((Long) game.get("clock")).longValue();
        long sinceAction = clock - enemy.lastActionTime;
        long sinceScript = clock - ((Long) game.get("stepStartTime")).longValue();
        game.frames(100);

        choose(game, RESUME);
        clock = ((Long) game.get("clock")).longValue();
        assertEquals(Boolean.FALSE, game.get("gamePaused"));
        assertEquals(900, GameCanvas.screenId);
        // every timer moved on by the paused time, give or take the frames of the key press
        assertTrue(Math.abs(clock - enemy.lastActionTime - sinceAction) <= 2 * game.frameMs);
        assertTrue(Math.abs(clock - ((Long) game.get("stepStartTime")).longValue() - sinceScript) <= 2 * game.frameMs);
    }

    @Test
    public void interruptingTheGamePausesItAndSavesTheOptions() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        choose(game, NEW_GAME);
        game.toFreeRoam();
        // Deleting options.dat first proves that the pause itself writes it.
        RecordStore.deleteRecordStore("options.dat");

        // as MicroEmulator calls the MIDlet when its window is minimised and restored
        MIDletAccess host = MIDletBridge.getMIDletAccess(game.midlet);
        host.pauseApp();
        game.frame();
        assertTrue(GameCanvas.pausedFlag);
        assertEquals(Boolean.TRUE, game.get("gamePaused"));
        assertEquals(2, game.get("menuScreen"));
        assertEquals(2048, read("options.dat").length);

        // startApp clears the paused flag, but the pause menu stays until Resume is chosen.
        host.startApp();
        game.frame();
        assertFalse(GameCanvas.pausedFlag);
        choose(game, RESUME);
        assertEquals(Boolean.FALSE, game.get("gamePaused"));
    }

    @Test
    public void shortOrMissingRecordsAreRefusedAndBackupsCopied() throws Exception {
        Game game = Game.start();
        game.toMainMenu();
        choose(game, NEW_GAME);
        game.toFreeRoam();
        GameCanvas c = game.canvas;
        // Byte 42 tells this backup apart from a record the game writes.
        byte[] backup = new byte[2048];
        backup[0] = 42;
        write("backup1.dat", backup);
        c.sideA.counts[1] = 9;
        game.tap(Game.LEFT_SOFT);
        choose(game, SAVE);
        game.tap(Game.FIRE);
        // saving brings the game records of the other levels back from their backups
        assertArrayEquals(backup, read("level1.dat"));
        String progress = progressRecord();
        assertEquals(2048, read(progress).length);

        // loading copies every game record to its backup
        c.sideA.counts[1] = 3;
        choose(game, RESUME);
        game.tap(Game.LEFT_SOFT);
        choose(game, LOAD);
        confirm(game);
        assertEquals(9, c.sideA.counts[1]);
        // After loading, every backup equals its game record. The hand-made backup1 therefore
        // stays as it was written.
        assertArrayEquals(read("level0.dat"), read("backup0.dat"));
        assertArrayEquals(backup, read("backup1.dat"));
        game.tap(Game.FIRE);
        choose(game, QUIT);
        confirm(game);

        // a progress record one byte short, or none, is refused: Continue starts a new game
        byte[][] bad = {new byte[2047], null};
        // 2047 is one byte under the 2048 a full progress record has. null deletes the store.
        for (int i = 0; i < bad.length; i++) {
            write(progress, bad[i]);
            game = Game.start();
            game.toMainMenu();
            choose(game, CONTINUE);
            game.framesUntil("gameState", new Integer(2), 40);
            assertEquals(Boolean.FALSE, game.get("gamePaused"));
            // 20 is the count a new game starts with, so neither bad record was loaded.
            assertEquals(20, game.canvas.sideA.counts[1]);
        }
    }

    // ------------------------------------------------------------------------------------------

    /** Moves the menu cursor down to the item and selects it. */
    private static void choose(Game game, int item) {
        int[] items = (int[]) game.get("menuItems");
        // The selected index is read again after every tap. After ten taps without a match the
        // test fails instead of looping.
        for (int i = 0; items[((Integer) game.get("selectedIndex")).intValue()] != item; i++) {
            assertTrue("no item " + item + " in " + menu(game), i < 10);
            game.tap(Game.DOWN);
        }
        game.tap(Game.FIRE);
    }

    /** Picks the left choice (OK, Yes) of the dialog shown. */
    private static void confirm(Game game) {
        assertEquals(Boolean.TRUE, game.get("dialogVisible"));
        // LEFT moves to the left choice, and FIRE takes it.
        game.tap(Game.LEFT).tap(Game.FIRE);
    }

    private static String menu(Game game) {
        int[] items = (int[]) game.get("menuItems");
        // Each id is wrapped in commas, so a search for ",21," cannot match inside 210 or 121.
        StringBuffer s = new StringBuffer(",");
        for (int i = 0; i < ((Integer) game.get("menuItemCount")).intValue(); i++) {
            s.append(items[i]).append(',');
        }
        return s.toString();
    }

    private static void set(Game game, String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Field.set unboxes to the field's type, so a short field needs a Short. An Integer would
        // make it throw.
        f.set(game.canvas, value);
    }

    /** The progress record: the one store that is neither the options nor one of GameData's records. */
    private static String progressRecord() {
        // This assumes exactly one unknown store. The first one not on the list is taken.
        String[] names = RecordStore.listRecordStores();
        List<String> others = new ArrayList<String>(Arrays.asList(GameData.SAVE_RECORDS));
        others.addAll(Arrays.asList(GameData.BACKUP_RECORDS));
        others.add("options.dat");
        for (int i = 0; i < names.length; i++) {
            if (!others.contains(names[i])) {
                return names[i];
            }
        }
        throw new AssertionError("no progress record in " + Arrays.asList(names));
    }

    private static byte[] read(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // Record 1 is the first record added to a fresh store, and write() always recreates
            // the store.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Makes the record of the store the data given, or deletes the store for null. */
    private static void write(String name, byte[] data) throws Exception {
        try {
            // Deleting first makes the new record id 1 again. A missing store throws, which is
            // ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // none yet
        }
        if (data != null) {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
    }
}
