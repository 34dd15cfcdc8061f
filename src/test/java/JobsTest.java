/*
 * Plays each job through the harness as a player would, pressing keys and painting ticks, then
 * reads the result from reflected static fields (state, sub-state, chapter, cursors) and from the
 * canvas's public accessors. Every test starts from the fresh canvas and fixed dice of the
 * harness's setup, so tick counts and damage figures are exact. Most battle tests begin with
 * startNewGame, which leaves chapter 0 at map control (sub-state 3) with the lead at row 4, column
 * 12. The positions and figures they assert follow from that layout. As the tests use the main
 * menu, its rows are 0 new game, 1 continue, 2 help, 3 about and 4 exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * One test for each job of shared/JOBS.md, played with the keys.
 */
public class JobsTest extends GameHarness {

    @Test
    public void startShowsTheLogoThenTheMainMenu() {
        // The logo holds for 29 paints and the 30th brings the main menu (state 2), which is why
        // the other tests open with tick(30).
        tick(29);
        assertEquals(0, state());
        tick(1);
        assertEquals(2, state());
    }

    @Test
    public void mainMenuCursorMovesAndWraps() {
        tick(30);
        press(DOWN);
        press(RIGHT);
        // DOWN and RIGHT each step the cursor one row forward, so two presses take it from 0 to 2.
        assertEquals(2, get(WarChessCanvas.class, "animIndex"));
        press(UP);
        press(LEFT);
        press(UP);
        // UP and LEFT step back: 2, 1, 0, then a wrap to 4, the last of five rows.
        assertEquals(4, get(WarChessCanvas.class, "animIndex"));
        press(DOWN);
        // DOWN on the last row wraps to 0.
        assertEquals(0, get(WarChessCanvas.class, "animIndex"));
    }

    @Test
    public void newGamePlacesThePartyAndItsEnemies() {
        tick(30);
        press(FIRE);
        // FIRE on row 0 enters the battle state at once, before any further paint.
        assertEquals(3, state());
        final Vector seen = new Vector();
        // Records each sub-state the first time it shows, until map control (3) is reached; the
        // size cap ends the loop if 3 never comes, and the string check below then fails.
        while (subState() != 3 && seen.size() < 10) {
            tick(1);
            if (!seen.contains(new Integer(subState()))) {
                seen.addElement(new Integer(subState()));
            }
        }
        assertEquals("[12, 1, 41, 3]", seen.toString());
        assertEquals(0, chapter());
        assertEquals(1, WarChessCanvas.getPlayerCount());
        assertTrue(lead().isAt(4, 12));
        assertEquals(3, enemies().size());
        assertTrue(MapLevel.isCursorAt(4, 12));
    }

    @Test
    public void continueOpensTheCurrentChapterThenChapterOneOnceCleared() {
        tick(30);
        press(DOWN);
        // DOWN puts the cursor on row 1, and the right soft key selects it, going straight into
        // sub-state 12 of chapter 0.
        press(RIGHT_SOFT);
        assertEquals(3, state());
        assertEquals(12, subState());
        assertEquals(0, chapter());
        tickUntil(3);
        winChapter();
        // After the win, ticking to map control again lands in chapter 1.
        tickUntil(3);
        press(LEFT_SOFT);
        press(DOWN);
        // The pause menu's second row leaves the battle for the main menu.
        press(FIRE);
        assertEquals(2, state());
        assertEquals(0, chapter());
        // Back on the main menu, chapter reads 0 and the cursor sits on row 1, yet FIRE there
        // opens chapter 1, whose lead starts at row 13, column 1.
        assertEquals(1, get(WarChessCanvas.class, "animIndex"));
        press(FIRE);
        assertEquals(1, chapter());
        tickUntil(3);
        assertTrue(lead().isAt(13, 1));
    }

    @Test
    public void helpTextScrollsAndGoesBack() {
        tick(30);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Row 2 opens the help text, state 5.
        assertEquals(5, state());
        tick(1);
        press(DOWN);
        press(DOWN);
        // Each DOWN scrolls one line, and UP scrolls one line back.
        assertEquals(2, WarChessCanvas.scrollOffset);
        press(UP);
        assertEquals(1, WarChessCanvas.scrollOffset);
        press(FIRE);
        assertEquals(2, state());
        // Leaving with FIRE resets the offset to 0, so the next help view starts at the top.
        assertEquals(0, WarChessCanvas.scrollOffset);
    }

    @Test
    public void aboutTextHasNothingToScrollAndGoesBack() {
        tick(30);
        press(UP);
        press(UP);
        press(FIRE);
        // UP twice from row 0 wraps to row 3, the about text, state 6.
        assertEquals(6, state());
        tick(1);
        press(DOWN);
        // With nothing to scroll, DOWN leaves the offset at 0.
        assertEquals(0, WarChessCanvas.scrollOffset);
        press(FIRE);
        assertEquals(2, state());
    }

    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception {
        // A Main is built before exit is chosen; the assertion below reads MIDlet's own destroyed
        // field on it by reflection to see that choosing exit ended it.
        final Main midlet = new Main();
        tick(30);
        press(UP);
        press(FIRE);
        // UP once from row 0 wraps to row 4, exit, which gives state 8 with the exiting flag set.
        assertEquals(8, state());
        assertEquals(Boolean.TRUE, get(WarChessCanvas.class, "exiting"));
        final java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals(Boolean.TRUE, destroyed.get(midlet));
    }

