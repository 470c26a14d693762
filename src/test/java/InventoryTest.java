import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Inventory 130, exchange 138, message box 131, code entry 137 and the character switch. */
@RunWith(MidletRunner.class)
public class InventoryTest {
    private Game game;
    private GameCanvas canvas;

    @Test
    public void inventoryListsEquipsAndUsesFirstAid() {
        freeRoam();
        PlayerState a = canvas.sideA;
        give(6, 1);
        give(7, 1);
        // The hero loses 5 energy so that the first aid has something to restore.
        a.unit.energy -= 5;
        game.tap(Game.RIGHT_SOFT);
        assertEquals(130, GameCanvas.screenId);
        // owned 0, 1, 6, 7: the cursor starts on the equipped item (0, none) and skips 2 to 5
        assertEquals(0, get("cursorIndex"));
        game.tap(Game.DOWN).tap(Game.DOWN);
        assertEquals(6, get("cursorIndex"));
        // the row of the equipped item has the red mark, the cursor's row the white one
        assertEquals(0xFF0000, pixel(60, 17));
        assertEquals(0xFFFFFF, pixel(60, 17 + 2 * 19));
        // From 6, three ups pass 1 and 0 and then wrap to 7, the last owned item.
        game.tap(Game.UP).tap(Game.UP).tap(Game.UP);
        assertEquals(7, get("cursorIndex"));
        // From 7, three downs wrap to 0, then go to 1 and 6; fire equips 6.
        game.tap(Game.DOWN).tap(Game.DOWN).tap(Game.DOWN).tap(Game.FIRE);
        assertEquals(384, GameCanvas.screenId);
        assertEquals(6, a.selectedItem);

        // fire uses the first aid: full energy, one fewer, hero A's message
        game.tap(Game.FIRE);
        assertEquals(a.unit.maxEnergy, a.unit.energy);
        // Item 6's count is kept in counts[5]: 1 -> 0.
        assertEquals(0, a.counts[5]);
        assertEquals(131, GameCanvas.screenId);
        assertEquals(GameCanvas.getString(34), game.get("messageText"));
        game.tap(Game.FIRE);
        // none left: nothing happens; with one more and full energy: message 28, none used
        game.tap(Game.FIRE);
        assertEquals(384, GameCanvas.screenId);
        give(6, 1);
        game.tap(Game.FIRE);
        assertEquals(GameCanvas.getString(28), game.get("messageText"));
        assertEquals(1, a.counts[5]);
        game.tap(Game.FIRE);

        // Opening the inventory again puts the cursor on the equipped item 6; a second right soft
        // closes it.
        game.tap(Game.RIGHT_SOFT);
        assertEquals(6, get("cursorIndex"));
        game.tap(Game.RIGHT_SOFT);
        assertEquals(384, GameCanvas.screenId);
    }

    @Test
    public void ownedItemRankingAndFirstVisibleItem() {
        freeRoam();
        // side A owns 0, 1; side B 0, 1, 2
        give(9, 1);
        // After this, A owns 0, 1, 9 and B owns 0, 1, 2, 4, 9.
        give(4, 2);
        // A rank is the number of owned items below the item: 9 has 0 and 1 below it on side A, so
        // 2; on side B it has 0, 1, 2, 4, so 4. Item 5 is not owned and still ranks 2.
        assertEquals(2, rank(9, 1));
        assertEquals(4, rank(9, 2));
        assertEquals(0, rank(0, 1));
        assertEquals(2, rank(5, 1));
        // first slot to draw for a scroll of n ranks: 0, then the slot after the n-th owned item
        assertEquals(0, firstVisible(0, 1));
        assertEquals(1, firstVisible(1, 1));
        assertEquals(2, firstVisible(2, 1));
        // On side B, rank 3 starts after the third owned item (2), so at slot 3; rank 4 starts
        // after item 4, so at slot 5.
        assertEquals(3, firstVisible(3, 2));
        assertEquals(5, firstVisible(4, 2));

        // nine owned items, three rows: the scroll keeps the cursor in view
        for (int i = 30; i < 36; i++) {
            give(i, 1);
        }
        // Up from 0 wraps to 35, rank 8, so the three rows shown are ranks 6 to 8.
        game.tap(Game.RIGHT_SOFT).tap(Game.UP);
        assertEquals(35, get("cursorIndex"));
        assertEquals(6, get("listTop"));
        game.tap(Game.UP).tap(Game.UP).tap(Game.UP);
        assertEquals(32, get("cursorIndex"));
        assertEquals(5, get("listTop"));
        // From 32, the downs reach 33, 34, 35 and then wrap to 0, and the list scrolls back to the
        // top.
        game.tap(Game.DOWN).tap(Game.DOWN).tap(Game.DOWN).tap(Game.DOWN);
        assertEquals(0, get("cursorIndex"));
        assertEquals(0, get("listTop"));
    }

