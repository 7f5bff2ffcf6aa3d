/*
 * Plays the end of a game on a freshly started phone, with one canvas shared by six tests that run
 * in name order, each starting where the last stopped. a_ finishes stage 1 into the ending and
 * back to the title, b_ and c_ enter stages 51 and 61 through the character select, d_ and e_ lose
 * the last life on stage 61, and f_ checks the high-score table directly. Every wait is given a
 * condition and a time limit in ms.
 */
package obvavik;

import static obvavik.StoryTest.act;
import static obvavik.StoryTest.actor;
import static obvavik.StoryTest.call;
import static obvavik.StoryTest.hero;
import static obvavik.StoryTest.record;
import static obvavik.StoryTest.tap;
import static obvavik.StoryTest.until;
import static obvavik.StoryTest.version;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** End of a game on a fresh phone (no slot 9): ending, character select, game over, ranking. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

    static GameCanvas c;

    @BeforeClass
    public static void title() throws Exception {
        // Shared with StoryTest.c so the statically imported helpers drive this same canvas.
        c = StoryTest.c = Phone.start();
        assertTrue(until(() -> GameCanvas.screenState == 10 && c.inMenu && c.menuPhase == 20, 40000));
        // A fresh phone has no slot 9 yet, so the menu shows six entries; a_ expects seven once
        // the ending has run.
        assertEquals("six entries before the unlock", 6, GameCanvas.menuItemCount);
    }

    @Test
    public void a_endingUnlocksTheSeventhEntryAndSavesSlot9() throws Exception {
        tap('5');
        assertTrue(until(() -> GameCanvas.screenState == 20 && GameCanvas.currentLevel == 1, 8000));
        call("startTalk", actor(10), 4); // the ending talk, as contact with its actor starts it
        assertTrue("ending", until(() -> GameCanvas.screenState == 9999, 9000));
        assertTrue(c.unlocked);
        // The ending both sets unlocked and writes slot 9, whose record carries version 81.
        assertEquals("slot 9 saved", 81, version(record("save_32-9")));
        assertTrue("text scrolls", until(() -> c.endingState == 20 && c.endingText != null && c.endingText.contains("全劇終"), 2000));
        c.endingFirstLine = c.endingLineCount + c.endingVisibleLines; // skips the ~25 s scroll
        assertTrue("closing image", until(() -> c.endingState == 80, 1000));
        toTitle();
        assertEquals("no score to rank, then seven entries", 7, GameCanvas.menuItemCount);
    }

    @Test
    public void b_characterSelectCopiesSlot9() throws Exception {
        // Read before the select so the score at offset 20 and the max hp at offset 34 come from
        // the slot a_ saved.
        byte[] r = record("save_32-9");
        // UP brings the cursor to the seventh entry, the character select a_ unlocked.
        act(Canvas.UP);
        tap('5');
        assertTrue("character select", until(() -> c.menuPhase == 60 && c.charSelectState == 20, 3000));
        tap('5');
        assertTrue(until(() -> GameCanvas.screenState == 20 && GameCanvas.currentLevel == 51, 8000));
        assertEquals(1, GameCanvas.gameState.heroId);
        assertEquals("score", sony20.MainCanvas.readInt(r, 20), GameCanvas.gameState.totalScore);
        assertEquals("max hp", sony20.MainCanvas.readShort(r, 34), hero().maxHp);
    }

    @Test
    public void c_characterSelectWithoutSlot9AppliesTheGrowthRows() throws Exception {
        // Key code -6 opens the in-game menu (menu phase 20) from the stage b_ left running.
        tap(-6);
        assertTrue(until(() -> c.inMenu && c.menuPhase == 20, 3000));
        act(Canvas.UP);
        tap('5'); // back to the title
        toTitle();
        // Without slot 9 the select has no saved hero to copy, so the second hero is built from
        // the growth rows instead.
        RecordStore.deleteRecordStore("save_32-9");
        act(Canvas.UP);
        tap('5');
        assertTrue(until(() -> c.menuPhase == 60 && c.charSelectState == 20, 3000));
        act(Canvas.DOWN);
        int maxHp = hero().maxHp;
        int level = GameCanvas.gameState.playerLevel;
        int grown = 0;
        int rows = 0;
        // Sums the max hp column over level-up rows 1 up to 10, stopping at the first row
        // loadRecord answers null for; rows is how many were read, so the expected level is the
        // start level plus rows.
        for (short[] g; rows < 10 && (g = DataLoader.loadRecord(GameCanvas.input, rows + 1)) != null; rows++) {
            grown += g[1]; // max hp column
        }
        tap('5');
        assertTrue(until(() -> GameCanvas.screenState == 20 && GameCanvas.currentLevel == 61, 8000));
        assertEquals(2, GameCanvas.gameState.heroId);
        assertEquals(level + rows, GameCanvas.gameState.playerLevel);
        assertEquals(maxHp + grown, hero().maxHp);
    }

    @Test
    public void d_gameOverContinueReloadsTheStageWithStatsReset() throws Exception {
        GameCanvas.gameState.totalScore = 500;
        fall();
        tap('5'); // yes
        // Lives come back as 2 from the 0 that fall() set, and stage 61 is reloaded.
        assertTrue(until(() -> GameCanvas.screenState == 20 && GameCanvas.gameState.lives == 2, 6000));
        assertEquals(61, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.gameState.totalScore);
        assertEquals(hero().maxHp, hero().hp);
    }

    @Test
    public void e_declinedContinueEntersTheRanking() throws Exception {
        GameCanvas.gameState.totalScore = 700;
        fall();
        act(Canvas.RIGHT);
        assertEquals("no", 1, c.continueChoice);
        tap('5');
        assertTrue("ranking", until(() -> GameCanvas.screenState == 3000 && c.rankingState == 20, 4000));
        assertEquals("highlighted rank", 0, c.newRank);
        tap('5');
        assertTrue(until(() -> GameCanvas.screenState != 3000, 2000));
        assertEquals("chart record", 700, sony20.MainCanvas.readInt(record("chart"), 0));
        // Clearing the in-memory top entry and reloading shows the 700 comes back from the chart
        // record.
        GameCanvas.highScores[0] = 0;
        call("loadHighScores");
        assertEquals("read back at start", 700, GameCanvas.highScores[0]);
    }

    @Test
    public void f_chartRules() throws Exception {
        int[] chart = {700, 600, 500, 400, 300};
        GameCanvas.highScores = chart.clone();
        GameCanvas.gameState.totalScore = 300;
        // A score equal to the fifth entry does not rank: insertHighScore answers -1 and leaves
        // the chart as it was.
        assertFalse("a tie with the last entry does not rank", (Boolean) call("hasHighScore"));
        assertEquals(-1, call("insertHighScore"));
        assertArrayEquals(chart, GameCanvas.highScores);
        GameCanvas.gameState.totalScore = 550;
        // 550 lands at index 2 between 600 and 500; 500 and 400 move down one and 300 drops off
        // the end.
        assertEquals(2, call("insertHighScore"));
        assertArrayEquals(new int[] {700, 600, 550, 500, 400}, GameCanvas.highScores);
    }

    /** Through the scene before the title, skipped with a key. */
    static void toTitle() throws Exception {
        // Screen 8888 with opening state 20 is the scene before the title; one '5' skips it.
        assertTrue(until(() -> GameCanvas.screenState == 8888 && c.openingState == 20, 9000));
        tap('5');
        assertTrue("title menu", until(() -> GameCanvas.screenState == 10 && c.inMenu && c.menuPhase == 20, 8000));
    }

    /** A fatal hit on the last life: game over, then the continue prompt. */
    static void fall() throws Exception {
        // With zero lives left, the 9999-point hit from actor 11 ends the game: screen 1000 first,
        // then 2000 once the continue prompt is ready.
        GameCanvas.gameState.lives = 0;
        call("applyHit", actor(11), hero(), 9999);
        assertTrue("game over", until(() -> GameCanvas.screenState == 1000, 4000));
        assertTrue("continue prompt", until(() -> GameCanvas.screenState == 2000 && c.continueState == 20, 8000));
    }
}
