/*
 * Each test starts the game through the Game harness and drives it only with frames and key taps.
 * It then checks three things: GameCanvas fields read by reflection, screen pixels compared with
 * reference text drawn by the game's own font, and the first four bytes of the "options.dat"
 * record. The tests that need stored options write that record before Game.start, so start-up
 * reads it. The four bytes are, in order, autoAim, saveExists, autoSlide and hintsOn, as the check
 * in optionsReadOnStartAndExit lays out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start-up, the sound question and the main menu, driven by keys as a player does. */
@RunWith(MidletRunner.class)
public class MenuTest {
    /**
     * Codes compared with menuItems; the row checks and the Sound label measurement also pass them
     * to GameCanvas.getString as string ids.
     */
    private static final int NEW = 192, CONTINUE = 193, SOUND = 11, HELP = 195, ABOUT = 196, EXIT = 199;
    private static final int MID = Graphics.HCENTER | Graphics.VCENTER;

    @Test
    public void startLogoVersionSoundQuestionAndSoundItem() throws Exception {
        Game game = Game.start();
        // The extra frame paints once more after gameState reads 3, so the version text below is
        // checked on a painted screen.
        game.framesUntil("gameState", 3, 10).frame();
        // Virtual time on MidletRunner's clock, so the wait measured below counts frames times
        // frameMs, not real time.
        long shown = MidletRunner.currentTimeMillis();
        assertNotNull(game.get("logoImage"));
        assertTrue(shows(game, "v" + game.midlet.getAppProperty("MIDlet-Version"), 64, 82, Graphics.HCENTER, 0, 82, 94, 0));
        // Start-up already stored the record: aim on, no save, slide on, hints on.
        assertArrayEquals(new byte[] {1, 0, 1, 1}, options());

        game.framesUntil("dialogVisible", true, 200);
        long waited = MidletRunner.currentTimeMillis() - shown;
        // The sound question follows the logo after about five virtual seconds; the window allows
        // for frame granularity.
        assertTrue(waited + " ms", waited > 4900 && waited < 5300);
        assertEquals(3, get(game, "dialogTextId"));
        // LEFT moves the choice to Yes; the second FIRE below passes the key prompt to the main
        // menu (gameState 1).
        game.frame().tap(Game.LEFT).tap(Game.FIRE);
        assertEquals(true, game.get("soundOn"));
        assertNotNull("music plays", game.get("currentSound"));
        game.tap(Game.FIRE);
        assertEquals(1, game.gameState());

        // the Sound item turns the music off and on, its label follows
        game.tap(Game.DOWN).tap(Game.FIRE);
        assertEquals(false, game.get("soundOn"));
        assertNull(game.get("currentSound"));
        Sprite font = ((Sprite[]) game.get("fonts"))[0];
        font.measureText(GameCanvas.getString(11), null);
        // The label is drawn from x 40, so the comparison starts just past its end and sees only
        // the value drawn right-aligned at 89; with a label 30 wide it starts at column 70.
        int labelEnd = 40 + Sprite.textWidth;
        // String 213 is the value shown with sound off; 212 below is the one shown with it on.
        assertTrue(shows(game, GameCanvas.getString(213), 89, 52, Graphics.RIGHT, labelEnd, 52, 64, 0));
        game.tap(Game.FIRE);
        assertEquals(true, game.get("soundOn"));
        assertEquals("the music plays again", ((Object[]) game.get("sounds"))[0], game.get("currentSound"));
        assertTrue(shows(game, GameCanvas.getString(212), 89, 52, Graphics.RIGHT, labelEnd, 52, 64, 0));
    }

    @Test
    public void mainMenuItemsCursorAndNewGame() {
        Game game = Game.start().toMainMenu();
        assertArrayEquals(new int[] {NEW, SOUND, HELP, ABOUT, EXIT}, items(game));
        assertEquals("title image", 0x781E1E, pixel(game, 64, 20));
        // -1 skips the Sound row, whose label and value are drawn separately; rows are 12 apart
        // from y 40, palette 0 on the selected row 0 and 3 on the others.
        int[] rows = {NEW, -1, HELP, ABOUT, EXIT};
        for (int i = 0; i < rows.length; i++) {
            int y = 40 + 12 * i;
            assertTrue("row " + i, rows[i] < 0 || shows(game, GameCanvas.getString(rows[i]), 64, y, Graphics.HCENTER, 0, y, y + 12, i == 0 ? 0 : 3));
        }
        // UP from row 0 wraps to the last of the five rows.
        game.tap(Game.UP);
        assertEquals(4, get(game, "selectedIndex"));
        game.tap(Game.DOWN);
        assertEquals(0, get(game, "selectedIndex"));
        // With no save, New starts at once: no dialog, gameState 8.
        game.tap(Game.LEFT_SOFT);
        assertEquals(false, game.get("dialogVisible"));
        assertEquals(8, game.gameState());
    }

