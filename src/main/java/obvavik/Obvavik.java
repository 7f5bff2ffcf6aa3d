package obvavik;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point. The first startApp builds a GameCanvas and starts its thread. Every later startApp
 * resumes the canvas that already exists.
 */
public class Obvavik extends MIDlet {

    static public int launchCount = 0;
    Display display;
    private GameCanvas canvas;
    static Obvavik instance;
    private static Image mnsywm;

    static {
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
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // From here on, instance stays null until createGame runs again.
        instance = null;
    }

    public void startApp() {
        // The platform calls startApp again after pauseApp. Only the first call, with launchCount
        // 0, creates a canvas.
        if (launchCount == 0) {
            new GameCanvas(this, launchCount).startThread();
            launchCount++;
        } else {
            this.resumeGame();
        }
    }

    /**
     * Maps -21, -22 and -20 onto -6, -7 and -5, and renumbers -1, -6, -2 and -5 as -1 to -4. Any
     * other code is returned unchanged.
     */
    static public int minisoyoKeyConvert(int j) {
        int i;
        if (j == -21) {
            i = -6;
        } else if (j == -22) {
            i = -7;
        } else if (j == -20) {
            i = -5;
        } else if (j == -1) {
            i = -1;
        } else if (j == -6) {
            i = -2;
        } else if (j == -2) {
            i = -3;
        } else if (j == -5) {
            i = -4;
        } else {
            i = j;
        }
        return i;
    }

    /**
     * The results are the MIDP Canvas game-action values: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8,
     * GAME_A..GAME_D 9..12. The digit keys are their character codes ('2' is 50, '*' is 42). Soft
     * keys and any unlisted code give 0.
     */
    static public int minisoyoGameAction(int keyCode) {
        int i = 0;
        if (keyCode == -6) {
            i = 0;
        } else if (keyCode == -7) {
            i = 0;
        } else if (keyCode == -5 || keyCode == 53) {
            i = 8;
        } else if (keyCode == -1 || keyCode == 50) {
            i = 1;
        } else if (keyCode == -2 || keyCode == 56) {
            i = 6;
        } else if (keyCode == -3 || keyCode == 52) {
            i = 2;
        } else if (keyCode == -4 || keyCode == 54) {
            i = 5;
        } else if (keyCode == 35) {
            i = 12;
        } else if (keyCode == 42) {
            i = 11;
        } else if (keyCode == 57) {
            i = 10;
        } else if (keyCode == 55) {
            i = 9;
        }
        return i;
    }

    /**
     * Reverse of minisoyoGameAction. Directions and FIRE map to -1..-5, and GAME_A..D map to '7',
     * '9', '*' and '#'. Any other value gives 0.
     */
    static public int minisoyoKeyCode(int keyCode) {
        int i = 0;
        if (keyCode == 1) {
            i = -1;
        } else if (keyCode == 6) {
            i = -2;
        } else if (keyCode == 2) {
            i = -3;
        } else if (keyCode == 5) {
            i = -4;
        } else if (keyCode == 8) {
            i = -5;
        } else if (keyCode == 9) {
            i = 55;
        } else if (keyCode == 10) {
            i = 57;
        } else if (keyCode == 11) {
            i = 42;
        } else if (keyCode == 12) {
            i = 35;
        }
        return i;
    }

    /**
     * Tiles the image across the rectangle, anchored TOP|LEFT (20). The last row and column can
     * overhang the width and height.
     */
    static public void drawMiniSoYo(Graphics r, int more_min_x, int more_min_y, int more_width, int more_height) {
        for (int w = 0; w < more_width; w += mnsywm.getWidth()) {
            for (int h = 0; h < more_height; h += mnsywm.getHeight()) {
                r.drawImage(mnsywm, more_min_x + w, more_min_y + h, 20);
            }
        }
    }

    public void createGame() {
        // Set before the canvas exists so the static quit() can reach this MIDlet.
        instance = this;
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
