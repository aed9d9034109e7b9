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

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore((String) Emulator.get("lostText"), true);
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
        assertTrue("an empty store counts as read", (Boolean) Emulator.get("isTestBuild"));
        assertEquals(-1, Emulator.getInt("difficultyByte"));
        Emulator.toMainMenu(false);
        byte[] saved = record();
        assertNotNull(saved);
        assertEquals("version", 2, saved[0]);
        assertEquals("chapters", Emulator.getInt("bestStage"), saved[1]);
        assertEquals("no checkpoint room", -1, saved[2 + 256]);
    }

    @Test
    public void bACheckpointIsWrittenAndReadBackByTheNextStart() throws Exception {
        Emulator.choose(1);
        Emulator.loadRoom();
        // The exit hook writes the record, as when the phone closes the MIDlet.
        Emulator.call("resumeGame2");
        byte[] saved = record();
        assertEquals("checkpoint room", 0, saved[2 + 256]);
        assertTrue("actors, items, objectives and tiles follow", saved.length > 2 + 256 + 1 + 8);
        // What the next start does at boot: the fields it reads are cleared, then loaded.
        Emulator.set("difficultyByte", -1);
        Emulator.set("frameBufA", null);
        Emulator.set("frameBufD", null);
        Emulator.call("saveOrLoadRecord", false);
        assertEquals(0, Emulator.getInt("difficultyByte"));
        assertArrayEquals((byte[]) Emulator.call("buildMapBytes"), (byte[]) Emulator.get("frameBufD"));
        assertNotNull(Emulator.get("frameBufA"));
    }

    @Test
    public void cASaveThatCannotBeReadIsNotOverwritten() throws Exception {
        byte[] broken = {2, 3, 0, 0};
        RecordStore rs = RecordStore.openRecordStore((String) Emulator.get("lostText"), true);
        rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), broken, 0, broken.length);
        rs.closeRecordStore();
        Emulator.call("saveOrLoadRecord", false);
        assertFalse((Boolean) Emulator.get("isTestBuild"));
        Emulator.call("resumeGame2");
        assertArrayEquals(broken, record());
    }

    @Test
    public void dAMapPointTargetKeepsBothOffsetsThroughTheCheckpoint() {
        Emulator.call("clearTarget", 40, 90); // as script op 30 sets it
        Emulator.call("saveState");
        Emulator.call("clearTarget", 0, 0);
        Emulator.call("unpackLevel", Emulator.get("frameBufC"));
        assertEquals(40, Emulator.getInt("mapSeed"));
        assertEquals(90, Emulator.getInt("mapVersion"));
    }
}
