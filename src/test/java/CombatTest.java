import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Enemies and combat: a new game played to free roam, the level's own enemies taken off
 * the map, and one enemy placed in front of hero A with the game's allocUnit.
 */
@RunWith(MidletRunner.class)
public class CombatTest {
    private Game game;
    private Unit hero;

    @Before
    public void newGame() {
        game = Game.start().toMainMenu().newGame().toFreeRoam();
        // Slots 0 and 1 stay active; 2 to 24 are switched off so that only the units the tests
        // place can meet the hero.
        for (int i = 2; i < 25; i++) {
            game.canvas.units[i].active = false;
        }
        hero = game.canvas.playerState.unit;
        // Direction 3 makes the hero face the cell at tileY - 1, which is where enemyInFront
        // places its unit.
        GameCanvas.setUnitDirection(hero, 3);
    }

    /** An enemy (kind 2) on the cell the hero faces, in the hero's area; combat starts. */
    private Unit enemyInFront() {
        return enemyInFront(2);
    }

    /** A unit of the kind given on the cell the hero faces, in the hero's area; combat starts. */
    private Unit enemyInFront(int kind) {
        byte[][] board = (byte[][]) game.get("board");
        // Copies the hero's board byte into the cell in front, so the new unit counts as being in
        // the hero's area.
        board[hero.tileX][hero.tileY - 1] = board[hero.tileX][hero.tileY];
        Unit enemy = game.canvas.allocUnit(kind, hero.tileX, hero.tileY - 1, 7);
        // One turn lets the game see the unit next to the hero and enter combat, screen 900.
        game.canvas.processTurn();
        return enemy;
    }

    private int number(String field) {
        return ((Number) game.get(field)).intValue();
    }

    /** Fire starts the timing screen 646; fire again once its mark reads result, or never (-1). */
    private void attack(int result) {
        assertEquals(900, GameCanvas.screenId);
        game.tap(Game.FIRE);
        assertEquals(646, GameCanvas.screenId);
        if (result >= 0) {
            // Fails if the mark has not shown result within 20 frames; the second fire is sent on
            // that same frame.
            game.framesUntil("hitQuality", Integer.valueOf(result), 20).tap(Game.FIRE);
        }
        // Every attack must end back on screen 900 within 40 frames, including a miss.
        game.framesUntil("screenId", Integer.valueOf(900), 40);
    }

    @Test
    public void anEnemyNextToTheHeroIsShotLosesItsEnergyAndDies() {
        Unit enemy = enemyInFront();
        assertEquals(900, GameCanvas.screenId);
        // auto-aim is on by default; entering combat from free roam draws the pistol (kind 1)
        assertEquals(1, game.canvas.playerState.weaponKind);
        assertEquals(20, game.canvas.playerState.counts[1]);
        assertEquals(10, enemy.energy);

        attack(2);
        assertEquals(0, enemy.energy);
        assertEquals(3, enemy.action);
        // One shot uses one round, 20 -> 19.
        assertEquals(19, game.canvas.playerState.counts[1]);

        // the death animation ends lying (action 4); with no enemy left the game is free roam again
        game.framesUntil("screenId", Integer.valueOf(384), 60);
        assertEquals(4, enemy.action);
        game.frames(100);
        assertFalse(enemy.active);
    }

    @Test
    public void theHeroKilledByAnEnemyIsAskedToContinueAndNoLeadsToTheMainMenu() {
        Unit enemy = enemyInFront();
        // With 1 energy, a single blow is enough to kill the hero.
        hero.energy = 1;
        game.framesUntil("dialogVisible", Boolean.TRUE, 200);
        assertEquals(5, enemy.action);
        // the blow takes 2; the energy stops at 0
        assertEquals(0, hero.energy);
        assertEquals(3, hero.action);
        assertEquals(732, number("currentStage"));
        assertEquals(24, number("dialogTextId"));

        // Right then fire answers No to the continue question.
        game.tap(Game.RIGHT).tap(Game.FIRE);
        assertEquals(10, game.gameState());
        game.framesUntil("gameState", Integer.valueOf(1), 20);
        assertEquals(7, number("loadStepCount"));
    }

    @Test
    public void theTimingMarkDecidesMissPartialOrFullHitAndEnergyStopsAtZero() {
        Unit enemy = enemyInFront();
        enemy.maxEnergy = 100;
        enemy.energy = 100;
        hero.maxEnergy = 100;
        hero.energy = 100;

        attack(0);
        assertEquals(100, enemy.energy);
        attack(1);
        // A partial hit takes 4 (100 -> 96) and a full hit takes 10 (96 -> 86).
        assertEquals(96, enemy.energy);
        attack(2);
        assertEquals(86, enemy.energy);
        // no second press: the mark overruns the target, a miss
        attack(-1);
        assertEquals(86, enemy.energy);
        // Four attacks used four rounds, 20 -> 16, so the miss with no second press also costs a
        // round.
        assertEquals(16, game.canvas.playerState.counts[1]);

        // 3 is less than a full hit's 10; the energy must stop at 0, not go below it.
        enemy.energy = 3;
        attack(2);
        assertEquals(0, enemy.energy);
        assertEquals(3, enemy.action);
    }

    @Test
    public void aFullHitKnocksTheBossBackButNotOntoTheEnemyBehindIt() {
        Unit boss = enemyInFront(5);
        byte[][] board = (byte[][]) game.get("board");
        // A second cell in the same area, two ahead of the hero, for the unit behind the boss.
        board[hero.tileX][hero.tileY - 2] = board[hero.tileX][hero.tileY];
        Unit behind = game.canvas.allocUnit(2, hero.tileX, hero.tileY - 2, 7);
        boss.maxEnergy = 100;
        boss.energy = 100;
        attack(2);
        assertEquals(14, boss.action);
        // Action 14 is the knock-back; the test waits at most 40 frames for it to end.
        for (int i = 0; i < 40 && boss.action == 14; i++) {
            game.frame();
        }
        // The cell behind is occupied, so the boss must stay where it was.
        assertEquals(hero.tileY - 1, boss.tileY);
        assertEquals(hero.tileY - 2, behind.tileY);
    }

    @Test
    public void withoutAutoAimGrenadesAreAimedWithTheCursorAndThrown() throws Exception {
        enemyInFront();
        Field autoAim = GameCanvas.class.getDeclaredField("autoAim");
        autoAim.setAccessible(true);
        // autoAim is static, so the instance argument to set is null.
        autoAim.set(null, Boolean.FALSE);
        PlayerState a = game.canvas.playerState;
        a.slots[5].owned = true;
        // ownedCount is raised by hand to match the slot just marked as owned.
        a.ownedCount++;
        a.counts[4] = 2;
        game.tap(Game.RIGHT_SOFT);
        // At most 10 down presses to reach item 5.
        for (int i = 0; number("cursorIndex") != 5; i++) {
            assertTrue(i < 10);
            game.tap(Game.DOWN);
        }
        game.tap(Game.FIRE);
        assertEquals(4, a.weaponKind);
        game.tap(Game.FIRE);
        // Without auto-aim, fire opens the aiming screen 901 instead of throwing.
        assertEquals(901, GameCanvas.screenId);
        game.tap(Game.FIRE).framesUntil("screenId", Integer.valueOf(900), 60);
        // One grenade thrown: 2 -> 1.
        assertEquals(1, a.counts[4]);
    }
}
