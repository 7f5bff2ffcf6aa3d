package obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 1 played behind the licence check on one phone, in order: new game, walking, the melee
 * combo, charge and carry, losing a life, and game over last (it ends play).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static final int UP = -Canvas.UP, DOWN = -Canvas.DOWN, LEFT = -Canvas.LEFT, RIGHT = -Canvas.RIGHT,
            FIRE = -Canvas.FIRE, SOFT_LEFT = -100, SOFT_RIGHT = -101;

    static EffectData leader() {
        return GameCanvas.gameState.leader;
    }

    static void hold(int key, long ms) throws InterruptedException {
        int code = key == SOFT_LEFT ? -6 : key == SOFT_RIGHT ? -7 : key < 0 ? Phone.canvas.getKeyCode(-key) : key;
        Phone.display().keyPressed(code);
        Thread.sleep(ms);
        Phone.display().keyReleased(code);
        Thread.sleep(80);
    }

    /** A quick tap, as a player mashes a key. */
    static void tap(int key) throws InterruptedException {
        hold(key, 30);
    }

    static boolean until(Phone.Condition c) throws InterruptedException {
        return Phone.waitFor(c, 10000);
    }

    /** Taps FIRE as soon as the leader is free to attack again. */
    static void attack() throws InterruptedException {
        until(() -> (leader().flags & 0x20000) == 0);
        tap(FIRE);
    }

    /** The first unit with a bit of flag (for enemies: alive, and not the one given), or null. */
    static EffectData find(int flag, EffectData... not) {
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            EffectData u = GameCanvas.units[i];
            if ((u.flags & flag) != 0 && (flag != 2 || u.hp > 0) && (not.length == 0 || u != not[0])) {
                return u;
            }
        }
        return null;
    }

    /** One d-pad walk toward (x, y), held about as long as the way; false once there. */
    static boolean step(int x, int y) throws InterruptedException {
        int dx = x - leader().x, dy = y - leader().y, speed = leader().speed;
        boolean across = Math.abs(dx) > 4;
        if (!across && Math.abs(dy) <= 2) {
            return false;
        }
        int ticks = across ? Math.abs(dx) / speed : Math.abs(dy) / Math.max(1, speed - 2);
        hold(across ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), Math.max(40, Math.min(600, ticks * 66 - 40)));
        return true;
    }

    static void walkTo(int x, int y) throws InterruptedException {
        for (int n = 0; n < 30 && step(x, y); n++) {
        }
    }

    /** Keeps walking up to the unit's face, as a player seeking a fight, until done (12 s at most). */
    static boolean fight(EffectData u, Phone.Condition done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 25000; !done.holds() && System.currentTimeMillis() < end;) {
            if (GameCanvas.screenState != 20 || !step(u.x + ((u.direction & 1) != 0 ? 20 : -20), u.y)) {
                Thread.sleep(30);
            }
        }
        return done.holds();
    }

    /** Polls the game every few ms in the background and records what it saw. */
    static class Watch extends Thread {
        volatile boolean stop;
        final java.util.Set<String> seen = java.util.concurrent.ConcurrentHashMap.newKeySet();
        final EffectData unit;

        Watch(EffectData unit) {
            this.unit = unit;
            start();
        }

        public void run() {
            while (!stop) {
                EffectData p = leader();
                seen.add("row" + p.sprite.action);
                seen.add("state" + GameCanvas.screenState);
                seen.add("step" + p.comboHits);
                seen.add(Phone.canvas.flashing ? "flash" : "");
                seen.add(unit == null ? "" : "unit row" + unit.sprite.action);
                for (int i = 0; i < GameCanvas.effectCount; i++) {
                    seen.add(GameCanvas.effects[i] == null ? "" : "act" + GameCanvas.effects[i].anim.actionSet);
                }
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        Watch done() throws InterruptedException {
            stop = true;
            join();
            return this;
        }

        boolean saw(String s) {
            return seen.contains(s);
        }
    }

    /** Starts the game, takes Start on the title menu, and waits for the opening talk to let go. */
    static void newGame() throws Exception {
        Phone.start();
        assertTrue("title menu", Phone.waitFor(() -> GameCanvas.screenState == 10 && Phone.canvas.inMenu
                && Phone.canvas.menuPhase == 20, 40000));
        Phone.key(FIRE);
        assertTrue("play", until(() -> GameCanvas.screenState == 20));
    }

    @Test
    public void a_newGameStartsStageOne() throws Exception {
        newGame();
        GameCanvas c = Phone.canvas;
        EffectData p = leader();
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals("lives", 2, GameCanvas.gameState.lives);
        assertEquals("hero", 1, p.id);
        assertEquals("full hp", p.maxHp, p.hp);
        assertTrue("empty gauge of a set size", p.power == 0 && p.maxPower > 0);
        // start cell (2, 5) of 16 px and facing right, from the level row
        assertEquals(40, p.x);
        assertEquals(88, p.y);
        assertEquals(1, p.direction);
        assertTrue("camera on the leader", p.x - c.map.cameraX >= 0 && p.x - c.map.cameraX < 176);
        assertNotNull("enemies of spawn list 1", find(2));
        assertTrue("HUD slides in", until(() -> c.hudVisible && c.hudOffsetY == 0));
        assertTrue("the opening talk lets go", until(() -> (leader().flags & 0x10000000) == 0));
    }

    @Test
    public void b_walkingStopsAtWallsUnitsAndTheView() throws Exception {
        EffectData p = leader();
        hold('4', 800);
        assertEquals("faces left", 0, p.direction);
        assertEquals("stopped at the view's left edge", Phone.canvas.map.viewLeft, p.x, 4);
        Watch w = new Watch(null);
        hold(RIGHT, 1800);
        assertTrue("walk row", w.done().saw("row3"));
        assertTrue("idle row", until(() -> p.sprite.action == 1));
        assertTrue(p.x > 90);
        assertTrue("camera follows", Phone.canvas.map.cameraX > 0);
        hold('2', 1000);
        assertEquals("stopped by the wall cells of map row 1", 64, p.y);
        hold('8', 300);
        assertTrue(p.y > 64);
        EffectData crate = find(0x40);
        walkTo(crate.x - 40, crate.y);
        crate.flags |= 0x100;
        hold(RIGHT, 600);
        assertTrue("stopped by a solid unit", p.x + p.boxRight <= crate.x + crate.boxLeft);
        crate.flags &= ~0x100;
    }

    @Test
    public void c_meleeComboHitsStunsAndKills() throws Exception {
        EffectData p = leader();
        ActorData g = GameCanvas.gameState;
        // a charm (status 4) keeps enemy blows from breaking the rhythm
        g.invincibleTimer = 10000;
        p.status |= 4;
        EffectData a = find(2);
        EffectData b = find(2, a);
        b.hp = b.maxHp = 999;
        int exp = g.experience, score = g.totalScore + g.pendingScore;
        Watch w = new Watch(a);
        a.hp = a.maxHp = 60; // a sturdier soldier, so the combo has time to build
        for (int n = 0; n < 40 && a.hp > 0; n++) {
            if (Math.abs(a.x - 22 - p.x) > 12 || Math.abs(a.y - p.y) > 16) {
                walkTo(a.x - 20, a.y);
                tap(RIGHT);
            }
            attack();
        }
        assertTrue("killed", until(() -> a.sprite.action == 8 || a.sprite.action == 9));
        assertTrue("score and experience", until(() -> g.experience > exp && g.totalScore + g.pendingScore > score));
        w.done();
        assertTrue("first step", w.saw("row11"));
        assertTrue("chained second step within the combo timer", w.saw("row13") && w.saw("step2"));
        assertTrue("hurt row", w.saw("unit row4") || w.saw("unit row5"));
        assertTrue("spark and impact", w.saw("act81") && w.saw("act88"));
        // the timer runs out: the next attack starts the combo over
        Thread.sleep(800);
        w = new Watch(null);
        attack();
        Thread.sleep(200);
        assertTrue(w.done().saw("row11") && !w.saw("row13"));
        // the third counted hit stuns the unit it hits: knockback after one blow
        tap(RIGHT);
        b.x = p.x + 20;
        b.y = p.y;
        b.knockback = 0;
        p.attackTimer = 100;
        p.comboHits = 2;
        attack();
        assertTrue("stunned", until(() -> (b.flags & 0x10000) != 0));
        assertEquals(0, p.comboHits);
    }

    @Test
    public void d_chargeAndCarry() throws Exception {
        EffectData p = leader();
        p.power = 0; // the combos before may have filled the gauge
        until(() -> (p.status & 0x20) == 0 && (p.flags & 0x20000) == 0);
        tap('0');
        assertEquals("no charge before the gauge is full", 0, p.flags & 0x20000);
        p.power = p.maxPower;
        assertTrue(until(() -> (p.status & 0x20) != 0));
        Watch w = new Watch(null);
        tap('0');
        assertTrue(until(() -> (p.flags & 0x20000) == 0));
        w.done();
        assertTrue("charge row, step shots and the release", w.saw("row21") && w.saw("act67") && w.saw("act89"));
        assertTrue("gauge spent", p.power < p.maxPower);

        EffectData crate = find(0x40);
        walkTo(crate.x, crate.y);
        int speed = p.speed;
        tap('1');
        assertTrue("carrying", (p.status & 0x10) != 0 && p.sprite.actionSet == 21 && p.speed == speed + 2);
        assertNull("the crate is in hand", find(0x40));
        attack();
        assertEquals("swings the crate (slot 1)", 1, p.slot);
        until(() -> (p.flags & 0x20000) == 0);
        tap('1');
        assertTrue("dropped", (p.status & 0x10) == 0 && p.sprite.actionSet == 1 && p.speed == speed);
        assertTrue("back on the ground", find(0x40) != null && Math.abs(find(0x40).x - p.x) <= 16);
    }

    @Test
    public void e_losingALifeDropsBackIn() throws Exception {
        EffectData p = leader();
        ActorData g = GameCanvas.gameState;
        EffectData b = find(2);
        b.cooldown = 0; // its attack cooldown, a byte that wraps while it waits
        int hp = b.hp;
        g.invincibleTimer = 1; // the charm runs out
        p.hp = 1;
        Watch w = new Watch(null);
        assertTrue("killed", fight(b, () -> g.lives < 2)); // a step may outlast the whole drop
        assertTrue(until(() -> GameCanvas.screenState == 20));
        w.done();
        assertTrue("dropped in from above", w.saw("state71")); // only 70, one tick, leads there
        assertEquals("a life less", 1, g.lives);
        assertEquals("hp refilled", p.maxHp, p.hp);
        assertTrue("landing hurts enemies on screen", b.hp < hp);
        assertTrue("short invincibility", (p.status & 4) != 0 && g.invincibleTimer > 0 && g.invincibleTimer <= 15);
        assertTrue(until(() -> (p.status & 4) == 0 && g.invincibleTimer == 0));
    }

    @Test
    public void f_noLivesLeftIsGameOver() throws Exception {
        EffectData p = leader();
        EffectData b = find(2);
        b.cooldown = 0;
        GameCanvas.gameState.lives = 0;
        p.hp = 1;
        Watch w = new Watch(null);
        assertTrue(fight(b, () -> w.saw("state1000")));
        w.done();
    }
}