    @Test
    public void exchangeMovesAnItemToThePartner() {
        freeRoam();
        give(7, 1);
        give(8, 1);
        // Fire while A faces B opens the exchange screen.
        game.tap(Game.FIRE);
        assertEquals(138, GameCanvas.screenId);
        // left column, first row item 1; two rows are shown, the thumb moves down with the list
        assertEquals(0, get("activeColumn"));
        assertEquals(1, get("leftSelection"));
        assertEquals(2, get("leftVisible"));
        int top = thumbTop(48);
        assertEquals(28, top);
        game.tap(Game.DOWN).tap(Game.DOWN);
        assertEquals(8, get("leftSelection"));
        assertEquals(2, get("leftScroll"));
        assertTrue(thumbTop(48) > top);
        // Up returns to 7, and fire hands it to B; the left cursor then goes back to the first
        // row.
        game.tap(Game.UP).tap(Game.FIRE);
        assertFalse(canvas.sideA.slots[7].owned);
        assertTrue(canvas.sideB.slots[7].owned);
        assertEquals(1, get("leftSelection"));
        // Right switches to B's column, where two downs pass 1 and 2 and reach 7.
        game.tap(Game.RIGHT).tap(Game.DOWN).tap(Game.DOWN);
        assertEquals(1, get("activeColumn"));
        assertEquals(7, get("rightSelection"));
        game.tap(Game.FIRE);
        assertTrue(canvas.sideA.slots[7].owned);
        game.tap(Game.RIGHT_SOFT);
        assertEquals(384, GameCanvas.screenId);
    }

    @Test
    public void exchangeTransfersAmmoAndFirstAidButNoWeapon() {
        freeRoam();
        PlayerState a = canvas.sideA;
        PlayerState b = canvas.sideB;
        give(6, 1);
        // A now has two first aids in counts[5].
        give(6, 1);
        game.tap(Game.FIRE).tap(Game.DOWN);
        // first aid goes one at a time; the partner gets the item, the emptied side loses it
        assertEquals(6, get("leftSelection"));
        game.tap(Game.FIRE);
        assertEquals(1, a.counts[5]);
        assertEquals(1, b.counts[5]);
        assertTrue(b.slots[6].owned && a.slots[6].owned);
        // The second transfer empties A's stack, so A loses slot 6 and ownedCount drops back to 2.
        game.tap(Game.FIRE);
        assertEquals(2, b.counts[5]);
        assertFalse(a.slots[6].owned);
        assertEquals(2, a.ownedCount);
        assertEquals(1, get("leftSelection"));
        // a weapon stays; its ammo moves only to a partner who has the weapon
        game.tap(Game.RIGHT).tap(Game.DOWN);
        assertEquals(2, get("rightSelection"));
        // A has no pistol, so nothing moves: B keeps all 20 rounds and A still does not own item
        // 2.
        game.tap(Game.FIRE);
        assertEquals(20, b.counts[1]);
        assertFalse(a.slots[2].owned);
        give(2, 1);
        game.tap(Game.FIRE);
        // With the pistol, one round moves per fire: B 20 -> 19, A 20 -> 21; B keeps the weapon.
        assertEquals(19, b.counts[1]);
        assertEquals(21, a.counts[1]);
        assertTrue(b.slots[2].owned);
        // leaving clears both selections
        a.selectedItem = 2;
        game.tap(Game.RIGHT_SOFT);
        assertEquals(0, a.selectedItem);
    }

