/*
 * Checks the jar's resource archives with the game's own reader methods, called through Emulator
 * while the game waits at the sound question, then checks the fields the start-up states filled on
 * the way there. The first test opens each archive in both load modes and compares the entries. It
 * also checks the layout rules of the tile, room and text archives, and restores the /s segment
 * and closed archive in a finally block. The second test reads start-up fields and calls sin.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

// The resource files parse the way the game reads them, and the start-up loads them all on its way to the sound question.
public class ResourcesTest {
    // Archive -> entries the game reads; -1: any count (/d8 is never read, /d11 holds a record per talk table).
    private static final Object[][] ARCHIVES = {{"/l", 1}, {"/d1", 4}, {"/d2", 2}, {"/d3", 22}, {"/d4", 7}, {"/d5", 10},
        {"/d6", 5}, {"/d7", 5}, {"/d8", -1}, {"/d9", 7}, {"/d10", 4}, {"/d11", -1}, {"/d12", 6}, {"/d13", 72}, {"/s", 2}, {"/snd", 18}};
    // Text ids GameCanvas never shows; every other id in 0..461 must be a non-empty string.
    private static final int[][] UNUSED_TEXT_RANGES = {{36, 36}, {39, 40}, {54, 56}, {61, 61}, {63, 66}, {79, 87}, {89, 89}, {131, 356}, {391, 391}};

    /** Opens an archive with the game's loadArchive and reads every entry with its readEntry. */
    private static byte[][] entries(String name, boolean loadEntries) {
        // loadArchive must return true. archiveCount is one more than the entry count, so /d2,
        // with 2 entries, has archiveCount 3, and readEntry is called for indexes 0 and 1.
        assertEquals(name + " opens", true, Emulator.call("loadArchive", name, loadEntries));
        byte[][] e = new byte[Emulator.getInt("archiveCount") - 1][];
        for (int i = 0; i < e.length; i++) e[i] = (byte[]) Emulator.call("readEntry", i);
        return e;
    }

    /**
     * getText returns the bytes of a text id; ids outside the loaded index come back as a single
     * space, as the first test checks.
     */
    private static byte[] text(int id) { return (byte[]) Emulator.call("getText", id); }

    /**
     * getField finds only public fields, so each field read through this on a game object must be
     * public in its class.
     */
    private static Object field(Object o, String name) throws Exception { return o.getClass().getField(name).get(o); }

    @Test
    public void everyArchiveParsesWithTheGamesReaderAndEveryUsedTextIdResolves() {
        Emulator.waitState(5); // the sound question loads nothing; the locks keep the game loop and paint out meanwhile
        // Both monitors are held for the whole check, including the restore in finally, so the
        // game loop never runs while /s and the open archive are replaced.
        synchronized (Emulator.cls("GameCanvas")) {
            synchronized (Emulator.current()) {
                try {
                    for (Object[] a : ARCHIVES) {
                        String name = (String) a[0];
                        byte[][] streamed = entries(name, false), loaded = entries(name, true);
                        // A count of -1 in ARCHIVES skips only the count check; every entry is
                        // still compared between the two modes.
                        if ((Integer) a[1] >= 0) assertEquals(name + " entries", a[1], streamed.length);
                        for (int i = 0; i < streamed.length; i++) {
                            assertNotNull(name + " #" + i + " is empty", streamed[i]);
                            // loadEntries=true reads entries one after another: the offsets must be contiguous from 0
                            assertArrayEquals(name + " #" + i + " differs between the two load modes", streamed[i], loaded[i]);
                        }
                    }
                    // The 362 bytes of /d1 #3 equal the 181 two-byte entries of the sinTable
                    // checked in the second test.
                    assertEquals("/d1 #3 sine table", 362, entries("/d1", true)[3].length);
                    byte[][] banks = entries("/d12", false);
                    for (int p = 0; p < 3; p++) {
                        // /d12 stores each bank as a pair of entries: entry 2p+1 holds the column
                        // and row counts as unsigned bytes, and entry 2p holds the tiles. A bank
                        // of 3 columns and 15 rows therefore needs 45 tile bytes, and the three
                        // banks use all six entries.
                        int cols = banks[2 * p + 1][0] & 255, rows = banks[2 * p + 1][1] & 255;
                        assertTrue("/d12 bank " + p + " needs >= 1 column and >= 15 rows", cols >= 1 && rows >= 15);
                        assertEquals("/d12 bank " + p + " tiles", cols * rows, banks[2 * p].length);
                    }
                    // In /d13, entry d (0 to 17) holds the tiles of room d and entry 18 + d its
                    // two unsigned size bytes. For example, sizes 20 and 12 need 240 tile bytes; &
                    // 255 keeps a size byte above 127 positive.
                    byte[][] rooms = entries("/d13", true);
                    for (int d = 0; d < 18; d++) {
                        assertEquals("/d13 room " + d + " size entry", 2, rooms[18 + d].length);
                        assertEquals("/d13 room " + d + " tiles", (rooms[18 + d][0] & 255) * (rooms[18 + d][1] & 255), rooms[d].length);
                    }
                    byte[][] s = entries("/s", true);
                    Emulator.call("loadSegment", 0, s[0], null); // without #1 the game rebuilds the index from the terminators
                    // Keeps the index rebuilt from the terminators so it can be compared with the
                    // one loadSegment builds from #1.
                    short[] rebuilt = ((short[][]) Emulator.get("segmentIndex"))[0];
                    Emulator.call("loadSegment", 0, s[0], s[1]);
                    assertArrayEquals("/s #1 index disagrees with the string terminators in #0", rebuilt, ((short[][]) Emulator.get("segmentIndex"))[0]);
                    // UNUSED_TEXT_RANGES bounds are inclusive, so 131 through 356 are all skipped;
                    // every other id up to 461 must give non-null bytes.
                    for (int id = 0; id <= 461; id++) {
                        final int i = id;
                        if (Arrays.stream(UNUSED_TEXT_RANGES).noneMatch(r -> i >= r[0] && i <= r[1])) assertNotNull("text " + id + " is empty", text(id));
                    }
                    // Text 93 must hold at least two words: after trimming it still contains a
                    // space.
                    assertTrue("text 93 (radio game) needs two words", new String(text(93)).trim().contains(" "));
                    // A negative id and the first id past segment 0's index both fall back to a
                    // single space.
                    assertEquals(" ", new String(text(-1)));
                    assertEquals(" ", new String(text(rebuilt.length)));
                } finally { // back to what start-up left: /s loaded as the game loads it, no archive open
                    // Reopens /s and reloads segment 0 from entries 0 and 1 as start-up does.
                    // clearArchive then runs last, because readEntry needs the archive open, and
                    // it leaves archiveName null for the second test.
                    Emulator.call("loadArchive", "/s", true);
                    Emulator.call("loadSegment", 0, Emulator.call("readEntry", 0), Emulator.call("readEntry", 1));
                    Emulator.call("clearArchive");
                }
            }
        }
    }

    @Test
    public void startUpRunsThroughStates0And101ToTheSoundQuestionWithEverythingLoaded() throws Exception {
        // At the sound question (state 5) every start-up step has run; each check below reads one
        // step's result.
        Emulator.waitState(5);
        // Each loading step swallows its exception and the next tick runs the next step, so only the results show one failed.
        assertNotNull("state 0 stage 2: back buffer", Emulator.get("backBuffer"));
        assertNull("state 0 stage 3: logo drawn and dropped", Emulator.get("logoImage"));
        Object[] sprites = (Object[]) Emulator.get("sprites");
        assertEquals("stage 4: sprite slots", 37, sprites.length);
        // Actor.sprites must be the very same array, so sprites loaded into GameCanvas slots are
        // visible to Actor.
        assertSame("stage 4: Actor shares the slots", sprites, Emulator.getOf("Actor", "sprites"));
        assertEquals("stage 4: save record read", true, Emulator.get("saveWritable"));
        byte[][][] variants = (byte[][][]) Emulator.get("tileVariants");
        // Each of the three /d12 banks must have all 14 tile variants built.
        for (int b = 0; b < 3; b++) for (int v = 0; v < 14; v++) assertNotNull("stage 5: /d12 bank " + b + " variant " + v, variants[b][v]);
        assertSame("stage 6: big font", sprites[30], Emulator.get("bigFont"));
        assertSame("stage 6: small font", sprites[31], Emulator.get("smallFont"));
        // The fonts are sprites 30 and 31. advances[0] serves as the line height and must be above
        // 0, and both fonts must share the palette object of sprites[30].
        for (int f = 30; f <= 31; f++) {
            assertNotNull("stage 6: sprites[" + f + "]", sprites[f]);
            byte[] advances = (byte[]) field(sprites[f], "advances");
            assertTrue("stage 6: sprites[" + f + "] is a font with a line height", advances != null && (advances[0] & 255) > 0);
            assertSame("stage 6: font palettes from /d1 #2", field(sprites[30], "palette"), field(sprites[f], "palette"));
        }
        assertNotNull("stage 6: font palette", field(sprites[30], "palette"));
        // sin scales 1.0 to 256, so sin(90) is 256, sin(30) is half of that, 128, and sin(180) is
        // 0; the 181 entries fit one per degree from 0 to 180.
        short[] sin = (short[]) Emulator.get("sinTable");
        assertEquals("stage 7: sine table", 181, sin.length);
        assertEquals(256, Emulator.call("sin", 90));
        assertEquals(128, Emulator.call("sin", 30));
        assertEquals(0, Emulator.call("sin", 180));
        // Sprites 33 and 34 must have their first frame image built and their raw module pixels
        // dropped afterwards.
        for (int t = 33; t <= 34; t++) {
            assertNotNull("stage 8: sprites[" + t + "]", sprites[t]);
            Object[][] images = (Object[][]) field(sprites[t], "moduleImages");
            assertTrue("stage 8: sprites[" + t + "] frame image built", images[0] != null && images[0][0] != null);
            assertNull("stage 8: sprites[" + t + "] pixels released", field(sprites[t], "modulePixels"));
        }
        short[][] index = (short[][]) Emulator.get("segmentIndex");
        // An index of at least 462 entries lets every id from 0 to 461 resolve.
        assertTrue("/s loaded with ids 0..461", ((byte[][]) Emulator.get("segments"))[0] != null && index[0].length >= 462);
        assertNull("every archive released", Emulator.get("archiveName"));
        assertNull("state 101 stage 0: sprites[32] (/l) drawn and dropped", sprites[32]);
        assertEquals("state 101 stage 40: text 45 laid out", 4, field(sprites[31], "lineSpacing"));
        // The question shows text 27 with soft key labels 28 and 29, and soundOn stays false until
        // it is answered.
        assertEquals("state 101 stage 100: sound question", 27, Emulator.getInt("dialogTextId"));
        assertEquals(28, Emulator.getInt("dialogLeftKey"));
        assertEquals(29, Emulator.getInt("dialogRightKey"));
        assertEquals("sound is off until answered", false, Emulator.get("soundOn"));
    }
}
