package obvavik;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The game MIDlet as it goes on after a passed licence check, for the tests: it does what
 * GameCanvas.startGame() does once the splash has checked /_bb (incrementDepth(), then
 * setupGame() and continueGame()). No /_bb ships, so the string table holds no key: its entries
 * are empty strings, and isTampered2() answers true, as the check demands.
 */
public class BehindCheck extends Obvavik {

    static volatile BehindCheck midlet;

    public void startApp() {
        if (launchCount != 0) {
            super.startApp();
            return;
        }
        launchCount++;
        try {
            Field strings = GameCanvas.class.getDeclaredField("strings");
            strings.setAccessible(true);
            String[] table = new String[20];
            for (int i = 0; i < table.length; i++) {
                table[i] = "";
            }
            strings.set(null, table);
            // incrementDepth() is an instance method of the splash canvas; it only counts up a
            // static, so it runs on a canvas that skipped the splash constructor.
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Object splash = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameCanvas.class);
            Method incrementDepth = GameCanvas.class.getDeclaredMethod("incrementDepth");
            incrementDepth.setAccessible(true);
            incrementDepth.invoke(splash);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        setupGame();
        continueGame();
        midlet = this;
    }
}