    @Test
    public void messageBoxPagesClosesAndReturnsToTheInventory() {
        freeRoam();
        StringBuffer text = new StringBuffer();
        // Forty "word n" pairs, enough to fill more than one page of the message box.
        for (int i = 0; i < 40; i++) {
            text.append("word ").append(i).append(' ');
        }
        canvas.showMessage(0, 2, text.toString(), 0);
        game.frames(2);
        int page = get("messagePageHeight");
        game.tap(Game.FIRE);
        // One fire scrolls the text down by exactly one page.
        assertEquals(page, get("listTop"));
        // At most 20 fires to reach the end of the text and close the box.
        for (int i = 0; i < 20 && GameCanvas.screenId == 131; i++) {
            game.tap(Game.FIRE);
        }
        assertEquals(384, GameCanvas.screenId);

        // an item that can only be looked at shows its note; fire and the right soft key go back
        give(30, 1);
        // Up from 0 wraps to 30, the last owned item; fire shows its note, string nameId + 2.
        game.tap(Game.RIGHT_SOFT).tap(Game.UP).tap(Game.FIRE);
        assertEquals(131, GameCanvas.screenId);
        assertEquals(GameCanvas.getString(canvas.sideA.slots[30].nameId + 2), game.get("messageText"));
        game.tap(Game.FIRE);
        assertEquals(130, GameCanvas.screenId);
        assertEquals(30, get("cursorIndex"));
        game.tap(Game.FIRE).tap(Game.RIGHT_SOFT);
        assertEquals(130, GameCanvas.screenId);
        // Viewing an item that can only be looked at does not equip it.
        assertEquals(0, canvas.sideA.selectedItem);
    }

    @Test
    public void codeEntryRefusesAWrongCodeAndTakesTheRightOne() {
        freeRoam();
        // Read once: the later checks only hold if the game edits this same buffer in place.
        StringBuffer code = (StringBuffer) game.get("codeBuffer");
        stage(40);
        assertEquals(137, GameCanvas.screenId);
        assertEquals("AAAAA", code.toString());
        // up from A is 9, down from 9 is A; the cursor stops at both ends
        game.tap(Game.UP);
        assertEquals('9', code.charAt(0));
        // Left at index 0 stays at 0, and down turns the 9 back into A.
        game.tap(Game.LEFT).tap(Game.DOWN);
        assertEquals(0, get("cursorIndex"));
        // One letter away from the accepted code.
        enter("RAVEM");
        game.tap(Game.FIRE).frames(3);
        assertEquals(131, GameCanvas.screenId);
        assertEquals(GameCanvas.getString(89), game.get("messageText"));
        game.tap(Game.FIRE).frames(3);
        assertFalse(((Boolean) game.get("codeAccepted")).booleanValue());
        assertFalse(canvas.markers[106].visible);

        stage(40);
        enter("RAVEN");
        // The cursor stops at the last of the five places instead of wrapping.
        assertEquals(4, get("cursorIndex"));
        game.tap(Game.FIRE).frames(3);
        assertTrue(((Boolean) game.get("codeAccepted")).booleanValue());
        assertTrue(canvas.markers[106].visible);
        // Stage state 2: the stage has ended after the code was accepted.
        assertEquals(2, GameCanvas.stageState);

        // the number has its own check; Z wraps to 0 going down, 0 to Z going up
        stage(340);
        enter("2235");
        game.tap(Game.FIRE).frames(3);
        assertEquals(GameCanvas.getString(89), game.get("messageText"));
        game.tap(Game.FIRE).frames(3);
        assertFalse(canvas.markers[96].visible);
        stage(340);
        enter("Z");
        // enter leaves the cursor on index 1; left goes back to the Z, and down wraps it to 0.
        game.tap(Game.LEFT).tap(Game.DOWN);
        assertEquals('0', code.charAt(0));
        game.tap(Game.UP);
        assertEquals('Z', code.charAt(0));
    }

    @Test
    public void switchCharacterOnceASecondAndNotInAStage() {
        freeRoam();
        // Kept to check that the camera moves to hero B.
        int cameraX = get("cameraX");
        pauseOnHero();
        game.tap(Game.FIRE);
        assertEquals(2, canvas.activeSideId);
        assertSame(canvas.sideB, canvas.playerState);
        assertTrue(get("cameraX") != cameraX);
        // at once again: refused
        game.tap(Game.FIRE);
        assertEquals(2, canvas.activeSideId);
        // 26 frames are enough before the next switch; a press right after a switch is not.
        game.frames(26).tap(Game.FIRE);
        assertEquals(1, canvas.activeSideId);
        game.frames(26).tap(Game.FIRE);
        assertEquals(2, canvas.activeSideId);
        // Item 9 leaves the pause menu with the game unpaused.
        pickMenuItem(9);
        assertFalse(((Boolean) game.get("gamePaused")).booleanValue());

        // the keys drive hero B; the inventory is B's (B owns item 2)
        Unit b = canvas.sideB.unit;
        int y = b.tileY;
        ((byte[][]) game.get("board"))[b.tileX][y + 1] = canvas.currentArea;
        canvas.verticalWalls[b.tileX][y + 1] = -1;
        game.tap(Game.DOWN).frames(30);
        assertEquals(y + 1, b.tileY);
        // A, one cell above B's starting cell, does not move.
        assertEquals(y - 1, canvas.sideA.unit.tileY);
        // B owns 0, 1 and 2, so two downs land on 2.
        game.tap(Game.RIGHT_SOFT).tap(Game.DOWN).tap(Game.DOWN);
        assertEquals(2, get("cursorIndex"));
        game.tap(Game.RIGHT_SOFT);

        // not while a stage runs
        game.frames(26);
        pauseOnHero();
        // Set by hand so the game behaves as if a stage were running.
        GameCanvas.stageState = 1;
        game.tap(Game.FIRE);
        assertEquals(2, canvas.activeSideId);
    }

