import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final byte[] emptyBytes = new byte[0];
    public static final byte[] cellSpec = {
        6, 1, 7, 1, 8,
        1, 10, 1, 9, 1,
        11, 2, 13, 2, 14,
        2, 12, 3, 15, 1,
        16, 3, 17, 3, 5, 2,
        0, 1, 2, 3, 3, 4,
        4, 2, 1, 3
    };
    public static final int emptyCount = emptyBytes.length;

    public static int redrawFlags;
    public static Sprite[] sprites;
    public static Sprite dialogPanel;
    public static Sprite smallFont;
    public static int canvasState;
    public static boolean canResume;
    public static String loadingText;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int frameTick;
    public static int stage;
    public static int auxState;
    public static int auxTimer;
    public static int auxIndex;
    public static int auxCount;
    public static int auxValue;
    public static int[][] intTables = new int[8][];
    public static int offsetX;
    public static int offsetY;
    public static int originX = 0;
    public static int originY = 0;
    public static int menuFocus = -1;
    public static int auxMode;
    public static final int[] palette = {12874550, 14059314, 14917950, 15184732, 15385736, 15850940, 16777215, 16777215};
    public static int[] itemCounts = new int[6];
    public static int selectedSlot = -1;
    public static final int[] keyMap;
    public static int cycle;
    public static int count;
    public static byte[] ids;
    public static byte[] states;
    public static byte[] kinds;
    public static short[] tileIds;
    public static byte[] sources;
    public static short[] cellQueue;
    public static byte[] levels;
    public static short[] extras;
    public static int cameraX;
    public static byte[] kindList;
    public static short[][][] tileFlags;
    public static int activeStage;
    public static int hitCount;
    public static int deathCount;
    public static int bonusTimer;
    public static byte[][] levelBlobs;
    public static int killCount;
    public static int bonus;
    public static int bossHealth;
    public static int ammo;
    public static int coins;
    public static int keys;
    public static int levelTime;
    public static int goldCount;
    public static int auxLimit;
    public static boolean[] visited;
    public static Actor[] actors;
    public static int animStep;
    public static int hudSlot;
    public static short[] eventQueue;
    public static short[] eventArgs;
    public static short currentTarget;
    public static int targetState;
    public static Actor cursorSprite;
    public static int gameState;
    public static int introTimer2;
    public static int difficulty;
    public static Actor player;
    public static int bgColor;
    public static int currentGroup;
    public static int clipY2;
    public static int clipH;
    public static int mapWidth;
    public static Actor[] actorList;
    public static int actorCount;
    public static Actor[] bulletActors;
    public static int effectCount;
    public static Actor[] hazardList;
    public static int hazardCount;
    public static boolean introDone;
    public static int keyState;
    public static int archiveCount;

    private static void drawBackdrop(Graphics graphics, int index, boolean showSprites) {
        // Each step of index shifts the backdrop up 20 rows. bottom - top is always 320.
        int top = 0 - index * 20;
        int bottom = 320 + top;
        // vertical gradient between consecutive palette entries, mirrored at top and bottom
        for (int i = 0; i < 7; i++) {
            int colorA = palette[i];
            int rA = (colorA & 0xff0000) >> 16;
            int gA = (colorA & 0xff00) >> 8;
            int bA = colorA & 0xff;
            int colorB = palette[i + 1];
            int rB = (colorB & 0xff0000) >> 16;
            int gB = (colorB & 0xff00) >> 8;
            int bB = colorB & 0xff;
            int y = i * 20;
            for (int step = 0; step < 20; step++) {
                int r = (rA * (20 - step) + rB * step) / 20;
                int g = (gA * (20 - step) + gB * step) / 20;
                int b = (bA * (20 - step) + bB * step) / 20;
                graphics.setColor((r << 16) | (g << 8) | b);
                graphics.fillRect(0, top + y, 240, 1);
                graphics.fillRect(0, (bottom - y) - 1, 240, 1);
                y++;
            }
        }
        if (top > 0) {
            graphics.setColor(palette[0]);
            graphics.fillRect(0, 0, 240, top);
        }
        // When shifted up, rows below the mirrored gradient get palette[0]. Index 2 gives bottom
        // 280 and fills rows 280..319.
        if (bottom < 320) {
            graphics.setColor(palette[0]);
            graphics.fillRect(0, bottom, 240, 320 - bottom);
        }
        // This strip is always 40 rows of palette[7], since bottom - top is 320 and the two
        // gradients take 140 rows each.
        if ((bottom - top) - 280 > 0) {
            graphics.setColor(palette[7]);
            graphics.fillRect(0, top + 140, 240, (bottom - top) - 280);
        }
        smallFont.setVariant(0);
        smallFont.drawText(graphics, getText(46), 120, 303, 17);
        if (showSprites) {
            // Sprite 34 may be absent. Sprite 33 is always drawn, framed by one-pixel lines just
            // above it and 83 rows lower.
            if (sprites[34] != null) {
                sprites[34].draw(graphics, 0, 120, 60 - index * 30, 0);
            }
            sprites[33].draw(graphics, 0, 120, 119 - index * 20, 0);
            graphics.setColor(palette[0]);
            graphics.fillRect(0, (119 - index * 20) - 1, 240, 1);
            graphics.fillRect(0, 119 - index * 20 + 83, 240, 1);
        }
    }

    private static void drawProgressBar(Graphics graphics, int y, int current, int total) {
        if (current < 0) {
            return;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(39, y - 1, 162, 6);
        graphics.setColor(-12550000);
        graphics.drawRect(38, y - 2, 163, 7);
        // Example: current 7 of 21 gives 53 pixels. Values past total clamp to the full 160, and a
        // negative current draws nothing.
        int width = 160 * current / total;
        if (width > 160) {
            width = 160;
        }
        graphics.setColor(-1);
        graphics.fillRect(40, y, width, 4);
    }

    private static void drawLoading(Graphics graphics) {
        if (stage < 0) {
            return;
        }
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backBuffer, 0, 0, 20);
        drawProgressBar(graphics, 300, menuFocus, 21);
        // With menuFocus -2 the message blinks, showing for 5 of every 10 ticks.
        if (menuFocus == -2 && frameTick % 10 < 5) {
            dialogPanel.setVariant(0);
            dialogPanel.drawText(getText(41), 110, 261, 3);
        }
    }

    private static void drawSplash(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    private static void updateStage() {
        if (stage == 0) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
            Sprite.flush(screenGraphics);
            // Sprite 32 is rendered once and then dropped so its memory can be reclaimed.
            sprites[32].render(0, 120, 160, 0);
            sprites[32] = null;
            System.gc();
        }
        if (stage == 40) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            smallFont.setVariant(0);
            smallFont.mode = 4;
            byte[] data = getText(45);
            short[] offsets = smallFont.parseOffsets(data, 238);
            smallFont.drawText(data, offsets, 120, 160, 0, -1, 3);
        }
        if (stage != 100) {
            return;
        }
        startTransition(27, 29, 28);
        introDone = false;
    }

    private static boolean isAllowedId(int id) {
        if (emptyCount < 0) {
            return false;
        }
        // emptyBytes is empty, so every id is allowed.
        for (int i = 0; i < emptyCount; i++) {
            if (id == emptyBytes[i]) {
                return false;
            }
        }
        return true;
    }

    private static void resetSlots() {
        selectedSlot = -1;
        for (int i = 0; i < 6; i++) {
            itemCounts[i] = 0;
        }
    }

    public static void activateSlot(int slot, boolean notify) {
        // Slots 3 and 5 stack. Any other slot is gained once, and repeat calls are ignored.
        if (itemCounts[slot] > 0 && slot != 5 && slot != 3) {
            return;
        }
        itemCounts[slot]++;
        if (notify) {
            recordMessage(keyMap[slot]);
        }
        switch (slot) {
            case 1:
                selectedSlot = slot;
                redrawFlags |= 4;
                if (notify) {
                    loadMessage(60, 20, 9, true);
                    return;
                }
                return;
            case 2:
                selectedSlot = slot;
                redrawFlags |= 4;
                if (notify) {
                    loadMessage(62, 20, 10, true);
                    return;
                }
                return;
            case 3:
                selectedSlot = slot;
                return;
            case 4:
                loadMessage(59, 20, 65, false);
                return;
            case 5:
                // Slot 5 counts toward 3. The third activation shows "3/3" and starts level 0.
                byte[] text = concatStringSuffix(getText(57), " " + itemCounts[slot] + "/" + 3);
                showMessage(text, 20, 12, true);
                if (itemCounts[slot] == 3) {
                    startLevel(0);
                    return;
                }
                return;
            default:
        }
    }

    private static int nextActiveSlot() {
        // Only slots 0..3 are searched, starting after the selected one and checking it last, with
        // -1 when all are empty. Example: selected 2 with only slot 1 filled checks 3, 0, then 1.
        int start = selectedSlot != -1 ? selectedSlot : 0;
        int slot = start;
        do {
            slot++;
            if (slot >= 4) {
                slot = 0;
            }
            if (itemCounts[slot] > 0) {
                return slot;
            }
        } while (slot != start);
        return -1;
    }

    public static void consumeSlot(int slot, int amount) {
        redrawFlags |= 4;
        itemCounts[slot] -= amount;
        // Counts clamp at 0. Emptying the selected slot moves the selection to the next filled
        // one.
        if (itemCounts[slot] <= 0) {
            itemCounts[slot] = 0;
            if (slot == selectedSlot) {
                selectedSlot = nextActiveSlot();
            }
        }
    }

    private static void addKind(byte kind) {
        // cameraX counts kindList entries. Kinds are kept unique and capped at 50.
        for (int i = 0; i < cameraX; i++) {
            if (kindList[i] == kind) {
                return;
            }
        }
        if (cameraX >= 50) {
            return;
        }
        kindList[cameraX++] = kind;
    }

    private static void clearTables() {
        for (int i = 0; i < 50; i++) {
            ids[i] = 0;
            states[i] = 0;
            kinds[i] = 0;
            tileIds[i] = 0;
            sources[i] = 0;
            cellQueue[i] = 0;
            levels[i] = 0;
            extras[i] = 0;
            kindList[i] = 0;
        }
        cycle = -1;
        cameraX = 0;
        count = 0;
    }

    public static void removeGroup(int group) {
        // group is a table index, not an id. Removing the current entry also drops the hazards and
        // the target.
        if (cycle == group) {
            for (int i = 0; i < hazardCount; i++) {
                hazardList[i] = null;
            }
            hazardCount = 0;
            disableTarget();
            cycle = -1;
        }
        // Ids below 100 move currentGroup to the following group.
        if (ids[group] < 100) {
            currentGroup = ids[group] + 1;
        }
        redrawFlags |= 2;
        // The entry stays in the table with state 2, so addEntry still rejects its id.
        states[group] = 2;
    }

    public static void addEntry(byte id, byte kind, short tile, byte source, short cell, byte level, short extra) {
        if (count >= 50) {
            return;
        }
        // currentGroup follows the id even when the entry then turns out to be a duplicate and is
        // ignored.
        if (id < 100) {
            currentGroup = id;
        }
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                return;
            }
        }
        // Ids in the table are unique, with at most 50 entries. A new entry becomes the current
        // one (cycle) and the target.
        ids[count] = id;
        states[count] = 1;
        kinds[count] = kind;
        tileIds[count] = tile;
        sources[count] = source;
        cellQueue[count] = cell;
        levels[count] = level;
        extras[count] = extra;
        cycle = count;
        setTarget(findActor(cycle), 0, 0);
        count++;
        redrawFlags |= 2;
    }

    public static Actor findActor(int index) {
        if (index == -1) {
            return null;
        }
        // Only kinds 3, 4 and 5 resolve to an actor, and only when the entry's source equals
        // difficulty. cellQueue holds the actor id.
        switch (kinds[index]) {
            case 3:
            case 5:
                if (sources[index] != difficulty) {
                    return null;
                }
                for (int i = 0; i < actorCount; i++) {
                    if (actorList[i].id == cellQueue[index]) {
                        return actorList[i];
                    }
                }
                for (int i = 0; i < effectCount; i++) {
                    if (bulletActors[i].id == cellQueue[index]) {
                        return bulletActors[i];
                    }
                }
                break;
            case 4:
                if (sources[index] != difficulty) {
                    return null;
                }
                for (int i = 0; i < actorCount; i++) {
                    if (actorList[i].id != cellQueue[index]) {
                        continue;
                    }
                    // For kind 4, a kind-50 actor on the same tile whose state is neither 5 nor 6
                    // is returned in place of the matched actor.
                    for (int j = 0; j < actorCount; j++) {
                        if (actorList[j] != null && actorList[j].kind == 50 && actorList[j].state != 5 && actorList[j].state != 6 && Actor.sameTile(actorList[j].getTile(), actorList[i].getTile())) {
                            return actorList[j];
                        }
                    }
                    return actorList[i];
                }
                break;
        }
        return null;
    }

    private static void loadTileFlags() {
        loadArchive("/d11", true);
        // A slot list holds at most 1024 entries, and slot numbers must be below 25.
        short[] buffer = new short[1024];
        // The last archive entry is never read. Only records whose kind short is 0 build a table,
        // stored under their tile short.
        for (int page = 0; page < archiveCount - 1; page++) {
            byte[] data = readEntry(page);
            int pos = 0;
            int bufLen = 0;
            short current = -1;
            pos++;
            short kind = readShort(data, pos);
            pos += 2;
            if (kind != 0) {
                continue;
            }
            short tile = readShort(data, pos);
            pos += 2;
            tileFlags[tile] = new short[25][];
            // op 1 starts a new slot list; ops 2 and 3 append entries to it
            while (pos < data.length) {
                pos++;
                short op = readShort(data, pos);
                pos += 2;
                if (op == 1) {
                    short slot = readShort(data, pos);
                    pos += 2;
                    // A slot's list is stored only when the next op 1 or the end of the record
                    // closes it.
                    if (current != -1) {
                        tileFlags[tile][current] = new short[bufLen];
                        System.arraycopy(buffer, 0, tileFlags[tile][current], 0, bufLen);
                        bufLen = 0;
                    }
                    current = slot;
                    continue;
                }
                if (op == 2) {
                    short flag = readShort(data, pos);
                    pos += 2;
                    short value = readShort(data, pos);
                    pos += 2;
                    // Flag bit 1 makes the entry one-shot (4096) and bit 2 aims its event at the
                    // player (8192). The low 12 bits carry the payload, which startAttack masks
                    // with 4095.
                    if ((flag & 1) != 0) {
                        value = (short) (value | 4096);
                    }
                    if ((flag & 2) != 0) {
                        value = (short) (value | 8192);
                    }
                    buffer[bufLen++] = value;
                    continue;
                }
                if (op == 3) {
                    short flag = readShort(data, pos);
                    pos += 2;
                    short value = readShort(data, pos);
                    pos += 2;
                    // Op 3 entries carry 16384, which startAttack treats as a level id to enter
                    // rather than an event. Only flag bit 1 is honoured.
                    short out = (short) (value | 16384);
                    if ((flag & 1) != 0) {
                        out = (short) (out | 4096);
                    }
                    buffer[bufLen++] = out;
                }
            }
            if (current != -1) {
                tileFlags[tile][current] = new short[bufLen];
                System.arraycopy(buffer, 0, tileFlags[tile][current], 0, bufLen);
            }
        }
    }

    public static boolean canTarget(Actor target) {
        if (target.pos < 0) {
            return false;
        }
        // The position must lie within 0..mapWidth * 4096, both ends included.
        if (target.pos > mapWidth * 4096) {
            return false;
        }
        if (tileFlags[currentGroup] == null) {
            return false;
        }
        // cells[2] selects the slot list. The actor is targetable only while some entry is not -1,
        // since startAttack overwrites one-shot entries with -1.
        int group = target.cells[2];
        if (group < 0) {
            return false;
        }
        if (tileFlags[currentGroup][group] == null) {
            return false;
        }
        for (int i = 0; i < tileFlags[currentGroup][group].length; i++) {
            if (tileFlags[currentGroup][group][i] != -1) {
                return true;
            }
        }
        return false;
    }

    private static void updatePageTurn() {
        introTimer2++;
        if (bonus < levelBlobs.length) {
            // A key in this mask while text is still revealing skips to the end. Every line counts
            // as revealed, and each pending code 1 argument gets the same rewrite to 3.
            if ((keyState & 49184) != 0) {
                bonus = levelBlobs.length;
                redrawFlags = 24;
                for (int page = 0; page < bonus; page++) {
                    for (int i = 0; i < levelBlobs[page].length; i++) {
                        if (levelBlobs[page][i] == 1 && (levelBlobs[page][i + 1] & 255) != 255) {
                            levelBlobs[page][i + 1] = 3;
                        }
                    }
                }
                return;
            }
        } else if ((keyState & 49184) != 0) {
            deathCount++;
            redrawFlags = 24;
            loadPageRows();
            if (deathCount >= hitCount) {
                setMode(0);
                redrawFlags = -1;
                resetInput(0);
                return;
            }
        }
        // bossHealth is the first visible line and ammo the number of visible lines. These keys
        // scroll by one line within 0..levelBlobs.length - ammo.
        if ((keyState & 1028) != 0 && bossHealth > 0) {
            bossHealth--;
            redrawFlags = 24;
        }
        if ((keyState & 2304) != 0 && bossHealth + ammo < levelBlobs.length) {
            bossHealth++;
            redrawFlags = 24;
        }
        if (bonus >= levelBlobs.length) {
            return;
        }
        redrawFlags |= 16;
        // The reveal advances one word per call. It steps killCount to the next space (32) or the
        // line end, and rewrites the argument of each code 1 it passes to 3 unless that argument
        // is 255.
        do {
            if (levelBlobs[bonus][killCount] == 1 && (levelBlobs[bonus][killCount + 1] & 255) != 255) {
                levelBlobs[bonus][killCount + 1] = 3;
            }
            killCount++;
            if (killCount >= levelBlobs[bonus].length) {
                killCount = 0;
                bonus++;
                redrawFlags |= 8;
                return;
            }
        } while (levelBlobs[bonus][killCount] != 32);
    }

    private static void loadPageRows() {
        byte[] data = getText(activeStage + deathCount);
        // Missing texts are skipped. If none remain before hitCount, the panel closes to mode 0.
        while (data == null) {
            deathCount++;
            if (deathCount < hitCount) {
                data = getText(activeStage + deathCount);
            } else {
                setMode(0);
                redrawFlags = -1;
                return;
            }
        }
        keys = 56;
        levelTime = 257;
        killCount = 0;
        bonus = 0;
        bossHealth = 0;
        smallFont.mode = 3;
        coins = smallFont.mode + Sprite.lineHeight();
        // coins is the line pitch, and ammo is how many pitches fit in 37. Example: if
        // Sprite.lineHeight() gave 12, coins is 15 and ammo is 2.
        ammo = 37 / coins;
        short[] offsets = smallFont.parseOffsets(data, 173);
        short pages = offsets[0];
        levelBlobs = new byte[pages][];
        // With fewer lines than fit, the block moves down by half the spare space and ammo shrinks
        // to the line count. With coins 15, ammo 2 and one line, levelTime goes from 257 to 264.
        if (ammo > pages) {
            levelTime += ((ammo - pages) * coins) / 2;
            ammo = pages;
        }
        for (int page = 0; page < pages; page++) {
            // offsets[0] holds the line count. Line k runs from line k-1's stored offset to one
            // before its own.
            short start = page > 0 ? offsets[(page - 1) * 2 + 1] : 0;
            int end = offsets[page * 2 + 1] - 1;
            levelBlobs[page] = utf8Slice(data, start, end);
        }
        // carry an open colour code over to the start of the next line
        for (int page = 0; page < pages; page++) {
            int last = 255;
            for (int i = 0; i < levelBlobs[page].length; i++) {
                byte op = levelBlobs[page][i];
                if (op == 1) {
                    i++;
                    // The argument is recorded before a non-255 one is overwritten with 1, so the
                    // code carried to the next line keeps its original value.
                    last = levelBlobs[page][i] & 255;
                    if (last != 255) {
                        levelBlobs[page][i] = 1;
                    }
                }
            }
            // The last line has nothing to carry into. The prefix added here is scanned again when
            // the next line's turn comes.
            if (last != 255 && page < pages - 1) {
                byte[] prefix = new byte[2];
                prefix[0] = 1;
                prefix[1] = (byte) last;
                levelBlobs[page + 1] = concat(prefix, levelBlobs[page + 1]);
            }
        }
    }

    private static void paintFrame(Graphics graphics) {
        // Bits 8 and 16 are set on every call, so the text panel and the partially revealed line
        // are repainted each time, whatever the caller asked for.
        redrawFlags |= 24;
        if (redrawFlags == 0) {
            return;
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= -2;
            drawMapLayer(graphics);
            paintScene(graphics);
            paintSprites(graphics);
            resumeGame();
        }
        if ((redrawFlags & 8) != 0) {
            redrawFlags &= -9;
            graphics.setColor(bgColor);
            graphics.setClip(0, 0, 240, 320);
            // The panel background covers at least the bottom 63 rows from y 257. A lower scene
            // clip makes it start at clipY2 + clipH instead.
            if (63 > 320 - clipY2 - clipH) {
                graphics.fillRect(0, 257, 240, 63);
            } else {
                graphics.fillRect(0, clipY2 + clipH, 240, 320 - clipY2 - clipH);
            }
            if (bonus >= levelBlobs.length) {
                paintSoftKeys(graphics, 37, 38);
            }
            // Scroll arrows appear only when there are more lines than fit.
            if (ammo < levelBlobs.length) {
                if (bossHealth > 0) {
                    sprites[6].draw(graphics, 60, keys + 86, levelTime + 1, 0);
                }
                if (bossHealth + ammo < levelBlobs.length) {
                    sprites[6].draw(graphics, 61, keys + 86, (levelTime + 63) - 2, 0);
                }
            }
            // A bonusTimer of 0 or more is a frame of sprite 3. -2 and -1 pick other art, and the
            // art for -1 depends on difficulty 16.
            if (bonusTimer >= 0) {
                sprites[3].draw(graphics, bonusTimer, 0, 320, 0);
            } else if (bonusTimer == -2) {
                sprites[4].setVariant(1);
                sprites[4].draw(graphics, 0, 0, 320, 0);
            } else if (bonusTimer == -1) {
                if (difficulty == 16) {
                    sprites[3].draw(graphics, 1, 0, 320, 0);
                } else {
                    sprites[4].setVariant(0);
                    sprites[4].draw(graphics, 0, 0, 320, 0);
                }
            }
            int y = levelTime + 13;
            for (int index = bossHealth; index < bossHealth + ammo; index++) {
                byte[] blob = levelBlobs[index];
                // Lines already passed by the reveal use variant 0, and the rest use variant 1.
                // Bit 16 then overdraws the current line's revealed part in variant 0.
                if (bonus > index) {
                    smallFont.setVariant(0);
                    smallFont.drawText(graphics, blob, keys, y, 20);
                } else {
                    smallFont.setVariant(1);
                    smallFont.drawText(graphics, blob, keys, y, 20);
                }
                y += coins;
            }
        }
        if ((redrawFlags & 16) != 0) {
            redrawFlags &= -17;
            // Nothing is drawn when the revealing line is scrolled out of view. Example: levelTime
            // 257, coins 15, bossHealth 0 and bonus 1 place it at y 285.
            if (bonus < bossHealth || bonus >= bossHealth + ammo) {
                return;
            }
            int y = levelTime + 13 + ((bonus - bossHealth) * coins);
            smallFont.setVariant(0);
            smallFont.drawText(graphics, utf8Slice(levelBlobs[bonus], 0, killCount - 1), keys, y, 20);
        }
    }

    public static void startAttack(Actor target) {
        animStep = 0;
        hudSlot = 0;
        goldCount = -1;
        int group = target.cells[2];
        for (int i = 0; i < tileFlags[currentGroup][group].length; i++) {
            if (tileFlags[currentGroup][group][i] == -1) {
                continue;
            }
            short flag = tileFlags[currentGroup][group][i];
            // One-shot entries are cleared to -1 here, so later attacks and canTarget skip them.
            if ((flag & 4096) != 0) {
                tileFlags[currentGroup][group][i] = -1;
            }
            // A 16384 entry only records a level id to enter after the events. If several exist,
            // the last one wins.
            if ((flag & 16384) != 0) {
                goldCount = flag & 4095;
            } else {
                if ((flag & 8192) != 0) {
                    eventQueue[animStep] = player.id;
                } else {
                    eventQueue[animStep] = target.id;
                }
                eventArgs[animStep] = (short) (flag & 4095);
                animStep++;
            }
        }
        // Kind 5 entries bound to this target under the current difficulty are completed by the
        // attack.
        for (int i = 0; i < count; i++) {
            if (states[i] == 1 && kinds[i] == 5 && sources[i] == difficulty && cellQueue[i] == target.id) {
                removeGroup(i);
            }
        }
        // With no events the level switch happens at once. Otherwise mode 112 plays them, and
        // advanceAttack enters the level at the end.
        if (animStep == 0) {
            setMode(0);
            if (goldCount != -1) {
                enterLevelById(goldCount);
            }
            goldCount = -1;
        } else {
            setPendingMode(112);
            setupTarget();
        }
        redrawFlags = -1;
    }

    private static void advanceAttack() {
        if (hudSlot < animStep) {
            if (activeStage == -1) {
                setupTarget();
            }
            updatePageTurn();
            // When the current event's text leaves mode 112, move to the next queued event and
            // reopen mode 112.
            if (gameState != 112) {
                activeStage = -1;
                hudSlot++;
                setMode(112);
                setupTarget();
            }
        }
        if (hudSlot >= animStep) {
            setMode(0);
            if (goldCount != -1) {
                enterLevelById(goldCount);
            }
            goldCount = -1;
        }
    }

    private static void paintGame2(Graphics graphics) {
        if ((redrawFlags & 1) != 0) {
            drawMapLayer(graphics);
            paintScene(graphics);
            for (int i = 0; i < actorCount; i++) {
                if (currentTarget != -1 && actorList[i].id == currentTarget) {
                    actorList[i].drawFrame(graphics, 6);
                }
            }
            paintSprites(graphics);
            resumeGame();
        }
        // Bit 1 is cleared before paintFrame so the scene drawn here, with the target highlight,
        // is not painted again by paintFrame's own bit-1 path.
        redrawFlags &= -2;
        paintFrame(graphics);
    }
}
