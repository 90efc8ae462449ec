/*
 * Seeds a saved level, a flag, a three-entry score table and sound off into the running game. It
 * then opens the title menu, moves with UP to entry 5 and selects it. Finally it starts the MIDlet
 * anew and checks that the fresh classes read each value back.
 */
package ElreRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;

import org.junit.Test;

/** Exit saves the progress, the scores and the sound setting; a new start reads them back. */
public class ExitTest {
    @Test
    public void exitSavesAndANewStartReadsBack() throws Exception {
        Phone p = Phone.get();
        p.set("savedLevel", 4);
        p.set("savedFlag", false);
        p.set("scoreNames", new String[] {"ZED", "COM", "COM"});
        p.set("scoreValues", new int[] {90, 40, 20});
        p.set("soundOn", false);
        p.key(Phone.SELECT);
        p.key(Phone.UP);
        assertEquals(5, p.num("menuIndex"));
        p.key(Phone.SELECT);

        // Kept to show that the restart loaded the game's classes again.
        ClassLoader first = p.loader;
        p = Phone.restart();
        assertNotSame(first, p.loader);
        assertEquals(4, p.num("savedLevel"));
        assertFalse(p.flag("savedFlag"));
        assertEquals("[ZED, COM, COM]", Arrays.toString((String[]) p.get("scoreNames")));
        assertEquals("[90, 40, 20]", Arrays.toString((int[]) p.get("scoreValues")));
        assertFalse(p.flag("soundOn"));
    }
}