    /**
     * New game, stage 0's messages closed with fire, the intro skipped with the left soft key, hero B
     * on the cell below hero A, A facing B, A owning items 0 and 1, B 0, 1 and 2: screen 384.
     */
    private void freeRoam() {
        game = Game.start().toMainMenu().newGame().toFreeRoam();
        canvas = game.canvas;
        Unit a = canvas.sideA.unit;
        canvas.sideB.unit.tileX = a.tileX;
        canvas.sideB.unit.tileY = (byte) (a.tileY + 1);
        ((byte[][]) game.get("board"))[a.tileX][a.tileY + 1] = canvas.currentArea;
        canvas.verticalWalls[a.tileX][a.tileY + 1] = -1;
        // Direction 7 turns A toward B, which is what makes fire open the exchange.
        GameCanvas.setUnitDirection(a, 7);
        // the intro gave A the pistol (item 2); without it only B has a weapon
        canvas.takeItem((byte) 2);
        game.frames(2);
    }

    /** Opens the pause menu on "Hero". */
    private void pauseOnHero() {
        game.tap(Game.LEFT_SOFT);
        while (((int[]) game.get("menuItems"))[get("selectedIndex")] != 14) {
            game.tap(Game.DOWN);
        }
    }

    private void pickMenuItem(int id) {
        while (((int[]) game.get("menuItems"))[get("selectedIndex")] != id) {
            game.tap(Game.UP);
        }
        game.tap(Game.FIRE);
    }

    /** Queues a type-8 event for the stage, as the level's events do, and runs it to its entry. */
    private void stage(int id) {
        GameEvent event = new GameEvent(canvas);
        event.type = 8;
        event.arg1 = (short) id;
        call("enqueueEvent", new Class[] {GameEvent.class}, new Object[] {event});
        // Four frames take the queued event to the stage's entry screen.
        game.frames(4);
    }

    /** Types text from the cursor on with down presses, one right press after each character. */
    private void enter(String text) {
        StringBuffer code = (StringBuffer) game.get("codeBuffer");
        for (int i = 0; i < text.length(); i++) {
            // Down wraps through the characters, so every character can be reached.
            while (code.charAt(get("cursorIndex")) != text.charAt(i)) {
                game.tap(Game.DOWN);
            }
            game.tap(Game.RIGHT);
        }
    }

    private void give(int item, int side) {
        // giveItem takes two bytes, so both arguments are boxed as Byte.
        call("giveItem", new Class[] {byte.class, byte.class}, new Object[] {new Byte((byte) item), new Byte((byte) side)});
    }

    private int rank(int item, int side) {
        return ((Integer) call("rankOf", new Class[] {int.class, byte.class}, new Object[] {new Integer(item), new Byte((byte) side)})).intValue();
    }

    private int firstVisible(int rank, int side) {
        return ((Integer) call("countRankBelow", new Class[] {int.class, byte.class}, new Object[] {new Integer(rank), new Byte((byte) side)})).intValue();
    }

    private Object call(String name, Class[] types, Object[] args) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(canvas, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int get(String name) {
        return ((Number) game.get(name)).intValue();
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        game.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** y of the first pixel of the scroll thumb's frame colour in column x. */
    private int thumbTop(int x) {
        for (int y = 20; y < 100; y++) {
            // Searches rows 20 to 99 only; -1 means the thumb is not drawn in that column.
            if (pixel(x, y) == 8484209) {
                return y;
            }
        }
        return -1;
    }
}
