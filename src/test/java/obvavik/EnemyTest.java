/*
 * Drives stage 1 on one shared phone. The a_ to e_ tests play with keys, while the r_ tests pause
 * the game and call private GameCanvas methods by reflection on units they build. play() goes
 * through the title only when the stage is not already showing, so later tests go on from the
 * leader, score and units earlier ones left. paused() puts the leader's position, the screen
 * state, the attack cooldown and the AI table back after each rule, even when an assertion fails.
 */
package obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enemies, AI, waves, pickups, drops and level-up in stage 1 after title Start. One phone, name
 * order: plays a_..e_, rules r_ (game paused, what they change put back), and last z_, which
 * ends at the level-up text box: behind the licence check it waits for good.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

    static void play() throws Exception {
        GameCanvas c = Phone.start();
        // When screen 20 (the stage) is already showing, the earlier tests' game goes on;
        // otherwise Start is picked on the title menu and stage 1 waited for.
        if (GameCanvas.screenState != 20) {
            assertTrue(Phone.waitFor(() -> GameCanvas.screenState == 10 && c.inMenu && c.menuPhase == 20, 40000));
            Phone.key('5');
            assertTrue(Phone.waitFor(() -> GameCanvas.screenState == 20 && GameCanvas.currentLevel == 1, 20000));
            // the opening talk holds the leader (0x10000000) through its waits
            assertTrue(Phone.waitFor(() -> (me().flags & 0x10000000) == 0, 10000));
        }
    }

    static EffectData me() {
        return GameCanvas.gameState.leader;
    }

    /**
     * First unit whose id and typeId both match; null once it has been removed or if it never
     * spawned.
     */
    static EffectData unit(int id, int typeId) {
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            if (GameCanvas.units[i].id == id && GameCanvas.units[i].typeId == typeId) {
                return GameCanvas.units[i];
            }
        }
        return null;
    }

    /**
     * Picks the first declared GameCanvas method with this name and argument count (types are not
     * compared) and invokes it on the running canvas; an exception the method throws comes back
     * wrapped by reflection.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(Phone.canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Test setup: puts a unit somewhere; keys do the rest. */
    static void place(EffectData u, int x, int y) {
        u.x = x;
        u.y = y;
    }

    /**
     * -1 once the unit has left the unit list, which is how the tests see a kill or a pickup.
     */
    static int indexOf(EffectData u) {
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            if (GameCanvas.units[i] == u) {
                return i;
            }
        }
        return -1;
    }

    static boolean has(EffectData u, int bits) {
        return (u.flags & bits) != 0;
    }

    @Test
    public void a_spawnListPlacesEnemiesWithTheirStats() throws Exception {
        play();
        EffectData s = unit(10, 3);
        // cell (20, 8), misc.dat row 3 (hp 30, attack 4, exp 5, score 300), ACT 3 facing left,
        // AI 1, speed 3, 50 % drop of item 6, flag 2
        int[] want = {328, 136, 30, 4, 5, 300, 3, 0, 1, 3, 50, 6, 2};
        int[] got = {s.homeX, s.homeY, s.maxHp, s.strength, s.expReward, s.scoreReward, s.sprite.actionSet, s.direction & 1, s.aiScript, s.speed,
            s.drop[0], s.drop[1], s.flags & 0xFFFF};
        assertEquals(java.util.Arrays.toString(want), java.util.Arrays.toString(got));
        // Column 24 is x 24 * 16 + 8 = 392, the trigger e_ walks over.
        assertEquals("wave trigger in column 24", 1, GameCanvas.map.getFlags(392));
    }

    @Test
    public void b_enemiesChaseHurtKnockBackAndKillTheLeader() throws Exception {
        play();
        EffectData me = me();
        PlayTest.hold(PlayTest.RIGHT, 2000);
        int hp = me.hp, x = me.x, lives = GameCanvas.gameState.lives;
        assertTrue("a soldier comes and hits", Phone.waitFor(() -> me.hp < hp, 15000));
        assertTrue("knocked back", Phone.waitFor(() -> me.x != x, 3000));
        // With 1 hp the next blow costs a life; the test then waits for the respawn at full hp on
        // screen 20.
        me.hp = 1;
        assertTrue("killed", Phone.waitFor(() -> GameCanvas.gameState.lives == lives - 1, 15000));
        assertTrue("dropped back in", Phone.waitFor(() -> GameCanvas.screenState == 20 && me.hp == me.maxHp, 10000));
    }

    /** Makes the leader invincible for 10 s so nothing pushes it about. */
    static EffectData steady() {
        GameCanvas.gameState.invincibleTimer = 150;
        me().status |= 4;
        return me();
    }

    @Test
    public void c_killedEnemyDropsItsItemByItsChance() throws Exception {
        play();
        EffectData me = steady(), a = unit(10, 3), b = unit(11, 3);
        // The soldiers stand 36 and 40 px ahead of the leader; drop[0] is the drop chance, 100 for
        // a and 0 for b, so one item is expected, and 1 hp lets a single blow kill each.
        place(me, 200, 136);
        place(a, 236, 136);
        place(b, 240, 136);
        a.drop[0] = 100;
        b.drop[0] = 0;
        a.hp = b.hp = 1;
        int exp = GameCanvas.gameState.experience;
        // A short hold to the right faces the leader toward them; then up to 12 '5' presses attack
        // until both hp reach 0.
        PlayTest.hold(PlayTest.RIGHT, 80);
        for (int i = 0; i < 12 && (a.hp > 0 || b.hp > 0); i++) {
            Phone.key('5');
        }
        assertTrue("both fall", Phone.waitFor(() -> indexOf(a) < 0 && indexOf(b) < 0, 8000));
        // Each soldier is worth 5 exp (see a_), so two kills add 10.
        assertEquals(exp + 10, GameCanvas.gameState.experience);
        int drops = 0;
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            EffectData d = GameCanvas.units[i];
            // An item counts when id is 80, flags have both 0x400 and 0x8, typeId is the dropped
            // item 6 and its act set is 30.
            drops += d.id == 80 && (d.flags & 0x408) == 0x408 && d.typeId == 6 && d.sprite.actionSet == 30 ? 1 : 0;
        }
        assertEquals("the 100 % soldier drops item 6, the 0 % one nothing", 1, drops);
    }

    /** Walks the leader onto the item (typeId) at x, y from 14 px to its left. */
    static void walkOver(int typeId, int x, int y) throws Exception {
        EffectData item = null;
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            EffectData u = GameCanvas.units[i];
            item = u.id == 80 && u.typeId == typeId && u.homeX == x && u.homeY == y ? u : item;
        }
        assertNotNull("item " + typeId, item);
        place(me(), x - 14, y);
        PlayTest.hold(PlayTest.RIGHT, 250);
        EffectData it = item;
        assertTrue("taken", Phone.waitFor(() -> indexOf(it) < 0, 2000));
    }

    @Test
    public void d_pickupsApplyTheirTypeAndGo() throws Exception {
        play();
        EffectData me = me();
        ActorData g = GameCanvas.gameState;
        // hp 50 lets the heal of item 1 show: 50 + 40 = 90.
        me.hp = 50;
        walkOver(1, 232, 168);
        assertTrue("healed by 40", me.hp >= 90);
        // 98 means one flag pickup reaches 99 and the next one is capped.
        g.flagCount = 98;
        walkOver(6, 264, 136);
        assertEquals(99, g.flagCount);
        walkOver(6, 552, 168);
        assertEquals("flags stop at 99", 99, g.flagCount);
        int speed = me.speed, attack = me.strength;
        walkOver(2, 488, 152);
        assertTrue(me.speed == speed + 2 && (me.status & 8) != 0 && g.speedTimer > 200);
        walkOver(3, 616, 136);
        assertTrue((me.status & 4) != 0 && g.invincibleTimer > 250);
        // a weaker wine still running: the new one swaps its +1 for its own +5
        g.strengthTimer = 100;
        g.strengthBonus = 1;
        me.strength += 1;
        me.status |= 2;
        walkOver(4, 648, 168);
        assertTrue(me.strength == attack + 5 && (me.status & 2) != 0 && g.strengthTimer > 400);
    }

    @Test
    public void e_columnTriggerLocksTheViewUntilTheWaveIsBeaten() throws Exception {
        play();
        EffectData me = steady();
        TileMap map = GameCanvas.map;
        // Starting at x 360, 600 ms of walking right crosses the trigger at x 392 (column 24).
        place(me, 360, 168);
        PlayTest.hold(PlayTest.RIGHT, 600);
        assertTrue("wave", Phone.waitFor(() -> unit(100, 3) != null && unit(101, 3) != null, 3000));
        EffectData w1 = unit(100, 3), w2 = unit(101, 3);
        // The spawn points lie 7 cells of 16 px either side of the leader: 2 * 7 * 16 = 224 apart,
        // with their middle within 40 px of it.
        assertEquals("7 cells either side of the leader", 224, w1.homeX - w2.homeX);
        assertTrue(Math.abs((w1.homeX + w2.homeX) / 2 - me.x) < 40);
        // While the wave holds, the view spans two screen widths, and column 24's trigger flag
        // reads 0 after firing.
        assertEquals("view locked to two screens", 2 * sony20.Character.screenWidth, map.viewRight - map.viewLeft);
        assertEquals(0, map.getFlags(392));
        // Both wave units move 30 and 34 px ahead with 1 hp, so the '5' presses below can finish
        // them.
        place(w1, me.x + 30, me.y);
        place(w2, me.x + 34, me.y);
        w1.hp = w2.hp = 1;
        PlayTest.hold(PlayTest.RIGHT, 80);
        for (int i = 0; i < 12 && GameCanvas.gameState.viewLock != 0; i++) {
            Phone.key('5');
        }
        assertTrue("unlocked", Phone.waitFor(() -> GameCanvas.gameState.viewLock == 0, 8000));
        // Beating the wave frees the view to the map's right end and starts the arrow timer,
        // pointing right (1).
        assertEquals("go arrow: right", 1, GameCanvas.gameState.arrowSide);
        assertTrue(GameCanvas.gameState.arrowTimer > 0 && map.viewRight == map.maxX);
    }

    // ---------------------------------------------------------------- rules, game paused

    interface Body {
        void run() throws Exception;
    }

    static void paused(Body body) throws Exception {
        play();
        // Paused and given 150 ms before the state below is saved, so the body works on a game
        // that is not ticking.
        Phone.canvas.pause();
        Thread.sleep(150);
        int x = me().x, y = me().y, state = GameCanvas.screenState, cooldown = GameCanvas.attackCooldown;
        byte[] ai = GameCanvas.aiData;
        try {
            body.run();
        } finally {
            // Runs even when an assertion in the body fails, so the next test gets the AI table,
            // cooldown, screen and leader position back and a resumed game.
            GameCanvas.aiData = ai;
            GameCanvas.attackCooldown = cooldown;
            GameCanvas.screenState = state;
            place(me(), x, y);
            Phone.canvas.resume();
        }
    }

    /** A unit at (x, 168) on the open floor, running AI script 1 = ops. */
    static EffectData ai(int x, int... ops) {
        // Four header bytes come before the ops: bytes 2 and 3 hold the big-endian start 4 of
        // script 1, so script 1 is exactly ops. The unit is not put in the unit list and only
        // changes through step().
        byte[] s = new byte[4 + ops.length];
        s[3] = 4;
        for (int i = 0; i < ops.length; i++) {
            s[4 + i] = (byte) ops[i];
        }
        GameCanvas.aiData = s;
        EffectData u = new EffectData();
        u.sprite = new Sprite();
        u.sprite.actionSet = 3;
        u.aiScript = u.aiPeriod = 1;
        u.speed = 3;
        u.flags = 2;
        u.maxHp = u.hp = 30;
        u.x = u.homeX = x;
        u.y = u.homeY = 168;
        // The box runs from -10 to 10 across and from 36 px above y down to y.
        u.boxLeft = -10;
        u.boxTop = -36;
        u.boxRight = 10;
        return u;
    }

    static void step(EffectData u, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call("runAiScript", u);
        }
    }

    @Test
    public void r_aiChaseAndBackOffByReach() throws Exception {
        paused(() -> {
            // Op 11 with reach 12 cells (192 px) and speed 3: the leader 200 px away is out of
            // reach, 100 px away draws one 3-px step to 397, and 20 px away holds it.
            EffectData u = ai(400, 11, 0, 12, 2, 1, 100, 127, 0);
            place(me(), 200, 168);
            step(u, 1);
            assertEquals("beyond 12 cells: stays", 400, u.x);
            place(me(), 300, 168);
            step(u, 1);
            assertEquals("in reach: steps toward", 397, u.x);
            place(me(), 377, 168);
            step(u, 2);
            assertEquals("inside the near box: stops", 397, u.x);
            // Op 12 backs away: 23 px from the leader it steps back 3 px to 403; 60 px away it
            // holds.
            u = ai(400, 12, 0, 5, 3, 100, 127, 0);
            place(me(), 380, 168);
            step(u, 1);
            assertEquals("closer than keep: backs away", 403, u.x);
            place(me(), 343, 168);
            step(u, 2);
            assertEquals("past keep: holds", 403, u.x);
        });
    }

    @Test
    public void r_aiFleeRushAndEscape() throws Exception {
        paused(() -> {
            // Op 13 with 25: 7 hp of 30 is 23 %, below 25, so it flees right, away from the leader
            // at 300, 3 px a tick: 400 + 2 * 3 = 406.
            EffectData u = ai(400, 13, 0, 25, 100, 127, 0);
            place(me(), 300, 168);
            step(u, 2);
            assertTrue("healthy", !has(u, 0x400000));
            u.hp = 7;
            step(u, 2);
            assertTrue("at 23 %: flees, facing away", has(u, 0x400000) && (u.direction & 1) == 1 && u.x == 406);
            // Op 14 with 6 cells (96 px): the leader at 100 px is out, at 80 px it forces a chase.
            u = ai(400, 14, 0, 6, 127, 0);
            step(u, 1);
            assertTrue("beyond 6 cells", !has(u, 0x4000000));
            place(me(), 320, 168);
            step(u, 1);
            assertTrue("within: forced chase", has(u, 0x4000000));
            u = ai(400, 15, 0, 100, 127, 0);
            GameCanvas.attackCooldown = 50;
            step(u, 2);
            assertTrue("talk timer running", !has(u, 0x400000));
            GameCanvas.attackCooldown = 0;
            step(u, 1);
            assertTrue("timer out: escapes", has(u, 0x400000));
        });
    }

    @Test
    public void r_aiPhasesAtHpThresholdsMinionAndSwitch() throws Exception {
        paused(() -> {
            // hp 60 of 100 is exactly 60 %, enough for op 16; op 17 waits for 30 %.
            EffectData u = ai(400, 16, 0, 60, 9, 17, 0, 30, 8, 10, 4, 2, 1, 127, 0);
            u.maxHp = u.hp = 100;
            step(u, 1);
            assertEquals("above 60 %", 3, u.sprite.actionSet);
            u.hp = 60;
            step(u, 2);
            assertEquals("ACT at 60 %, no phase above 30 %", 9 * 100 + 1, u.sprite.actionSet * 100 + u.aiScript);
            u.hp = 30;
            step(u, 2);
            // stats row 8 (hp 120), ACT 10, script 4 from the next tick, stunned
            assertEquals("8 120 10 4 0 10", u.typeId + " " + u.hp + " " + u.sprite.actionSet + " " + u.aiScript + " " + u.aiStart + " " + u.knockback);
            u = ai(400, 18, 0, 50, 3, 2, 0, 7);
            int n = GameCanvas.unitCount;
            step(u, 1);
            assertEquals("above 50 %: no minion", n, GameCanvas.unitCount);
            // 15 of 30 hp is 50 %, and aiPos 0 rewinds the script to op 18 so the lower hp is
            // checked again.
            u.hp = 15;
            u.aiPos = 0;
            step(u, 1);
            EffectData m = GameCanvas.units[n];
            // The minion is appended at index n with flag 0x40 and carryLife 3, the 3 given to the
            // op; removeUnitAt brings the unit count back.
            assertTrue(GameCanvas.unitCount == n + 1 && has(m, 0x40) && m.carryLife == 3);
            call("removeUnitAt", n);
            step(u, 1);
            assertEquals("op 2 switches script", 7, u.aiScript);
        });
    }

    @Test
    public void r_aiPatrolsAndPath() throws Exception {
        paused(() -> {
            EffectData u = ai(400, 21, 0, 1, 127, 0);
            int turnedAt = -1;
            // Each pass runs two ticks and records x once direction bit 0 turns to 1, facing
            // right.
            for (int i = 0; i < 12 && turnedAt < 0; i++) {
                step(u, 2);
                turnedAt = (u.direction & 1) == 1 ? u.x : -1;
            }
            // Walking left 3 px a tick from 400, the first x at or past 400 - 16 = 384 is 382,
            // after six ticks.
            assertEquals("turns at homeX - 16", 382, turnedAt);
            u = ai(400, 22, 0, 1, 127, 0);
            u.y = u.homeY = 150;
            int low = 150;
            for (int i = 0; i < 12; i++) {
                step(u, 2);
                low = Math.max(low, u.y);
            }
            // Going down from 150, 3 px a tick, the first y past 150 + 16 = 166 is 168; after the
            // turn y falls below it.
            assertTrue("turns at homeY + 16", low == 168 && u.y < low);
            u = ai(400, 31, 0, 2, 1, 3, 32, 0, 127, 0);
            step(u, 5);
            // aiPos 7 is op 31 (5 bytes) plus op 32 (2 bytes), so the script has reached its
            // closing 127.
            assertEquals("n + 1 steps", "408 172 7", u.x + " " + u.y + " " + u.aiPos);
        });
    }

    @Test
    public void r_aiPlatformCarriesRiders() throws Exception {
        paused(() -> {
            EffectData me = me();
            int slots = GameCanvas.areaCount;
            for (int x : new int[] {420, 380}) {
                // A leader at 420 is held as a rider: tryMove answers 0 and two ticks carry it 4
                // px to 424; at 380 it is not held, tryMove moves it 40 px to 340 and the platform
                // leaves it there.
                EffectData u = ai(400, 36, 0, 3, 2, 2, 0, 0, 2, 37, 0, 127, 0);
                u.y = u.homeY = 150;
                place(me, x, 170);
                step(u, 1);
                assertEquals("its area blocks like a raft", slots + 1, GameCanvas.areaCount);
                assertEquals("no stepping off", x == 420 ? 0 : 1, call("tryMove", me, -40, 0));
                step(u, 2);
                assertEquals("a rider goes along", x == 420 ? 424 : 340, me.x);
                step(u, 1);
                assertEquals("then it is freed", slots, GameCanvas.areaCount);
            }
        });
    }

    @Test
    public void r_aiAttacksWhenTheLeaderIsInTheBox() throws Exception {
        paused(() -> {
            // The leader 100 px away draws no attack; 30 px away sets the attack bit 0x20000 with
            // slot 1, the op's last argument.
            EffectData u = ai(400, 41, 0, 40, 24, 100, 1, 127, 0);
            place(me(), 300, 168);
            step(u, 2);
            assertTrue("outside: no attack", !has(u, 0x20000));
            place(me(), 370, 168);
            step(u, 1);
            assertTrue(has(u, 0x20000) && u.slot == 1);
            // Op 42 answers only a hit: it waits for bit 0x8000000, attacks once and clears the
            // bit.
            u = ai(400, 42, 0, 40, 24, 100, 2, 127, 0);
            step(u, 2);
            assertTrue("not hit: no counter", !has(u, 0x20000));
            u.flags |= 0x8000000;
            step(u, 1);
            assertTrue("hit: counters once", has(u, 0x20000) && !has(u, 0x8000000));
            u = ai(400, 35, 0, 100, 3);
            u.cooldownTime = 5;
            step(u, 1);
            assertTrue("35: at random, then cools down", has(u, 0x20000) && u.cooldown == 5);
            u = ai(400);
            u.flags |= 0x20000;
            u.attackSlots = new byte[][] {{2, 0, 0, -30, -36}, {3, 0, 0, -30, -36}};
            u.slotCount = 2;
            place(me(), 200, 168);
            call("updateAttack", u);
            assertEquals("bit 2, the leader outside the box, a melee slot drawn: rest, no blow", 100, u.attackState);
        });
    }

    /** /AI.dat: every script reads through known opcodes (an unknown one hangs the game), and every opcode is used. */
    @Test
    public void r_aiDataUsesEveryOpcode() throws Exception {
        // Pairs of opcode and byte length, 19 opcodes in all; len stays 0 for every other opcode.
        int[] len = new int[128];
        int[] lens = {2, 3, 11, 6, 12, 5, 13, 4, 14, 3, 15, 3, 16, 4, 17, 8, 18, 4, 21, 3, 22, 3, 31, 5, 32, 2, 35, 4, 36, 8,
            37, 2, 41, 6, 42, 6, 127, 2};
        for (int i = 0; i < lens.length; i += 2) {
            len[lens[i]] = lens[i + 1];
        }
        InputStream in = EnemyTest.class.getResourceAsStream("/AI.dat");
        byte[] d = new byte[8192];
        for (int n, at = 0; (n = in.read(d, at, d.length - at)) > 0; at += n) {
        }
        Set<Integer> used = new TreeSet<>();
        // The first script's offset also ends the offset table, so half of it is the script count;
        // offsets are big-endian 16-bit.
        for (int t = 0; t < ((d[0] & 0xFF) << 8 | d[1] & 0xFF) / 2; t++) {
            // Walks each script op by op until 127 or 2 (the script switch); an opcode of 0 or one
            // with no length fails the assertion before pc += 0 could loop forever.
            for (int pc = (d[2 * t] & 0xFF) << 8 | d[2 * t + 1] & 0xFF, op = 0; op != 127 && op != 2; pc += len[op]) {
                op = d[pc];
                assertTrue("script " + t + ": opcode " + op, op > 0 && len[op] > 0);
                used.add(op);
            }
        }
        assertEquals(lens.length / 2, used.size());
    }

    @Test
    public void r_extraLifeThresholds() throws Exception {
        paused(() -> {
            ActorData g = GameCanvas.gameState;
            int score = g.totalScore, extraLives = g.extraLives, lives = g.lives, pendingScore = g.pendingScore;
            g.pendingScore = 0;
            try {
                // extraLifeScores is indexed by the extra lives already earned, so one point below
                // that entry gives nothing and the entry itself gives one life.
                g.totalScore = DataLoader.extraLifeScores[g.extraLives] - 1;
                call("updatePlayer");
                assertEquals("below", lives, g.lives);
                g.totalScore++;
                call("updatePlayer");
                // A life comes with screen state 60, the message screen z_ also waits on.
                assertEquals("+1 UP", (lives + 1) + " " + (extraLives + 1) + " 60", g.lives + " " + g.extraLives + " " + GameCanvas.screenState);
                GameCanvas.screenState = 20;
                // With 7 extra lives earned, even Integer.MAX_VALUE gives no more.
                g.extraLives = 7;
                g.totalScore = Integer.MAX_VALUE;
                call("updatePlayer");
                assertEquals("no more than 7 extra lives", lives + 1, g.lives);
            } finally {
                g.totalScore = score;
                g.extraLives = (byte) extraLives;
                g.lives = (byte) lives;
                g.pendingScore = pendingScore;
            }
        });
    }

    @Test
    public void r_waveHoldsWhileAFlag2UnitOfPriority100Stays() throws Exception {
        paused(() -> {
            ActorData g = GameCanvas.gameState;
            TileMap map = GameCanvas.map;
            int[] view = {map.viewLeft, map.viewTop, map.viewRight, map.viewBottom};
            EffectData e = ai(400);
            // id 100 is the first wave unit's id as in e_; the unit is put into the list by hand
            // and taken out again in finally.
            e.id = 100;
            GameCanvas.units[GameCanvas.unitCount++] = e;
            try {
                g.viewLock = 3;
                g.unlockSide = 0;
                call("updateWave", 0, 0);
                assertEquals("held", 3, g.viewLock);
                // Changing its flags from 2 to 8 lets updateWave free the view, its right edge
                // moving to cameraX plus one screen width.
                e.flags = 8;
                call("updateWave", 0, 0);
                assertEquals("freed, arrow left", "0 0", g.viewLock + " " + g.arrowSide);
                assertEquals(map.cameraX + sony20.Character.screenWidth, map.viewRight);
                g.viewLock = 3;
                g.unlockSide = 2;
                call("updateWave", 0, 0);
                assertEquals("no arrow", -1, g.arrowSide);
            } finally {
                GameCanvas.unitCount--;
                g.viewLock = g.unlockSide = g.arrowTimer = g.arrowSide = 0;
                map.setBounds(view[0], view[1], view[2], view[3]);
            }
        });
    }

    // ---------------------------------------------------------------- last: ends at the text box

    @Test
    public void z_experiencePastTheRowRaisesTheLeader() throws Exception {
        play();
        EffectData me = me();
        ActorData g = GameCanvas.gameState;
        // Paused so the experience can be set between ticks; the 3 points past experienceNeeded
        // carry over after the level-up.
        Phone.canvas.pause();
        Thread.sleep(150);
        int hp = me.maxHp, attack = me.strength, gauge = me.maxPower;
        assertEquals(1, g.playerLevel);
        g.experience = g.experienceNeeded + 3;
        Phone.canvas.resume();
        assertTrue("level-up message", Phone.waitFor(() -> GameCanvas.screenState == 60, 3000));
        // row 2 of the level-up table: next at 150, +20 hp, +2 attack, +2 gauge
        assertEquals("2 3 150", g.playerLevel + " " + g.experience + " " + g.experienceNeeded);
        assertEquals((hp + 20) + " " + (attack + 2) + " " + (gauge + 2), me.maxHp + " " + me.strength + " " + me.maxPower);
        Thread.sleep(3000);
        assertEquals("the box waits behind the licence check", 60, GameCanvas.screenState);
    }
}
