package obvavik;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game started behind the licence check runs its intro to the end and opens the title menu. */
public class StartTest {

    @Test
    public void introRunsToTheTitleMenu() throws Exception {
        Phone.start();
        assertTrue("intro ends", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.introDone;
            }
        }, 30000));
        assertTrue("title menu open", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 10 && Phone.canvas.inMenu && Phone.canvas.menuPhase == 20;
            }
        }, 30000));
    }
}
