/*
 * Drives the started game through its keys and painted frames, which Phone runs in turn on one
 * thread. Most tests begin from play(), which starts a three-life game, empties the stage script
 * and waits for an active ship. They then place enemies, pickups or hazards by hand and check
 * counters after a set number of frames. Game over is reached by setting lives to 0 and putting
 * one hazard on the ship.
 */
package ElreRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A new game, playing a stage, losing, name entry and the in-game menu. */
public class PlayTest {
    @Test
    public void newGameGoesThroughIntroModeChoiceAndMapToStageZero() throws Exception {
        Phone p = Phone.get();
        // The two SELECT presses open the title menu and take its first entry, which shows the
        // intro as screen 12 with no dialog state yet.
        p.key(Phone.SELECT);
        p.key(Phone.SELECT);
        assertEquals(12, p.num("screen"));
        assertEquals(-1, p.num("dialogState"));
        p.frames(1);
        p.key(Phone.SELECT);
        assertEquals(0, p.num("dialogState"));
        boolean mode = p.flag("modeFlag");
        p.key(Phone.LEFT);
        assertEquals(!mode, p.flag("modeFlag"));
        p.key(Phone.RIGHT);
        p.key(Phone.RIGHT);
        p.frames(1);
        // Checked after a painted frame, whichever way the two RIGHT presses left the flag: a set
        // mode flag gives 3 lives, a clear one 5.
        assertEquals(p.flag("modeFlag") ? 3 : 5, p.num("lives"));
        // A set flag is flipped back with LEFT so the run goes on with 5 lives.
        if (p.flag("modeFlag")) {
            p.key(Phone.LEFT);
            p.frames(1);
        }
        assertEquals(5, p.num("lives"));
        p.key(Phone.SELECT);
        assertEquals(1, p.num("dialogState"));
        p.frames(2);
        p.key(Phone.SELECT);
        assertEquals(2, p.num("dialogState"));
        p.framesUntilScreen(1, 40);
        assertEquals(0, p.num("stage"));
        assertEquals(3, p.num("bombCount"));
        p.framesUntilScreen(2, 60);
    }

    @Test
    public void theShipFliesInMovesStaysInViewAndFires() throws Exception {
        Phone p = Phone.get();
        p.newGame(true);
        p.emptyStage();
        assertEquals(0, p.num("launchPhase"));
        p.launch();
        assertEquals(2, p.num("launchPhase"));
        int x = p.num("shipScreenX");
        p.call("keyPressed", Phone.RIGHT);
        p.frames(5);
        p.call("keyReleased", Phone.RIGHT);
        p.frames(5);
        // Five frames held and five released move the ship 15: steps 1, 2, 3, 3, 3 while held,
        // then 2 and 1, then none.
        assertEquals(x + 1 + 2 + 3 + 3 + 3 + 2 + 1, p.num("shipScreenX"));
        x = p.num("shipScreenX");
        int y = p.num("shipScreenY");
        p.call("keyPressed", '9');
        p.frames(1);
        p.call("keyReleased", '9');
        // One frame of '9' moves the ship 2 right and 2 down together.
        assertEquals(x + 2, p.num("shipScreenX"));
        assertEquals(y + 2, p.num("shipScreenY"));
        p.call("keyPressed", Phone.RIGHT);
        p.frames(60);
        // Sixty frames of RIGHT end at the clamp: the 96-pixel screen width less 20, with UP
        // likewise stopping at y 1.
        assertEquals(96 - 20, p.num("shipScreenX"));
        p.call("keyReleased", Phone.RIGHT);
        p.call("keyPressed", Phone.UP);
        p.frames(60);
        p.call("keyReleased", Phone.UP);
        assertEquals(1, p.num("shipScreenY"));
        // No fire key is pressed, yet one of the four bullet slots must be live; the loop keeps
        // the highest live index.
        int live = -1;
        for (int i = 0; i < 4; i++) {
            live = p.at("bulletLife", i) > 0 ? i : live;
        }
        assertNotEquals(-1, live);
        int bulletX = p.at("bulletX", live);
        p.frames(1);
        assertEquals(bulletX + 5 + 1, p.at("bulletX", live));
        p.key('5');
        assertEquals(0, p.num("aimSide"));
    }

    @Test
    public void zeroDropsABombThatClearsEnemiesAndHazardsForOneBomb() throws Exception {
        Phone p = play();
        // The trigger lies one pixel past the right edge of the 96-wide view, so the type 2 enemy
        // spawns as the view scrolls onto it.
        p.script(new int[] {2, p.num("scrollX") + 97, 5});
        p.frames(8);
        assertNotEquals(-1, p.slot(2));
        // addHazard takes positions shifted left by 8; here it is 70 right and 50 down from the
        // view's corner.
        p.call("addHazard", (p.num("scrollX") + 70) << 8, (p.num("scrollY") + 50) << 8, 0, 0);
        p.key('0');
        assertEquals(4, p.num("bombCount"));
        // Within 13 frames the bomb has removed both the enemy and the hazard in slot 0.
        p.frames(13);
        assertEquals(-1, p.slot(2));
        assertEquals(0, p.at("hazardActive", 0));
        p.frames(5);
        p.key('0');
        assertEquals(3, p.num("bombCount"));
    }

    @Test
    public void aShotDownEnemyScoresAndDropsThePickupItsMarkAsks() throws Exception {
        Phone p = play();
        // Marking every entry with 100 makes the kill drop a type 100 pickup.
        Arrays.fill((byte[]) p.get("stageFlags"), (byte) 100);
        // The entry's offset is the ship's y, and the loop paints at most 60 frames while the
        // score is still 0.
        p.script(new int[] {0, p.num("scrollX") + 97, p.num("shipY")});
        for (int i = 0; i < 60 && p.num("EnemyManager.score") == 0; i++) {
            p.frames(1);
        }
        assertEquals(-1, p.slot(0));
        assertEquals(10, p.num("EnemyManager.score"));
        assertEquals(1, p.num("killCount"));
        assertNotEquals(-1, p.slot(100));
    }

