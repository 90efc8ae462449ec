/*
 * Calls single rules of the started game directly through Phone's reflection and checks the fields
 * they leave behind. Most tests clear the enemy slots with reset and build their case with the
 * enemy, record, aims or dialog helpers. They then read back counters, slot arrays or painted
 * pixels. The delta-table test also reads a resource from the test classpath, which it first adds
 * to the MIDlet's loader.
 */
package ElreRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The rules the jobs rest on, called on the started game's classes. */
public class RulesTest {
    @Test
    public void deltaTablesDecodeBiasedNibblesFromALittleEndianCount() throws Exception {
        Phone p = Phone.get();
        ((MIDletClassLoader) p.loader).addURL(RulesTest.class.getProtectionDomain().getCodeSource().getLocation());
        // With the test classes' location added to the MIDlet's loader just above, that loader can
        // find /delta.path.
        Constructor<?> load = p.loader.loadClass("ElreRix.DeltaTableLoader").getDeclaredConstructor(String.class, int.class);
        load.setAccessible(true);
        // Tables are built from the same resource with the int 0, 7 and 12. Each series holds one
        // entry more than length, so a length of 3 gives 4.
        Object table = load.newInstance("/delta.path", 0);
        assertEquals(3, p.of(table, "length"));
        assertArrayEquals(new byte[] {10, 12, 5, 13}, (byte[]) p.of(table, "highSeries"));
        assertArrayEquals(new byte[] {-5, -2, -2, -1}, (byte[]) p.of(table, "lowSeries"));
        table = load.newInstance("/delta.path", 7);
        assertArrayEquals(new byte[] {127, -127}, (byte[]) p.of(table, "highSeries"));
        table = load.newInstance("/delta.path", 12);
        // A length of 257 does not fit one byte, so this table checks a count read from more than
        // one byte; index 257 exists.
        assertEquals(257, p.of(table, "length"));
        assertEquals(1, ((byte[]) p.of(table, "highSeries"))[257]);
    }

    @Test
    public void loadStageReadsTheBlockAtTheSumOfTheSizesBefore() throws Exception {
        Phone p = Phone.get();
        p.set("EnemyManager.score", 70);
        // Loading stage 2 keeps the score, and loading stage 0 at the end sets it to 0.
        p.call("loadStage", 2);
        assertEquals(70, p.num("EnemyManager.score"));
        assertEquals(4, p.num("EnemyManager.topLimit"));
        assertEquals(4, p.num("EnemyManager.bottomLimit"));
        assertEquals(8, p.num("EnemyManager.sequenceLength"));
        assertEquals(11, p.at("EnemyManager.spawnKinds", 0));
        assertEquals(200, p.at("EnemyManager.spawnTriggers", 0));
        assertEquals(-28, p.at("EnemyManager.spawnOffsets", 0));
        assertEquals(34, p.at("EnemyManager.spawnKinds", 7));
        assertEquals(760, p.at("EnemyManager.spawnTriggers", 7));
        // There is one kill mark per script entry, each 0 or a pickup type from 100 to 102.
        // Entries 6 and 7 are unmarked, and at least one entry is marked.
        byte[] flags = (byte[]) p.get("stageFlags");
        assertEquals(8, flags.length);
        assertEquals(0, flags[6] | flags[7]);
        int marked = 0;
        for (byte flag : flags) {
            assertTrue(flag == 0 || flag >= 100 && flag <= 102);
            marked += flag == 0 ? 0 : 1;
        }
        assertTrue(marked > 0);

        // Stage 10, loaded right after stage 2, still gives its own four-entry script.
        p.call("loadStage", 10);
        assertEquals(0, p.num("EnemyManager.topLimit"));
        assertEquals("[0, 7, 5, 34]", Arrays.toString((byte[]) p.get("EnemyManager.spawnKinds")));
        assertEquals(450, p.at("EnemyManager.spawnTriggers", 3));
        p.call("loadStage", 0);
        assertEquals(0, p.num("EnemyManager.score"));
    }