    @Test
    public void cursorMovesWhileHeldAndPanelsFollowIt() {
        startNewGame();
        game.keyPressed(LEFT);
        tick(3);
        game.keyReleased(LEFT);
        // The two paints after release leave the cursor at column 9: three held paints moved it
        // three columns, one a paint, and movement stops with the key.
        tick(2);
        assertTrue(MapLevel.isCursorAt(4, 9));
        assertEquals(64, MapLevel.cameraX);
        game.keyPressed(LEFT);
        tick(6);
        game.keyReleased(LEFT);
        assertTrue(MapLevel.isCursorAt(4, 3));
        // Six more held paints take it six columns to column 3, and the camera now stands at 48.
        assertEquals(48, MapLevel.cameraX);
        // No unit stands at (4, 3), so the unit panel is empty.
        assertSame(null, get(BattleScreen.class, "unitInfo"));
        game.keyPressed(RIGHT);
        tick(9);
        // RIGHT is still held after nine paints that bring the cursor back to column 12 when DOWN
        // is pressed; three paints later the test expects the target panel to hold the enemy at
        // (7, 12), three rows down.
        game.keyPressed(DOWN);
        tick(3);
        game.keyReleased(DOWN);
        assertSame(enemyAt(7, 12), get(BattleScreen.class, "targetInfo"));
        // The null check keeps the assertSame above from passing on two nulls.
        assertTrue(enemyAt(7, 12) != null);
    }

    @Test
    public void commandMenuSkipsRowsWithoutUseAndCancels() {
        startNewGame();
        press(FIRE);
        // FIRE on the lead opens the command menu, sub-state 13, with the cursor on row 0.
        assertEquals(13, subState());
        press(DOWN);
        assertEquals(1, BattleScreen.getMenuCursor());
        press(DOWN);
        // Rows 2 and 3 are passed over here, so DOWN goes from 1 to 4 and then wraps to 0; UP
        // twice goes 0, 4, 1.
        assertEquals(4, BattleScreen.getMenuCursor());
        press(DOWN);
        assertEquals(0, BattleScreen.getMenuCursor());
        press(UP);
        press(UP);
        assertEquals(1, BattleScreen.getMenuCursor());
        press(LEFT_SOFT);
        assertEquals(3, subState());
    }

    @Test
    public void moveWalksThePathAndCanBeTakenBack() {
        startNewGame();
        press(FIRE);
        press(FIRE);
        // The second FIRE picks row 0, move, and waits for a target cell (14).
        assertEquals(14, subState());
        game.keyPressed(LEFT);
        tick(2);
        game.keyReleased(LEFT);
        press(FIRE);
        // FIRE on (4, 10), two columns left, starts the walk (19); the after-move menu (20) comes
        // when it ends.
        assertEquals(19, subState());
        tickUntil(20);
        assertTrue(lead().isAt(4, 10));
        // The cell the lead stands on is marked -1 in passability, and the one it left is cleared
        // to 0.
        assertEquals(-1, MapLevel.passability[4][10]);
        assertEquals(0, MapLevel.passability[4][12]);
        // The left soft key takes the move back: the lead returns to (4, 12), the marks swap back
        // and the command menu opens again.
        press(LEFT_SOFT);
        assertEquals(13, subState());
        assertTrue(lead().isAt(4, 12));
        assertEquals(0, MapLevel.passability[4][10]);
        assertEquals(-1, MapLevel.passability[4][12]);
    }

    @Test
    public void attackAfterMovingHurtsTheEnemyAndTakesHalfBack() {
        startNewGame();
        moveLead(DOWN, 2);
        press(FIRE);
        // After the move two rows down to (6, 12), FIRE on the after-move menu opens target choice
        // (21); one DOWN puts the cursor on the fighter at (7, 12).
        assertEquals(21, subState());
        game.keyPressed(DOWN);
        tick(1);
        game.keyReleased(DOWN);
        final EnemyUnit fighter = enemyAt(7, 12);
        press(FIRE);
        assertEquals(32, subState());
        // 29 + 67 attack - 15 defence + 3 from the dice; the enemy answers (56 - 15 + 3) / 2.
        assertEquals(110 - 84, fighter.getHealth());
        // The hit earns 9 experience, the same figure RulesTest gets for this pair.
        assertEquals(9, lead().getExperience());
        tickUntil(46);
        // By sub-state 46 the enemy's answer has landed and the lead is done; as the only player
        // unit, it then hands over to the enemy phase (42).
        assertEquals(151 - 22, lead().getHealth());
        assertTrue(lead().isDone());
        tickUntil(42);
    }

    @Test
    public void standbyMarksTheUnitDoneAndStartsTheEnemyPhase() {
        startNewGame();
        press(FIRE);
        press(UP);
        // UP from row 0 wraps to row 4, standby.
        assertEquals(4, BattleScreen.getMenuCursor());
        press(FIRE);
        assertEquals(18, subState());
        tick(1);
        assertTrue(lead().isDone());
        assertEquals(42, subState());
    }

