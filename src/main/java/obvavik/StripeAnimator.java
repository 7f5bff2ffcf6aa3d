package obvavik;

import java.util.Random;

import javax.microedition.lcdui.Image;

import sony20.Character;

/**
 * Reveals an image in pieceWidth columns. In each column, frame-sized pieces drop from baseY and
 * stack up, with the image's bottom row landing first.
 */
final class StripeAnimator {

    int imageIndex;
    int rowCount;
    int columnCount;
    int[] delays;
    int maxDelay;
    int pieceWidth;
    int pieceHeight;
    int baseY;
    int imageHeight;
    int maxSpeed;
    int minSpeed;
    int[] states;
    int[] shuffleTable;
    int cursor;
    int[] speeds;
    int[] ys;
    int[] rows;
    int imageWidth;
    int originX;
    int limitY;

    StripeAnimator() {
        this.shuffleTable = new int[100];
    }

    /**
     * Fills table with 0..count-1, then swaps from the end. pick is always below index, in
     * 0..index-1.
     */
    private static void shuffle(int[] table, int count) {
        Random random = new Random();
        int index = count - 1;
        while (index >= 0) {
            table[index] = index;
            index--;
        }
        index = count - 1;
        while (index > 0) {
            int pick = ((random.nextInt() & Integer.MAX_VALUE) % index);
            if (index != pick) {
                swap(table, index, pick);
            }
            index--;
        }
    }

    /**
     * Add/subtract swap. If i equals j it zeroes the entry, so callers must pass distinct
     * indices.
     */
    private static void swap(int[] table, int i, int j) {
        table[i] = table[i] + table[j];
        table[j] = table[i] - table[j];
        table[i] = table[i] - table[j];
    }

    final void init(ImageCache cache, int fw, int fh, int x, int y, int startY, int imgIdx, int lowSpeed, int highSpeed, int delay) {

        imageIndex = imgIdx;
        Image im = cache.getImage(imageIndex);
        imageWidth = im.getWidth();
        imageHeight = im.getHeight();
        pieceWidth = fw;
        pieceHeight = fh;
        originX = x;
        limitY = y;
        baseY = startY;
        // Ceiling division, e.g. imageHeight 70 and pieceHeight 32 give 2 + 1 = 3 rows.
        rowCount = imageHeight / pieceHeight + (imageHeight % pieceHeight > 0 ? 1 : 0);
        columnCount = imageWidth / pieceWidth + (imageWidth % pieceWidth > 0 ? 1 : 0);
        // The stack is rowCount whole pieces tall, so it starts above y by what the top piece has
        // beyond the image's first row; the image's top row then settles at y.
        limitY -= rowCount * pieceHeight - imageHeight;
        rows = new int[columnCount];
        ys = new int[columnCount];
        speeds = new int[columnCount];
        states = new int[columnCount];
        delays = new int[columnCount];
        maxSpeed = highSpeed;
        minSpeed = lowSpeed;
        maxDelay = delay;
        resetCursor();
        for (int i = 0; i < columnCount; i++) {
            speeds[i] = nextRandom(maxSpeed, minSpeed);
            // With maxDelay 0, no column waits before its first piece.
            if (maxDelay > 0) {
                delays[i] = nextRandom(maxDelay, 1);
            }
            ys[i] = baseY;
            states[i] = -1;
        }
    }

    /**
     * Returns minv plus a shuffled value modulo (maxv - minv). For maxv 10, minv 2 and table value
     * 17, that is 17 % 8 + 2 = 3. A zero entry yields minv. Equal bounds divide by zero whenever
     * the entry is positive.
     */
    private int nextRandom(int maxv, int minv) {
        int value = minv;
        if (cursor < 0) {
            resetCursor();
        }
        int range = maxv - minv;
        if (shuffleTable[cursor] > 0) {
            value = (shuffleTable[cursor] % range) + minv;
        }
        cursor++;
        // After 100 draws the cursor goes to -1, so the next call reshuffles.
        if (cursor == 100) {
            cursor = -1;
        }
        return value;
    }

    private void resetCursor() {
        cursor = 0;
        shuffle(shuffleTable, 100);
    }

    /**
     * Returns the sum of states. Each column gives -1 until all its rows have landed and then 0,
     * so 0 means the reveal is finished.
     */
    final int drawStrip(Character character, ImageCache cache) {
        Image img = cache.getImage(imageIndex);
        for (int i = columnCount - 1; i >= 0; i--) {
            int srcX = pieceWidth * i;
            // vertical offset of the part of this column that has already settled
            int settledY = pieceHeight * (rowCount - rows[i]);
            if (delays[i] > 0) {
                delays[i]--;
            } else {
                if (rows[i] < rowCount) {
                    // Rows are counted from the image bottom. The falling piece is row rows[i]
                    // from the bottom.
                    character.drawRegion(img, srcX, imageHeight - pieceHeight * (rows[i] + 1), pieceWidth, pieceHeight, originX + srcX, ys[i]);
                }
                // The piece keeps falling while its next position stays above the top of the
                // settled stack.
                if (ys[i] + pieceHeight + speeds[i] < limitY + settledY) {
                    ys[i] = ys[i] + speeds[i];
                } else {
                    if (rows[i] < rowCount) {
                        rows[i] = rows[i] + 1;
                        ys[i] = baseY;
                        speeds[i] = nextRandom(maxSpeed, minSpeed);
                        delays[i] = nextRandom(maxDelay, 1);
                    } else {
                        states[i] = 0;
                    }
                    settledY = pieceHeight * (rowCount - rows[i]);
                }
            }
            int settledHeight = pieceHeight * rows[i];
            // The settled stack is redrawn every frame, even while the column is delayed.
            character.drawRegion(img, srcX, imageHeight - settledHeight, pieceWidth, settledHeight, originX + srcX, limitY + settledY);
        }
        int sum = 0;
        for (int i = 0; i < columnCount; i++) {
            sum = sum + states[i];
        }
        return sum;
    }

}
