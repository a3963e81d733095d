package nk2;

import static nk2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Enemies, their shots and the hazards, each in a level that holds it, and the boss level.
 */
public class EnemyTest {

    @Test
    public void aPatrolHurtsThenThePlayerIsBrieflyInvulnerable() {
        play();
        load(1);
        // level 1: the patrol is object 0, on the ledge (top row 8)
        place(num("objX", 0) - 10, 8);
        // One touch of the patrol costs 10 health, from 100 to 90.
        waitFor("health", 90);
        assertEquals(1, num("invulnerable"));
        sleep(800);
        // The player is still on the patrol after 800 ms, but no health is lost while
        // invulnerable.
        assertEquals("no second hit while invulnerable", 90, num("health"));
        waitFor("invulnerable", 0, 3000);
    }

    @Test
    public void aWalkerHurtsAndKnocksThePlayerBack() {
        play();
        // level 0: the walker is enemy 0; it walks left into the player
        setAt("enemyX", 0, 400);
        setAt("enemyDir", 0, -2);
        place(360, 12);
        waitFor("health", 80);
        assertTrue("pushed left", num("knockbackVelX") < 0 || num("playerX") < 360);
    }

    @Test
    public void aFlyerFromTheLeftEdgeTravelsInward() {
        play();
        load(1);
        // level 1: the flyer (type 3) is enemy 1; with no code 10 below its marker it starts off the left edge
        assertEquals(3, num("enemyType", 1));
        waitUntil("it comes in", () -> num("enemyX", 1) > 0, 3000);
    }

    @Test
    public void aShooterFiresAtThePlayerFromADistance() {
        play();
        load(4);
        // level 4: the shooter (type 4) is enemy 1 (after the walker on the ledge), at x 192
        place(num("enemyX", 1) + 11 + 55 - 15, 12);
        // The shooter's shots are objects of type 8 or 9.
        waitUntil("a shot", () -> objectsOfType(8) + objectsOfType(9) > 0, 5000);
        waitUntil("it hits", () -> num("health") < 100, 5000);
    }

    @Test
    public void aHiddenCannonAppearsNearThePlayerAndFires() {
        play();
        load(5);
        // level 5: the cannon (type 7) is enemy 0, hidden at x 224
        assertEquals(-1, num("enemyFrame", 0));
        place(num("enemyX", 0) + 18 + 60 - 15, 12);
        waitUntil("it appears", () -> num("enemyFrame", 0) >= 0, 3000);
        waitUntil("its shot", () -> objectsOfType(7) > 0, 5000);
    }

    @Test
    public void aFighterAttacksThePlayerInFront() {
        play();
        load(8);
        // level 8: the fighter (type 5) is enemy 1; it walks right towards the player
        setAt("enemyX", 1, 400);
        setAt("enemyDir", 1, 2);
        place(442, 12);
        // Frames above 2 are the fighter's attack.
        waitUntil("it attacks", () -> num("enemyFrame", 1) > 2, 3000);
        // One blow costs 20 health, from 100 to 80.
        waitUntil("the blow lands", () -> num("health") == 80, 3000);
    }

    @Test
    public void aDropperFallsOnThePlayerBelow() {
        play();
        load(3);
        // level 3: the dropper is object 0, over the ledge (top row 8)
        int top = num("objY", 0);
        place(num("objX", 0) - 4, 8);
        waitUntil("it drops", () -> num("objY", 0) > top, 3000);
        waitFor("health", 90);
    }

    @Test
    public void theBossAndItsGuardsMoveTogetherAndShoot() {
        play();
        load(12);
        for (int i = 0; i < 4; i++) {
            assertEquals("guard", 10, num("enemyType", i));
        }
        assertEquals("boss", 9, num("enemyType", 4));
        int bossX = num("enemyX", 4);
        int guardX = num("enemyX", 0);
        // Guard 0's height above the boss, which must stay the same while the group moves.
        int guardY = num("enemyY", 0) - num("enemyY", 4);
        sleep(1000);
        assertNotEquals(bossX, num("enemyX", 4));
        // Each guard moves by the same x step as the boss.
        assertEquals(num("enemyX", 4) - bossX, num("enemyX", 0) - guardX);
        assertEquals(guardY, num("enemyY", 0) - num("enemyY", 4));
        // Boss shots are objects of type 6.
        waitUntil("the boss shoots", () -> objectsOfType(6) > 0, 4000);
    }

    @Test
    public void hittingAGuardHurtsTheBossAndItsDeathTakesTheGuards() {
        play();
        load(12);
        // hold the group still: boss at x 160, y 126; guard 0 at x 278, y 136
        set("bossDir", 0);
        setAt("enemyVelY", 4, 0);
        setAt("enemyX", 4, 160);
        setAt("enemyY", 4, 126);
        for (int i = 0; i < 4; i++) {
            setAt("enemyX", i, 278 - 25 * i);
            setAt("enemyY", i, 136);
        }
        place(310, 11);
        set("facing", 10);
        press(FIRE);
        // A hit on guard 0 lowers the boss to 48 hit points, and the guard keeps its own 5.
        waitUntil("the boss is hurt", () -> num("enemyHp", 4) == 48);
        assertEquals(5, num("enemyHp", 0));
        waitUntil("the swing ends", () -> num("actionState") == 0);

        // At power 1 a hit takes 2, so the boss dies from this one.
        setAt("enemyHp", 4, 2);
        place(140, 11);
        set("facing", 0);
        press(FIRE);
        // -12 is the frame of a dying enemy.
        waitUntil("the boss dies", () -> num("enemyFrame", 4) == -12);
        for (int i = 0; i < 4; i++) {
            assertEquals("its guards go too", -12, num("enemyFrame", i));
        }
        // Starting from a score of 0, the boss and its guards together give 1000.
        assertEquals(1000, num("score"));
    }
}
