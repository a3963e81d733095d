/*
 * Drives a headless run of the game through Phone's static helpers: each test starts play, sends
 * key presses or holds, then polls named game values with num, waitFor or waitUntil and asserts on
 * them. The first test checks what a new game resets and which music player starts. The rest cover
 * turning before walking, jump heights, ducking and looking, and falling off the ledge. Vertical
 * positions are read as playerY shifted right 12 bits, so 162 is the start ground row these tests
 * compare against.
 */
package nk2;

import static nk2.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * A new game and the player's own moves in level 0, whose start stands on row 12 at x 32, with a
 * wall holding power at column 8, one holding health at 11 and a ledge (top row 8) from column 36.
 */
public class PlayTest {

    /**
     * Polls every 5 ms for ms milliseconds and keeps the smallest shifted playerY seen, which is
     * the peak of a jump since height is 162 minus it; with ms of 0 or less it returns
     * Integer.MAX_VALUE.
     */
    private static int lowestY(long ms) {
        int top = Integer.MAX_VALUE;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(5)) {
            top = Math.min(top, num("playerY") >> 12);
        }
        return top;
    }

    @Test
    public void newGameStartsLevelOneWithThreeLivesAndNoPoints() {
        startToMenu();
        set("score", 1234); // points of an earlier game in this run
        press(FIRE);
        waitFor("screenState", 1, 15000);
        assertEquals(0, num("LEVEL_NUMBER"));
        assertEquals(3, num("lives"));
        assertEquals(1, num("powerLevel"));
        assertEquals(0, num("score"));
        assertEquals(100, num("health"));
        waitFor("currentMusic", 4); // the track starts just after play begins
        assertEquals(Player.STARTED, ((Player[]) get("musicPlayers"))[4].getState());
    }

    @Test
    public void walkingTurnsFirstThenMovesAndTheCameraFollows() {
        play();
        press(LEFT);
        assertEquals("the first press only turns", 10, num("facing"));
        hold(RIGHT, 1000);
        assertEquals(0, num("facing"));
        assertTrue(num("playerX") > 90);
        assertTrue("the camera scrolled", num("scrollTileX") > 0);
        int x = num("playerX");
        hold(LEFT, 400);
        assertTrue(num("playerX") < x);
    }

    @Test
    public void aHeldJumpRisesHigherThanATapAndDiagonalJumpsMoveSideways() {
        play();
        hold(UP, 40);
        // A 40 ms tap, then a full second to catch its peak.
        int tap = 162 - lowestY(1000);
        keyDown(UP);
        // UP stays down through the whole 700 ms watch, so this measures the held jump.
        int held = 162 - lowestY(700);
        keyUp(UP);
        // Waiting until the player is back on row 162 and still keeps the diagonal jump below from
        // starting mid-air.
        waitUntil("landing", () -> num("velocityY") == 0 && num("playerY") >> 12 == 162);
        assertTrue("tap " + tap + " held " + held, held > 50 && tap < 20);

        int x = num("playerX");
        keyDown(KEY_3);
        int rise = 162 - lowestY(400);
        keyUp(KEY_3);
        assertTrue(rise > 10);
        assertTrue(num("playerX") > x + 20);
    }

    @Test
    public void duckingHoldsAndLookingMovesTheViewNotThePlayer() {
        play();
        // Puts the player at x 608 (column 38) on the ledge, away from its left edge.
        place(38 * 16, 8);
        sleep(200);
        int viewY = num("scrollTileY") * 16 + num("scrollOffsetY");
        keyDown(DOWN);
        sleep(200);
        assertEquals("ducking", 3, num("actionState"));
        sleep(900);
        assertTrue("the view looks down", num("scrollTileY") * 16 + num("scrollOffsetY") > viewY);
        // Still on the ledge, so ducking scrolls the view without moving the player.
        assertEquals(98, num("playerY") >> 12);
        keyUp(DOWN);
        sleep(200);
        assertEquals(0, num("actionState"));

        int viewX = num("scrollTileX") * 16 + num("scrollOffsetX");
        keyDown(KEY_7);
        sleep(1000);
        assertTrue("the view looks left", num("scrollTileX") * 16 + num("scrollOffsetX") < viewX);
        // Looking left leaves x exactly where place put it.
        assertEquals(38 * 16, num("playerX"));
        keyUp(KEY_7);
    }

    @Test
    public void walkingOffTheLedgeFallsToTheGround() {
        play();
        // Column 37 is one column in from the ledge's left edge, so 700 ms of walking left is
        // enough to leave it.
        place(37 * 16, 8);
        hold(LEFT, 700);
        waitUntil("landing below", () -> num("playerY") >> 12 == 162 && num("velocityY") == 0);
    }
}
