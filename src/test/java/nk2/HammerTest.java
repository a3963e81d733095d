/*
 * Swings the hammer at walls, blocks and enemies and walks into pickups, then checks score, power,
 * health, tiles and object counts through Phone's reflection. Positions are pixels, 16 per tile.
 */
package nk2;

import static nk2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The hammer and the pickups. In level 0 the wall with power is object 0 at column 8 and the
 * walker (type 0, 1 hit point, a coin to drop) is enemy 0; in level 1 enemy 0 is a type 1 (5 hit
 * points) on the ledge, whose top is row 8.
 */
public class HammerTest {

    @Test
    public void aWallBreaksIntoItsPickupWhichFallsAndIsTaken() {
        play();
        place(100, 12);
        press(FIRE);
        // Column 8 starts at 128 px, just right of a player at 100; the wall becomes object type
        // 3, the power pickup, and objLimit 0 shows it has come to rest.
        waitUntil("the wall gives its power", () -> num("objType", 0) == 3);
        waitUntil("the pickup lands", () -> num("objLimit", 0) == 0);
        hold(RIGHT, 300);
        waitFor("powerLevel", 2);
        assertEquals(100, num("score"));
    }

    @Test
    public void blocksBreakUnderTheHammerAndUnderADuckingLanding() {
        play();
        load(2);
        place(103, 12);
        press(FIRE);
        waitUntil("the block breaks", () -> tile(8, 10) == 0);
        // One swing clears both (8, 10) and (9, 11), so the block covers two columns and two rows.
        assertEquals(0, tile(9, 11));

        place(34 * 16, 7);
        // DOWN is held through the fall from row 7, so the player lands ducking on the block at
        // row 10.
        keyDown(DOWN);
        waitUntil("the landing breaks the block", () -> tile(34, 10) == 0);
        keyUp(DOWN);
    }

    @Test
    public void aKilledEnemyScoresDropsAndComesBack() {
        play();
        setAt("enemyX", 0, 320);
        setAt("enemyDir", 0, 0);
        place(285, 12);
        press(FIRE);
        waitUntil("it dies", () -> num("enemyFrame", 0) == -12);
        // Direction 0 holds the walker still at 320; the hit takes its single hit point, frame -12
        // marks it dead, and the kill scores 200.
        assertEquals(200, num("score"));
        assertEquals("its coin", 1, objectsOfType(5));
        waitUntil("it comes back", () -> num("enemyFrame", 0) >= 0, 8000);
    }

    @Test
    public void eachHitTakesPowerPlusOneHitPoints() {
        play();
        load(1);
        setAt("enemyX", 0, 480);
        setAt("enemyDir", 0, 0);
        place(445, 8);
        press(FIRE);
        // At power level 1 a hit takes 1 + 1 = 2, so 5 falls to 3; at power 4 the next takes 5,
        // more than the 3 left.
        waitUntil("the hit", () -> num("enemyHp", 0) == 3);
        assertTrue(num("enemyFrame", 0) >= 0);
        waitUntil("the swing ends", () -> num("actionState") == 0);

        set("powerLevel", 4);
        sleep(600);
        press(FIRE);
        waitUntil("a hit of five kills it", () -> num("enemyFrame", 0) == -12);
    }

    @Test
    public void pickupsCountWithinTheirLimits() {
        play();
        set("powerLevel", 5);
        set("health", 90);
        int x = num("playerX");
        int[] types = {3, 4, 5};
        for (int type : types) {
            // a resting pickup beside the player, in the next free object slot
            int count = num("objCount");
            setAt("objType", count, type);
            setAt("objX", count, x + 8);
            // 176 = 11 * 16, tile row 11, just above ground row 12.
            setAt("objY", count, 176);
            setAt("objLimit", count, 0);
            ((long[]) get("objTimer"))[count] = System.currentTimeMillis();
            set("objCount", count + 1);
            // Taking the pickup removes it and brings objCount back to count.
            waitUntil("pickup " + type + " is taken", () -> num("objCount") == count);
        }
        assertEquals("power stays at 5", 5, num("powerLevel"));
        assertEquals("health stops at 100", 100, num("health"));
        assertEquals(1, num("coinCount"));
        assertEquals(100 + 150 + 200, num("score"));
    }
}
