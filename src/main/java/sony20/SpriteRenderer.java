// sony20.SpriteRenderer: the game's own platform layer over MIDP -- the clock, the frame
// counter and a one-shot countdown timer. Time is read from the game's own clock,
// obvavik.GameCanvas.currentTime().
package sony20;

import obvavik.GameCanvas;

public class SpriteRenderer {

    // Advances once per frame (nextFrame); used for blinking. The game also writes it.
    public static int blinkCounter;

    // Frames since init (not touched by the game, unlike blinkCounter).
    static int frame;
    // Frame period in ms as set by setFrameTime.
    static long frameTime = 66L;
    // Countdown started by startTimer(ms).
    static long timerEnd;
    static boolean timerRunning;

    public SpriteRenderer() {
    }

    public static void init() {
        blinkCounter = 0;
        frame = 0;
        timerEnd = 0L;
        timerRunning = false;
    }

    public static void setFrameTime(long t) {
        frameTime = t;
    }

    public static long time() {
        return GameCanvas.currentTime();
    }

    public static void startTimer(int ms) {
        timerEnd = time() + ms;
        timerRunning = true;
    }

    public static boolean isTimerRunning() {
        if (timerRunning && time() >= timerEnd) {
            timerRunning = false;
        }
        return timerRunning;
    }

    public static void nextFrame() {
        frame++;
        blinkCounter++;
        if (blinkCounter < 0) {
            blinkCounter = 0;
        }
    }

    public static int frameCount() {
        return frame;
    }
}