    @Test
    public void recordScoreInsertsAfterThreeLettersAndRanksANewTieFirst() throws Exception {
        Phone p = Phone.get();
        // With [40, 20, 10] and the name NEW, three cases are checked. A score of 20 goes before
        // the equal 20 and pushes CCC out, 50 goes first, and 10 goes before CCC and replaces it.
        assertEquals("[40, 20, 20] [AAA, NEW, BBB]", record(p, 20));
        assertEquals("[50, 40, 20] [NEW, AAA, BBB]", record(p, 50));
        assertEquals("[40, 20, 10] [AAA, BBB, NEW]", record(p, 10));
        assertEquals(10, p.num("screen"));
    }

    @Test
    public void setWeaponClampsAndAddsOrbitersUpToTwo() throws Exception {
        Phone p = Phone.get();
        p.set("orbitCount", 0);
        // Level 5 is clamped to 3 and brings one orbiter; level 3 shots have a 5 by 8 hit box and
        // damage 15.
        p.call("setWeapon", 5);
        assertEquals(3, p.num("weapon"));
        assertEquals(1, p.num("orbitCount"));
        assertEquals("5 8 15", p.num("bulletHitWidth") + " " + p.num("bulletHitHeight") + " " + p.num("bulletDamage"));
        p.call("setWeapon", 2);
        // Two more calls would give three orbiters, but the count stops at 2; level 1 shots are 3
        // by 1 with damage 9.
        p.call("setWeapon", 1);
        assertEquals(2, p.num("orbitCount"));
        assertEquals("3 1 9", p.num("bulletHitWidth") + " " + p.num("bulletHitHeight") + " " + p.num("bulletDamage"));
        // Level 0 leaves the orbiters as they are.
        p.call("setWeapon", 0);
        assertEquals(0, p.num("weapon"));
        assertEquals(2, p.num("orbitCount"));
    }

    @Test
    public void setAimModeCyclesOnlyThroughTheAimsTheStageAllows() throws Exception {
        Phone p = Phone.get();
        // Each case sets the stage, sets the aim to 0, then steps it with -1. Stage 2 stays on
        // side 0, stage 4 goes 1 then 0, and stage 5 goes 1, 2, 0.
        assertEquals("0 0", aims(p, 2, 2));
        assertEquals("1 0", aims(p, 4, 2));
        assertEquals("1 2 0", aims(p, 5, 3));
        p.call("setAimMode", 2);
        assertEquals(2, p.num("aimSide"));
    }

    @Test
    public void findHitTakesTheLowestLiveSlotWhoseBoxOrShapeTouches() throws Exception {
        Phone p = Phone.get();
        p.call("reset");
        int a = enemy(p, 0, 20, 20, 10, 10);
        // Slot a spans 20 to 30 on both axes, and each query gives two corners. The queries 29 to
        // 40 and 10 to 21 overlap it, while one starting at 30 or ending at 20 only meets an edge
        // and misses.
        assertEquals(a, p.call("findHit", 29, 29, 40, 40));
        assertEquals(a, p.call("findHit", 10, 10, 21, 21));
        assertEquals(-1, p.call("findHit", 30, 20, 40, 40));
        assertEquals(-1, p.call("findHit", 10, 10, 20, 30));
        int b = enemy(p, 0, 25, 25, 10, 10);
        // Where both slots overlap, the lower slot a wins until its hp is 0.
        assertEquals(a, p.call("findHit", 26, 26, 27, 27));
        Array.setInt(p.get("slotHp"), a, 0);
        assertEquals(b, p.call("findHit", 26, 26, 27, 27));
        // Once b has a shape, a query in the middle of its box misses, while queries meeting its
        // top-left and bottom-right corners hit.
        Array.set(p.get("slotShape"), b, new int[] {0, 0, 2, 2, 8, 8, 10, 10});
        assertEquals(-1, p.call("findHit", 29, 29, 31, 31));
        assertEquals(b, p.call("findHit", 35, 35, 40, 40));
        assertEquals(b, p.call("findHit", 20, 20, 25, 25));
    }

