package obvavik;

import static obvavik.PlayTest.FIRE;
import static obvavik.PlayTest.leader;
import static obvavik.PlayTest.tap;
import static obvavik.PlayTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The skill bar (令旗 skills) in stage 1 behind the licence check, on one phone: free skills from
 * the hidden intro sequence, a paid cast, cancel and the bar closing by itself, and last the
 * "not enough flags" message, whose text-box wait stays open behind the check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {

    /**
     * Confirms the chosen skill with the given key and checks the cast: gather and burst (ACT 86)
     * and the damage to every enemy whose screen x lies in the range skills hit.
     */
    static PlayTest.Watch cast(int confirm, int damage) throws InterruptedException {
        java.util.List<EffectData> hit = new java.util.ArrayList<EffectData>();
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            EffectData u = GameCanvas.units[i];
            int sx = u.x - Phone.canvas.map.cameraX;
            if ((u.flags & 2) != 0 && u.hp > 0 && sx >= GameCanvas.rangeMinX && sx <= GameCanvas.rangeMaxX) {
                u.hp = u.maxHp = 500; // sturdy enough to survive, so the damage shows
                hit.add(u);
            }
        }
        assertTrue("enemies on screen", !hit.isEmpty());
        PlayTest.Watch w = new PlayTest.Watch(null);
        tap(confirm);
        assertTrue(until(() -> GameCanvas.screenState == 20));
        w.done();
        assertTrue("gather and burst (57 follows the one tick of 55)", w.saw("state57") && w.saw("state59") && w.saw("act86"));
        for (EffectData u : hit) {
            assertTrue("every enemy on screen", u.hp <= 500 - damage);
        }
        return w;
    }

    @Test
    public void a_hiddenSequenceMakesSkillsFree() throws Exception {
        Phone.start();
        Thread.sleep(2000);
        for (char k : "89642697".toCharArray()) {
            tap(k);
        }
        PlayTest.newGame();
        assertTrue(Phone.canvas.freeSkills);
        ActorData g = GameCanvas.gameState;
        assertTrue(until(() -> (leader().flags & 0x10000000) == 0));
        g.invincibleTimer = 10000; // a charm (status 4): enemy blows do not swallow key presses
        leader().status |= 4;
        PlayTest.walkTo(200, 136);
        assertEquals("no flags", 0, g.flagCount);
        tap('7');
        assertTrue("bar open", until(() -> GameCanvas.screenState == 50 && g.skillMenuOpen));
        tap(PlayTest.LEFT);
        assertEquals("left wraps to the last skill", 3, g.skillId);
        PlayTest.Watch w = cast(PlayTest.SOFT_LEFT, 20);
        assertTrue("flash and bolts", w.saw("flash") && w.saw("act72"));
        assertEquals("free: nothing deducted", 0, g.flagCount);
    }

    @Test
    public void b_skillCostsFlags() throws Exception {
        ActorData g = GameCanvas.gameState;
        Phone.canvas.freeSkills = false;
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            EffectData u = GameCanvas.units[i];
            if ((u.flags & 8) != 0 && u.sprite.actionSet == 30) {
                PlayTest.walkTo(u.x, u.y); // a 令旗 on the ground
                break;
            }
        }
        assertTrue("picked up a flag", until(() -> g.flagCount == 1));
        PlayTest.walkTo(200, 136);
        tap('9');
        tap('9');
        assertEquals("9 moves right, wrapping", 0, g.skillId);
        cast(FIRE, 10);
        assertEquals("cost 1 deducted", 0, g.flagCount);
    }

    @Test
    public void c_cancelAndClosingByItself() throws Exception {
        ActorData g = GameCanvas.gameState;
        assertTrue("the bar closes after a cast", until(() -> !g.skillMenuOpen));
        tap('7');
        assertTrue(until(() -> GameCanvas.screenState == 50));
        tap(PlayTest.SOFT_RIGHT);
        assertTrue("cancelled", until(() -> GameCanvas.screenState == 20));
        assertTrue("closed", until(() -> !g.skillMenuOpen));
        tap(FIRE);
        assertTrue("attacks again", until(() -> (leader().flags & 0x20000) != 0));
        until(() -> (leader().flags & 0x20000) == 0);
        tap('9');
        assertTrue(until(() -> GameCanvas.screenState == 50));
        assertTrue("closes by itself", until(() -> GameCanvas.screenState == 20 && !g.skillMenuOpen));
    }

    @Test
    public void d_shortOfFlagsShowsTheMessageAndWaits() throws Exception {
        tap('7');
        tap('1');
        assertTrue(until(() -> GameCanvas.screenState == 52));
        assertTrue(Phone.canvas.textBox.text.contains("\u4ee4\u65d7\u4e0d\u5920"));
        Thread.sleep(1500);
        assertEquals("the text-box wait stays open behind the check", 52, GameCanvas.screenState);
    }
}
