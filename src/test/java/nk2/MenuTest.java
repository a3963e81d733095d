/*
 * Drives the title and main menu with key presses after a fresh start for each test, checking the
 * selected item, the screen state that follows and whether the menu's track plays. State 105 is
 * the menu and 117 a text page.
 */
package nk2;

import static nk2.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The title and menu screens, each test from a fresh start of the MIDlet. A fresh store lists:
 * 0 new game, 1 music, 2 sound, 3 help, 4 about, 5 high scores, 6 exit.
 */
public class MenuTest {

    @Before
    public void startGame() {
        startToMenu();
    }

    private static int trackState(int track) {
        return ((Player[]) get("musicPlayers"))[track].getState();
    }

    @Test
    public void startFadesThroughTheLogoToTheMenuWithTrackZero() {
        assertNotNull("title image", get("logoImage"));
        assertEquals(0, num("currentMusic"));
        assertEquals(Player.STARTED, trackState(0));
    }

    @Test
    public void leftAndRightCycleTheItemsAndWrap() {
        press(RIGHT);
        assertEquals(1, num("menuIndex"));
        press(RIGHT);
        assertEquals("the sound item is stepped over", 3, num("menuIndex"));
        // LEFT from 3 lands on 1 again, so the skip works both ways.
        press(LEFT);
        assertEquals(1, num("menuIndex"));
        // From 1, one LEFT reaches 0 and the next wraps round to 6.
        press(LEFT);
        press(LEFT);
        assertEquals("wraps to the last item", 6, num("menuIndex"));
        press(RIGHT);
        assertEquals(0, num("menuIndex"));
    }

    @Test
    public void continueIsAbsentOnAFreshStore() {
        // Seven items, 0 to 6, and none of type 1, which GameFlowTest reads as continue.
        assertEquals(7, ((byte[]) get("menuTypes")).length);
        for (byte type : (byte[]) get("menuTypes")) {
            assertNotEquals(1, type);
        }
    }

    @Test
    public void musicItemStopsAndStartsTheTrack() {
        press(RIGHT);
        press(FIRE);
        assertEquals(0, num("musicEnabled"));
        assertNotEquals(Player.STARTED, trackState(0));
        press(FIRE);
        assertEquals(1, num("musicEnabled"));
        assertEquals(Player.STARTED, trackState(0));
    }

    @Test
    public void helpAndAboutPagesTurnAndReturn() {
        // RIGHT twice reaches help at index 3, past the sound item; help is text 16.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(117, num("screenState"));
        assertEquals(16, num("textIndex"));
        press(DOWN);
        assertEquals("the help runs over two pages", 1, num("counter"));
        press(DOWN);
        // A second DOWN on the last page keeps counter at 1.
        assertEquals(1, num("counter"));
        press(UP);
        assertEquals(0, num("counter"));
        press(SOFT_RIGHT);
        assertEquals(105, num("screenState"));

        // The menu kept index 3, so RIGHT selects about, item 4, and SOFT_LEFT opens it as FIRE
        // does, at text 11.
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(117, num("screenState"));
        assertEquals(11, num("textIndex"));
        press(SOFT_RIGHT);
        assertEquals(105, num("screenState"));
    }

    @Test
    public void highScoresShowAndAnyKeyReturns() {
        // LEFT twice from 0 wraps to 6, then reaches 5, the high scores.
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals(111, num("screenState"));
        press(DOWN);
        assertEquals(105, num("screenState"));
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        // The host's file store (under the tests' user.home) lasts from one start to the next;
        // it starts empty here.
        start("--rms", "file");
        // The next start finds no records, so SaveStore writes its defaults with music and sound
        // on.
        RecordStore.deleteRecordStore("nk2");
        startToMenu("--rms", "file");
        // RIGHT and FIRE turn music off; LEFT twice from 1 reaches item 6, exit.
        press(RIGHT);
        press(FIRE);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        waitUntil("the MIDlet is destroyed", () -> !running());

        start("--rms", "file");
        assertEquals("the next start reads music off back", 0, num("musicEnabled"));
        assertEquals(1, num("sfxEnabled"));
    }
}
