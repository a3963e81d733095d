/*
 * Tests SaveStore's stored bytes, flags and six-place score table against a real record store.
 * Before each test the store named "nk2" is deleted, so every test begins empty. Values are
 * checked after closing and opening a new SaveStore, which proves they were written to the record
 * store.
 */
package nk2;

import static org.junit.Assert.*;

import nk2.utils.SaveStore;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SaveStore's rules, over the record store of the headless host (fresh in this test's JVM).
 */
public class SaveStoreTest {

    @BeforeClass
    public static void startHost() {
        Phone.start();
    }

    @Before
    public void emptyStore() throws Exception {
        // A missing store is the expected empty state, so its exception is swallowed.
        try {
            RecordStore.deleteRecordStore("nk2");
        } catch (RecordStoreNotFoundException e) {}
    }

    @Test
    public void freshStoreHasNoSavedGameSettingsOnAndABlankTable() {
        SaveStore store = new SaveStore();
        assertEquals(99, store.readByte((byte) 1));
        assertTrue(store.readFlag((byte) 2));
        assertTrue(store.readFlag((byte) 3));
        for (int i = 0; i < 6; i++) {
            assertEquals("", store.getName(i));
            assertEquals("0", store.getScore(i));
        }
        // Every place holds 0 and a tie does not beat a place, so findRank returns -1.
        assertEquals("a score of 0 beats none", -1, store.findRank(0));
        store.close();
    }

    @Test
    public void scoresTakeTheirPlaceMoveTheRestDownAndDropTheLast() {
        SaveStore store = new SaveStore();
        // Six scores from 100 to 600 fill all places, sorted high to low: P6 first, P1 last.
        for (int i = 1; i <= 6; i++) {
            store.addScore("P" + i, i * 100);
        }
        store.close();

        store = new SaveStore();
        assertEquals("600", store.getScore(0));
        assertEquals("P1", store.getName(5));
        // 300 ties P3 at index 3, so the rank is index 4, just after it.
        assertEquals("a tie does not beat the place", 4, store.findRank(300));
        assertEquals(-1, store.findRank(50));
        // 50 is below all six entries, so the table stays unchanged.
        store.addScore("LOW", 50);
        assertEquals("P1", store.getName(5));

        store.addScore("NEW", 350);
        store.close();
        store = new SaveStore();
        // 350 goes between 400 and 300 at index 3, the lower entries move down one place, and P1
        // drops off the end.
        String[] expected = {"P6", "P5", "P4", "NEW", "P3", "P2"};
        for (int i = 0; i < 6; i++) {
            assertEquals(expected[i], store.getName(i));
        }
        assertEquals("350", store.getScore(3));
        store.close();
    }

    @Test
    public void writtenBytesAndFlagsLastInTheStore() {
        SaveStore store = new SaveStore();
        store.writeByte((byte) 1, (byte) 7);
        store.writeFlag((byte) 3, false);
        store.close();
        store = new SaveStore();
        assertEquals(7, store.readByte((byte) 1));
        assertFalse(store.readFlag((byte) 3));
        store.close();
    }
}
