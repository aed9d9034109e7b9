import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static final byte[] cellSpec = {6, 1, 7, 1, 8, 1, 10, 1, 9, 1, 11, 2, 13, 2, 14, 2, 12, 3, 15, 1, 16, 3, 17, 3, 5, 2, 0, 1, 2, 3, 3, 4, 4, 2, 1, 3};
    public static Sprite[] sprites;
    public static Sprite smallFont;
    public static int counter;
    private static String recordStoreName = "Lost";
    public static boolean statusFlag = false;
    public static Graphics screenGraphics;
    public static int frameTick;
    public static byte currentMode = 0;
    public static int[][] bufferSlots = new int[8][];
    public static int phase;
    public static int animFrame = 0;
    public static int animSpeed = 0;
    public static short[] tileIds;
    public static short[] cellQueue;
    public static short[][][] tileFlags;
    public static int hitCount;
    public static byte[][] levelBlobs;
    public static Actor[] actors2;
    public static short[] glyphWidths;
    public static int bulletTotal;
    public static int comboCount2;
    public static int dragDistance;
    public static int cursorY2;
    public static int bestStage;
    public static Actor player;
    public static Actor camera;
    public static int currentGroup;
    public static int clipX2;
    public static int clipY2;
    public static int clipW;
    public static int clipH;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static int[] sortKeys;
    public static Actor[] actorList;
    public static int actorCount;
    public static Actor[] bulletActors;
    public static int effectCount;
    public static int bulletIndex;
    public static Actor[] deferredObjects;
    public static Actor[] allObjects;
    public static Actor[] doorActors;
    public static int doorCount;
    public static Actor[] hazardList;
    public static int hazardCount;
    public static boolean soundEnabled;
    public static Actor selectedSprite;
    public static short mapSeed;
    public static short mapVersion;
    public static int[] drawOrder;
    public static int eventCount;
    public static int wallCount;
    public static byte[] eventSheet;
    public static byte[] eventIndex;
    public static byte[] eventFlags;
    public static short[] eventX;
    public static short[] eventY;
    public static boolean[] occupied;
    public static Actor[] extraSprites;
    public static short[] cellEntries;
    public static short[] cellStarts;
    public static int[] cellCounts;
    public static short[][] cellLists;
    public static int lastCellX;
    public static int keyRepeat;
    public static int gridCols2;
    public static int gridRows2;
    public static int saveBaseSize;
    public static boolean isTestBuild;
    public static byte[] frameBufA;
    public static byte[] frameBufB;
    public static byte[] frameBufC;
    public static byte[] frameBufD;
    public static byte difficultyByte;

    private static void drawActors(Graphics graphics) {
        smallFont.drawMode = 2;
        for (int index = 0; index < actorCount; index++) {
            Actor ap;
            if ((ap = actorList[index]) != null) {
                if (ap.type == 4) {
                    // Type 4 draws its overlay from params 6, 8 and 9 while params[7] is positive;
                    // type 5 uses params 7, 9 and 10 while params[8] is positive.
                    if (ap.params[7] > 0) {
                        ap.drawOverlay(graphics, ap.params[6], ap.params[8], ap.params[9]);
                    } else if (ap.params[10] == 1) {
                        ap.drawIndicator(graphics, -1);
                    }
                }
                if (ap.type == 5 && ap.params[8] > 0) {
                    ap.drawOverlay(graphics, ap.params[7], ap.params[9], ap.params[10]);
                }
            }
        }
        if (Actor.overlayTimer > 0) {
            player.drawOverlay(graphics, Actor.overlayAnim, Actor.overlayOffsetX, Actor.overlayOffsetY);
        }
    }

    private static void clearActors() {
        for (int index = 0; index < actorCount; index++) {
            actorList[index] = null;
        }
        // drawOrder is reset to identity over all 450 slots, not only the used ones, so the next
        // sort starts from a known order.
        for (int index = 0; index < 450; index++) {
            drawOrder[index] = index;
        }
        for (int index = 0; index < effectCount; index++) {
            bulletActors[index] = null;
        }
        for (int index = 0; index < hazardCount; index++) {
            hazardList[index] = null;
        }
        for (int index = 0; index < doorCount; index++) {
            doorActors[index] = null;
        }
        // allObjects is cleared across all 514 slots regardless of any count.
        for (int index = 0; index < 514; index++) {
            allObjects[index] = null;
        }
        for (int index = 0; index < wallCount; index++) {
            extraSprites[index] = null;
        }
        for (int index = 0; index < bulletIndex; index++) {
            deferredObjects[index] = null;
        }
        // Counts are zeroed only after the slots above have been nulled, since those loops use the
        // old counts as bounds.
        bulletIndex = 0;
        actorCount = 0;
        effectCount = 0;
        hazardCount = 0;
        doorCount = 0;
        eventCount = 0;
        wallCount = 0;
        for (int index = 0; index < 3; index++) {
            cellCounts[index] = 0;
        }
        soundEnabled = false;
    }

    public static void setTarget(Actor ap, int x, int y) {
        if (ap == null) {
            return;
        }
        soundEnabled = true;
        selectedSprite = ap;
        // Types 30 to 38 are aimed at their centre. Bounds are 8.8 fixed point, so the width
        // shifted right by 9 is half the width in pixels, e.g. 0x2000 (32 px) gives 16. The
        // subtraction binds before the shift.
        if (ap.type >= 30 && ap.type <= 38) {
            int[] elements = selectedSprite.getBounds();
            x += elements[2] - elements[0] >> 9;
            y += elements[3] - elements[1] >> 9;
        }
        // Offsets are kept as shorts relative to the target, or to the map when there is no
        // target.
        mapSeed = (short) x;
        mapVersion = (short) y;
    }

    /**
     * Marks a fixed map point, with no actor to follow.
     */
    private static void clearTarget(int x, int y) {
        soundEnabled = true;
        selectedSprite = null;
        mapSeed = (short) x;
        mapVersion = (short) y;
    }

    private static void disableTarget() {
        soundEnabled = false;
    }

    public static void onActorRemoved(Actor ap) {
        // Hides the marker so a removed actor's position is not used again.
        if (selectedSprite == ap) {
            soundEnabled = false;
        }
    }

    /**
     * Called once with draw true for the in-view marker and once with draw false for the edge
     * arrow. The view counts as inside when the point is at least 8 pixels from every edge.
     */
    private static void drawTargetMarker(Graphics graphics, boolean draw) {
        if (!soundEnabled) {
            return;
        }
        int x = (camera.posX >> 8) + mapSeed;
        int y = (camera.posY >> 8) + mapVersion;
        if (selectedSprite != null) {
            x += selectedSprite.posX >> 8;
            y += selectedSprite.posY >> 8;
        }
        if (x >= 8 && y >= 8 && x <= clipW - 1 - 8 && y <= clipH - 1 - 8) {
            if (!draw) {
                return;
            }
            int drawX = x + clipX2;
            int drawY = y + clipY2;
            // A type 33 target gets no in-view marker.
            if (selectedSprite != null && selectedSprite.type == 33) {
                return;
            }
            int frame = frameTick % sprites[6].frameCount(29);
            sprites[6].drawAnim(graphics, 29, frame, drawX, drawY, 0);
            return;
        }
        if (draw) {
            return;
        }
        // Later checks win: bottom beats right, right beats top, top beats left. Within 16 pixels
        // of two edges, directions 4 to 7 select the diagonal arrows.
        int direction = 0;
        if (x < 8) {
            x = 8;
            direction = 2;
        }
        if (y < 8) {
            y = 8;
            direction = 0;
        }
        if (x > clipW - 1 - 8) {
            x = clipW - 1 - 8;
            direction = 3;
        }
        if (y > clipH - 1 - 8) {
            y = clipH - 1 - 8;
            direction = 1;
        }
        if (x < 16) {
            if (y < 16) {
                direction = 4;
            } else if (y > clipH - 1 - 16) {
                direction = 6;
            }
        } else if (x > clipW - 1 - 16) {
            if (y < 16) {
                direction = 5;
            } else if (y > clipH - 1 - 16) {
                direction = 7;
            }
        }
        int drawX = x + clipX2;
        int drawY = y + clipY2;
        int frame = frameTick % sprites[6].frameCount(21 + direction);
        sprites[6].drawAnim(graphics, 21 + direction, frame, drawX, drawY, 0);
    }

    /**
     * Same quicksort as sortCellEntries but over drawOrder, reordering actor indices by sortKeys
     * and leaving the keys untouched.
     */
    private static void sortByKey(int startIndex, int endIndex) {
        int leftIndex = startIndex;
        int rightIndex = endIndex;
        int pivot = sortKeys[drawOrder[(startIndex + endIndex) / 2]];
        while (true) {
            if (leftIndex < endIndex && sortKeys[drawOrder[leftIndex]] < pivot) {
                leftIndex++;
                continue;
            }
            while (rightIndex > startIndex && pivot < sortKeys[drawOrder[rightIndex]]) {
                rightIndex--;
            }
            if (leftIndex <= rightIndex) {
                int temp = drawOrder[leftIndex];
                drawOrder[leftIndex] = drawOrder[rightIndex];
                drawOrder[rightIndex] = temp;
                leftIndex++;
                rightIndex--;
            }
            if (leftIndex > rightIndex) {
                if (startIndex < rightIndex) {
                    sortByKey(startIndex, rightIndex);
                }
                if (leftIndex < endIndex) {
                    sortByKey(leftIndex, endIndex);
                    return;
                }
                return;
            }
        }
    }

    private static void addEvent(int flags, int sheet, int index, int x, int y) {
        // Events beyond 368 are dropped silently.
        if (eventCount == 368) {
            return;
        }
        // A frame made of exactly two modules, both with flag 16 and the first id at 131 or above,
        // is stored as the frame named by the second module's id.
        if (flags == 0 && sprites[sheet].moduleCount(index) == 2) {
            int hitSlot = sprites[sheet].moduleStart[index] + 0;
            int firstHitFlags = sprites[sheet].moduleFlags[hitSlot] & 255;
            int firstHitType = sprites[sheet].moduleIds[hitSlot] & 255;
            int secondHitSlot = sprites[sheet].moduleStart[index] + 1;
            int secondHitFlags = sprites[sheet].moduleFlags[secondHitSlot] & 255;
            int secondHitType = sprites[sheet].moduleIds[secondHitSlot] & 255;
            if ((firstHitFlags & 16) != 0 && (secondHitFlags & 16) != 0 && firstHitType >= 131) {
                addEvent(0, sheet, secondHitType, x, y);
                return;
            }
        }
        eventSheet[eventCount] = (byte) sheet;
        eventIndex[eventCount] = (byte) index;
        eventX[eventCount] = (short) x;
        eventY[eventCount] = (short) y;
        eventFlags[eventCount] = (byte) flags;
        eventCount++;
    }

    private static void addSolid(int x, int y, int attr, int[] regionData) {
        // Both the shared event table (368) and the solid table (50) must have room, or nothing is
        // added.
        if (eventCount == 368 || wallCount == 50) {
            return;
        }
        extraSprites[wallCount] = new Actor((byte) 1, new int[]{regionData[2]}, regionData[1], x, y, attr);
        extraSprites[wallCount].flags |= 65536;
        extraSprites[wallCount].setState(regionData[3]);
        if (regionData[4] == 0) {
            extraSprites[wallCount].flags |= 262144;
        }
        // Sheet -1 marks the entry as an index into extraSprites rather than a sprite frame.
        eventSheet[eventCount] = -1;
        eventIndex[eventCount] = (byte) wallCount;
        eventX[eventCount] = (short) x;
        eventY[eventCount] = (short) y;
        // regionData[0] picks the draw layer and the event layer: kind 0 gives layer 6 and flags
        // 0, kind 1 gives 7 and 1, kind 2 gives 2 and 0.
        switch (regionData[0]) {
            case 0:
                extraSprites[wallCount].drawLayer = 6;
                eventFlags[eventCount] = 0;
                break;
            case 1:
                extraSprites[wallCount].drawLayer = 7;
                eventFlags[eventCount] = 1;
                break;
            case 2:
                extraSprites[wallCount].drawLayer = 2;
                eventFlags[eventCount] = 0;
                break;
        }
        wallCount++;
        eventCount++;
    }

    /**
     * In-place quicksort of an inclusive index range. An empty range (end = start - 1) still reads
     * one element for the pivot, so the index array must not be empty.
     */
    private static void sortCellEntries(int startIndex, int endIndex, short[] indexes, short[] yArray, short[] xArray) {
        int leftIndex = startIndex;
        int rightIndex = endIndex;
        // The key puts y in the high 16 bits and x, read as unsigned, in the low 16, so entries
        // sort by y and then x. For example y=2, x=5 gives 131077, while x=-1 becomes 65535 and
        // sorts after every non-negative x on that row.
        int pivot = (yArray[indexes[(startIndex + endIndex) / 2]] << 16) + (xArray[indexes[(startIndex + endIndex) / 2]] & '\uffff');
        while (true) {
            if (leftIndex < endIndex && (yArray[indexes[leftIndex]] << 16) + (xArray[indexes[leftIndex]] & '\uffff') < pivot) {
                leftIndex++;
                continue;
            }
            while (rightIndex > startIndex && pivot < (yArray[indexes[rightIndex]] << 16) + (xArray[indexes[rightIndex]] & '\uffff')) {
                rightIndex--;
            }
            if (leftIndex <= rightIndex) {
                short temp = indexes[leftIndex];
                indexes[leftIndex] = indexes[rightIndex];
                indexes[rightIndex] = temp;
                leftIndex++;
                rightIndex--;
            }
            if (leftIndex > rightIndex) {
                if (startIndex < rightIndex) {
                    sortCellEntries(startIndex, rightIndex, indexes, yArray, xArray);
                }
                if (leftIndex < endIndex) {
                    sortCellEntries(leftIndex, endIndex, indexes, yArray, xArray);
                    return;
                }
                return;
            }
        }
    }

    // Buckets every event into 64-pixel grid cells; each cell's entries are sorted by y, then x.
    private static void buildCellGrid() {
        lastCellX = -1;
        keyRepeat = -1;
        // Round up to whole 64-pixel cells at 16 pixels per tile; a map 100 tiles wide gives 1600
        // pixels and 25 columns.
        gridCols2 = (mapWidth * 16 + 64 - 1) / 64;
        gridRows2 = (mapHeight * 16 + 64 - 1) / 64;
        // One extra slot holds the end of the last cell, so every cell's range is cellStarts[c] to
        // cellStarts[c+1].
        cellStarts = new short[gridCols2 * gridRows2 + 1];
        if (eventCount == 0) {
            return;
        }
        int cellEntryIndex = 0;
        short[] cellHeads = new short[gridCols2 * gridRows2];
        int[] bounds = new int[4];
        int linkCount = 0;
        for (short flags = 0; flags < eventCount; flags = (short) (flags + 1)) {
            if (eventSheet[flags] >= 0) {
                sprites[eventSheet[flags]].getFrameBounds(bounds, eventIndex[flags], eventX[flags], eventY[flags], 0);
            } else {
                extraSprites[eventIndex[flags]].getBounds();
            }
            int startX = bounds[0] / 64;
            int startY = bounds[1] / 64;
            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            int endX = bounds[2] / 64;
            int endY = bounds[3] / 64;
            if (endX >= gridCols2) {
                endX = gridCols2 - 1;
            }
            if (endY >= gridRows2) {
                endY = gridRows2 - 1;
            }
            if (endX < startX) {
                if (eventSheet[flags] >= 0) {
                }
            } else {
                linkCount += (endX - startX + 1) * (endY - startY + 1);
            }
        }
        // Each link takes two shorts, the event index and the next link, and position 0 is
        // reserved as the end-of-list marker, which is why writing starts at 1.
        short[] cellLinks = new short[linkCount * 2 + 100];
        short linkWriter = 1;
        long p = System.currentTimeMillis();
        int entryTotal = 0;
        for (short flags = 0; flags < eventCount; flags = (short) (flags + 1)) {
            int startX;
            int startY;
            int endX;
            int endY;
            if (eventSheet[flags] >= 0) {
                sprites[eventSheet[flags]].getFrameBounds(bounds, eventIndex[flags], eventX[flags], eventY[flags], 0);
                startX = bounds[0] / 64;
                startY = bounds[1] / 64;
                endX = bounds[2] / 64;
                endY = bounds[3] / 64;
            } else {
                int[] b2 = extraSprites[eventIndex[flags]].getBounds();
                // Actor bounds are 8.8 fixed point, so they are shifted to pixels before being
                // divided into cells.
                startX = b2[0] >> 8;
                startY = b2[1] >> 8;
                endX = b2[2] >> 8;
                endY = b2[3] >> 8;
                startX /= 64;
                startY /= 64;
                endX /= 64;
                endY /= 64;
            }
            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            if (endX >= gridCols2) {
                endX = gridCols2 - 1;
            }
            if (endY >= gridRows2) {
                endY = gridRows2 - 1;
            }
            if (endX < startX) {
                if (eventSheet[flags] >= 0) {
                }
            } else {
                for (int yIndex = startY; yIndex <= endY; yIndex++) {
                    // Cell and link positions are held in shorts, so the grid and the link storage
                    // must stay under 32768 entries.
                    short cellIndex = (short) (startX + yIndex * gridCols2);
                    for (int xIndex = startX; xIndex <= endX; xIndex++) {
                        cellLinks[linkWriter] = flags;
                        cellLinks[linkWriter + 1] = cellHeads[cellIndex];
                        // New links are pushed at the head, which reverses order inside a cell;
                        // the sort that follows restores y-then-x order.
                        cellHeads[cellIndex] = linkWriter;
                        linkWriter = (short) (linkWriter + 2);
                        entryTotal++;
                        cellIndex = (short) (cellIndex + 1);
                    }
                }
            }
        }
        long p2 = System.currentTimeMillis();
        long entryIndex = 0;

        short entryCount = 0;
        short cellIndex = 0;
        cellEntries = new short[entryTotal];
        for (int yIndex = 0; yIndex < gridRows2; yIndex++) {
            for (int xIndex = 0; xIndex < gridCols2; xIndex++) {
                cellStarts[cellIndex] = entryCount;
                for (short link = cellHeads[cellIndex]; link != 0; link = cellLinks[link + 1]) {
                    cellEntries[entryCount++] = cellLinks[link];
                }
                sortCellEntries(cellStarts[cellIndex], entryCount - 1, cellEntries, eventY, eventX);
                cellIndex++;
            }
        }
        long p3 = System.currentTimeMillis();
        cellStarts[cellIndex] = entryCount;
        for (int index2 = 0; index2 < 3; index2++) {
            cellCounts[index2] = 0;
        }
        // 368 matches the eventCount cap in addEvent and addSolid.
        for (int index2 = 0; index2 < 368; index2++) {
            occupied[index2] = false;
        }
    }

    /**
     * flags selects one of the three layer lists in cellLists/cellCounts. countX and countY are
     * inclusive, so countX=0 still scans one column.
     */
    private static void fillCellList(int flags, int startX, int startY, int countX, int countY) {
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        // Clamps the last column to gridCols2 - 1; with 25 columns, startX 20 and countX 10 it
        // becomes 4, scanning columns 20 to 24.
        if (startX + countX >= gridCols2) {
            countX = gridCols2 - startX - 1;
        }
        if (startY + countY >= gridRows2) {
            countY = gridRows2 - startY - 1;
        }
        short[] cells = cellLists[flags];
        // Marks from this layer's previous list are cleared first; occupied keeps an event that
        // spans several cells from being listed twice. An event has one flags value, so clearing
        // one layer never unmarks another layer's events.
        for (int index = 0; index < cellCounts[flags]; index++) {
            occupied[cells[index]] = false;
        }
        int cellCount = 0;
        for (int yIndex = 0; yIndex <= countY; yIndex++) {
            int xIndex = startX + (startY + yIndex) * gridCols2;
            for (int index = 0; index <= countX; index++) {
                short start = cellStarts[xIndex];
                short end = cellStarts[xIndex + 1];
                for (int index2 = start; index2 < end; index2++) {
                    short eventIndex = cellEntries[index2];
                    if (eventFlags[eventIndex] == flags && !occupied[eventIndex]) {
                        occupied[eventIndex] = true;
                        cells[cellCount++] = eventIndex;
                    }
                }
                xIndex++;
            }
        }
        cellCounts[flags] = cellCount;
        sortCellEntries(0, cellCounts[flags] - 1, cells, eventY, eventX);
    }

    private static void drawEvent(Graphics graphics, int index) {
        int drawX = (camera.posX >> 8) + eventX[index] + clipX2;
        int drawY = (camera.posY >> 8) + eventY[index] + clipY2;
        if (eventSheet[index] >= 0) {
            sprites[eventSheet[index]].drawFrame(graphics, eventIndex[index], drawX, drawY, 0);
        } else {
            Actor ap;
            // Only solids on layers above 2 are drawn here, so kind 2 solids are skipped.
            if ((ap = extraSprites[eventIndex[index]]).drawLayer > 2) {
                ap.draw(graphics);
            }
        }
        // The prompt above sheet 8 frame 60 shows while the player is within 32 pixels
        // horizontally and 24 vertically, switching frame every 4 ticks.
        if (eventSheet[index] == 8 && eventIndex[index] == 60 && Math.abs(eventX[index] - (player.posX >> 8)) < 32 && Math.abs(eventY[index] - (player.posY >> 8)) < 24) {
            int frame = frameTick / 4 % 2;
            sprites[6].drawAnim(graphics, 1, frame, drawX, drawY - 48, 0);
        }
    }

    /**
     * Little-endian: 0x1234 is stored as 0x34 then 0x12. Returns the offset just past the written
     * bytes.
     */
    public static int writeShort(byte[] data, int offset, short value) {
        data[offset++] = (byte) (value & 255);
        data[offset++] = (byte) (value >>> 8 & 255);
        return offset;
    }

    public static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 255);
        data[offset++] = (byte) (value >>> 8 & 255);
        data[offset++] = (byte) (value >>> 16 & 255);
        data[offset++] = (byte) (value >>> 24 & 255);
        return offset;
    }

    /**
     * A null array is written as length 0 with no bytes.
     */
    private static int writeBytes(byte[] data, int offset, byte[] value) {
        if (value == null) {
            return writeShort(data, offset, (short) 0);
        }
        int length = value.length;
        int current = writeShort(data, offset, (short) length);
        System.arraycopy(value, 0, data, current, length);
        return current + length;
    }

    /**
     * Low byte first; the result is sign-extended, so 0xFF 0xFF reads back as -1.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset++] & 255) | ((data[offset] & 255) << 8));
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset++] & 255) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 16) | ((data[offset] & 255) << 24);
    }

    private static byte[] readBytes(byte[] data, int offset) {
        short length = readShort(data, offset);
        offset += 2;
        if (length == 0) {
            return null;
        }
        byte[] value = new byte[length];
        System.arraycopy(data, offset, value, 0, length);
        return value;
    }

    /**
     * Save layout: version byte 2, bestStage as one byte, 128 little-endian shorts from
     * glyphWidths, difficultyByte, then only when difficultyByte is not -1 the four frame buffers,
     * each as a 2-byte length followed by its bytes. Only the first record in the store is ever
     * read or overwritten, and any exception is swallowed.
     */
    private static void saveOrLoadRecord(boolean save) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (save) {
                // The 256 covers the 128 two-byte shorts and the 1 covers difficultyByte; each
                // buffer below adds 2 for its length prefix even when it is null.
                int size = saveBaseSize + 256 + 1;
                if (difficultyByte != -1) {
                    size += 2;
                    if (frameBufA != null) {
                        size += frameBufA.length;
                    }
                    size += 2;
                    if (frameBufB != null) {
                        size += frameBufB.length;
                    }
                    size += 2;
                    if (frameBufC != null) {
                        size += frameBufC.length;
                    }
                    size += 2;
                    if (frameBufD != null) {
                        size += frameBufD.length;
                    }
                }
                byte[] buf = new byte[size];
                int off = 0 + 1;
                buf[0] = 2;
                int off2 = off + 1;
                buf[off] = (byte) bestStage;
                for (int i = 0; i < 128; i++) {
                    off2 = writeShort(buf, off2, glyphWidths[i]);
                }
                int off3 = off2 + 1;
                buf[off2] = difficultyByte;
                if (difficultyByte != -1) {
                    off3 = writeBytes(buf, off3, frameBufA);
                    off3 = writeBytes(buf, off3, frameBufB);
                    off3 = writeBytes(buf, off3, frameBufC);
                    writeBytes(buf, off3, frameBufD);
                }
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), buf, 0, buf.length);
                } else {
                    rs.addRecord(buf, 0, buf.length);
                }
            } else {
                // isTestBuild ends up true when there is no record or when parsing finishes; an
                // exception partway through a record leaves it false.
                isTestBuild = true;
                if (re.hasNextElement()) {
                    isTestBuild = false;
                    byte[] buf2 = rs.getRecord(re.nextRecordId());
                    int off4 = 0 + 1;
                    int version = buf2[0];
                    if (version == 2) {
                        int off5 = off4 + 1;
                        bestStage = buf2[off4];
                        for (int i2 = 0; i2 < 128; i2++) {
                            glyphWidths[i2] = readShort(buf2, off5);
                            off5 += 2;
                        }
                        int off6 = off5 + 1;
                        difficultyByte = buf2[off5];
                        if (difficultyByte != -1) {
                            // A buffer saved as null or as an empty array both come back as null,
                            // so the offset only advances past the 2-byte length.
                            frameBufA = readBytes(buf2, off6);
                            int off7 = off6 + 2;
                            if (frameBufA != null) {
                                off7 += frameBufA.length;
                            }
                            frameBufB = readBytes(buf2, off7);
                            int off8 = off7 + 2;
                            if (frameBufB != null) {
                                off8 += frameBufB.length;
                            }
                            frameBufC = readBytes(buf2, off8);
                            int off9 = off8 + 2;
                            if (frameBufC != null) {
                                off9 += frameBufC.length;
                            }
                            frameBufD = readBytes(buf2, off9);
                        }
                    }
                    isTestBuild = true;
                }
            }
            re.destroy();
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e2) {
        }
    }

    private static void resetLevel() {
        resetSlots();
        currentGroup = 0;
        loadTileFlags();
        clearTables();
    }

    /**
     * Two passes: the first only measures through a 256-byte scratch buffer, so one actor's state
     * must fit in 256 bytes and writeState must return the same length both times. Actors are
     * written before bullets, the same order applyActorData searches them in.
     */
    private static byte[] serializeActors() {
        int totalSize = 0;
        byte[] tmpBuf = new byte[256];
        for (int i = 0; i < actorCount; i++) {
            totalSize += actorList[i].writeState(tmpBuf, 0);
        }
        for (int i2 = 0; i2 < effectCount; i2++) {
            totalSize += bulletActors[i2].writeState(tmpBuf, 0);
        }
        byte[] buf = new byte[totalSize];
        int off = 0;
        for (int i3 = 0; i3 < actorCount; i3++) {
            off += actorList[i3].writeState(buf, off);
        }
        for (int i4 = 0; i4 < effectCount; i4++) {
            off += bulletActors[i4].writeState(buf, off);
        }
        return buf;
    }

    /**
     * Each entry is a 2-byte id, a 1-byte archetype and then the actor's own state bytes. Actor
     * types are negated first to mark them unseen; matched actors are flipped back and any still
     * negative become type 0 at the end, so this relies on live actor types being positive.
     */
    private static void applyActorData(byte[] data) {
        if (data == null) {
            return;
        }
        int offset = 0;
        for (int i = 0; i < actorCount; i++) {
            actorList[i].type = (byte) (-actorList[i].type);
        }
        while (offset < data.length) {
            short identifier = readShort(data, offset);
            int offset2 = offset + 2;
            byte archetype = data[offset2];
            offset = offset2
            + 1;
            boolean found = false;
            for (int i2 = 0; i2 < actorCount; i2++) {
                if (actorList[i2].id == identifier) {
                    actorList[i2].type = (byte) (-actorList[i2].type);
                    offset += actorList[i2].readState(data, offset);
                    found = true;
                    // Jumping the counter to actorCount ends the search at the first matching id.
                    i2 = actorCount;
                }
            }
            if (!found) {
                for (int i3 = 0; i3 < effectCount; i3++) {
                    if (bulletActors[i3].id == identifier) {
                        offset += bulletActors[i3].readState(data, offset);
                        found = true;
                        i3 = effectCount;
                    }
                }
            }
            // An unknown id still needs its state bytes consumed to keep the offset aligned, so a
            // throwaway Actor reads them and is then dropped.
            if (!found) {
                Actor sp = new Actor(archetype, new int[10], 6, 0, 0, -1);
                offset += sp.readState(data, offset);
            }
        }
        for (int i4 = 0; i4 < actorCount; i4++) {
            if (actorList[i4].type < 0) {
                actorList[i4].type = 0;
            }
        }
    }

    private static byte[] buildMapBytes() {
        byte[] dat = new byte[mapSize];
        // One byte per tile, so tile types above 255 are truncated.
        for (int i = 0; i < mapSize; i++) {
            dat[i] = (byte) tileTypeOf(i);
        }
        return dat;
    }
}
