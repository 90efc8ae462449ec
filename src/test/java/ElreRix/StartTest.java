/*
 * Checks the game right after it starts: the loaded resources, the main menu and how it wraps, the
 * high score and controls screens, and the sound entry. Menu entries are reached by counting Up
 * and Down presses from index 0, in the label order asserted in the menu test. For example, three
 * Downs reach High Scores (screen 10), and two Ups wrap round to Controls (screen 16).
 */
package ElreRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, the main menu, the high score and controls screens, and the sound setting. */
public class StartTest {
    @Test
    public void startAppLoadsTheResourcesAndShowsTheTitle() throws Exception {
        Phone p = Phone.get();
        assertEquals(0, p.num("screen"));
        assertEquals(1826, ((byte[]) p.get("spriteSheet")).length);
        assertEquals(32, ((byte[]) p.get("EnemyManager.sinTable")).length);
        assertEquals(-10, ((byte[]) p.get("EnemyManager.sinTable"))[24]);
        assertEquals(90, p.of(p.get("EnemyManager.pathEntry"), "length"));
        assertNotNull(((byte[][]) p.get("soundData"))[14]);
        assertEquals("New Game", ((String[]) p.get("menuLabels"))[0]);
        // A resume after a pause calls startApp again and keeps the running game.
        Object game = p.get("instance");
        // Calls startApp on the MIDlet a second time through Phone.call.
        p.call(p.midlet, "startApp");
        assertSame(game, p.get("instance"));
    }

    @Test
    public void selectOnTheTitleOpensTheMainMenuWhichWraps() throws Exception {
        Phone p = Phone.get();
        p.key(Phone.SELECT);
        assertTrue(p.flag("menuOpen"));
        assertEquals("[New Game, Continue, Sound is On, High Scores, Controls, Exit]", p.menu());
        assertEquals(0, p.num("menuIndex"));
        // Up from index 0 wraps to 5, the last of the six entries; the two Downs then move to 0
        // and on to 1.
        p.key(Phone.UP);
        assertEquals(5, p.num("menuIndex"));
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        assertEquals(1, p.num("menuIndex"));
    }

    @Test
    public void highScoresAndControlsReturnToTheTitleOnAnyKey() throws Exception {
        Phone p = Phone.get();
        p.key(Phone.SELECT);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.SELECT);
        assertEquals(10, p.num("screen"));
        assertFalse(p.flag("menuOpen"));
        p.frames(1);
        // Any key returns to the title, shown here with a digit key and with LEFT on the controls
        // screen below.
        p.key('7');
        assertEquals(0, p.num("screen"));
        p.key(Phone.SELECT);
        // Two Ups from index 0 wrap to 5 and then to 4, which is Controls.
        p.key(Phone.UP);
        p.key(Phone.UP);
        p.key(Phone.SELECT);
        assertEquals(16, p.num("screen"));
        p.frames(1);
        p.key(Phone.LEFT);
        assertEquals(0, p.num("screen"));
    }

    @Test
    public void theSoundEntryFlipsTheSettingAndNoSoundStartsWhileItIsOff() throws Exception {
        Phone p = Phone.get();
        p.key(Phone.SELECT);
        // Two Downs select index 2, the sound entry; selecting it turns sound off and leaves the
        // menu open.
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.SELECT);
        assertFalse(p.flag("soundOn"));
        assertTrue(p.flag("menuOpen"));
        assertEquals("Sound is Off", p.menu().split(", ")[2]);
        // activeSound is cleared first, so the null read after toTitle shows that no sound started
        // while sound was off.
        p.set("activeSound", null);
        p.toTitle();
        assertNull(p.get("activeSound"));
        p.key(Phone.SELECT);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.SELECT);
        assertTrue(p.flag("soundOn"));
        assertEquals("Sound is On", p.menu().split(", ")[2]);
        p.toTitle();
        // A state of 0 is Sound.SOUND_PLAYING, so going back to the title with sound on starts a
        // sound.
        assertEquals(0, p.call(p.get("activeSound"), "getState"));
    }
}
