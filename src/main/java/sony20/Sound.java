// sony20.Sound: the game's own platform layer over MIDP -- background music and sound
// effects played through javax.microedition.media. Entry n of the sound table is the
// resource "/snd/<n>.wav" (audio/x-wav). Any failure leaves that sound silent.
package sony20;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    /**
     * Resource numbers by entry index; a negative number marks an entry that load() skips and
     * play() ignores.
     */
    int[] table = new int[0];
    /**
     * Parallel to table; an entry stays null until load() realizes its resource, and a failed
     * entry is tried again by the next load().
     */
    Player[] players = new Player[0];
    /**
     * The player last started by play(); stop() halts only this one.
     */
    Player current;
    boolean enabled = true;

    public Sound() {
    }

    /**
     * kind is not used; each call gives a new, enabled Sound with an empty table.
     */
    public static Sound create(int kind) {
        return new Sound();
    }

    /**
     * count is clamped to [0, table.length] and a null table counts as 0, so {3, 7} with count 5
     * keeps both; the new players array is all null, so load() must run again before anything
     * plays.
     */
    public void setTable(int[] table, int count) {
        if (table == null) {
            count = 0;
        } else if (count > table.length) {
            count = table.length;
        }
        if (count < 0) {
            count = 0;
        }
        this.table = new int[count];
        for (int i = 0; i < count; i++) {
            this.table[i] = table[i];
        }
        players = new Player[count];
    }

    public void load() {
        for (int i = 0; i < table.length; i++) {
            if (table[i] < 0 || players[i] != null) {
                continue;
            }
            try {
                InputStream in = getClass().getResourceAsStream("/snd/" + table[i] + ".wav");
                if (in == null) {
                    continue;
                }
                Player p = Manager.createPlayer(in, "audio/x-wav");
                p.realize();
                players[i] = p;
            } catch (Throwable t) {
                players[i] = null;
            }
        }
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    public void play(int id, int mode) {
        if (!enabled || id < 0 || id >= table.length || table[id] < 0) {
            return;
        }
        // The current sound stops before the id's player is checked, so asking for an unloaded id
        // still silences what was playing.
        stop();
        Player p = players[id];
        if (p == null) {
            return;
        }
        try {
            // Mode 0 loops until stopped (-1); any other mode plays once.
            p.setLoopCount(mode == 0 ? -1 : 1);
            try {
                p.setMediaTime(0L);
            } catch (Throwable t) {
            }
            p.start();
            current = p;
        } catch (Throwable t) {
            current = null;
        }
    }

    public void stop() {
        Player p = current;
        current = null;
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Throwable t) {
        }
    }
}
