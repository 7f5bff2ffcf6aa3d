// sony20.MainCanvas: the game's own platform layer over MIDP -- key state, jar resources,
// the record store, and the byte/bit helpers for the game's data (big-endian shorts and
// ints, run-length decompression, UTF-8 message text).
package sony20;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public class MainCanvas {

    // Key index = key code + 64, codes -64..63.
    static final int KEYS = 128;

    // Written by setKeyState on the UI thread, taken over by update on the game thread.
    boolean[] pendingPress = new boolean[KEYS];
    boolean[] pendingRelease = new boolean[KEYS];
    boolean[] down = new boolean[KEYS];
    // The state of the current frame.
    boolean[] pressed = new boolean[KEYS];
    boolean[] released = new boolean[KEYS];
    boolean[] held = new boolean[KEYS];
    int[] pressFrame = new int[KEYS];
    int frame;

    // The one open record store.
    static RecordStore store;

    public MainCanvas() {
    }

    public void init() {
        clearKeys();
    }

    // ---- keys ----

    public synchronized void setKeyState(int code, byte state) {
        int i = code + 64;
        if (i < 0 || i >= KEYS) {
            return;
        }
        if (state == 1) {
            pendingPress[i] = true;
            down[i] = true;
        } else if (state == 2) {
            pendingRelease[i] = true;
            down[i] = false;
        }
    }

    // Per-frame advance: takes over the presses and releases since the last frame.
    // A key pressed and released between two frames still counts as pressed (and held)
    // for this frame.
    public synchronized void update(int now) {
        frame = now;
        for (int i = 0; i < KEYS; i++) {
            if (pendingPress[i]) {
                pressed[i] = true;
                pressFrame[i] = now;
            }
            if (pendingRelease[i]) {
                released[i] = true;
            }
            held[i] = down[i] || pendingPress[i];
            pendingPress[i] = false;
            pendingRelease[i] = false;
        }
    }

    // End of frame: forgets this frame's presses and releases, keeps held keys.
    public synchronized void clear() {
        for (int i = 0; i < KEYS; i++) {
            pressed[i] = false;
            released[i] = false;
        }
    }

    public synchronized void clearKeys() {
        for (int i = 0; i < KEYS; i++) {
            pendingPress[i] = false;
            pendingRelease[i] = false;
            down[i] = false;
            pressed[i] = false;
            released[i] = false;
            held[i] = false;
            pressFrame[i] = 0;
        }
    }

    public boolean isKeyPressed(int index) {
        return index >= 0 && index < KEYS && pressed[index];
    }

    public boolean isKeyHeld(int index) {
        return index >= 0 && index < KEYS && held[index];
    }

    public boolean isReleased(int index) {
        return index >= 0 && index < KEYS && released[index];
    }

    // True on the press, then every `rate` frames while the key stays down.
    public boolean isRepeated(int index, int rate) {
        if (index < 0 || index >= KEYS) {
            return false;
        }
        if (pressed[index]) {
            return true;
        }
        if (!held[index]) {
            return false;
        }
        if (rate <= 1) {
            return true;
        }
        int n = frame - pressFrame[index];
        return n > 0 && n % rate == 0;
    }

    // True when any key was pressed this frame.
    public boolean isAnyPressed(int arg) {
        for (int i = 0; i < KEYS; i++) {
            if (pressed[i]) {
                return true;
            }
        }
        return false;
    }

    // ---- resources and streams ----

    public byte[] readResource(String name) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    public static void readFully(InputStream in, byte[] buf) throws IOException {
        if (in == null) {
            throw new IOException();
        }
        int pos = 0;
        while (pos < buf.length) {
            int n = in.read(buf, pos, buf.length - pos);
            if (n < 0) {
                throw new EOFException();
            }
            pos += n;
        }
    }

    public static void skip(InputStream in, int n) throws IOException {
        if (in == null) {
            throw new IOException();
        }
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                s = 1;
            }
            n -= (int) s;
        }
    }

    // Run-length data: pairs [count (unsigned byte, 1..255), value], each giving `count`
    // copies of `value`, until dst is full or src is used up.
    public static void decompress(byte[] src, int srcLen, byte[] dst) {
        int in = 0;
        int out = 0;
        if (srcLen > src.length) {
            srcLen = src.length;
        }
        while (in + 1 < srcLen && out < dst.length) {
            int count = src[in] & 0xFF;
            byte value = src[in + 1];
            in += 2;
            while (count > 0 && out < dst.length) {
                dst[out++] = value;
                count--;
            }
        }
    }

    // Message text is stored as UTF-8.
    public static String decodeText(byte[] raw) {
        try {
            return new String(raw, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(raw);
        }
    }

    // ---- byte and bit helpers (big-endian) ----

    public static short readShort(byte[] b, int off) {
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static void writeShort(short v, byte[] b, int off) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static void writeInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    public static int toUnsignedShort(short s) {
        return s & 0xFFFF;
    }

    public static int invertBits(int mask) {
        return ~mask;
    }

    // ---- record store (one store open at a time) ----

    // Opens (creating if needed) the store `name`; an empty store gets `defaults[0..len)`
    // as its first record, record 1, the one that readRecord and writeRecord use.
    public static boolean openRecord(String name, byte[] defaults, int len) {
        closeRecord();
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(defaults, 0, len);
            }
            return true;
        } catch (Throwable t) {
            closeRecord();
            return false;
        }
    }

    // Copies the stored record into buf, at most len bytes.
    public static void readRecord(byte[] buf, int len) {
        try {
            byte[] data = store.getRecord(1);
            System.arraycopy(data, 0, buf, 0, Math.min(data.length, len));
        } catch (Throwable t) {
        }
    }

    // Replaces the store's record with buf[0..len).
    public static void writeRecord(byte[] buf, int len) {
        try {
            store.setRecord(1, buf, 0, len);
        } catch (Throwable t) {
        }
    }

    public static void closeRecord() {
        RecordStore s = store;
        store = null;
        if (s == null) {
            return;
        }
        try {
            s.closeRecordStore();
        } catch (Throwable t) {
        }
    }
}