    @Test
    public void helpPages() {
        Game game = Game.start().toMainMenu();
        game.tap(Game.DOWN).tap(Game.DOWN).tap(Game.FIRE);
        // Three help pages, strings 189 to 191: RIGHT goes 0 to 1 to 2 and wraps to 0; LEFT from 0
        // wraps to 2.
        int[] pages = {1, 2, 0, 2};
        int[] keys = {Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT};
        for (int i = 0; i < pages.length; i++) {
            game.tap(keys[i]);
            assertEquals(pages[i], get(game, "helpPage"));
            String page = GameCanvas.getString(189 + pages[i]);
            assertTrue(shows(game, page, 64, 64, MID, 0, 20, 110, 0));
            // Columns 0 and 127 stay black, so the text keeps off both screen edges.
            for (int y = 20; y < 110; y++) {
                assertTrue("inside at row " + y, pixel(game, 0, y) == 0 && pixel(game, 127, y) == 0);
            }
        }
        game.tap(Game.RIGHT_SOFT);
        assertEquals(1, game.gameState());
        // Back returns to the menu with Help (row 2) still selected.
        assertEquals(2, get(game, "selectedIndex"));
    }

    @Test
    public void about() {
        Game game = Game.start().toMainMenu();
        game.tap(Game.UP).tap(Game.UP).tap(Game.FIRE);
        String text = "Version " + game.midlet.getAppProperty("MIDlet-Version");
        assertTrue(shows(game, text, 64, 64, MID, 0, 20, 110, 0));
    }

    @Test
    public void newGameAsksBeforeReplacingASave() throws Exception {
        // The save flag set here adds Continue as the second row.
        writeOptions(new byte[] {1, 1, 1, 1});
        Game game = Game.start().toMainMenu();
        assertArrayEquals(new int[] {NEW, CONTINUE, SOUND, HELP, ABOUT, EXIT}, items(game));
        game.tap(Game.FIRE);
        assertEquals(5, get(game, "dialogTextId"));
        // FIRE on the default choice of dialog 5 only closes it; the LEFT-then-FIRE below
        // confirms, and the new game clears the save flag in the record.
        game.tap(Game.FIRE);
        assertEquals(false, game.get("dialogVisible"));
        assertEquals(1, game.gameState());
        game.tap(Game.FIRE).tap(Game.LEFT).tap(Game.FIRE);
        assertEquals(8, game.gameState());
        assertArrayEquals(new byte[] {1, 0, 1, 1}, options());
    }

    @Test
    public void optionsReadOnStartAndExit() throws Exception {
        writeOptions(new byte[] {0, 1, 0, 0});
        Game game = Game.start();
        game.framesUntil("dialogVisible", true, 200).frame();
        // LEFT picks Yes for sound, and the second FIRE passes the key prompt.
        game.tap(Game.LEFT).tap(Game.FIRE).tap(Game.FIRE);
        assertEquals("false true false false", game.get("autoAim") + " " + game.get("saveExists") + " "
                + game.get("autoSlide") + " " + game.get("hintsOn"));
        // UP from New wraps to Exit; FIRE on the default choice of dialog 4 closes it, and
        // threadState 0 shows the game still runs.
        game.tap(Game.UP).tap(Game.FIRE);
        assertEquals(4, get(game, "dialogTextId"));
        game.tap(Game.FIRE);
        assertEquals(0, get(game, "threadState"));
        // then the record holds only what the exit writes
        RecordStore.deleteRecordStore("options.dat");
        java.util.Arrays.fill((byte[]) game.get("saveBuffer"), (byte) 0);
        game.tap(Game.FIRE).tap(Game.LEFT).tap(Game.FIRE);
        // Confirming exit sets threadState -1, stops the music and stores the flags read at start.
        assertEquals(-1, get(game, "threadState"));
        assertNull(game.get("currentSound"));
        assertArrayEquals(new byte[] {0, 1, 0, 0}, options());
    }