    @Test
    public void pickupsRaiseLivesBombsWeaponAndOrbiters() throws Exception {
        Phone p = play();
        int right = p.num("scrollX") + 97;
        p.script(new int[] {100, right, 5}, new int[] {101, right, 5}, new int[] {102, right, 5});
        // All three pickups share a trigger, so one frame spawns them. Each is then moved onto the
        // ship and tested at once, without painting.
        p.frames(1);
        for (int type = 100; type <= 102; type++) {
            p.moveOntoShip(p.slot(type));
            p.call("checkHits");
            assertEquals(-1, p.slot(type));
        }
        // From 3 lives and 3 bombs, the three pickups together add one life, three bombs, a weapon
        // level and an orbiter.
        assertEquals(4, p.num("lives"));
        assertEquals(6, p.num("bombCount"));
        assertEquals(1, p.num("weapon"));
        assertEquals(1, p.num("orbitCount"));
    }

    @Test
    public void hitsTakeAnOrbiterThenALifeAndBelowZeroLivesTheGameIsOver() throws Exception {
        Phone p = play();
        // Weapon level 1 brings an orbiter, which the enemy contact below uses up while lives stay
        // at 3.
        p.call("setWeapon", 1);
        p.script(new int[] {2, p.num("scrollX") + 97, 5});
        p.frames(1);
        p.moveOntoShip(p.slot(2));
        p.call("checkHits");
        assertEquals(0, p.num("orbitCount"));
        assertEquals(3, p.num("lives"));
        hazardOnShip(p);
        // The hazard costs a life and puts the launch back to phase 0.
        assertEquals(2, p.num("lives"));
        assertEquals(0, p.num("launchPhase"));
        p.launch();
        p.set("lives", 0);
        hazardOnShip(p);
        assertEquals(-1, p.num("lives"));
        assertTrue(p.flag("gameOver"));
        // Lives below 0 end the game, and screen 14 comes no sooner than 44 frames later.
        assertTrue(p.framesUntilScreen(14, 60) >= 44);
    }

    @Test
    public void aScoreThatMakesTheTableIsEnteredByName() throws Exception {
        Phone p = gameOver(25);
        p.key('#');
        // A score of 25 ranks in the table, so '#' opens name entry.
        assertEquals(15, p.num("screen"));
        p.frames(1);
        p.key(Phone.UP);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        // DOWN and UP step the current letter, while RIGHT and LEFT change which letter is edited.
        assertEquals("CAA", name(p));
        p.key(Phone.RIGHT);
        p.key(Phone.DOWN);
        p.key(Phone.LEFT);
        p.key(Phone.UP);
        assertEquals("BBA", name(p));
        p.key('5');
        p.key('5');
        assertEquals(15, p.num("screen"));
        // Only the third '5' leaves name entry, for screen 10, with the new name and 25 ranked
        // second.
        p.key('5');
        assertEquals(10, p.num("screen"));
        assertEquals("[COM, BBA, COM]", Arrays.toString((String[]) p.get("scoreNames")));
        assertEquals("[40, 25, 20]", Arrays.toString((int[]) p.get("scoreValues")));

        p = gameOver(5);
        // A score of 5 ranks nowhere, so '#' goes straight back to the title.
        p.key('#');
        assertEquals(0, p.num("screen"));
    }

    @Test
    public void theSoftKeyDuringPlayOpensTheInGameMenu() throws Exception {
        Phone p = play();
        p.key(Phone.SOFT_RIGHT);
        assertEquals("[Resume, Main Menu, Sound is On, Exit]", p.menu());
        int scroll = p.num("scrollX");
        p.frames(3);
        // While the menu is open, painted frames do not scroll; after Resume, one frame scrolls by
        // 1.
        assertEquals(scroll, p.num("scrollX"));
        p.key(Phone.SELECT);
        assertFalse(p.flag("menuOpen"));
        p.frames(1);
        assertEquals(scroll + 1, p.num("scrollX"));
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        // Selecting the sound entry turns sound off and relabels it, and the menu stays open.
        p.key(Phone.SELECT);
        assertFalse(p.flag("soundOn"));
        assertEquals("[Resume, Main Menu, Sound is Off, Exit]", p.menu());
        p.key(Phone.UP);
        // UP moves back to Main Menu, which closes the menu and returns to the title.
        p.key(Phone.SELECT);
        assertFalse(p.flag("menuOpen"));
        assertEquals(0, p.num("screen"));
    }

    private static void hazardOnShip(Phone p) throws Exception {
        // Places the hazard 8 right and 5 down from the ship, in the shifted units addHazard
        // takes; one frame lets it strike.
        p.call("addHazard", (p.num("shipX") + 8) << 8, (p.num("shipY") + 5) << 8, 0, 0);
        p.frames(1);
    }

    private static Phone play() throws Exception {
        Phone p = Phone.get();
        p.newGame(true);
        p.emptyStage();
        p.launch();
        return p;
    }

    private static Phone gameOver(int score) throws Exception {
        Phone p = play();
        p.set("EnemyManager.score", score);
        p.set("lives", 0);
        hazardOnShip(p);
        p.framesUntilScreen(14, 60);
        p.frames(1);
        return p;
    }

    private static String name(Phone p) throws Exception {
        return new String((char[]) p.get("nameChars"));
    }
}
