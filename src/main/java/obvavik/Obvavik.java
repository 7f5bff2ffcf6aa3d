/*
 * MIDlet entry point. The first startApp builds a GameCanvas and starts its thread, and later
 * calls resume the stored canvas; pause and destroy pass through to it, and destroy saves config.
 * Static helpers convert raw key codes, map them to game action numbers and back, and tile a small
 * image over a rectangle.
 */
package obvavik;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Obvavik extends MIDlet {

    /**
     * Goes from 0 to 1 on the first startApp and never changes after, so only that first call
     * builds a canvas.
     */
    static public int launchCount = 0;
    Display display;
    private GameCanvas canvas;
    /**
     * Set by createGame and cleared by quit; quit goes through it, so it must be set first.
     */
    static Obvavik instance;
    private static Image mnsywm;

    static {
        // Loaded once with the class; if loading fails the field stays null.
        try {
            mnsywm = Image.createImage("/mnsywm.png");
        } catch (IOException e) {
        }
    }

    public void destroyApp(boolean uncond) {
        this.canvas.saveConfig();
    }

    public void pauseApp() {
        this.canvas.pause();
    }

    public static void quit() {
        // Config is saved before the platform is told the MIDlet is gone, and instance is cleared
        // last because both calls go through it.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        if (launchCount == 0) {
            // The canvas made here is not stored; this.canvas is assigned only in createGame.
            new GameCanvas(this, launchCount).startThread();
            launchCount++;
        } else {
            this.resumeGame();
        }
    }

    /**
     * Codes -21, -22 and -20 become -6, -7 and -5, while -1, -6, -2 and -5 become -1, -2, -3 and
     * -4; any other code passes through. E.g. -6 becomes -2, which minisoyoGameAction maps to 6.
     */
    static public int minisoyoKeyConvert(int keyCode) {
        int converted;
        if (keyCode == -21) {
            converted = -6;
        } else if (keyCode == -22) {
            converted = -7;
        } else if (keyCode == -20) {
            converted = -5;
        } else if (keyCode == -1) {
            converted = -1;
        } else if (keyCode == -6) {
            converted = -2;
        } else if (keyCode == -2) {
            converted = -3;
        } else if (keyCode == -5) {
            converted = -4;
        } else {
            converted = keyCode;
        }
        return converted;
    }

    /**
     * Direction codes and keypad digits 2, 4, 6, 8 and 5 (codes 50, 52, 54, 56, 53) give the same
     * results; -6, -7 and unlisted codes give 0.
     */
    static public int minisoyoGameAction(int keyCode) {
        int action = 0;
        if (keyCode == -6) {
            action = 0;
        } else if (keyCode == -7) {
            action = 0;
        } else if (keyCode == -5 || keyCode == 53) {
            action = 8;
        } else if (keyCode == -1 || keyCode == 50) {
            action = 1;
        } else if (keyCode == -2 || keyCode == 56) {
            action = 6;
        } else if (keyCode == -3 || keyCode == 52) {
            action = 2;
        } else if (keyCode == -4 || keyCode == 54) {
            action = 5;
        } else if (keyCode == 35) {
            action = 12;
        } else if (keyCode == 42) {
            action = 11;
        } else if (keyCode == 57) {
            action = 10;
        } else if (keyCode == 55) {
            action = 9;
        }
        return action;
    }

    /**
     * Reverse of minisoyoGameAction for the listed actions: 1, 2, 5, 6 and 8 give negative codes,
     * 9 to 12 give codes 55, 57, 42 and 35, and anything else gives 0. E.g.
     * minisoyoKeyCode(minisoyoGameAction(50)) is -1.
     */
    static public int minisoyoKeyCode(int action) {
        int keyCode = 0;
        if (action == 1) {
            keyCode = -1;
        } else if (action == 6) {
            keyCode = -2;
        } else if (action == 2) {
            keyCode = -3;
        } else if (action == 5) {
            keyCode = -4;
        } else if (action == 8) {
            keyCode = -5;
        } else if (action == 9) {
            keyCode = 55;
        } else if (action == 10) {
            keyCode = 57;
        } else if (action == 11) {
            keyCode = 42;
        } else if (action == 12) {
            keyCode = 35;
        }
        return keyCode;
    }

    static public void drawMiniSoYo(Graphics g, int x, int y, int width, int height) {
        // Each copy starts only while dx and dy are inside the rectangle, so the last column and
        // row may run past width and height.
        for (int dx = 0; dx < width; dx += mnsywm.getWidth()) {
            for (int dy = 0; dy < height; dy += mnsywm.getHeight()) {
                g.drawImage(mnsywm, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void createGame() {
        // instance is set before the canvas is built and shown.
        instance = this;
        this.canvas = new GameCanvas(this);
        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.canvas);
    }

    public void resumeGame() {
        this.canvas.resume();
    }

    public void setupGame() {
        this.createGame();
    }

    public void continueGame() {
        this.resumeGame();
    }

}
