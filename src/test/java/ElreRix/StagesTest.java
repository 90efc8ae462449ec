/*
 * Drives the game through Phone by playing frames and pressing keys, then checks the values it
 * reads back at each stage exit, through the last stage and its ending, and on Continue. The
 * helper until plays one frame at a time until a condition holds and fails once its frame limit
 * runs out. While it waits it refills lives to 3 whenever they drop below 1, so a game over does
 * not cut the wait short. continueGame presses Select, Down, Select from the title, which picks
 * the second menu entry, and expects screen 1.
 */
package ElreRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage ends, the last stage with its boss and the ending, and Continue. */
public class StagesTest {
    /**
     * Declares Exception so that a condition can read game values through Phone calls that throw
     * it.
     */
    interface Condition {
        boolean met() throws Exception;
    }

    @Test
    public void theExitEndsTheStageAndTheNextFollowsDirectlyOrAfterMapOrHint() throws Exception {
        Phone p = Phone.get();
        p.newGame(true);
        until(p, () -> p.num("screen") == 17, 1000);
        assertEquals(10, p.num("EnemyManager.sequenceIndex"));
        p.framesUntilScreen(3, 60);
        p.framesUntilScreen(13, 20);
        assertEquals(1, p.num("dialogState"));
        p.frames(20);
        p.key(Phone.SELECT);
        assertEquals(1, p.num("screen"));
        assertEquals(1, p.num("stage"));

        // The second exit goes through two dialog states, each closed by its own Select, before
        // stage 2 starts; the third exit below starts stage 3 after a single Select.
        until(p, () -> p.num("screen") == 13, 1500);
        p.key(Phone.SELECT);
        assertEquals(12, p.num("screen"));
        assertEquals(1, p.num("dialogState"));
        p.frames(40);
        p.key(Phone.SELECT);
        assertEquals(2, p.num("dialogState"));
        p.framesUntilScreen(1, 40);
        assertEquals(2, p.num("stage"));

        until(p, () -> p.num("screen") == 13, 1500);
        p.key(Phone.SELECT);
        assertEquals(12, p.num("screen"));
        assertEquals(0, p.num("dialogState"));
        assertEquals(3, p.num("dialogArg"));
        p.frames(1);
        p.key(Phone.SELECT);
        assertEquals(1, p.num("screen"));
        assertEquals(3, p.num("stage"));
    }

    @Test
    public void theLastStageEndsWithTheBossTheEndingAndTheCredits() throws Exception {
        Phone p = Phone.get();
        p.set("savedLevel", 9);
        continueGame(p);
        assertEquals(10, p.num("stage"));
        until(p, () -> p.num("bossSegment") != 999, 1000);
        // Integer division gives 450 / 200 + 1 = 2 + 1 = 3.
        assertEquals(450 / 200 + 1, p.num("bossSegment"));
        until(p, () -> p.slot(30) != -1, 1000);
        // (3 + 1) * 200 - 1 = 799, so scrollX must be 703 when slot 30 first fills.
        assertEquals((3 + 1) * 200 - 1, p.num("scrollX") + 96);
        until(p, () -> p.slot(30) == -1, 1000);
        assertTrue(p.num("transitionFrames") > 90);
        // Within 100 frames of slot 30 clearing, slot 28 must fill while transitionFrames is
        // exactly 30, with slots 26 and 27 also set.
        until(p, () -> p.slot(28) != -1, 100);
        assertEquals(30, p.num("transitionFrames"));
        assertNotEquals(-1, p.slot(26));
        assertNotEquals(-1, p.slot(27));
        until(p, () -> p.num("EnemyManager.flashTimer") != -1, 10000);
        assertEquals(-1, p.slot(28));
        until(p, () -> p.num("screen") == 17, 200);
        p.framesUntilScreen(13, 100);
        p.frames(20);
        p.key(Phone.SELECT);
        assertEquals(2, p.num("dialogState"));
        p.frames(200);
        p.key(Phone.SELECT);
        assertEquals(13, p.num("screen"));
        until(p, () -> p.num("creditStage") == 7, 2000);
        p.key(Phone.SELECT);
        assertEquals(0, p.num("screen"));
    }

    @Test
    public void continueStartsAtTheSavedStageWithTheSavedMode() throws Exception {
        Phone p = Phone.get();
        p.newGame(false);
        until(p, () -> p.num("screen") == 13, 1000);
        p.key(Phone.SELECT);
        assertEquals(1, p.num("stage"));
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.DOWN);
        p.key(Phone.SELECT);
        assertEquals(0, p.num("screen"));
        // modeFlag is set to true just before Continue, so the false read afterwards shows that
        // Continue restores the saved mode rather than keeping the current one.
        p.set("modeFlag", true);
        continueGame(p);
        assertEquals(1, p.num("stage"));
        assertFalse(p.flag("modeFlag"));
        // Continue starts with 5 lives and 3 bombs; until, by contrast, refills to 3 lives.
        assertEquals(5, p.num("lives"));
        assertEquals(3, p.num("bombCount"));
    }

    private static void continueGame(Phone p) throws Exception {
        p.key(Phone.SELECT);
        p.key(Phone.DOWN);
        p.key(Phone.SELECT);
        assertEquals(1, p.num("screen"));
    }

    /** Plays frames until the condition holds, with lives kept above zero. */
    private static void until(Phone p, Condition condition, int limit) throws Exception {
        // The condition is checked before each frame, so one that already holds returns without
        // playing a frame, and a limit of 0 throws at once.
        for (int i = 0; i < limit; i++) {
            if (condition.met()) {
                return;
            }
            if (p.num("lives") < 1) {
                p.set("lives", 3);
            }
            p.frames(1);
        }
        throw new AssertionError("not reached in " + limit + " frames");
    }
}