    @Test
    public void applyDamageDropsByTheKillMarksAndTakesLinkedChildren() throws Exception {
        Phone p = Phone.get();
        p.call("reset");
        p.set("stageFlags", new byte[] {102, 101, 0});
        p.set("EnemyManager.sequenceLength", 3);
        p.set("EnemyManager.spawnIndex", 0);
        p.set("EnemyManager.score", 0);
        p.set("killCount", 0);
        int parent = enemy(p, 0, 20, 20, 16, 11);
        int child = enemy(p, 4, 50, 20, 12, 11);
        Array.setByte(p.get("slotChild"), parent, (byte) child);
        // Type 0 keeps 2 hp after 3 damage; the next 3 kill it and its linked child with it.
        p.call("applyDamage", parent, -3);
        assertEquals(2, p.at("slotHp", parent));
        p.call("applyDamage", parent, -3);
        assertTrue(p.at("slotHp", child) <= 0);
        // Scored by type: 10 for the scout, 15 for the charger.
        assertEquals(10 + 15, p.num("EnemyManager.score"));
        assertEquals(2, p.num("killCount"));
        // With marks {102, 101, 0}, the two kills bring out a 101 pickup and no 102. A third kill,
        // with spawnIndex still 0, brings out the 102.
        assertTrue(p.slot(101) != -1 && p.slot(102) == -1);
        int last = enemy(p, 0, 20, 20, 16, 11);
        p.call("applyDamage", last, -5);
        assertEquals(0, p.num("EnemyManager.spawnIndex"));
        assertTrue(p.slot(102) != -1);
    }

    @Test
    public void killingAMainTargetFreesItsPartsAndStartsTheFlash() throws Exception {
        Phone p = Phone.get();
        p.call("reset");
        p.set("stage", 7);
        int spawner = enemy(p, 10, 20, 10, 54, 50);
        int arm = enemy(p, 7, 20, 10, 16, 14);
        p.set("EnemyManager.leftArmSlot", arm);
        p.set("EnemyManager.flashTimer", -1);
        // On stage 7, 1 damage leaves the type 10 target alive with bossHp 4 and no flash.
        p.call("applyDamage", spawner, -1);
        assertEquals(-1, p.num("EnemyManager.flashTimer"));
        assertEquals(4, p.num("EnemyManager.bossHp"));
        // Its kill frees the arm slot named in leftArmSlot, clears targetSlot and starts the flash
        // at 0.
        p.call("applyDamage", spawner, -10);
        assertEquals(0, p.at("slotHp", arm));
        assertEquals(-1, p.num("EnemyManager.targetSlot"));
        assertEquals(0, p.num("EnemyManager.flashTimer"));

        p.set("EnemyManager.flashTimer", -1);
        p.set("EnemyManager.leftArmSlot", -1);
        // On stage 10, killing a type 20 enemy leaves the flash at -1.
        p.set("stage", 10);
        p.call("applyDamage", enemy(p, 20, 20, 10, 60, 60), -10);
        assertEquals(-1, p.num("EnemyManager.flashTimer"));
    }

    @Test
    public void theTrailTargetStartsTheShakeAndSidePiecesRevive() throws Exception {
        Phone p = Phone.get();
        p.call("reset");
        p.set("transitionFrames", 0);
        p.call("applyDamage", enemy(p, 30, 60, 20, 15, 29), -10);
        assertEquals(100, p.num("transitionFrames"));
        assertEquals(-1, p.num("EnemyManager.targetSlot"));
        int side = enemy(p, 26, 40, 0, 24, 50);
        // A kill does not remove a type 26 piece: it returns with 300 hp and phase -2.
        p.call("applyDamage", side, -10);
        assertEquals(300, p.at("slotHp", side));
        assertEquals(-2, p.at("slotPhase", side));
    }

    @Test
    public void advanceDialogKeepsEachDialogOpenForItsOwnStates() throws Exception {
        Phone p = Phone.get();
        // Each string lists what advanceDialog returned after setDialog. State -1 with 0 and auto
        // stays open for three calls, and state 0 with 3 or 5 closes at once. The two cases
        // without auto stay open for one call.
        assertEquals("true true true false", dialog(p, -1, 0, true, 4));
        assertEquals("false", dialog(p, 0, 3, true, 1));
        assertEquals("false", dialog(p, 0, 5, true, 1));
        assertEquals("true false", dialog(p, -1, 4, false, 2));
        assertEquals("true false", dialog(p, 1, 10, false, 2));
    }