    @Test
    public void endTurnAsksFirst() {
        startNewGame();
        press(RIGHT_SOFT);
        // The right soft key asks before ending the turn (50); RIGHT then FIRE answers no and
        // returns to map control.
        assertEquals(50, subState());
        press(RIGHT);
        press(FIRE);
        assertEquals(3, subState());
        press(RIGHT_SOFT);
        press(FIRE);
        // Asked again, FIRE at once answers yes: the lead is marked done and the enemy phase
        // begins.
        assertEquals(42, subState());
        assertTrue(lead().isDone());
    }

    @Test
    public void enemyPhaseCastsHealsAndAttacksThenHandsBack() {
        startNewGame();
        final EnemyUnit caster = enemyAt(7, 10);
        final EnemyUnit fighter = enemyAt(7, 12);
        final EnemyUnit healer = enemyAt(9, 11);
        // At 76 of its 110, the fighter survives the 42 it takes back, leaving it at 34, and the
        // heal of 50 brings it to 84, still under its maximum.
        fighter.health = 76;
        press(RIGHT_SOFT);
        press(FIRE);
        tickUntil(3);
        // The caster's skill costs the unit 50 and the caster 6 strategy points; the fighter hits
        // for 44.
        assertTrue(caster.isAt(4, 10));
        assertEquals(30 - 6, caster.getStrategyPoints());
        assertTrue(fighter.isAt(4, 11));
        assertEquals(151 - 50 - 44, lead().getHealth());
        // The unit hit back for 42, then the healer, next to the fighter, healed it by 50.
        assertEquals(76 - 42 + 50, fighter.getHealth());
        assertTrue(healer.isAt(6, 11));
        // The enemy phase has handed back, and at map control the lead may act again.
        assertFalse(lead().isDone());
    }

    @Test
    public void phaseStartOnARecoveryTileHeals() {
        startNewGame();
        moveLead(LEFT, 1);
        press(DOWN);
        press(FIRE);
        // moveLead left the lead on (4, 11); spending 5 first leaves room for the recovery, since
        // a fifth of 12 is 2 in integer division and 7 + 2 stays under 12.
        lead().spendStrategyPoints(5);
        tickUntil(48);
        // Terrain 9 gives back a fifth of the 12 strategy points.
        assertEquals(12 - 5 + 2, lead().getStrategyPoints());
        tickUntil(3);
    }

    @Test
    public void victoryOpensTheNextChapterAndTheLastEndsTheStory() throws Exception {
        startNewGame();
        winChapter();
        tickUntil(12);
        // Winning chapter 0 leads through sub-state 12 into chapter 1, with its own start cell and
        // three enemies.
        assertEquals(1, chapter());
        assertTrue(lead().isAt(13, 1));
        assertEquals(3, enemies().size());
        tickUntil(3);
        set(WarChessCanvas.class, "chapter", new Integer(9));
        final Unit old = lead();
        winChapter();
        while (state() == 3) {
            tick(1);
        }
        assertEquals(10, state());
        while (state() == 10) {
            tick(1);
        }
        // When state 10 ends, the main menu shows with chapter back at 0.
        assertEquals(2, state());
        assertEquals(0, chapter());
        // Player unit 0 is a different object afterwards, so the chapter 9 lead is not carried on.
        assertNotSame(old, lead());
    }

    @Test
    public void defeatReturnsToTheMainMenu() throws Exception {
        startNewGame();
        set(WarChessCanvas.class, "chapter", new Integer(2));
        lead().isDead = true;
        // The defeat check runs when map control is entered again, which winChapter also relies
        // on, and it brings sub-state 44.
        pauseAndContinue();
        assertEquals(44, subState());
        while (state() == 3) {
            tick(1);
        }
        assertEquals(2, state());
        assertEquals(0, chapter());
    }

    @Test
    public void pauseMenuWrapsContinuesAndLeaves() {
        startNewGame();
        press(LEFT_SOFT);
        assertEquals(4, subState());
        press(UP);
        // UP from row 0 wraps to row 2 of three, and DOWN wraps back to 0.
        assertEquals(2, get(WarChessCanvas.class, "menuCursor"));
        press(DOWN);
        assertEquals(0, get(WarChessCanvas.class, "menuCursor"));
        press(FIRE);
        // FIRE on row 0 continues the battle.
        assertEquals(3, subState());
        press(LEFT_SOFT);
        press(DOWN);
        // Row 1 with the right soft key leaves for the main menu.
        press(RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void hiddenGamePausesUntilTheLeftSoftKey() {
        // Hidden before the first paint, the logo stays in place through 40 paints, though it
        // normally ends at 30.
        game.hideNotify();
        tick(40);
        assertEquals(0, state());
        press(FIRE);
        press(LEFT_SOFT);
        // After FIRE and the left soft key, a full 30 paints are needed for the main menu, so the
        // hidden paints did not count toward the logo.
        tick(30);
        assertEquals(2, state());
    }
}
