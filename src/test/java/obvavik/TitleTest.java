/*
 * Drives the title screens on an emulated phone in name order. The first test runs the real
 * launcher, and each later one gets its canvas from Phone.start into c. tap presses a raw key code
 * briefly, pad maps a game action to its key code, and until fails after 15 s with the screen
 * state and menu phase in the message. move predicts the cursor row modulo the item count and
 * waits for the drum to stop. cursorTo steps only downward, and readHelp counts help pages against
 * a ceiling division. The checks read static GameCanvas fields and the fields of c.
 */
package obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real start, the intro, the pre-title scene, the title screen and its entries, and the
 * in-game menu, played on one phone in the order a player meets them: each test goes on from
 * where the one before left the game. (Quit and the "cfg" record are played in LifecycleTest.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    /**
     * Assigned by each test from b_ on; the helpers read it, so none of them can run before a test
     * sets it.
     */
    static GameCanvas c;


    /** A short key press as a player's tap: a raw key code ('5', '*', -6/-7 soft keys). */
    static void tap(int code) throws InterruptedException {
        Phone.display().keyPressed(code);
        // 40 ms held and 120 ms after release, so press and release fall on different frames.
        Thread.sleep(40);
        Phone.display().keyReleased(code);
        Thread.sleep(120);
    }

    static int pad(int action) {
        return c.getKeyCode(action);
    }

    static void until(String what, Phone.Condition cond) throws InterruptedException {
        assertTrue(what + ": state " + GameCanvas.screenState + " menu " + c.inMenu + "/" + c.menuPhase, Phone.waitFor(cond, 15000));
    }

    static void titleMenu() throws InterruptedException {
        // titleMode tells the title menu apart from the in-game menu, which openMenu checks with
        // !titleMode.
        until("title menu", () -> GameCanvas.screenState == 10 && c.inMenu && c.titleMode && c.menuPhase == 20);
    }

    /** Moves the menu cursor one row with the key and waits until the drum has turned. */
    static void move(int code, int step) throws InterruptedException {
        // The row is computed before the tap. Adding the item count keeps a step of -1
        // non-negative: cursor 0, step -1, 7 items gives (0 - 1 + 7) % 7 = 6. A negative
        // menuRollFrames is taken as the roll having finished.
        int want = (GameCanvas.menuCursor + step + GameCanvas.menuItemCount) % GameCanvas.menuItemCount;
        tap(code);
        until("cursor " + want, () -> GameCanvas.menuCursor == want && GameCanvas.menuRollFrames < 0);
    }

    static void cursorTo(int row) throws InterruptedException {
        // Moves only downward. Seven steps reach any row of a menu of up to seven items, wrapping
        // past the last row.
        for (int i = 0; i < 7 && GameCanvas.menuCursor != row; i++) {
            move(pad(Canvas.DOWN), 1);
        }
        assertEquals("cursor", row, GameCanvas.menuCursor);
    }

    /** Any key shows the next page of the help; the key after its last page closes it. */
    static void readHelp(int key) throws InterruptedException {
        until("help", () -> c.menuPhase == 50 && c.helpText != null);
        int pages = 0;
        while (c.menuPhase == 50) {
            pages++;
            // The top line is taken before each key, so a page turn shows as a change of top line
            // and the last key as a return to phase 20.
            int top = c.helpTopLine;
            tap(key);
            until("next page", () -> c.helpTopLine != top || c.menuPhase == 20);
        }
        // Pages are the ceiling of lines over lines per page: 23 lines at 10 a page gives (23 + 9)
        // / 10 = 3.
        assertEquals("pages", (c.helpLineCount + c.helpLinesPerPage - 1) / c.helpLinesPerPage, pages);
    }

    @Test
    public void a_realStartEndsAtTheLicenceCheck() throws Exception {
        // The headless property is set before Headless.main, so the emulator starts without a
        // window.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "obvavik.Obvavik"});
        // No /_bb: the splash canvas's check calls notifyDestroyed and MicroEmulator goes back
        // to its launcher; no game canvas was made and the MIDlet never counted a launch.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Obvavik);
        assertEquals(0, Obvavik.launchCount);
        assertEquals(null, Obvavik.instance);
    }

    @Test
    public void b_introRevealsTheLogoAndTakesTheHiddenSequence() throws Exception {
        c = Phone.start();
        GameCanvas.soundPlayer = new Phone.Music();
        until("stripe reveal of image 1", () -> Intro.state == 1 && c.introStep == 1);
        // 8 9 6 4 2 6 9 7 typed during the intro; a wrong key in the middle restarts the match.
        for (char k : "8964".toCharArray()) {
            int next = Intro.sequenceIndex + 1;
            tap(k);
            until("sequence step " + next, () -> Intro.sequenceIndex == next);
        }
        // '5' does not match the next expected key, '2', so the match drops back to index 0.
        tap('5');
        until("match restarted", () -> Intro.sequenceIndex == 0);
        for (char k : "89642697".toCharArray()) {
            int next = Intro.sequenceIndex + 1;
            tap(k);
            // The last key can complete the sequence and set bit 2 of Intro.flags without the
            // index reaching the next step, so either change is accepted.
            until("sequence step " + next, () -> Intro.sequenceIndex == next || (Intro.flags & 2) != 0);
        }
        assertTrue((Intro.flags & 2) != 0);
        until("halves slide apart", () -> Intro.state >= 3);
        until("intro ends", () -> GameCanvas.introDone);
        assertEquals(8, Intro.transition.type);
        // Both halves are off screen: one past the left edge and one past the right edge.
        assertTrue(Intro.positions[0] < 0 && Intro.positions[1] > sony20.Character.screenWidth);
        assertTrue(c.freeSkills && c.unlocked);
    }

    @Test
    public void c_preTitleSceneIsSkippedWithAKey() throws Exception {
        c = Phone.start();
        // Level 0's column 8 names talk 5; it would end by itself after about 4 s.
        until("pre-title talk", () -> GameCanvas.screenState == 8888 && c.openingState == 20);
        assertTrue((GameCanvas.gameState.leader.flags & 0x10000000) != 0);
        tap('#');
        // Polls directly with a 1 s limit instead of the 15 s until, so a skip must show up
        // quickly.
        assertTrue("skipped", Phone.waitFor(() -> c.openingState >= 80 || GameCanvas.screenState == 10, 1000));
    }

    @Test
    public void d_titleLogoFliesInAndTheDrumTurns() throws Exception {
        c = Phone.start();
        until("logo 116 flies in", () -> c.menuPhase == 11);
        until("four pieces slide in", () -> c.menuPhase == 15);
        assertEquals(4, GameCanvas.effectCount);
        int ids = 0;
        for (int i = 0; i < 4; i++) {
            // Four effects with image ids OR-ed as bits from 111 must give mask 15, so ids 111,
            // 112, 113 and 114 each appear once.
            ids |= 1 << (GameCanvas.effects[i].anim.imageId - 111);
        }
        assertEquals(15, ids);
        titleMenu();
        assertEquals(0, GameCanvas.menuCursor);
        assertEquals(7, GameCanvas.menuItemCount);
        // 16 px a row, the offset kept in [0, 16 * items): up from row 0 wraps to the last row.
        assertEquals(0, GameCanvas.menuRoll);
        // The roll is 16 * ((7 - cursor) % 7): cursor 1 gives 96, cursor 2 gives 80, cursor 0
        // gives 0 and cursor 6 gives 16. '8' moves down and '2' moves up, like the pad keys.
        move(pad(Canvas.DOWN), 1);
        assertEquals(96, GameCanvas.menuRoll);
        move('8', 1);
        assertEquals(80, GameCanvas.menuRoll);
        move('2', -1);
        move(pad(Canvas.UP), -1);
        assertEquals(0, GameCanvas.menuRoll);
        move(pad(Canvas.UP), -1);
        assertEquals(6, GameCanvas.menuCursor);
        assertEquals(16, GameCanvas.menuRoll);
        move('8', 1);
        assertEquals(0, GameCanvas.menuRoll);
    }

    @Test
    public void e_titleEntriesLoadHelpMusicRankings() throws Exception {
        c = Phone.start();
        titleMenu();
        cursorTo(1);
        // On row 1, key '1' opens the slot screen, which saveReturnState marks to go back to state
        // 10; -7 then leaves it.
        tap('1');
        until("save screen, back to 10", () -> GameCanvas.screenState == 300 && c.saveReturnState == 10 && c.saveState == 30 && c.saveSlotX[2] == 0);
        tap(-7);
        titleMenu();
        cursorTo(2);
        tap(-6);
        readHelp('0');
        cursorTo(3);
        // The music log is emptied, so the string checks see only the calls that the next toggle
        // makes.
        Phone.music.setLength(0);
        tap('5');
        until("Phone.music off", () -> !c.musicOn && Phone.music.toString().equals(" play10 stop"));
        Phone.music.setLength(0);
        tap('5');
        until("title track again", () -> c.musicOn && Phone.music.toString().equals(" play10 play0"));
        cursorTo(4);
        tap(pad(Canvas.FIRE));
        until("rankings", () -> c.menuPhase == 70 && c.rankingState == 20);
        assertEquals(5, DataLoader.rankNames.length);
        // '7' leaves the rankings and goes back to the title menu.
        tap('7');
        titleMenu();
    }


    @Test
    public void f_characterSelectWhenUnlocked() throws Exception {
        c = Phone.start();
        titleMenu();
        cursorTo(6);
        tap('5');
        until("character select", () -> c.menuPhase == 60 && c.charSelectState == 20);
        tap(pad(Canvas.DOWN));
        // Choice 1 plays as hero id 2 and starts at level 61.
        until("second hero", () -> c.charChoice == 1);
        tap(pad(Canvas.FIRE));
        until("play", () -> GameCanvas.screenState == 20 && !c.inMenu);
        assertEquals(2, GameCanvas.gameState.heroId);
        assertEquals(61, GameCanvas.currentLevel);
    }

    static void openMenu(int code) throws InterruptedException {
        tap(code);
        until("in-game menu", () -> c.inMenu && c.paused && !c.titleMode && c.menuPhase == 20);
    }

    static void closed() throws InterruptedException {
        until("play again", () -> GameCanvas.screenState == 20 && !c.inMenu && !c.paused);
    }

    static void entry(int row) throws InterruptedException {
        // entry always opens the menu with '*' and then walks down from the top row.
        openMenu('*');
        for (int i = 0; i < row; i++) {
            move(pad(Canvas.DOWN), 1);
        }
        tap(pad(Canvas.FIRE));
    }

    @Test
    public void g_inGameMenuEntries() throws Exception {
        c = Phone.start();
        until("play", () -> GameCanvas.screenState == 20 && !c.inMenu);
        openMenu(-6);
        assertEquals(6, GameCanvas.menuItemCount);
        // From row 0 the moves go down to 1, down to 2, up to 1, up to 0, and up again wrapping to
        // row 5 of the 6.
        move(pad(Canvas.DOWN), 1);
        move('8', 1);
        move(pad(Canvas.UP), -1);
        move('2', -1);
        move('2', -1);
        assertEquals(5, GameCanvas.menuCursor);
        tap(-7);
        closed();
        openMenu('*');
        // '3' also closes the in-game menu, like the -7 soft key.
        tap('3');
        closed();
        Phone.music.setLength(0);
        // Entry 0 resumes play and the log shows the play track starting again.
        entry(0);
        closed();
        assertEquals(" play10 play1", Phone.music.toString());
        entry(1);
        until("save screen, back to 20", () -> GameCanvas.screenState == 300 && c.saveReturnState == 20 && c.saveState == 30 && c.saveSlotX[2] == 0);
        tap(-7);
        closed();
        entry(2);
        readHelp('5');
        tap(-7);
        closed();
        Phone.music.setLength(0);
        entry(3);
        until("Phone.music off", () -> !c.musicOn && Phone.music.toString().equals(" play10 stop"));
        Phone.music.setLength(0);
        tap('5');
        until("play track again", () -> c.musicOn && Phone.music.toString().equals(" play10 play1"));
        tap(-7);
        closed();
        entry(4);
        until("rankings", () -> c.menuPhase == 70 && c.rankingState == 20);
        tap('5');
        until("menu", () -> c.menuPhase == 20);
        tap(-7);
        closed();
        entry(5);
        // Entry 5 drops to the pre-title scene, where '5' skips to the title menu.
        until("back to the title", () -> GameCanvas.screenState == 8888 && c.openingState == 20);
        tap('5');
        titleMenu();
    }

    @Test
    public void h_startBeginsANewGame() throws Exception {
        c = Phone.start();
        titleMenu();
        cursorTo(0);
        tap(pad(Canvas.FIRE));
        // Start runs menu phase 81 with transition type 13 before play begins.
        until("fade 13", () -> c.menuPhase == 81 && GameCanvas.transition.type == 13);
        until("play", () -> GameCanvas.screenState == 20);
        assertEquals(1, GameCanvas.currentLevel);
        assertNotNull(GameCanvas.gameState.leader);
        assertEquals(1, GameCanvas.gameState.heroId);
    }
}
