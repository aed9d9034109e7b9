import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    // Pairs of (sound id, priority)
    public static final byte[] cellSpec = {6, 1, 7, 1, 8, 1, 10, 1, 9, 1, 11, 2, 13, 2, 14, 2, 12, 3, 15, 1, 16, 3, 17, 3, 5, 2, 0, 1, 2, 3, 3, 4, 4, 2, 1, 3};
    public static int counter = 0;
    private static String versionKey = "MIDlet-Version";
    private static String lostText = "Lost";
    public static boolean blinkOn = false;

    public static Random random;
    public static short[] sinTable;
    public static Actor[] actors;
    public static Actor activeEntity;
    public static Actor focusActor;
    public static int[] keyBuffer;
    public static int keyHead;
    public static int indexCount;
    public static short[] tileIds;
    public static boolean running = true;
    public static boolean paused2 = false;
    public static boolean active = false;
    public static boolean inputLocked3;

    public static Image backgroundImage = null;
    public static int animSpeed = 0;
    public static int[] itemCounts = new int[6];
    public static int selectedSlot = -1;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static int inputX;
    public static int inputY;
    public static int inputMode;
    public static int frameTick;
    public static int frameIndex;
    public static int stage;
    public static int gameState2;
    public static int[] keyCodeTable = {38, 70, 71, 72, 73, 74, 75, 76, 34, 35};
    public static int[][] bufferSlots = new int[8][];
    public static int[] keyCodes = {38, 20, 30, 6, 9, 0, 5, 34, 35};
    public static long savedTime;

    public static int fadeStep;
    public static int fadeTarget;
    public static Actor cursorSprite;
    public static Actor camera;
    public static int currentGroup;

    public static int cycle;
    public static int count;
    public static byte[] ids;
    public static byte[] states;
    public static byte[] kinds;
    public static byte[] sources;
    public static byte[] levels;
    public static short[] extras;
    public static byte[] kindList;
    public static short[][][] tileFlags;
    public static short[] valueTable;
    public static boolean[] flags;
    public static byte[] hintText;
    public static Actor[] allObjects;
    public static boolean soundEnabled;
    public static Actor selectedSprite;

    public static int lastMenuItem;
    public static byte lastKey;
    public static int clipX2;
    public static int clipY2;
    public static int clipW, clipH;
    public static int currentLevel = -1;
    public static short[] cellQueue;

    public static short mapSeed;
    public static short mapVersion;
    public static int loadingStage;
    public static int loadingTotal;
    public static int[] particleX, particleY, particleTextIds, particleAge;
    public static byte particleState;
    public static byte ambientVolume;

    public static boolean introDone;
    public static boolean hasSaveGame;
    public static int connectionState;
    public static int connectionCount;
    public static ByteArrayInputStream[] soundStreams;
    public static long lastSoundTime;

    public static Player musicPlayer;
    public static String musicFile;
    public static boolean idleRequested;
    public static long idleTime;
    public static boolean exitRequested;
    public static byte[] inputBuffer;

    public static int keyLockCount;
    public static int heldKeys;
    public static int keyState;
    public static int keysPrevious;
    public static int keyRepeatCount;
    public static int holdTimer;
    public static int holdKey;
    public static boolean isShowing;
    private static int pressedMask;
    private static int releasedMask;
    public static byte[][] segments;
    public static short[][] segmentIndex;
    public static String archiveName;
    public static int[] archiveOffsets;
    public static int archiveCount;
    public static byte[][] archiveEntries;

    private static void applyTileRules(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            int tileType;
            // Tiles of type 6 or 7 with data 0 or 7 get terrain 12 instead of the stored type.
            if (((tileType = tileTypeOf(i)) == 6 || tileType == 7)
                    && (data[i] == 0 || data[i] == 7)) {
                placeTerrain(i, 12);
            } else {
                setTileType(i, data[i]);
            }
        }
    }


    private static byte[] packState() {
        // One byte for selectedSlot and one per item count; values outside -128 to 127 do not
        // survive the byte cast.
        byte[] data = new byte[7];
        int pos = 0;
        data[pos++] = (byte) selectedSlot;
        for (int i = 0; i < 6; i++) {
            data[pos++] = (byte) itemCounts[i];
        }
        return data;
    }

    private static void unpackState(byte[] data) {
        if (data == null) {
            return;
        }
        int pos = 0;
        selectedSlot = data[pos++];
        for (int i = 0; i < 6; i++) {
            itemCounts[i] = data[pos++];
        }
    }

    // Serialises the level state; the tail holds one byte per tile flag (1 = cleared)
    private static byte[] packLevel() {

        int size = 0;
        int i;
        if (cycle >= 0) {
            byte id = ids[cycle];
            if (tileFlags[id] != null) {

                for (i = 0; i < 25; i++) {
                    if (tileFlags[id][i] != null) {
                        size += tileFlags[id][i].length;
                    }
                }
            }
        }

        int pos = 0;
        // The header and 50 records fill 612 bytes, so the per-flag tail starts at offset 612;
        // size adds one byte per flag of the current group.
        byte[] data = new byte[627 + size];
        pos = writeShort(data, pos, (short) lastMenuItem);
        if (soundEnabled) {
            data[pos++] = 1;
        } else {
            data[pos++] = 0;
        }

        if (selectedSprite == null) {
            pos = writeShort(data, pos, (short) 0);
        } else {
            pos = writeShort(data, pos, selectedSprite.id);
        }

        pos = writeShort(data, pos, mapSeed);
        pos = writeShort(data, pos, mapSeed);

        data[pos++] = (byte) count;
        data[pos++] = (byte) cycle;
        data[pos++] = (byte) currentGroup;

        // Each record is 12 bytes and must stay in the same field order as unpackLevel reads it.
        for (i = 0; i < 50; i++) {
            data[pos++] = ids[i];
            data[pos++] = kindList[i];
            data[pos++] = states[i];
            data[pos++] = kinds[i];
            pos = writeShort(data, pos, tileIds[i]);
            data[pos++] = sources[i];
            pos = writeShort(data, pos, cellQueue[i]);
            data[pos++] = levels[i];
            pos = writeShort(data, pos, extras[i]);
        }

        // Tail order is ids[cycle], groups 0 to 24, each flag in order; unpackLevel walks the same
        // order.
        if (cycle >= 0) {
            byte id = ids[cycle];
            if (tileFlags[id] != null) {

                for (i = 0; i < 25; i++) {
                    if (tileFlags[id][i] != null) {
                        for (int j = 0; j < tileFlags[id][i].length;
                                j++) {
                            if (tileFlags[id][i][j] == -1) {
                                data[pos] = 1;
                            } else {
                                data[pos] = 0;
                            }
                            pos++;
                        }
                    }
                }
            }
        }

        return data;
    }

    private static void unpackLevel(byte[] data) {

        if (data == null) {
            return;
        }
        int pos = 0;
        lastMenuItem = readShort(data, pos);
        pos += 2;
        // The short was written from an int cast, so a stored -1 reads back as -1 and means no
        // hint text.
        if (lastMenuItem == -1) {
            hintText = null;
        } else {
            loadMessage(lastMenuItem, -1, 64, false);
        }
        soundEnabled = data[pos++] == 1;

        short selectedSpriteId = readShort(data, pos);
        pos += 2;

        mapSeed = readShort(data, pos);
        pos += 2;

        mapVersion = readShort(data, pos);
        pos += 2;

        int index;
        if ((index = findObjectIndex(selectedSpriteId)) != -1) {
            selectedSprite = allObjects[index];
        } else {
            selectedSprite = null;
        }

        // Bytes are read signed, so a cycle of -1 stored by packLevel reads back as -1 and skips
        // the tail.
        count = data[pos++];
        cycle = data[pos++];
        currentGroup = data[pos++];
        int i;
        for (i = 0; i < 50; i++) {
            ids[i] = data[pos++];
            kindList[i] = data[pos++];
            states[i] = data[pos++];
            kinds[i] = data[pos++];
            tileIds[i] = readShort(data, pos);
            pos += 2;
            sources[i] = data[pos++];
            cellQueue[i] = readShort(data, pos);
            pos += 2;
            levels[i] = data[pos++];
            extras[i] = readShort(data, pos);
            pos += 2;
        }


        if (cycle >= 0) {


            // Flags are reloaded first so the saved cleared marks are applied over fresh data;
            // loaded lengths must match those at save time or later offsets shift.
            loadTileFlags();

            byte id = ids[cycle];
            if (tileFlags[id] != null) {
                for (i = 0; i < 25; i++) {
                    if (tileFlags[id][i] != null) {

                        for (int j = 0; j < tileFlags[id][i].length; j++) {
                            if (data[pos] == 1) {
                                tileFlags[id][i][j] = (short) -1;
                            }
                            pos++;
                        }
                    }
                }


            }
        }
    }

    private static void resetParticleData() {
        particleState = 0;
        ambientVolume = 0;
        particleX = null;
        particleY = null;
        particleTextIds = null;
        particleAge = null;
    }

    public static void spawnParticles() {
        // Arrays hold 21 entries but the loop places only 20; entry 20 stays at 0 and is drawn
        // with its own colour and font.
        particleX = new int[21];
        particleY = new int[21];
        particleTextIds = new int[21];
        particleAge = new int[21];


        for (int i = 0, offset = 0; i < 20; i++) {
            // The offset grows by 18 each step, so particle i gets an angle of 18*i to 18*i+17
            // degrees and the 20 particles go once round the circle.
            int index = nextRandom(18) + offset;
            offset += 18;
            // Coordinates are 8.8 fixed point; the random jitter adds -15 to 14 before the shift.
            particleX[i] = loadingStage + ((cos(index) * 50) / 256 << 8)
                    + ((nextRandom(30) - 15) << 8);
            particleY[i] = loadingTotal + ((sin(index) * 50) / 256 << 8)
                    + ((nextRandom(30) - 15) << 8);

        }
        // Swapping positions means the staggered start order no longer follows the angle order.
        for (int i = 0; i < 15; i++) {
            int first = nextRandom(20),
                    second = nextRandom(20),
                    tmpX,
                    tmpY;
            if (first != second) {
                tmpX = particleX[first];
                particleX[first] = particleX[second];
                particleX[second] = tmpX;
                tmpY = particleY[first];
                particleY[first] = particleY[second];
                particleY[second] = tmpY;
            }
        }
        particleState = 1;
    }

    private static void drawParticles() {
        if (particleState == 0) {
            return;
        }
        int alpha, x, y;
        String s;
        byte[] text;
        Font font;
        boolean allDone = true;

        backGraphics.setClip(clipX2, clipY2, clipW, clipH);

        for (int i = 0; i < 21; i++) {
            // A particle is visible while its age minus its index is 1 to 20; the index offset
            // staggers each particle's start.
            if ((particleAge[i] - i) <= 0 || (particleAge[i] - i) > 20) {
                continue;
            }
            particleState = 2;
            allDone = false;
            // The addition happens before the shift, so position and camera are summed in 8.8
            // fixed point and then converted to pixels.
            x = (particleX[i] + camera.x >> 8) + clipX2;
            y = (particleY[i] + camera.y >> 8) + clipY2;
            if (i == 20) {
                // Alpha climbs to 255 at step 10 and then mirrors back down, e.g. step 5 gives 127
                // and step 15 gives 382, which becomes 130.
                alpha = 255 * (particleAge[i] - i) / 10;
                if (alpha > 255) {
                    alpha = 512 - alpha;
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(backGraphics);
                dg.setARGBColor(alpha << 24 | 0xffff);
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            } else {
                alpha = 255 * (particleAge[i] - i) / 10;
                if (alpha > 255) {
                    alpha = 512 - alpha;
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(backGraphics);
                dg.setARGBColor(alpha << 24 | 0xffffff);
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
            backGraphics.setFont(font);
            s = decodeUtf8(text = getText(particleTextIds[i]));
            backGraphics.drawString(s, x, y - (particleAge[i] - i), 0);
        }
        // The full 240x320 clip is restored so later drawing is not limited to the particle area.
        backGraphics.setClip(0, 0, 240, 320);
        if (gameState2 != 4) {
            return;
        }
        ambientVolume++;
        for (int i = 0; i < 21; i++) {
            // Integer division runs left to right: with ambientVolume at 10, particle i ages when
            // 10 > (i*20/10)*2, i.e. for i 0 to 2, so later particles start later.
            if (ambientVolume > i * 20 / ambientVolume * 2) {
                particleAge[i]++;
            }
        }
        // particleState only becomes 2 once a particle has been drawn, so a fresh spawn with every
        // age at 0 is not discarded before its first particle appears.
        if (allDone && particleState == 2) {
            ambientVolume = 0;
            particleState = 0;
            particleX = null;
            particleY = null;
            particleTextIds = null;
            particleAge = null;
        }
    }

    public static final int nextRandom(int bound) {
        // bound must be nonzero or the modulo throws.
        return Math.abs(random.nextInt()) % bound;
    }

    public static int sin(int angle) {
        int index;
        // Negative angles wrap into 0 to 359, e.g. -30 becomes 330.
        if ((index = angle % 360) < 0) {
            index += 360;
        }

        // The table must hold at least 181 entries, for 0 to 180.
        if (index <= 180) {
            return sinTable[index];
        }
        return sinTable[360 - index];
    }

    public static int cos(int angle) {
        return sin(90 - angle);
    }

    // Integer square root, computed one bit at a time
    public static long isqrt(long a) {
        long R = 0;
        // q starts at 2^15, so the result is below 65536; pos tracks log2 of q.
        long q = 1 << 15;
        long savedPos = 15, pos;
        do {
            pos = savedPos;
            savedPos--;
            long t = (R << 1) + q;
            // t << pos equals (2R + q) * q, the growth from R^2 to (R + q)^2, e.g. isqrt(10) is 3.
            if (a >= (t << (int) pos)) {
                a -= t << (int) pos;
                R += q;
            }

        } while ((q >>= 1) != 0);
        return R;
    }

    private static void loadSounds() {
        inputBuffer = new byte[18];
        loadArchive("/snd", true);
        soundStreams = new ByteArrayInputStream[18];
        for (int i = 0, j; i < 18; i++) {
            // Each sound's priority comes from its pair in cellSpec; ids not listed keep 0 and a
            // later duplicate wins.
            for (j = 0; j < cellSpec.length; j += 2) {
                if (cellSpec[j] == i) {
                    inputBuffer[i] = cellSpec[j + 1];
                }
            }

            try {
                byte[] data = readEntry(i);
                soundStreams[i] = new ByteArrayInputStream(data);
            } catch (final Exception ex) {

            }
            System.gc();
        }
        // Entries are released once wrapped in streams, so the archive is not kept twice.
        clearArchive();
    }

    private static boolean isTrackPlaying(int trackId) {
        if (musicPlayer != null && trackId == connectionState) {
            try {
                // Counts as playing for 22000 ms after lastSoundTime; stopPlayer sets it to -1 so
                // this turns false at once.
                if (System.currentTimeMillis() - lastSoundTime <= 22000
                        && lastSoundTime != -1) {
                    return true;
                }
            } catch (final Exception ex) {

            }
        }
        return false;
    }

    private static boolean isPlayerStarted() {
        if (musicPlayer != null) {
            try {
                // This compares references, so it is true only when musicFile holds the same
                // interned literal.
                if (musicFile == "started") {
                    return true;
                }
            } catch (final Exception ex) {

            }
        }
        return false;
    }

    private static int getCurrentTrack() {
        if (isPlayerStarted()) {
            return connectionState;
        }
        // -2 never equals the -1 no-track value or a valid track id.
        return -2;
    }

    public static void playTrack(int trackId) {
        requestTrack(trackId, 1);
    }

    private static void requestTrack(int trackId, int loops) {



        // While blinkOn is set only tracks 6, 8, 9 and 10 pass, and only once 1500 ms have passed
        // since idleTime.
        if (blinkOn) {
            if (trackId == 6 || trackId == 8 || trackId == 10 || trackId == 9) {
                if (System.currentTimeMillis() - idleTime < 1500) {
                    return;
                }
            } else {
                return;
            }
        }

        if (trackId == -1) {
            return;
        }
        if (introDone && trackId >= 0 && soundStreams != null) {
            if (isPlayerStarted()) {
                if (trackId == connectionState) {
                    return;
                }
                // A lower priority value keeps the current track playing
                if (connectionState >= 0 && inputBuffer[connectionState] <= inputBuffer[trackId]) {
                    return;
                }
            }
            // Only the request is recorded here; exitRequested is set when the same track is asked
            // for again while a player exists.
            if (blinkOn || trackId != connectionState || musicPlayer == null) {
                exitRequested = false;
            } else {
                exitRequested = true;
            }
            connectionCount = loops;
            connectionState = trackId;
            hasSaveGame = true;
        }
    }

    public static void stopPlayer() {
        // Cleared even when there is no player to stop, so isTrackPlaying reports false.
        lastSoundTime = -1;
        if (!idleRequested || musicPlayer == null) {
            return;
        }
        try {
            if (blinkOn) {
                Thread.sleep(500);
                Thread.yield();
                // Each step rechecks musicPlayer because it can become null during the sleep and
                // yields.
                if (musicPlayer != null) {
                    musicPlayer.stop();
                }
                Thread.yield();
                if (musicPlayer != null) {
                    musicPlayer.deallocate();
                }
                Thread.yield();
                if (musicPlayer != null) {
                    musicPlayer.close();
                }
                Thread.yield();
            } else {
                musicPlayer.close();
            }
            // If a call above throws, this line is skipped and musicPlayer stays set.
            musicPlayer = null;
        } catch (final Exception e) {

        }
    }


    
    public static void resetInput(int lockCount) {
        keyLockCount = lockCount;
        heldKeys = 0;
        keyState = 0;
        keysPrevious = 0;
        pressedMask = 0;
        releasedMask = 0;
        keyHead = 0;
        indexCount = 0;
        holdTimer = -1;
        isShowing = false;
    }

    public final void keyPressed(int keyCode) {
        // Presses are dropped while locked, but releases are still recorded so keys do not stay
        // held.
        if (keyLockCount > 0) {
            return;
        }
        final int mask = keyToMask(keyCode);
        pressedMask |= mask;
        // keyBuffer is a 32-entry ring; indexCount caps at 32, after which the oldest entries are
        // overwritten.
        keyBuffer[keyHead] = mask;
        keyHead = keyHead + 1 & 31;
        if (indexCount < 32) {
            indexCount++;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (keyLockCount > 0) {
            return;
        }
        pressedMask |= keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        releasedMask |= keyToMask(keyCode);
        keyRepeatCount = 0;
    }

    // Maps a key code to its bit in the key masks
    private static int keyToMask(int keyCode) {
        // Negative codes are folded to positive, so a code and its negation map to the same bit;
        // unknown codes give 0.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            // Codes 48 to 57 are the digit keys 0 to 9 and take bits 0 to 9.
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 5:
                return 16384;
            case 6:
                return 65536;
            case 255:
                return 131072;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 7:
                return 32768;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case -8:
                return 8388608;
            case -11:
                return 4194304;
        }
        return 0;
    }

    private static void updateInput() {
        if (keyLockCount > 0) {
            keyLockCount--;
        }
        // Releases are cleared before presses are added, so a press and release in the same frame
        // still leaves the key held this frame.
        heldKeys &= ~releasedMask;
        heldKeys |= pressedMask;
        // Keeping only releases that coincide with a press defers them: a key pressed and released
        // within one frame counts as held for this frame and is dropped on the next update.
        releasedMask &= pressedMask;
        pressedMask = 0;
        // keyState holds only keys that went down since the previous update, not keys still held.
        keyState = heldKeys & ~keysPrevious;
        keysPrevious = heldKeys;
        if (heldKeys != 0) {
            keyRepeatCount++;
        }
        // After a fresh press, holdTimer gives a window of five updates; pressing the same key set
        // again inside it sets isShowing until the window runs out.
        if (holdTimer >= 0) {
            holdTimer--;
            if (keyState == holdKey) {
                isShowing = true;
                return;
            }
        } else {
            isShowing = false;
            if (keyState != 0) {
                holdTimer = 4;
                holdKey = keyState;
            }
        }
    }

    private static void loadSegment(int index, byte[] data, byte[] indexData) {
        segments[index] = data;
        if (indexData != null) {

            // Little-endian entry count followed by little-endian end offsets
            int count = (indexData[0] & 0xff) | (indexData[1] & 0xff) << 8;
            segmentIndex[index] = new short[count];
            for (int i = 0; i < count; i++) {
                segmentIndex[index][i] = (short) ((indexData[i * 2 + 2] & 0xff) + ((indexData[i * 2 + 3] & 0xff) << 8));
            }
            return;
        }
        buildSegmentIndex(index);
    }

    // Indexes the zero-terminated strings of a segment; bytes 1 and 2 escape the following byte
    private static void buildSegmentIndex(int index) {
        // Two passes: the first counts terminators to size the index, the second stores each end
        // offset.
        int length = segments[index].length, count = 0;
        byte b;
        for (int i = 0; i < length; i++) {
            if ((b = segments[index][i]) == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                count++;
            }
        }

        segmentIndex[index] = new short[count];

        int j;
        for (j = 0, count = 0; j < length; j++) {
            if ((b = segments[index][j]) == 1 || b == 2) {
                j++;
            } else if (b == 0) {
                // The stored end is one past the terminator, e.g. "Hi\0\0" gives ends 3 and 4.
                segmentIndex[index][count++] = (short) (j + 1);
            }
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // A null array counts as empty; the result is always a new array.
        int lenA = a == null ? 0 : a.length;
        int lenB = b == null ? 0 : b.length;
        byte[] result = new byte[lenA + lenB];
        if (a != null) {
            System.arraycopy(a, 0, result, 0, lenA);
        }
        if (b != null) {
            System.arraycopy(b, 0, result, lenA, lenB);
        }
        return result;
    }

    private static byte[] concatStringPrefix(String prefix, byte[] data) {
        return concat(prefix.getBytes(), data);
    }

    private static byte[] concatStringSuffix(byte[] data, String suffix) {
        return concat(data, suffix.getBytes());
    }

    private static byte[] utf8Slice(byte[] data, int from, int to) {
        String str = "", s = null;

        // from and to are inclusive character positions in the decoded text, e.g. "abc" with 0 and
        // 1 gives "ab".
        if (from < 0) {
            from = 0;
        }
        if (to >= data.length) {
            to = data.length - 1;
        }

        try {
            str = new String(data, "utf-8");
        } catch (Exception err) {
            err.printStackTrace();
        }

        char[] chars = str.toCharArray();
        String slice = new String(chars, from, to - from + 1);

        try {
            s = slice;
            return s.getBytes("utf-8");
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new byte[to - from + 1];
    }

    public static byte[] getText(int index) {
        // An unloaded segment or index out of range yields a single space rather than null.
        if (segments[0] == null || index < 0 || index >= segmentIndex[0].length) {
            byte[] space = new byte[1];
            space[0] = ' ';
            return space;
        }
        // Start is the previous end; length excludes the terminator, so "Hi\0\0" gives "Hi" for
        // index 0 and null for the empty index 1.
        int start = index == 0 ? 0 : segmentIndex[0][index - 1] & 0xFFFF;
        int length;
        if ((length = (segmentIndex[0][index] & 0xFFFF) - start - 1) == 0) {
            return null;
        }
        byte[] text = new byte[length];
        System.arraycopy(segments[0], start, text, 0, length);
        return text;
    }

    /**
     * Null or undecodable input yields an empty string.
     */
    private static String decodeUtf8(byte[] data) {
        String str = "";
        try {
            str = new String(data, "utf-8");
        } catch (Exception err) {
            err.printStackTrace();
        }
        return str;
    }

    // Archive layout: 16-bit entry count, 32-bit offsets, then the entry data
    private static boolean loadArchive(String name, boolean loadEntries) {
        clearArchive();
        archiveName = name;
        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(name);

            System.gc();
            // Count and offsets are little-endian; offsets count from the end of the header.
            archiveCount = stream.read() & 0xff;
            archiveCount += (stream.read() & 0xff) << 8;
            archiveOffsets = new int[archiveCount];
            for (int i = 0; i < archiveCount; i++) {
                archiveOffsets[i] = stream.read() & 0xff;
                archiveOffsets[i] += (stream.read() & 0xff) << 8;
                archiveOffsets[i] += (stream.read() & 0xff) << 16;
                archiveOffsets[i] += (stream.read() & 0xff) << 24;
            }
            if (loadEntries) {
                archiveEntries = new byte[archiveCount][];
                // The last offset only marks the end, so count-1 entries are read; zero-size
                // entries stay null.
                for (int i = 0, size; i < archiveCount - 1; i++) {
                    if ((size = archiveOffsets[i + 1] - archiveOffsets[i]) > 0) {
                        archiveEntries[i] = new byte[size];
                        stream.read(archiveEntries[i]);
                    }
                }
            }

            stream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void clearArchive() {
        archiveName = null;
        archiveOffsets = null;
        archiveEntries = null;
        archiveCount = 0;
        System.gc();
    }

    // Returns a cached entry, or reopens the archive and reads the entry after the header
    private static byte[] readEntry(int index) {
        // The last index has no end offset, so valid indexes run to archiveCount-2.
        if (index < 0 || index >= archiveCount - 1) {
            return null;
        }
        byte[] data = null;
        int size;
        if ((size = archiveOffsets[index + 1] - archiveOffsets[index]) == 0) {
            return null;
        }

        if (archiveEntries != null) {
            // The cached array itself is returned, not a copy.
            data = archiveEntries[index];
        } else {
            try {
                InputStream stream = null;
                stream = "a".getClass().getResourceAsStream(archiveName);
                // Skips the header, e.g. 3 offsets give 2 + 12 = 14 bytes, then the entry's
                // offset.
                stream.skip(2 + 4 * archiveCount + archiveOffsets[index]);
                data = new byte[size];
                stream.read(data);
                stream.close();
            } catch (Exception e) {

            }
            System.gc();
        }
        return data;
    }
}
