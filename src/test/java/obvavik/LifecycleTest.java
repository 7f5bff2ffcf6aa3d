package obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Pause, resume and exit on the title, as a player meets them: another screen over the game, the
 * emulator's own pauseApp/startApp, and Quit on the title menu. The phone has no sound line, so
 * what the game asks of its music is recorded. Quit ends the MIDlet, so the methods run in name
 * order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {


    static GameCanvas c;
    static MIDletAccess emulator;

    @BeforeClass
    public static void title() throws Exception {
        c = Phone.start();
        emulator = MIDletBridge.getMIDletAccess(BehindCheck.midlet);
        GameCanvas.soundPlayer = new Phone.Music();
        assertTrue("title menu", Phone.waitFor(() -> GameCanvas.screenState == 10 && c.inMenu && c.menuPhase == 20, 40000));
    }

    @Test
    public void job1HideAndPauseAppPauseAndStopTheMusic() throws Exception {
        Form call = new Form("call");
        // No splash canvas was replaced behind the check, so the game canvas's own first hide is
        // the one hideNotify lets through (loadCount 1 -> 2).
        Phone.display().setCurrent(call);
        assertTrue(Phone.waitFor(() -> loadCount() == 2, 3000));
        assertFalse(c.paused);
        show();
        Phone.music.setLength(0);
        Phone.display().setCurrent(call);
        assertTrue("paused", Phone.waitFor(() -> c.paused, 3000));
        assertEquals(" stop", Phone.music.toString());
        show();
        Phone.music.setLength(0);
        emulator.pauseApp();
        assertTrue(c.paused);
        assertEquals(" stop", Phone.music.toString());
        emulator.startApp();
    }

    @Test
    public void job2ShowAndStartAppResetKeysAndReplayTheTitleTrack() throws Exception {
        show();
        // DOWN is held when another screen comes up; its release goes to that screen.
        Phone.display().keyPressed(c.getKeyCode(Canvas.DOWN));
        int from = c.menuCursor;
        assertTrue("held key scrolls", Phone.waitFor(() -> c.menuCursor != from, 2000));
        Phone.display().setCurrent(new Form("call"));
        assertTrue(Phone.waitFor(() -> !c.isShown(), 3000));
        Phone.music.setLength(0);
        show();
        Thread.sleep(150);
        int at = c.menuCursor;
        Thread.sleep(800);
        assertEquals("keys reset", at, c.menuCursor);
        assertEquals(" play0", Phone.music.toString());
        emulator.pauseApp();
        Phone.music.setLength(0);
        emulator.startApp();
        assertSame(c, Phone.display().getCurrent());
        assertFalse(c.paused);
        assertEquals(" play0", Phone.music.toString());
        assertEquals("one game loop", 1, gameLoops());
    }

    @Test
    public void job3QuitSavesMusicAndChartForTheNextStart() throws Exception {
        show();
        menuTo(3);
        Phone.key(-Canvas.FIRE);
        assertFalse("Phone.music off", c.musicOn);
        GameCanvas.highScores[0] = 4321;
        menuTo(5);
        Phone.music.setLength(0);
        // Quit destroys the MIDlet, so no key release follows.
        Phone.display().keyPressed(c.getKeyCode(Canvas.FIRE));
        assertTrue("loop ended", Phone.waitFor(() -> gameLoops() == 0, 3000));
        // the menu click, then saveConfig stops the Phone.music
        assertTrue(Phone.music.toString(), Phone.music.toString().startsWith(" play10 stop"));
        // A new start is a new VM on a phone (launchCount is static), so the next start's own
        // load path runs here: the constructor reads "cfg", loadHighScores reads "chart".
        GameCanvas.highScores[0] = 0;
        assertFalse(new GameCanvas(BehindCheck.midlet).musicOn);
        Method load = GameCanvas.class.getDeclaredMethod("loadHighScores");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(4321, GameCanvas.highScores[0]);
    }

    static void show() throws InterruptedException {
        // MicroEmulator hides the current screen after showing the new one, even when they are
        // the same.
        if (Phone.display().getCurrent() != c) {
            Phone.display().setCurrent(c);
        }
        assertTrue("shown", Phone.waitFor(() -> c.isShown() && !c.paused, 3000));
    }

    static void menuTo(int entry) throws InterruptedException {
        for (int i = 0; i < 8 && c.menuCursor != entry; i++) {
            Phone.key(-Canvas.DOWN);
        }
        assertEquals(entry, c.menuCursor);
    }

    static int loadCount() {
        try {
            Field f = GameCanvas.class.getDeclaredField("loadCount");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Threads inside GameCanvas.run: the game loop. */
    static int gameLoops() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("obvavik.GameCanvas") && e.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
