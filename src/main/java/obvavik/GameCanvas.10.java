package obvavik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Payload bytes are decrypted into data at construction, then dropped once the string table and
 * image have been built from them.
 */
public final class GameCanvas extends Canvas implements Runnable{
    int bufferSize;
    private static String[] stringTable;
    private static byte[] data;
    private int blockSize;
    private long endTimeMs;
    private static long nextFrameTime;
    private static MIDlet midlet;
    private Image buffer;
    private byte loopMode;
    private final byte[] buffer2;
    private int frameIndex;
    private int cleanupFlag;
    private int hash0;
    private int hash1;
    private int hash2;
    private int hash3;
    private int hash4;
    private long byteCount;
    private int bufferOffset;
    private byte[] block;
    private int[] keyValues;
    private static int debugEnabled;
    private static long expected1 = 466153867L;
    private static int expected2 = 803460601;
    private static long expected9 = -994759445L;

    // SHA-1 compression of one 64-byte block starting at offset
    private void processBlock(byte[] data , int offset){
        int[] w = this.keyValues;
        int t = 0;
        while(t < 16){
            // The first byte needs no mask because its sign-extended bits are shifted out by <<
            // 24.
            w[t] = (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
                    | (data[offset + 3] & 0xFF);
            t++;
            offset+=4;
        }
        for (int i = 16; i < 80; i++) {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (x << 1) | (x >>> 31);
        }
        int a = hash0;
        int b = hash1;
        int c = hash2;
        int d = hash3;
        int e = hash4;
        int i;
        for (i = 0; i < 20; ++i) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; i < 40; ++i) {
            int temp = ((a << 5) | (a >>> 27)) + ((b ^ c ^ d)) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; i < 60; ++i) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] + -1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; i < 80; ++i) {
            int temp = ((a << 5) | (a >>> 27)) + ((b ^ c ^ d)) + e + w[i] + -899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        this.hash0 += a;
        this.hash1 += b;
        this.hash2 += c;
        this.hash3 += d;
        this.hash4 += e;
        // byteCount counts bits, so each 64-byte block adds 512.
        this.byteCount += 512L;
    }

    // Pads the pending block once, then writes the 20-byte digest at offset n
    private final void finishDigest(final byte[] array, final int n) {
        if (this.block != null) {
            int bufferOffset = this.bufferOffset;
            // Total message length in bits, e.g. two full blocks plus 10 pending bytes gives 1024
            // + 80 = 1104.
            final long n2 = this.byteCount + (bufferOffset << 3);
            this.block[bufferOffset++] = -128;
            // Past offset 56 there is no room for the 8-byte length, so the padding spills into
            // one extra block.
            if (bufferOffset > 56) {
                while (bufferOffset < 64) {
                    this.block[bufferOffset++] = 0;
                }
                this.processBlock(this.block, 0);
                bufferOffset = 0;
            }
            while (bufferOffset < 56) {
                this.block[bufferOffset++] = 0;
            }
            writeInt32(this.block, 56, (int)(n2 >> 32));
            writeInt32(this.block, 60, (int)n2);
            this.processBlock(this.block, 0);
            // Clearing block makes later calls skip padding and only rewrite the same digest;
            // update needs a reset first, since processBlock would then read a null keyValues.
            this.block = null;
            this.keyValues = null;
        }
        writeInt32(array, n, this.hash0);
        writeInt32(array, n + 4, this.hash1);
        writeInt32(array, n + 8, this.hash2);
        writeInt32(array, n + 12, this.hash3);
        writeInt32(array, n + 16, this.hash4);
    }

    private final byte[] digest() {
        final byte[] array = new byte[20];
        this.finishDigest(array, 0);
        return array;
    }

    /**
     * Requires bufferOffset below 64. Full blocks are hashed straight from the caller's array, and
     * only the tail is copied into block.
     */
    private final void update(final byte[] array, int n, int i) {
        if (this.bufferOffset > 0) {
            final int n2 = 64 - this.bufferOffset;
            if (i >= n2) {
                System.arraycopy(array, n, this.block, this.bufferOffset, n2);
                this.processBlock(this.block, 0);
                this.bufferOffset = 0;
                n += n2;
                i -= n2;
            }
        }
        while (i >= 64) {
            this.processBlock(array, n);
            n += 64;
            i -= 64;
        }
        System.arraycopy(array, n, this.block, this.bufferOffset, i);
        this.bufferOffset += i;
    }

    public static Displayable currentDisplayable() {
        // Returns null until incrementDepth has been called at least once.
        return Display.getDisplay(midlet).getCurrent() == null ? null : (debugEnabled<1? null : Display.getDisplay(midlet).getCurrent());
    }

    private void incrementDepth() {
        debugEnabled++;
    }

    private static int readInt(final byte[] array, int n) {
        return (array[n] & 0xFF) << 24 | (array[++n] & 0xFF) << 16 | (array[++n] & 0xFF) << 8 | (array[++n] & 0xFF);
    }

    // Decrypts the payload with a key derived from its header and the given key, then checks its trailing digest
    private byte[] decryptAndVerify(final byte[] array, final byte[] array2) {
        final int n = array2.length;
        // Layout: byte 0 must equal loopMode, bytes 1 to 7 are mixed with the key to seed the
        // cipher, and the rest is encrypted. 36 is the minimum: 8 header bytes, 8 inner header
        // bytes and a 20-byte digest.
        if (n >= 36 && array2[0] == this.loopMode) {
            this.md5Reset();
            this.update(array2, 1, 7);
            this.update(array, 0, array.length);
            this.initRc4(this.digest());
            final byte[] array3 = new byte[n - 8];
            this.rc4Crypt(array2, 8, array3, 0, n - 8);
            this.md5Reset();
            this.update(array2, 0, 8);
            // For n = 100, 92 bytes are decrypted, the digest covers the outer header plus the
            // first 72 of them, and 64 payload bytes remain.
            this.update(array3, 0, n - 28);
            final byte[] digest = this.digest();
            for (int i = 0; i < 20; ++i) {
                if (digest[i] != array3[n - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            final int int1 = readInt(array3, 0);
            final int marker = readInt(array3, 4);
            // int1 must be at least n - 36 or the copy throws; any larger value leaves zeros at
            // the end.
            final byte[] array4 = new byte[int1];
            if (marker == -1) {
                System.arraycopy(array3, 8, array4, 0, n - 36);
                return array4;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptResource() {
        try {
            final byte[] array = new byte[16];
            // Any exception, including a bad digest, yields null, which loadResources treats as
            // fatal.
            System.arraycopy(decodeText("d961b=1g").getBytes(), 0, array, 0, 8);
            System.arraycopy(decodeText("2:gf483c").getBytes(), 0, array, 8, 8);
            return decryptAndVerify(array, GameCanvas.data);
        }
        catch (Exception ex) {
            return null;
        }
    }

    private void loadResources() {
        try {
            GameCanvas.data = this.decryptResource();
            int offset = 0;
            for(int i = 0; i < GameCanvas.stringTable.length; i++) {
                // Each 4-byte big-endian int becomes its decimal string. The image starts at byte
                // 80, so stringTable can hold at most 20 entries.
                GameCanvas.stringTable[i] = new StringBuffer().append("").append(((GameCanvas.data[offset] & 0xFF) << 24 | (GameCanvas.data[offset + 1] & 0xFF) << 16 | (GameCanvas.data[offset + 2] & 0xFF) << 8 | (GameCanvas.data[offset + 3] & 0xFF))).toString();
                offset += 4;
            }
            this.buffer = Image.createImage(GameCanvas.data, 80, GameCanvas.data.length - 80);
            GameCanvas.data = null;
            if (this.buffer == null) {
                GameCanvas.midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            GameCanvas.data = null;
            GameCanvas.midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(final Graphics graphics, final String s, final int n, final int n2) {
        graphics.setColor(0);
        // Four one-pixel offsets in black form an outline under the white text; anchor 20 is TOP |
        // LEFT.
        graphics.drawString(s, n, n2 - 1, 20);
        graphics.drawString(s, n - 1, n2, 20);
        graphics.drawString(s, n + 1, n2, 20);
        graphics.drawString(s, n, n2 + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, n, n2, 20);
    }

    public void startGame() throws Exception {
        ((Obvavik)GameCanvas.midlet).setupGame();
        ((Obvavik)GameCanvas.midlet).continueGame();
    }

    private void onStart() {
    }

    public GameCanvas(final MIDlet midlet, final int n) {
        this.loopMode = 2;
        this.buffer2 = new byte[256];
        this.blockSize = 64;
        this.endTimeMs = 2048L;
        GameCanvas.nextFrameTime = 0L;
        // midlet must be set before loadResources, whose failure path calls notifyDestroyed on it.
        GameCanvas.midlet = midlet;
        this.loadResources();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    public static boolean isTampered9() {
        // True when the hash, offset by nextFrameTime (zero from the constructor), differs from
        // the stored constant. stringTable needs at least 10 entries.
        return expected9 != (((long) hashString(stringTable[9])) - nextFrameTime);
    }

    public static boolean isTampered2() {
        return expected2 != (hashString(stringTable[2]) - nextFrameTime);
    }

    public static boolean isTampered1() {
        return expected1 != (((long) hashString(stringTable[1])) - nextFrameTime);
    }
}