    @Test
    public void menuRules() throws Exception {
        Game game = Game.start();
        game.framesUntil("dialogVisible", true, 200).frame();
        // the sound question must be answered; No keeps the music off
        game.tap(Game.RIGHT_SOFT);
        assertEquals(true, game.get("dialogVisible"));
        game.tap(Game.LEFT).tap(Game.RIGHT).tap(Game.FIRE);
        assertEquals(false, game.get("soundOn"));
        assertNull(game.get("currentSound"));
        game.tap(Game.FIRE);
        // other dialogs: left and right choose, back closes without acting
        game.tap(Game.UP).tap(Game.FIRE).tap(Game.LEFT);
        assertEquals(0, get(game, "dialogChoice"));
        game.tap(Game.RIGHT_SOFT);
        assertEquals(false, game.get("dialogVisible"));
        assertEquals(0, get(game, "threadState"));

        // removal takes the first match only; an absent code changes nothing
        call("setMenuItems", new int[] {195, 196, 196, 199, 195, 195, 195, 195, 195, 195, 195, 199});
        call("removeMenuItem", new Integer(196));
        call("removeMenuItem", new Integer(198));
        // Only the first 196 is gone, leaving eleven; 198 was absent, so nothing else moved.
        assertArrayEquals(new int[] {195, 196, 199, 195, 195, 195, 195, 195, 195, 195, 199}, items(game));
        // wrap-around and scrolling past the 10 rows shown
        game.tap(Game.UP);
        assertEquals(10, get(game, "selectedIndex"));
        assertEquals(1, get(game, "menuTop"));
        game.tap(Game.DOWN);
        assertEquals(0, get(game, "selectedIndex"));
        assertEquals(0, get(game, "menuTop"));
        // Ten DOWNs from row 0 reach row 10, which again scrolls the top to 1.
        for (int i = 0; i < 10; i++) {
            game.tap(Game.DOWN);
        }
        assertEquals(1, get(game, "menuTop"));
    }

    private static int get(Game game, String name) {
        return ((Integer) game.get(name)).intValue();
    }

    private static int[] items(Game game) {
        int[] items = new int[get(game, "menuItemCount")];
        System.arraycopy((int[]) game.get("menuItems"), 0, items, 0, items.length);
        return items;
    }

    private static void call(String name, Object arg) throws Exception {
        // The first declared method with the name is used, whatever its overloads; the null target
        // means it must be static.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(null, m.getParameterTypes().length == 1 ? new Object[] {arg} : new Object[] {arg, 64, 45, 36});
                return;
            }
        }
    }

    private static int pixel(Game game, int x, int y) {
        int[] rgb = new int[1];
        game.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether rows top..bottom-1 from x0 on light as text drawn alone with the game's font. */
    private static boolean shows(Game game, String text, int x, int y, int anchor, int x0, int top, int bottom, int pal) {
        Sprite font = ((Sprite[]) game.get("fonts"))[0];
        Image ref = Image.createImage(128, 128);
        Graphics g = ref.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        font.setPalette(pal);
        font.drawSubstring(g, text, x, y, anchor, 0, text.length());
        font.setPalette(0);
        // Both rows run from x0 to the right edge, so anything left of x0 is ignored.
        int[] a = new int[128 - x0];
        int[] b = new int[128 - x0];
        boolean any = false;
        for (int row = top; row < bottom; row++) {
            game.screen.getRGB(a, 0, a.length, x0, row, a.length, 1);
            ref.getRGB(b, 0, b.length, x0, row, b.length, 1);
            for (int i = 0; i < a.length; i++) {
                // Only lit against dark is compared, not colour, so palette shades do not matter.
                if (lit(a[i]) != lit(b[i])) {
                    return false;
                }
                // any needs at least one lit reference pixel, so a window where the text draws
                // nothing fails instead of passing.
                any |= lit(b[i]);
            }
        }
        return any;
    }

    private static boolean lit(int rgb) {
        // A pixel counts as lit when any channel has one of its top two bits set, that is a value
        // of 64 or more.
        return (rgb & 0xC0C0C0) != 0;
    }

    private static byte[] options() throws Exception {
        RecordStore store = RecordStore.openRecordStore("options.dat", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        // The record is 2048 bytes; only the first four hold these flags.
        assertEquals(2048, data.length);
        return new byte[] {data[0], data[1], data[2], data[3]};
    }

    private static void writeOptions(byte[] flags) throws Exception {
        byte[] data = new byte[2048];
        System.arraycopy(flags, 0, data, 0, flags.length);
        RecordStore store = RecordStore.openRecordStore("options.dat", true);
        // RMS gives the first record added to a store id 1, the id options() reads.
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
}
