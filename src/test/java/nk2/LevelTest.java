package nk2;

import static nk2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Doors, switches, lifts, falling platforms and boxes, each in the level that holds it.
 */
public class LevelTest {

    @Test
    public void aDoorPairMovesThePlayerAndTheExitLeadsToTheNextLevel() {
        play();
        // level 0: door pair 0 at columns 30 (ground row 12) and 40 (on the ledge, row 8)
        place(30 * 16, 12);
        press(STAR);
        // Screen 13 runs while the door moves the player, before play resumes on screen 1.
        waitFor("screenState", 13);
        waitFor("screenState", 1);
        assertEquals(40 * 16, num("playerX"));
        // The standing y on row 8: 8 * 16 - 30 = 98, with 12 fraction bits shifted off.
        assertEquals(8 * 16 - 30, num("playerY") >> 12);

        // the exit door, the lone door 1 at column 44
        place(44 * 16, 8);
        press(STAR);
        // Screen 26 follows the exit door; LEVEL_NUMBER 1 below is the second level.
        waitFor("screenState", 26);
        waitUntil("level 2 is in play", () -> num("LEVEL_NUMBER") == 1 && num("screenState") == 1, 15000);
    }

    @Test
    public void aCoinDoorWantsACoinAndTakesOne() {
        play();
        load(1);
        // level 1: coin door pair 0 at column 12 (ground row 12) and 20 (ledge, row 8)
        place(12 * 16, 12);
        press(STAR);
        // Without a coin, the door shows message screen 25 and the player stays put.
        assertEquals("the message", 25, num("screenState"));
        waitFor("screenState", 1, 5000);
        assertEquals(12 * 16, num("playerX"));

        set("coinCount", 1);
        press(STAR);
        waitFor("screenState", 1);
        assertEquals(0, num("coinCount"));
        assertEquals(20 * 16, num("playerX"));
        // The locks beside both doors, at (21, 7) and (13, 11), are cleared to 0.
        assertEquals("both locks are paid", 0, tile(21, 7));
        assertEquals(0, tile(13, 11));
    }

    @Test
    public void aLiftSwitchStartsTheLiftAndShowsItForFiveSeconds() {
        play();
        load(4);
        // level 4: switch 0 at column 20, the stopped lift 0 at column 26 rising to row 6
        assertEquals(1, num("liftStopped", 0));
        place(20 * 16, 12);
        press(STAR);
        // Screen 10 shows the lift. Play then returns to screen 1 with the player still at the
        // switch.
        waitFor("screenState", 10);
        assertEquals(0, num("liftStopped", 0));
        int y = num("liftY", 0);
        sleep(1000);
        assertTrue("the lift moves up", num("liftY", 0) < y);
        waitFor("screenState", 1, 10000);
        assertEquals(20 * 16, num("playerX"));
        // Code 12 is the switch as it was before use, so it must differ now.
        assertNotEquals("the switch works once", 12, tile(20, 11));
    }

    @Test
    public void aWarpSwitchOpensItsBlock() {
        play();
        load(5);
        // level 5: warp switch 0 at column 24, warp block 0 at column 34, rows 10-11
        assertEquals(3, tile(34, 10));
        place(24 * 16, 12);
        press(STAR);
        waitUntil("the block opens", () -> tile(34, 10) == 0 && tile(35, 11) == 0);
        waitFor("screenState", 1, 10000);
    }

    @Test
    public void aLiftCarriesThePlayerAlongItsArrows() {
        play();
        load(2);
        // level 2: lift 0 runs right from column 20 over the pit and back
        waitUntil("the lift is at the left edge", () -> num("liftX", 0) == 20 * 16 && num("liftVelX", 0) > 0);
        place(20 * 16 + 2, 12);
        // liftIndex 0 means the player is riding lift 0.
        waitFor("liftIndex", 0);
        int x = num("playerX");
        sleep(500);
        assertTrue("carried right", num("playerX") > x + 10);
        waitUntil("the lift turns", () -> num("liftVelX", 0) < 0);
        // After the turn the player still stands at the row 12 height.
        assertEquals(12 * 16 - 30, num("playerY") >> 12);
    }

    @Test
    public void aFallingPlatformShakesThenFalls() {
        play();
        load(3);
        // level 3: the falling platform is columns 20-21 of row 12, over the pit
        place(20 * 16 + 2, 11);
        // A nonzero timer marks the platform as touched.
        waitUntil("it is touched", () -> ((long[]) get("fallingTimer"))[0] > 0);
        assertEquals(12 * 16, num("fallingY", 0));
        waitUntil("it falls", () -> num("fallingY", 0) > 12 * 16, 3000);
        // The platform's tile is cleared once it falls, so nothing holds the player there.
        assertEquals("it no longer holds the player", 0, tile(20, 12));
    }

    @Test
    public void aBoxMovesAfterThePlayerLeansOnIt() {
        play();
        load(3);
        // level 3: the box stands at column 31, stopped by the markers at columns 28 and 35
        int x = num("boxX", 0);
        place(x - 25, 12);
        hold(RIGHT, 300);
        // A 300 ms lean is too short to move the box.
        assertEquals("not yet", x, num("boxX", 0));
        hold(RIGHT, 3000);
        assertTrue(num("boxX", 0) > x);
        // The box's right edge, x + 24, must stay at or left of 35 * 16 = 560.
        assertTrue("it stops before column 35", num("boxX", 0) + 24 <= 35 * 16);
    }
}
