package obvavik;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * MicroEmulator, headless, running the game behind the licence check (BehindCheck); keys go in
 * through the emulator's display as a player's key presses do.
 */
final class Phone {

    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "obvavik.BehindCheck"});
            long end = System.currentTimeMillis() + 20000;
            while ((BehindCheck.midlet == null || !(display().getCurrent() instanceof GameCanvas))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            canvas = (GameCanvas) display().getCurrent();
        }
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(BehindCheck.midlet).getDisplayAccess();
    }

    /**
     * Presses and releases a key: a key code such as '5', or a negated game action such as
     * -Canvas.FIRE (soft keys -6/-7 go straight to display().keyPressed).
     */
    static void key(int code) throws InterruptedException {
        if (code < 0 && code >= -Canvas.FIRE) {
            code = canvas.getKeyCode(-code);
        }
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** Waits until the condition holds, up to ms milliseconds. */
    static boolean waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(30);
        }
        return true;
    }

    /** The phone has no sound line: what the game asks of its music is recorded. */
    static final StringBuffer music = new StringBuffer();

    static class Music extends sony20.Sound {
        public void play(int id, int mode) {
            music.append(" play").append(id);
        }

        public void stop() {
            music.append(" stop");
        }
    }

    interface Condition {
        boolean holds();
    }
}