    @Test
    public void paintHudDrawsLivesBombsAndTheScoreRightToLeft() throws Exception {
        Phone p = Phone.get();
        Image digits = Image.createImage(56, 7);
        Graphics g = digits.getGraphics();
        // Each digit's cell starts at 4 times the digit and gets a black pixel for each set bit
        // among the digit's low four bits.
        for (int digit = 0; digit < 10; digit++) {
            for (int bit = 0; bit < 4; bit++) {
                if ((digit >> bit & 1) != 0) {
                    g.fillRect(digit * 4 + bit, 0, 1, 1);
                }
            }
        }
        p.set("hudDigits", digits);
        p.set("lives", 7);
        p.set("bombCount", 2);
        p.set("EnemyManager.score", 305);
        Image hud = Image.createImage(96, 8);
        p.call("paintHud", hud.getGraphics());
        // Lives are drawn at x 13 and bombs at x 29. The score 305 is drawn from its last digit at
        // x 89 leftward in steps of 5, so x 74 shows background.
        assertEquals("7 2 5 0 3 -", digit(hud, 13) + " " + digit(hud, 29) + " " + digit(hud, 89) + " "
                + digit(hud, 84) + " " + digit(hud, 79) + " " + digit(hud, 74));
        p.set("EnemyManager.score", 0);
        p.call("paintHud", hud.getGraphics());
        // A score of 0 still draws one digit, and painting clears redrawHud.
        assertEquals("0 -", digit(hud, 89) + " " + digit(hud, 84));
        assertFalse(p.flag("redrawHud"));
    }

    /** The digit drawn at x in the HUD, from the bits of the test cells, or - for the bare background. */
    private static String digit(Image hud, int x) {
        int[] row = new int[4];
        hud.getRGB(row, 0, 4, x, 0, 4, 1);
        int digit = 0;
        for (int bit = 0; bit < 4; bit++) {
            // A black pixel reads as a set bit, matching the black fill on the new white image;
            // four black pixels, 15, is how the background reads.
            digit |= (row[bit] & 0xFFFFFF) == 0 ? 1 << bit : 0;
        }
        return digit == 15 ? "-" : Integer.toString(digit);
    }

    /** A live enemy of the given type whose sprite is w by h at screen (x, y), as a spawn makes it. */
    private static int enemy(Phone p, int type, int x, int y, int w, int h) throws Exception {
        // spawnEntity takes world coordinates, so the screen position is offset by the scroll;
        // initSprite then gives the slot its w by h sprite.
        int slot = ((Number) p.call("spawnEntity", type, p.num("scrollX") + x, p.num("scrollY") + y)).intValue();
        p.call("setPath", slot, null, 1);
        p.call("initSprite", slot, null, w, h, 0, 0, 0, 0, 0);
        return slot;
    }

    private static String record(Phone p, int score) throws Exception {
        p.set("scoreValues", new int[] {40, 20, 10});
        p.set("scoreNames", new String[] {"AAA", "BBB", "CCC"});
        p.set("nameChars", "NEW".toCharArray());
        p.set("EnemyManager.score", score);
        for (int i = 0; i < 4; i++) {
            // Four calls still leave a single NEW in the table.
            p.call("recordScore");
        }
        return Arrays.toString((int[]) p.get("scoreValues")) + " " + Arrays.toString((String[]) p.get("scoreNames"));
    }

    private static String aims(Phone p, int stage, int presses) throws Exception {
        p.set("stage", stage);
        p.call("setAimMode", 0);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < presses; i++) {
            p.call("setAimMode", -1);
            seen.append(i == 0 ? "" : " ").append(p.num("aimSide"));
        }
        return seen.toString();
    }

    private static String dialog(Phone p, int state, int arg, boolean auto, int advances) throws Exception {
        p.call("setDialog", state, arg, auto);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < advances; i++) {
            seen.append(i == 0 ? "" : " ").append(p.call("advanceDialog"));
        }
        return seen.toString();
    }
}
