/*
 * Plays the stage flow on one emulated phone in a fixed order. Each test starts from the game
 * state the test before it left, so running a test alone or out of order breaks it. The helpers
 * press keys, poll game state through Phone.waitFor and find actors by id. They also inject script
 * bytecode: Code builds the bytes, run appends them to the talk data and points talk 0 at them,
 * and call holds the game loop around a reflective call. The save tests open the RecordStore and
 * check fields at fixed byte offsets.
 */
package obvavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage flow and story behind the licence check, played in order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * Set once in title() and read by every test and helper, so all of them work on the same
     * canvas.
     */
    static GameCanvas c;

    @BeforeClass
    public static void title() throws Exception {
        c = Phone.start();
        // The 40 s budget covers the whole intro as well as the title screen's entry.
        assertTrue("title menu", until(() -> GameCanvas.screenState == 10 && c.inMenu && c.menuPhase == 20, 40000));
    }

    @Test
    public void a_stageStartRunsItsTalkAndKillCountTrigger() throws Exception {
        tap('5');
        assertTrue("stage 1", until(() -> GameCanvas.screenState == 20 && GameCanvas.currentLevel == 1, 8000));
        assertTrue("opening talk", until(() -> "傳令兵".equals(c.textBox.labelText), 3000));
        // The hero's 0x10000000 bit is held while the opening talk runs, so play resumes once it
        // clears.
        assertTrue("talk ends", until(() -> (hero().flags & 0x10000000) == 0, 9000));
        assertEquals("kill count", 3, GameCanvas.gameState.killQuota);
        // With a quota of 3 and kills preset to 2, the single defeat below is the third kill,
        // which must fire talk 6 and bring the quota to 0.
        GameCanvas.gameState.kills = 2;
        defeat(actor(10));
        assertTrue("talk 6 on the third kill", until(() -> shows("太強") && GameCanvas.gameState.killQuota == 0, 4000));
    }

    @Test
    public void b_scriptFlagsJumpsWaitsCameraCellsMovesAndText() throws Exception {
        Thread.sleep(300);
        EffectData soldier = actor(11);
        // b is the talk data length before run appends the script, so b + k is the absolute offset
        // of script byte k. Each op takes 2 bytes plus one per argument, and each to() takes 4.
        // That puts op 5 at 23, op 1 at 43, op(4, 12) at 52 and op 91 at 93, so every jump lands
        // on the first byte of an op.
        int b = c.talkData.length;
        // Cells are 16 px. The two op 62 moves send the hero to the cell right of its own and the
        // soldier to its own cell, and the hero must end at that cell's centre, col * 16 + 8.
        int col = hero().x / 16 + 1;
        int row = hero().y / 16;
        run(hero(), new Code().op(4, 7).op(3, 7).to(b + 93).op(4, 8).op(2, 7).to(b + 23).op(4, 9)
                .op(5, 7).op(2, 7).to(b + 93).op(3, 7).to(b + 43).op(4, 10).op(1).to(b + 52).op(4, 11)
                .op(4, 12).op(12, 1, 44).op(4, 13).op(27, 4, 0, 10).op(29).op(4, 14).op(12, 1, 244)
                .op(62, 1, col, row, 127).op(62, 11, soldier.x / 16, soldier.y / 16, 127)
                .op(65).op(4, 15).op(91, 33, 2, 1, 0).op(32767));
        assertTrue("pan done", until(() -> flag(14), 4000));
        // Take the view centre right after flag 14 is set; any drift in the next 250 ms would fail
        // the equality below.
        int at = c.viewCenterX;
        Thread.sleep(250);
        assertEquals("the camera stays where the pan ended", at, c.viewCenterX);
        assertTrue("both movers arrive on one tick, the script goes on", until(() -> flag(15), 3000));
        assertArrayEquals("flags 7..13 after the jumps", new boolean[] {false, true, false, false, false, true, true},
                new boolean[] {flag(7), flag(8), flag(9), flag(10), flag(11), flag(12), flag(13)});
        assertEquals(col * 16 + 8, hero().x);
        assertEquals(row * 16 + 8, hero().y);
        TileMap m = GameCanvas.map;
        // getCellBits takes pixel coordinates, so cell (33, 2) is read at x 33 * 16 = 528, y 2 *
        // 16 = 32.
        assertTrue("op 91 opens wall cell (33, 2)", until(() -> m.getCellBits(33 * 16, 32) == 0, 1000));
        assertEquals("its neighbours stay wall", "1 1 1", m.getCellBits(32 * 16, 32) + " " + m.getCellBits(34 * 16, 32)
                + " " + m.getCellBits(35 * 16, 32));

        run(soldier, new Code().op(10, 0, 14).op(11).op(4, 16).op(32767));
        assertTrue(until(() -> shows("曹軍大營"), 2000));
        // Bit 0x4000000 of the text box is clear while letters are still appearing; a RIGHT press
        // must set it on the next frames.
        assertEquals("letters still appearing", 0, c.textBox.flags & 0x4000000);
        act(Canvas.RIGHT);
        assertTrue("page at once", until(() -> (c.textBox.flags & 0x4000000) != 0, 500));
        Thread.sleep(800);
        assertFalse("the text-box wait stays open", flag(16));
        // op(10, 0, 14) takes 4 bytes, so position 4 is op 11, the text-box wait, which op(4, 16)
        // follows.
        assertEquals(4, soldier.scriptPos);
        String text = "命中率提升50%！";
        // callSerially runs setText on the display's event thread, in turn with the game's paints
        // and key events.
        Display.getDisplay(BehindCheck.midlet).callSerially(() -> c.textBox.setText(text, 0, 100, 0, 100, 0, 176, 60, 0L,
                24 | 0x20000));
        // The test compares references, so it passes only once this same String object has been
        // installed.
        assertTrue(until(() -> c.textBox.text == text, 1000));
        Thread.sleep(100);
        // The text contains a '%' followed by '！'. The wait times out unless the text box gets
        // past that pair and sets its 0x10000000 bit.
        assertTrue("a '%' before a plain letter is passed over", until(() -> (c.textBox.flags & 0x10000000) != 0, 2000));
    }

    @Test
    public void c_exitLoadsItsLevelAfterACancelledSave() throws Exception {
        hero().x = 700;
        hero().y = 120;
        int right = c.getKeyCode(Canvas.RIGHT);
        // Press and release are split by 700 ms here, unlike tap, so the hero keeps walking right
        // from x 700 into the exit.
        Phone.display().keyPressed(right);
        Thread.sleep(700);
        Phone.display().keyReleased(right);
        assertTrue("save offered", until(() -> GameCanvas.screenState == 300 && c.saveState == 22, 4000));
        assertTrue(c.saving);
        // '3' turns the save offer down. The stage 2 load must still follow, and the record keeps
        // version 0.
        tap('3');
        assertTrue("stage 2", until(() -> GameCanvas.screenState == 20 && GameCanvas.currentLevel == 2, 6000));
        assertEquals("nothing saved", 0, version(record("save_32-0")));
    }

    @Test
    public void d_stageClearOffersASaveAndGoesOn() throws Exception {
        defeat(actor(50)); // the boss: its death talk clears the stage
        assertTrue("stage clear", until(() -> GameCanvas.screenState == 200, 10000));
        // & ~1 drops the low bit of the action, so both action 16 and action 17 count as the
        // victory pose.
        assertEquals("victory pose", 16, hero().sprite.action & ~1);
        assertTrue("save offered", until(() -> GameCanvas.screenState == 300 && c.saveState == 22, 5000));
        tap('5');
        // saveSlotX[2] reaching 0 is taken as the slot row having slid fully in.
        assertTrue("slots in", until(() -> c.saveState == 30 && c.saveSlotX[2] == 0, 3000));
        tap('5');
        assertTrue("next stage", until(() -> GameCanvas.screenState == 20 && GameCanvas.currentLevel == 3, 8000));
        byte[] r = record("save_32-0");
        // The int at offset 0 is the version that version() reads. After a save it is 81, against
        // 0 when the save was cancelled.
        assertEquals("record length", 81, version(r));
        assertEquals("stage", 3, sony20.MainCanvas.readInt(r, 4));
        assertEquals("lives", GameCanvas.gameState.lives, r[9]);
        assertEquals("score", GameCanvas.gameState.totalScore, sony20.MainCanvas.readInt(r, 20));
        assertEquals("hp", hero().hp, sony20.MainCanvas.readShort(r, 32));
        assertEquals("max hp", hero().maxHp, sony20.MainCanvas.readShort(r, 34));
    }

    @Test
    public void e_loadContinuesAtTheSavedStage() throws Exception {
        int score = GameCanvas.gameState.totalScore;
        short hp = hero().hp;
        // Both values are spoiled on purpose, so the load has to restore them from the record.
        GameCanvas.gameState.totalScore += 1234;
        hero().hp = 1;
        // -6 is the left soft key, which opens the in-game menu.
        tap(-6);
        assertTrue("menu", until(() -> c.inMenu && c.menuPhase == 20, 3000));
        act(Canvas.DOWN);
        tap('5');
        assertTrue("slots in", until(() -> GameCanvas.screenState == 300 && c.saveState == 30 && c.saveSlotX[2] == 0, 3000));
        // saving false means this slot screen loads a save.
        assertFalse(c.saving);
        // Only slot 0 holds a save, the one written when stage 2 was cleared.
        assertArrayEquals("what the slots hold", new boolean[] {true, false, false},
                new boolean[] {c.saveVersions[0] != 0, c.saveVersions[1] != 0, c.saveVersions[2] != 0});
        tap('5');
        assertTrue("asked", until(() -> c.saveState == 22, 2000));
        tap('5');
        assertTrue("loaded", until(() -> GameCanvas.screenState == 20 && GameCanvas.gameState.totalScore == score, 6000));
        assertEquals(3, GameCanvas.currentLevel);
        assertEquals(hp, hero().hp);
    }

    @Test
    public void f_goToStageShowsItsTitleBoxAndWaits() throws Exception {
        // Waits for any talk to end; the result is ignored, so a talk still running after 4 s does
        // not fail here.
        until(() -> (hero().flags & 0x10000000) == 0, 4000);
        // Op 31 with arguments 4, 0 brings up the title box of DataLoader.levelTitles[3].
        run(hero(), new Code().op(31, 4, 0).op(32767));
        assertTrue("title box", until(() -> GameCanvas.screenState == 18 && shows(DataLoader.levelTitles[3]), 6000));
        assertTrue(until(() -> c.stageIntroState == 20, 4000));
        Thread.sleep(3500);
        assertEquals("the box wait stays open behind the check", 18, GameCanvas.screenState);
        assertEquals(20, c.stageIntroState);
    }

    /**
     * Returns false on timeout rather than failing, so each caller decides whether to assert.
     */
    static boolean until(Phone.Condition k, long ms) throws InterruptedException {
        return Phone.waitFor(k, ms);
    }

    /** A tap: pressed and released between two frames. */
    static void tap(int code) throws InterruptedException {
        // Press and release go in back to back with no pause, then 200 ms lets the game loop run
        // its frames.
        Phone.display().keyPressed(code);
        Phone.display().keyReleased(code);
        Thread.sleep(200);
    }

    static void act(int action) throws InterruptedException {
        tap(c.getKeyCode(action));
    }

    /**
     * A null text counts as nothing shown.
     */
    static boolean shows(String s) {
        String t = c.textBox.text;
        return t != null && t.contains(s);
    }

    static EffectData hero() {
        return GameCanvas.gameState.leader;
    }

    /**
     * Linear scan over the live units; a missing id throws AssertionError, which fails the calling
     * test.
     */
    static EffectData actor(int id) {
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            if (GameCanvas.units[i].id == id) {
                return GameCanvas.units[i];
            }
        }
        throw new AssertionError("no actor " + id);
    }

    /** The hero, made strong, strikes the enemy held in front of it until it falls (0x2000000). */
    static void defeat(EffectData enemy) throws InterruptedException {
        // Each round puts the enemy 24 px from the hero at the same height, with direction 1, and
        // taps '5'. It stops at the 0x2000000 bit or after 40 taps.
        hero().strength = 999;
        for (int i = 0; i < 40 && (enemy.flags & 0x2000000) == 0; i++) {
            hero().direction = 1;
            enemy.x = hero().x + 24;
            enemy.y = hero().y;
            tap('5');
        }
        assertTrue("enemy falls", (enemy.flags & 0x2000000) != 0);
    }

    static boolean flag(int n) {
        // Byte n >> 3, bit n & 7: flag 14 is byte 1, mask 1 << 6 = 0x40.
        return (GameCanvas.flagBits[n >> 3] & (1 << (n & 7))) != 0;
    }

    /** Script bytes; jump targets are absolute offsets in talks.dat. */
    static final class Code {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Code op(int op, int... bytes) {
            // The opcode goes out as 2 bytes, high byte first, and each argument as 1 byte. write
            // keeps only the low 8 bits, so op(12, 1, 44) gives 00 0C 01 2C.
            out.write(op >> 8);
            out.write(op);
            for (int b : bytes) {
                out.write(b);
            }
            return this;
        }

        Code to(int target) {
            // Routing target >> 16 through op's 2-byte write makes a target 4 bytes, high byte
            // first.
            return op(target >> 16, target >> 8, target);
        }
    }

    /** Appends the code to talks.dat as talk 0 and starts it on the actor. */
    static void run(EffectData actor, Code code) throws Exception {
        byte[] add = code.out.toByteArray();
        int n = c.talkData.length;
        byte[] d = Arrays.copyOf(c.talkData, n + add.length);
        System.arraycopy(add, 0, d, n, add.length);
        // Bytes 0 and 1 get n as a 16-bit big-endian value, so talk 0 now starts at the appended
        // code. This holds only while n is below 65536, and it replaces talk 0 for the rest of the
        // run.
        d[0] = (byte) (n >> 8);
        d[1] = (byte) n;
        c.talkData = d;
        call("startTalk", actor, 0);
    }

    /** Calls a game method with the game loop held. */
    static Object call(String name, Object... args) throws Exception {
        // The 150 ms sleep lets the loop reach a paused frame before the call. The finally block
        // unpauses even if the call throws.
        c.paused = true;
        Thread.sleep(150);
        try {
            return EnemyTest.call(name, args);
        } finally {
            c.paused = false;
        }
    }

    static byte[] record(String name) throws Exception {
        // With false the store is not created, so a missing store throws. The first record the
        // enumeration returns is read, with no filter or order.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return rs.enumerateRecords(null, null, false).nextRecord();
        } finally {
            rs.closeRecordStore();
        }
    }

    static int version(byte[] r) {
        return sony20.MainCanvas.readInt(r, 0);
    }
}
