import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final byte[] cellSpec = {
        6, 1, 7, 1, 8, 1, 10, 1, 9, 1, 11, 2, 13, 2, 14, 2, 12, 3, 15, 1, 16, 3, 17, 3, 5, 2, 0, 1, 2, 3, 3, 4, 4, 2, 1, 3
    };
    public static int redrawFlags;
    public static int dirty;
    public static Sprite[] sprites;
    public static Sprite dialogPanel;
    public static Sprite smallFont;
    public static int counter;
    private static String versionKey = "MIDlet-Version";
    public static boolean running = true;
    public static boolean paused = false;
    public static boolean active = false;
    public static boolean inputLocked3;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static int frameTick;
    public static int stage;
    public static int[] keyCodeTable = {38, 70, 71, 72, 73, 74, 75, 76, 34, 35};
    public static int counter2;
    public static byte[] menuOffsets = new byte[40];
    public static int menuCursor;
    public static int columnCount;
    public static int cellSize;
    public static int combo = 0;
    public static int lastState = -1;
    public static int sceneOffset;
    public static Image backgroundImage = null;
    public static final int[] keyMap;
    public static int cycle;
    public static int introPhase;
    public static int introStep;
    public static byte[] saveData;
    public static int[] paletteTable;
    public static Actor[] actors;
    public static int bulletCount;
    public static int bulletTimer;
    public static int bossPhase;
    public static int animStep;
    public static int hudSlot;
    public static int cameraY;
    public static int playerX;
    public static int actionCooldown;
    public static byte[] soundData;
    public static int cursorY2;
    public static Actor activeEntity;
    public static byte cameraMode;
    public static int inputX;
    public static int inputY;
    public static int camLimitX;
    public static Actor cursorSprite;
    public static int gameState;
    public static int pendingAction;
    public static int bestStage;
    public static int difficulty;
    public static int currentDir;
    public static Actor player;
    public static int cursorX;
    public static int creditsTextId;
    public static int fadeOutWait;
    public static int fadeMode;
    public static int fadeTimer;
    public static int buttonIndex;
    public static int buttonTimer;
    public static int energy;
    public static byte[] hintText;
    public static int lastMenuItem;
    public static boolean mapDirty;
    public static int bannerAlpha;
    public static byte[][][] frameTiles;
    public static final int[] frameOffsets;
    public static final int[] frameRegions;
    public static final int[] frameSizes;
    public static int currentBank;
    public static byte[] tileIds2;
    public static byte[] dialogTextB;
    public static byte[] dialogTextC;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static boolean needsReload;
    public static int savedX;
    public static int savedY;
    public static int entryDirection;
    public static boolean flashOn;
    public static boolean resumePending;
    public static boolean blinkOn2;
    public static boolean blinkPhase;
    public static byte[] blinkData;
    public static byte[] pressData;
    public static long seed2;
    public static int bestIndex;
    public static boolean forceMessage;
    public static boolean[] keyHeld;
    public static boolean hasBonusScript;
    public static Actor[] actorList;
    public static int actorCount;
    public static byte difficultyByte;
    public static int keyState;

    /**
     * Checks if a target is within the line of fire of an actor.
     *
     * @param owner the actor firing
     * @param target the target actor
     * @param direction the fire direction (0=up,1=down,2=left,3=right)
     * @param radius the hit radius
     * @return true if the target is in the line of fire
     */
    public static boolean isInFireLine(Actor owner, Actor target, int direction, int radius) {
        boolean isInFireLine = false;
        // Positions are fixed point with 8 fractional bits, so 4096 is 16 pixels, and radius is
        // shifted into the same units.
        int xDist = Math.abs(owner.posX - target.posX);
        int yDist = Math.abs(owner.posY - target.posY);
        int radMax = radius << 8;

        // A target within 16 pixels on both axes counts as hit in any direction, including
        // direction values outside 0 to 3.
        if (xDist < 4096 && yDist < 4096) {
            isInFireLine = true;
        } else {
            switch (direction) {
                case 0:
                    // The target must lie ahead on the axis, nearer that axis than the other (a
                    // 45-degree cone), and within radius pixels along it. For example, radius 100
                    // allows up to 25600 units.
                    if (target.posY < owner.posY
                            && owner.posY - target.posY > xDist && yDist < radMax) {
                        isInFireLine = true;
                    }

                    break;
                case 1:
                    if (target.posY > owner.posY
                            && target.posY - owner.posY > xDist && yDist < radMax) {
                        isInFireLine = true;
                    }

                    break;
                case 2:
                    if (target.posX < owner.posX
                            && owner.posX - target.posX > yDist && xDist < radMax) {
                        isInFireLine = true;
                    }

                    break;
                case 3:
                    if (target.posX > owner.posX
                            && target.posX - owner.posX > yDist && xDist < radMax) {
                        isInFireLine = true;
                    }
            }
        }

        return isInFireLine;
    }

    /**
     * Returns whether an object can aim at the player.
     *
     * @param actor the object.
     * @return whether the player is targetable.
     */
    private static boolean isThreatening(Actor actor) {
        if (actor == null) {
            return false;
        }

        // The shift applies after the subtraction, so the differences are in whole pixels and
        // 14400 is 120 squared.
        int xDiff = player.posX - actor.posX >> 8;
        int yDiff = player.posY - actor.posY >> 8;

        // farther than 120 pixels
        if (xDiff * xDiff + yDiff * yDiff > 14400) {
            return false;
        }

        if (actor.type == 6 && actor.data[0] != 15
                && actor.data[0] != 13 && actor.hasFlag(1)) {
            return true;
        }

        if (actor.type == 8 && actor.data[0] <= 3 && actor.hasFlag(1)
                && tileTypeAt(actor.posX, actor.posY) != 6) {
            return true;
        }

        return false;
    }

    /**
     * Returns whether the line between two objects is free of blocking tiles.
     *
     * @param a the first object.
     * @param b the second object.
     * @param stopOnWall whether tiles of type 4 block the line too.
     * @return whether the second object can be targeted.
     */
    public static boolean hasClearPath(Actor a, Actor b, boolean stopOnWall) {
        // Shifting by 8 and then by 4 turns fixed-point positions into 16-pixel tile coordinates.
        int x = a.posX >> 8 >> 4;
        int y = a.posY >> 8 >> 4;
        int oX = b.posX >> 8 >> 4;
        int oY = b.posY >> 8 >> 4;
        int xDiff = Math.abs(x - oX);
        int yDiff = Math.abs(y - oY);
        // steps is the larger tile distance, so each sample moves at most one tile on either axis.
        // Integer division can leave the last sample slightly short of b. Two objects in the same
        // tile always see each other.
        int steps = xDiff > yDiff ? xDiff : yDiff;

        if (steps == 0) {
            return true;
        } else {
            int xInc = (b.posX - a.posX) / steps;
            int yInc = (b.posY - a.posY) / steps;
            int screenX = a.posX;
            int screenY = a.posY;

            for (int i = 0; i <= steps; i++) {
                int type = tileTypeAt(screenX, screenY);

                if (stopOnWall && type == 4) {
                    return false;
                }

                // Type 3 tiles always block, while type 4 tiles block only when stopOnWall is set.
                if (type == 3) {
                    return false;
                }

                screenX += xInc;
                screenY += yInc;
            }

            return true;
        }
    }

    /** Picks the nearest threatening actor in view of the player as the target. */
    public static void selectNearestTarget() {
        Actor.nearestTarget = null;

        int nearestDist = 0;

        for (int i = 0; i < actorCount; i++) {
            Actor actor = null;

            if ((actor = actorList[i]) != null && isThreatening(actor)) {
                int xDist = player.posX - actor.posX;
                int yDist = player.posY - actor.posY;

                // isThreatening already limits the range to 120 pixels, so the squared fixed-point
                // distance stays near 9.4e8 at most, within int range.
                if (Math.abs(xDist) < 240 << 8 && Math.abs(yDist) < 246 << 8
                        && hasClearPath(player, actor, false)) {
                    int dist = xDist * xDist + yDist * yDist;

                    if (Actor.nearestTarget == null) {
                        Actor.nearestTarget = actor;
                        nearestDist = dist;
                    } else if (dist < nearestDist) {
                        Actor.nearestTarget = actor;
                        nearestDist = dist;
                    }
                }
            }
        }

        int slot;

        // targetIndex keeps its previous value when findSlotFor returns -1.
        if ((slot = player.findSlotFor(Actor.nearestTarget)) != -1) {
            Actor.targetIndex = slot;
        }
    }

    /**
     * Trims trailing bytes matching the first byte from a row.
     *
     * @param row one-based row of the tile map.
     * @return the trimmed row.
     */
    private static byte[] readRow(int row) {
      byte[] data = null;
      int startIdx = row * mapWidth;
      int terminator = tileIds2[0] & 255;

      int endIdx;

      // Scans back while bytes equal the first map byte, but never past the row's first cell. With
      // mapWidth 5, a row 3,7,0,0,0 and first map byte 0 gives 3,7. Only a zero mapWidth gives
      // null.
      for (endIdx = startIdx + mapWidth - 1; endIdx > startIdx
          && (tileIds2[endIdx] & 255) == terminator; endIdx--) {}

      int rowWidth = endIdx - startIdx + 1;

      if (rowWidth > 0) {
        data = new byte[rowWidth];
        System.arraycopy(tileIds2, startIdx, data, 0, rowWidth);
      }

      return data;
    }

    /** Builds the tile variants of a bank from map rows 1 to 14. */
    private static void buildVariants(int bank) {
      // Variant i comes from map row i + 1, so the map needs at least 15 rows.
      for (int i = 0; i < 14; i++) {
        frameTiles[bank][i] = readRow(i + 1);
      }
    }

    /**
     * Places a random tile of the given variant at a map position.
     *
     * @param index the map index of the tile.
     * @param variant the variant to pick the tile from.
     */
    private static void placeTileVariant(int index, int variant) {
      byte[] choices = frameTiles[currentBank][variant];
      tileIds2[index] = choices[nextRandom(choices.length)];
      // The cell's type comes from soundData indexed by the unsigned tile id, and only this one
      // cell is marked for redraw.
      setTileType(index, soundData[tileIds2[index] & 255]);
      invalidateRect(index % mapWidth, index / mapWidth, 1, 1);
    }

    /**
     * Refreshes a wall tile from its neighbouring wall tiles.
     *
     * @param index the map index of the tile.
     */
    private static void refreshWall(int index) {
      if (index < 0 || index >= mapSize) {
        return;
      }

      if (tileTypeOf(index) != 6) {
        return;
      }

      int variant = 0;

      // The neighbour mask uses 8 for above, 4 for left, 2 for right and 1 for below. For example,
      // walls above and to the right give 10, so frameOffsets needs 16 entries, one per mask.
      if (tileTypeOf(index - mapWidth) == 6) {
        variant = 8;
      }

      if (tileTypeOf(index - 1) == 6) {
        variant |= 4;
      }

      if (tileTypeOf(index + 1) == 6) {
        variant |= 2;
      }

      if (tileTypeOf(index + mapWidth) == 6) {
        variant |= 1;
      }

      // Only masks without a wall below reach these cases. The cell below then gets variant 9 with
      // a wall only to the right, 11 with a wall only to the left, and 10 with walls on both sides
      // or neither.
      switch (variant) {
        case 2:
        case 10:
          placeTileVariant(index + mapWidth, 9);
          break;
        case 4:
        case 12:
          placeTileVariant(index + mapWidth, 11);
          break;
        case 0:
        case 6:
        case 8:
        case 14:
          placeTileVariant(index + mapWidth, 10);
          break;
      }

      int newVariant = frameOffsets[variant];

      // The current tile is kept when it already belongs to the chosen variant, so an earlier
      // random pick is not rolled again.
      if (!hasVariant(index, newVariant)) {
        placeTileVariant(index, newVariant);
      }
    }

    /**
     * Checks if a map position has a tile variant.
     *
     * @param index the map index of the tile.
     * @param variant the variant.
     * @return true if the tile contains the variant.
     */
    private static boolean hasVariant(int index, int variant) {
      byte current = tileIds2[index];
      byte[] choices = frameTiles[currentBank][variant];

      for (int i = 0; i < choices.length; i++) {
        if (current == choices[i]) {
          return true;
        }
      }

      return false;
    }

    /**
     * Paints terrain to the tile map.
     *
     * @param index the map index of the tile.
     * @param variant the variant to paint.
     */
    public static void placeTerrain(int index, int variant) {
      if (index < 0 || index >= mapSize) {
        return;
      }

      // Only cells of type 6 are painted, and a type 7 cell directly below takes the same variant.
      if (tileTypeOf(index) != 6) {
        return;
      }

      placeTileVariant(index, variant);

      if (tileTypeOf(index + mapWidth) == 7) {
        placeTileVariant(index + mapWidth, variant);
      }

      refreshWall(index - mapWidth);
      refreshWall(index + mapWidth);
      refreshWall(index - 1);
      refreshWall(index + 1);
      refreshWall(index - mapWidth - 1);
      refreshWall(index - mapWidth + 1);
      refreshWall(index + mapWidth - 1);
      refreshWall(index + mapWidth + 1);
      // Cells two rows away are refreshed too, because refreshWall also rewrites the cell below
      // the wall it checks, so a wall two rows up can change the row just above index.
      refreshWall(index - mapWidth - mapWidth);
      refreshWall(index - mapWidth - mapWidth - 1);
      refreshWall(index - mapWidth - mapWidth + 1);
      refreshWall(index + mapWidth + mapWidth);
      refreshWall(index + mapWidth + mapWidth - 1);
      refreshWall(index + mapWidth + mapWidth + 1);
    }

    /**
     * Loads the map data of the current level.
     */
    private static void loadLevel() {
        // Each level has one entry in each of four groups of 18: tiles at 0, size at 18, object
        // records at 36 and parseLevel data at 54. For example, difficulty 2 reads entries 20, 2,
        // 38 and 56.
        int levelEntry = difficulty + 18;
        byte[] mapDim = readEntry(levelEntry);
        mapWidth = mapDim[0] & 255;
        mapHeight = mapDim[1] & 255;
        // A 40 by 30 map gives mapSize 1200. dialogTextB is allocated at this length and tileIds2
        // is indexed up to it.
        mapSize = mapWidth * mapHeight;
        System.gc();
        tileIds2 = readEntry(difficulty + 0);
        dialogTextB = new byte[mapSize];
        dialogTextC = readEntry(difficulty + 36);
        saveData = readEntry(difficulty + 54);
    }

    /**
     * Initializes the game level.
     */
    private static void initLevel() {
        buttonIndex = 0;
        buttonTimer = 0;
        mapDirty = true;
        resetParticleData();
        parseLevel(saveData);

        // Runs after parseLevel, setting every cell's type from its tile id.
        for (int i = 0; i < mapSize; i++) {
            setTileType(i, soundData[tileIds2[i] & 255]);
        }

        initLevel2();
        dispatchEvent(112, -1, -1);
    }

    /**
     * Sets a cell's type in the upper four bits.
     *
     * @param index the map index of the cell.
     * @param type the type of the cell.
     */
    public static void setTileType(int index, int type) {
        // The low four bits are kept and type is cut to 0..15. For example, 0x2A with type 6
        // becomes 0x6A.
        dialogTextB[index] = (byte) ((dialogTextB[index] & 15) | ((type & 15) << 4));
    }

    /**
     * Starts a room.
     *
     * @param newDifficulty the room ID to load.
     * @param x the X position to place the player.
     * @param y the Y position to place the player.
     * @param dir the direction the player is facing.
     */
    public static void enterScene(int newDifficulty, int x, int y, int dir) {
        // currentDir keeps the room being left, and stage 14 of loadScreen compares it with the
        // new room.
        currentDir = difficulty;
        boolean isNew = false;

        // bestIndex survives only when leaving room 5, so the title panel appears only right after
        // new progress.
        if (currentDir != 5) {
            bestIndex = -1;
        }

        // Entering any room listed in frameSizes other than 5 refills energy. bestStage only
        // grows, and bestIndex records which entry raised it.
        for (int i = 0; i < frameSizes.length; i++) {
            if (frameSizes[i] == newDifficulty && newDifficulty != 5) {
                isNew = true;

                if (bestStage < i + 1) {
                    bestStage = i + 1;
                    bestIndex = i;
                }

                break;
            }
        }

        if (isNew) {
            Actor.energy = 100;
            energy = Actor.energy;
        }

        if (difficulty != newDifficulty) {
            Actor.lockOn = false;
        }

        // Runs while difficulty still holds the room being left.
        saveOrLoadRecord(true);

        // 1000 never becomes difficulty. It clears the state stack and goes to state 100 instead
        // of loading a room.
        if (newDifficulty == 1000) {
            difficultyByte = -1;
            clearStateStack();
            setState(100);
            redrawFlags = -1;
            dirty = -1;
        } else {
            difficulty = newDifficulty;
            // Coordinates are snapped down to the 16-pixel grid and made fixed point. For example,
            // x 37 becomes 32, stored as 8192.
            savedX = x / 16 * 16 << 8;
            savedY = y / 16 * 16 << 8;
            entryDirection = dir;
            loadTitleText();
            setState(10);
            resumePending = true;
            flashOn = false;
            needsReload = true;
            redrawFlags = -1;
        }
    }

    /**
     * Reset the game to start.
     */
    private static void resetGame() {
        resetLevel();
        // A currentDir of -1 makes stage 14 treat the next load as a new region and a new room.
        currentDir = -1;
        difficulty = 0;
        Actor.lockOn = false;
        Actor.energy = 100;
        energy = Actor.energy;
        resumePending = true;
        flashOn = false;
        hintText = null;
        lastMenuItem = -1;
        resetPlayer();
    }

    /**
     * Resets the level.
     */
    private static void resetPlayer() {
        redrawFlags = -1;
        dirty = -1;
        mapDirty = true;
        activeEntity = player;
        cameraMode = 0;
        inputX = 0;
        inputY = 0;
        cursorX = 0;
        loadTitleText();
        bestIndex = -1;
        setState(10);
        // Here needsReload is cleared, whereas enterScene sets it.
        needsReload = false;
    }

    /**
     * Switches to the given scene.
     *
     * @param scene the scene's ID to switch to.
     */
    private static void switchScene(int scene) {
        blinkOn2 = false;
        blinkPhase = false;

        if (scene == 6 || scene == -1) {
            blinkOn2 = true;
        }

        if (scene == -1 || scene == -1 || scene == 17) {
            blinkPhase = true;
        }

        lastMenuItem = -1;

        // Pops down to one state, then pushes one more before the reset.
        while (lastState >= 1) {
            popState();
        }

        pushState();
        resetLevel();
        currentDir = -1;
        difficulty = scene;
        resumePending = true;
        flashOn = false;
        Actor.energy = 100;
        energy = Actor.energy;
        Actor.lockOn = false;
        resetPlayer();
        hintText = null;
        lastMenuItem = -1;
    }

    /** Loads the title screen's text. */
    private static void loadTitleText() {
      // Picks one of 13 text pairs, where the even id from 96 is the main line and the next odd id
      // is the press line. For example, sub 4 gives 104 and 105.
      int sub = nextRandom(13);
      blinkData = getText(96 + 2 * sub);
      pressData = getText(96 + 2 * sub + 1);
    }

    /** Paints the game's title screen. */
    private static void paintTitleScreen(Graphics g) {
      forceMessage = false;
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);

      smallFont.setClipMode(0);
      smallFont.lineSpacing = 3;
      short[] sizes;
      int y = 106;

      // The progress panel shows text 77 followed by text 70 + bestIndex, and moves the title text
      // from y 106 down to 160.
      if (bestIndex != -1) {
        byte[] panel = concat(getText(77), getText(70 + bestIndex));
        dialogPanel.setClipMode(0);
        dialogPanel.lineSpacing = 3;
        short[] panelSizes = dialogPanel.readShorts(panel, 232);
        dialogPanel.drawFrame(g, panel, panelSizes, 120, 10, 0, -1, 17);
        y = 160;
      }

      sizes = smallFont.readShorts(blinkData, 232);
      int lineH = sizes[0] * (Sprite.getScale() + smallFont.lineSpacing);
      smallFont.drawFrame(g, blinkData, sizes, 120, y, 0, -1, 3);

      if (pressData != null) {
        short[] pressSizes = smallFont.readShorts(pressData, 232);
        // Drawn at x 236 near the right edge of the 240-pixel screen, half the main text's height
        // plus 16 below it.
        smallFont.drawFrame(g, pressData, pressSizes, 236, y + lineH / 2 + 16, 0, -1, 24);
      }

      smallFont.setClipMode(0);
      smallFont.drawText(getText(42), 120, 288, 3);
      drawProgressBar(g, 304, stage, 12);
    }

    /**
     * Runs the current step of loading a scene.
     */
    private static void loadScreen() {
        int dif;
        int index;

        switch (stage) {
            case 0:
                // The start time is kept for the minimum wait in stage 14.
                seed2 = System.currentTimeMillis();
                stopPlayer();

                // keyHeld marks which of the 30 sprite slots this room needs. The fixed ones are
                // set here, and stage 3 adds those asked for by the room's object records.
                for (int i = 0; i < 30; i++) {
                    keyHeld[i] = false;
                }

                hasBonusScript = false;
                keyHeld[1] = true;
                keyHeld[0] = true;
                keyHeld[5] = true;
                keyHeld[6] = true;

                if (difficulty != 8 && difficulty != 9) {
                    keyHeld[9] = true;
                    keyHeld[10] = true;
                }

                keyHeld[3] = true;
                keyHeld[4] = true;
                keyHeld[25] = true;
                keyHeld[12] = true;

                if (difficulty == 5) {
                    keyHeld[26] = true;
                }

                // currentBank still holds the bank in use here and changes only in stage 12, so
                // this compares the new room's bank with the old one.
                if (frameRegions[difficulty] != currentBank
                        || sprites[36] == null) {
                    loadArchive("/d10", true);
                    sprites[36] = new Sprite();
                    sprites[36].load(readEntry(frameRegions[difficulty] * 2), 0);
                    soundData = readEntry(frameRegions[difficulty] * 2 + 1);
                    clearArchive();
                }

                break;
            case 1:
                loadArchive("/d13", false);
                break;
            case 2:
                loadLevel();
                break;
            case 3:
                clearArchive();
                dif = 0;
                // Holds the 16-bit parameters of one record, so a record size above 18 would not
                // fit its 14 slots.
                final int[] buffer2 = new int[14];

                // Each record: size, type, 6 skipped bytes, parameters, then a count of 6-byte entries.
                while (dif < dialogTextC.length) {
                    int size = dialogTextC[dif++] & 255;
                    int type = (short) ((dialogTextC[dif++] & 255)
                            + ((dialogTextC[dif++] & 255) << 8));
                    dif += 6;

                    for (int ii = 0; ii < size - 4; ii++) {
                        buffer2[ii] = (short) ((dialogTextC[dif++] & 255)
                                + ((dialogTextC[dif++] & 255) << 8));
                    }

                    // The trailing count is in 6-byte entries, so a count of 3 skips 18 bytes.
                    int skip = (short) ((dialogTextC[dif++] & 255)
                            + ((dialogTextC[dif++] & 255) << 8)) * 6;
                    dif += skip;

                    switch (type) {
                        case 0:
                            keyHeld[buffer2[1]] = true;
                            break;
                        case 1:
                            keyHeld[buffer2[1]] = true;
                            break;
                        case 2:
                            keyHeld[16] = true;
                            break;
                        case 3:
                            keyHeld[15] = true;
                            break;
                        case 4:
                            keyHeld[13] = true;
                            keyHeld[14] = true;
                            break;
                        case 5:
                            keyHeld[27] = true;
                            break;
                        case 7:
                            keyHeld[24] = true;
                            break;
                        case 15:
                            keyHeld[21] = true;
                            break;
                        case 22:
                            keyHeld[7] = true;
                            break;
                        case 23:
                            keyHeld[18] = true;
                            break;
                        case 24:
                            keyHeld[22] = true;
                            break;
                        case 25:
                            keyHeld[20] = true;
                            break;
                        case 27:
                            keyHeld[19] = true;
                            break;
                        case 38:
                            keyHeld[9] = true;
                            break;
                        case 39:
                            keyHeld[2] = true;
                            break;
                        case 50:
                            keyHeld[8] = true;
                            hasBonusScript = true;
                            break;
                        case 51:
                            keyHeld[12] = true;
                            break;
                        case 70:
                            if (buffer2[4] != 0) {
                                keyHeld[18] = true;
                            }

                            keyHeld[11] = true;
                            break;
                        default:
                            break;
                    }
                }

                // Slots that nothing asked for are dropped. Slots 8 and 13 are dropped every time,
                // so stages 5 and 7 load them fresh when they are marked.
                for (int i = 0; i < 30; i++) {
                    if (!keyHeld[i]) {
                        sprites[i] = null;
                    }
                }

                sprites[8] = null;
                sprites[13] = null;
                System.gc();
                break;
            case 4:
                loadArchive("/d4", false);

                // Only empty slots are loaded, so a sprite kept through stage 3 is reused without
                // being read again.
                for (index = 0; index < 7; index++) {
                    if (keyHeld[1 + index] && sprites[1 + index] == null) {
                        sprites[1 + index] = new Sprite();
                        sprites[1 + index].load(readEntry(index), 0);
                    }
                }

                clearArchive();
                break;
            // This archive stays open after the loop, because stage 6 reads entries 5 to 9 from it
            // for slot 12 before clearing it.
            case 5:
                loadArchive("/d5", false);

                for (int i = 0; i < 5; i++) {
                    if (keyHeld[8 + i] && sprites[8 + i] == null) {
                        sprites[8 + i] = new Sprite();
                        sprites[8 + i].load(readEntry(i), 0);
                    }
                }

                break;
            case 6:
                if (keyHeld[12]) {
                    byte[][] buffer = new byte[5][];

                    for (int i = 0; i < 5; i++) {
                        buffer[i] = readEntry(5 + i);
                    }

                    if (isAllowedId(12)) {
                        sprites[12].paintFrame(0, 0, -1, -1);
                    }

                    sprites[12].setPart(0, (byte[]) null);

                    for (int i = 0; i < 5; i++) {
                        sprites[12].setPart(i + 1, buffer[i]);
                    }

                    if (isAllowedId(12)) {
                        sprites[12].release();
                    }
                }

                clearArchive();
                break;
            case 7:
                loadArchive("/d6", false);

                for (int i = 0; i < 5; i++) {
                    if (keyHeld[13 + i] && sprites[13 + i] == null) {
                        sprites[13 + i] = new Sprite();
                        sprites[13 + i].load(readEntry(i), 0);
                    }
                }

                clearArchive();
                break;
            case 8:
                loadArchive("/d7", false);

                for (int i = 0; i < 5; i++) {
                    if (keyHeld[18 + i] && sprites[18 + i] == null) {
                        sprites[18 + i] = new Sprite();
                        sprites[18 + i].load(readEntry(i), 0);
                    }
                }

                clearArchive();
                break;
            case 9:
                loadArchive("/d8", false);
                index = 0;
                clearArchive();
                break;
            case 10:
                loadArchive("/d9", false);

                for (int i = 0; i < 7; i++) {
                    if (keyHeld[23 + i] && sprites[23 + i] == null) {
                        sprites[23 + i] = new Sprite();
                        sprites[23 + i].load(readEntry(i), 0);
                    }
                }

                clearArchive();
                break;
            case 11:
                for (int i = 1; i < 30; i++) {
                    if (sprites[i] != null && sprites[i].frames != null
                            && isAllowedId(i)) {
                        if (i == 8) {
                            sprites[i].paintFrame(0, 0, -1, -1);

                            // With the bonus script, every entry of kinds 6 to 14 is zeroed while
                            // palette 3 is set, and frame 1 is then painted after the palette is
                            // set back to 0. The buffer exists only while this frame is built.
                            if (hasBonusScript) {
                                sprites[i].buffer = new byte[sprites[i].dataLength];
                                Sprite.paletteIndex = 3;

                                for (int j = 6; j <= 14; j++) {
                                    int count = sprites[i].countOfKind(j);

                                    for (int k = 0; k < count; k++) {
                                        sprites[i].setEntry(j, k, 0, 0, 0);
                                    }
                                }

                                Sprite.paletteIndex = 0;
                                sprites[i].paintFrame(1, 0, -1, -1);
                                sprites[i].buffer = null;
                                System.gc();
                            }
                        } else if (i == 13) {
                            sprites[i].buffer = new byte[sprites[i].dataLength];
                            Sprite.paletteIndex = 3;

                            // Room 0 uses slots 0 and 15, room 1 uses slots 1 and 15, and every
                            // other room uses slots 2 to 12.
                            if (difficulty == 0) {
                                sprites[i].setSlot(0, 0, 0, 0);
                                sprites[i].setSlot(15, 0, 0, 0);
                            } else if (difficulty == 1) {
                                sprites[i].setSlot(1, 0, 0, 0);
                                sprites[i].setSlot(15, 0, 0, 0);
                            } else {
                                for (int j = 2; j <= 12; j++) {
                                    sprites[i].setSlot(j, 0, 0, 0);
                                }
                            }

                            Sprite.paletteIndex = 0;
                            sprites[i].paintFrame(0, 0, -1, -1);
                            sprites[i].buffer = null;
                            System.gc();
                        } else if (i == 3) {
                            continue;
                        } else {
                            for (int j = 0; j < sprites[i].partCount; j++) {
                                sprites[i].paintFrame(j, 0, -1, -1);
                            }
                        }

                        sprites[i].release();
                    }
                }

                System.gc();
                break;
            case 12:
                // currentBank is updated only here, after stage 0 has already compared against it.
                if (frameRegions[difficulty] != currentBank) {
                    if (isAllowedId(36)) {
                        sprites[36].paintFrame(0, 0, -1, -1);
                        sprites[36].release();
                    }

                    currentBank = frameRegions[difficulty];
                }

                System.gc();
                break;
            case 13:
                initLevel();
                break;
            case 14:
                long elapsed = System.currentTimeMillis() - seed2;

                // Holds the loading screen for at least 6 seconds while keyState is zero. elapsed
                // must be positive, so a clock that moves backwards ends the wait. Stepping stage
                // back makes this case run again if the caller advances stage after each call.
                if (keyState == 0 && elapsed > 0 && elapsed < 6000) {
                    stage--;
                    break;
                }

                stopPlayer();

                // Music restarts only when the bank region changes. A currentDir of -1, set by
                // resetGame and switchScene, also counts as a change.
                if (currentDir < 0 || frameRegions[currentDir] != frameRegions[difficulty]) {
                    playTrack(7);
                }

                resetInput(4);
                setState(4);
                setMode(0);
                updateObjects();

                if (gameState == 110) {
                    // update must raise bossPhase to 16, or this loop does not end.
                    while (bossPhase < 16) {
                        update();
                    }
                } else {
                    updateScripts();
                }

                // currentDir still holds the previous room, so this runs once per entry into a
                // different room, including after a reset to -1.
                if (difficulty != currentDir) {
                    if (difficulty == 0) {
                        pendingAction = gameState;
                        setMode(10);
                        creditsTextId = 122;
                        fadeOutWait = 40;
                        fadeMode = 0;
                        fadeTimer = 0;
                    } else if (difficulty == 15) {
                        bannerAlpha = 255;
                        setMode(9);
                    }

                    currentDir = difficulty;
                }

                break;
        }
    }

}
