/*
 * Runs save and load through the emulator's record store, in the fixed name order the class sets:
 * the first test starts the emulator, and each later test works on the store and game state left
 * by the one before. The helper record() reads back what the game wrote. Each test drives the game
 * through Emulator calls and then checks the record's bytes or the game fields loaded from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Save and load in the record store: what is written when, what a later start reads back, and a
// save that cannot be read.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Opens with create true, so a missing store is made instead of failing; it returns null when
     * empty, else the first record the enumeration yields, and always closes the store again.
     */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore((String) Emulator.get("recordStoreName"), true);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void aFreshStoreStartsWithoutSaveAndTheSoundAnswerWritesIt() throws Exception {
        Emulator.start();
        Emulator.waitState(5);
        assertEquals("empty store", null, record());
        assertTrue("an empty store counts as read", (Boolean) Emulator.get("saveWritable"));
        assertEquals(-1, Emulator.getInt("checkpointRoom"));
        Emulator.toMainMenu(false);
        byte[] saved = record();
        assertNotNull(saved);
        // Layout checked here: byte 0 is the version, byte 1 the best stage, and the checkpoint
        // room sits at index 258, after 256 bytes that follow the header; a stored 0xFF reads as
        // -1 because the byte sign-extends.
        assertEquals("version", 2, saved[0]);
        assertEquals("chapters", Emulator.getInt("bestStage"), saved[1]);
        assertEquals("no checkpoint room", -1, saved[2 + 256]);
    }

    @Test
    public void bACheckpointIsWrittenAndReadBackByTheNextStart() throws Exception {
        Emulator.choose(1);
        Emulator.loadRoom();
        // The exit hook writes the record, as when the phone closes the MIDlet.
        Emulator.call("shutdownGame");
        byte[] saved = record();
        assertEquals("checkpoint room", 0, saved[2 + 256]);
        assertTrue("actors, items, objectives and tiles follow", saved.length > 2 + 256 + 1 + 8);
        // What the next start does at boot: the fields it reads are cleared, then loaded.
        Emulator.set("checkpointRoom", -1);
        Emulator.set("checkpointActors", null);
        Emulator.set("checkpointTiles", null);
        Emulator.call("saveOrLoadRecord", false);
        assertEquals(0, Emulator.getInt("checkpointRoom"));
        assertArrayEquals((byte[]) Emulator.call("buildMapBytes"), (byte[]) Emulator.get("checkpointTiles"));
        assertNotNull(Emulator.get("checkpointActors"));
    }

    @Test
    public void cASaveThatCannotBeReadIsNotOverwritten() throws Exception {
        // Version byte 2 but only four bytes long, far short of index 258, where the checkpoint
        // room byte sits.
        byte[] broken = {2, 3, 0, 0};
        RecordStore rs = RecordStore.openRecordStore((String) Emulator.get("recordStoreName"), true);
        // Replaces the record that the previous test left, so a record must already exist.
        rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), broken, 0, broken.length);
        rs.closeRecordStore();
        Emulator.call("saveOrLoadRecord", false);
        assertFalse((Boolean) Emulator.get("saveWritable"));
        Emulator.call("shutdownGame");
        assertArrayEquals(broken, record());
    }

    @Test
    public void dAMapPointTargetKeepsBothOffsetsThroughTheCheckpoint() {
        Emulator.call("markPoint", 40, 90); // as script op 30 sets it
        Emulator.call("saveState");
        // Resetting to 0,0 shows that the later values come from the checkpoint data.
        Emulator.call("markPoint", 0, 0);
        Emulator.call("unpackProgress", Emulator.get("checkpointProgress"));
        assertEquals(40, Emulator.getInt("markerOffsetX"));
        assertEquals(90, Emulator.getInt("markerOffsetY"));
    }
}
