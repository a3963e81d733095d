/*
 * Plays longer stretches of a game through Phone's key presses and reflective field writes, then
 * checks the canvas state that follows: a lost life, game over with name entry into the saved
 * table, continuing, pausing and the ending. Two tests use the host's file store, so a later start
 * reads what an earlier one saved.
 */
package nk2;

import static nk2.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import nk2.utils.SaveStore;

import org.junit.Test;

/**
 * Lives, game over and the high-score table, continue, pause and the end of the game.
 */
public class GameFlowTest {

    /** In level 3 the pit runs from column 16 to 25; column 17 drops out of the level. */
    private static void fallIntoThePit() {
        place(17 * 16, 12);
    }

    @Test
    public void atNoHealthThePlayerExplodesAndComesBackWithALifeLess() {
        play();
        place(200, 12);
        set("health", 10);
        setAt("enemyX", 0, 240);
        setAt("enemyDir", 0, -2);
        // A walker's hit takes 20 (EnemyTest sees 100 fall to 80), more than the 10 left, so this
        // hit ends a life and health reads 0.
        waitFor("lives", 2);
        assertEquals(0, num("health"));
        waitFor("health", 100, 6000);
        waitFor("invulnerable", 1, 3000);
    }

    @Test
    public void fallingOutCostsALifeAndReturnsToTheCheckpoint() {
        play();
        load(3);
        place(100, 12);
        sleep(200);
        fallIntoThePit();
        waitFor("lives", 2);
        waitFor("screenState", 1, 5000);
        assertEquals(100, num("playerX"));
        // playerY is fixed point with 12 fraction bits; 162 = 12 * 16 - 30 is the standing y that
        // place(100, 12) set, so the player is back where it stood before the fall.
        assertEquals(162, num("playerY") >> 12);
    }

    @Test
    public void gameOverRanksTheScoreForANameThatTheTableKeeps() throws Exception {
        // The host's file store lasts from one start to the next; it starts empty here.
        start("--rms", "file");
        // With no records, the next SaveStore writes its defaults: six blank names at score 0, so
        // 5000 takes place 0.
        RecordStore.deleteRecordStore("nk2");
        startToMenu("--rms", "file");
        press(FIRE);
        waitFor("screenState", 1, 15000);
        load(3);
        set("score", 5000);
        set("lives", 1);
        fallIntoThePit();
        waitFor("screenState", 11);
        assertEquals(3, num("currentMusic"));
        press(FIRE);
        waitFor("screenState", 112);
        // These keys edit the name and SOFT_RIGHT enters it, giving the "B AAAA" read back below;
        // the high-score screen, state 111, follows.
        press(DOWN);
        press(RIGHT);
        press(UP);
        press(SOFT_RIGHT);
        waitFor("screenState", 111);

        start("--rms", "file");
        SaveStore store = new SaveStore();
        assertEquals("B AAAA", store.getName(0));
        assertEquals("5000", store.getScore(0));
        store.close();
    }

    @Test
    public void continueRestartsAtTheLevelReached() {
        play();
        load(3);
        press(SOFT_RIGHT);
        press(LEFT);
        press(FIRE); // end game
        waitFor("screenState", 11);
        press(FIRE);
        waitFor("screenState", 111);
        press(FIRE);
        waitFor("screenState", 105);
        // Ending the game on level 3 lists continue as item 1; RIGHT from item 0 selects it, and
        // LEVEL_NUMBER counts from 0.
        assertEquals("continue is listed", 1, num("menuTypes", 1));
        press(RIGHT);
        press(FIRE);
        waitUntil("level 4 is in play", () -> num("screenState") == 1 && num("LEVEL_NUMBER") == 3, 15000);
        assertEquals(3, num("lives"));
    }

    @Test
    public void pauseOpensOverTheGameAndResumeShiftsTheTimers() {
        play();
        long timer = ((long[]) get("enemyTimer"))[0];
        press(SOFT_RIGHT);
        assertEquals(105, num("screenState"));
        assertEquals("resume comes first", 8, num("menuTypes", 0));
        sleep(1000);
        press(FIRE);
        assertEquals(1, num("screenState"));
        // The timer moved on by at least the second spent paused, so the pause does not count
        // towards it.
        assertTrue(((long[]) get("enemyTimer"))[0] >= timer + 1000);

        press(SOFT_RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(0, num("musicEnabled"));
        press(FIRE);
        assertEquals("music on in the pause menu brings back the level's track", 4, num("currentMusic"));
        assertEquals(Player.STARTED, ((Player[]) get("musicPlayers"))[4].getState());
        press(LEFT);
        press(FIRE); // resume
        assertEquals(1, num("screenState"));

        interrupt();
        assertEquals("losing the display pauses", 105, num("screenState"));
        press(LEFT);
        press(FIRE); // end game
        waitFor("screenState", 11);
    }

    @Test
    public void afterTheLastLevelTheEndingPageLeadsToTheScoreCheck() {
        play();
        load(12);
        set("score", 100);
        // 34 * 16 = 544 px on row 11 of level 12; STAR there ends the game, and after the ending
        // page the score check shows name entry, state 112.
        place(34 * 16, 11);
        press(STAR);
        waitUntil("the ending page", () -> num("screenState") == 117 && num("textIndex") == 10, 15000);
        press(SOFT_RIGHT);
        waitFor("screenState", 112);
    }
}
