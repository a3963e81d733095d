package nk2.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The saved data in one record store: record 1 holds the byte slots (1 the level reached, 2 and 3
 * the music and sound settings), record 2 the high-score table of six names and scores.
 */
public class SaveStore {

    private static final int SLOTS = 4;
    private static final int PLACES = 6;

    private RecordStore store;
    private byte[] slots;
    private String[] names;
    private int[] scores;

    public SaveStore() {
        names = new String[PLACES];
        scores = new int[PLACES];
        try {
            // A new store has no records and hands out record ids from 1, so the slots must be
            // added before the table.
            store = RecordStore.openRecordStore("nk2", true);
            if (store.getNumRecords() == 0) {
                // No saved game yet (99), music and sound on, and a table of blank entries.
                slots = new byte[SLOTS];
                slots[1] = 99;
                slots[2] = 1;
                slots[3] = 1;
                // Added first so it gets record id 1, the id that writeByte and the reader use;
                // the table then gets 2.
                store.addRecord(slots, 0, SLOTS);
                for (int i = 0; i < PLACES; i++) {
                    names[i] = "";
                }
                byte[] table = tableBytes();
                store.addRecord(table, 0, table.length);
                return;
            }
            // The slots are read once and kept here; readByte and readFlag never go back to the
            // store.
            slots = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
            for (int i = 0; i < PLACES; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
        } catch (Exception e) {
            System.out.println("save store error " + e.toString());
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
        store = null;
    }

    public byte readByte(byte slot) {
        return slots[slot];
    }

    /**
     * The whole of record 1 is rewritten on every change. A failed write is only printed, and the
     * kept value stays changed.
     */
    public void writeByte(byte slot, byte value) {
        slots[slot] = value;
        try {
            store.setRecord(1, slots, 0, SLOTS);
        } catch (Exception e) {
            System.out.println("save store error " + e.toString());
        }
    }

    /**
     * Any nonzero byte counts as set.
     */
    public boolean readFlag(byte slot) {
        return slots[slot] != 0;
    }

    public void writeFlag(byte slot, boolean value) {
        writeByte(slot, (byte) (value ? 1 : 0));
    }

    /**
     * The place 0-5 the score would take, or -1 when it beats none of the six.
     */
    public int findRank(int score) {
        for (int i = 0; i < PLACES; i++) {
            if (score > scores[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the score at its place, moving the lower entries down one and dropping the last.
     */
    public void addScore(String name, int score) {
        int rank = findRank(score);
        if (rank == -1) {
            return;
        }
        // Runs from the bottom up so each entry is copied down before it is overwritten; the old
        // sixth entry is lost.
        for (int i = PLACES - 1; i > rank; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[rank] = name;
        scores[rank] = score;
        try {
            byte[] table = tableBytes();
            store.setRecord(2, table, 0, table.length);
        } catch (Exception e) {
            System.out.println("save store error " + e.toString());
        }
    }

    public String getScore(int place) {
        return String.valueOf(scores[place]);
    }

    public String getName(int place) {
        return names[place];
    }

    /**
     * Six writeUTF and writeInt pairs in place order, read back in the same order by the
     * constructor, so the two must change together.
     */
    private byte[] tableBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < PLACES; i++) {
            out.writeUTF(names[i]);
            out.writeInt(scores[i]);
        }
        out.close();
        return bytes.toByteArray();
    }
}
