import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final byte[] cellSpec = {6, 1, 7, 1, 8, 1, 10, 1, 9, 1, 11, 2, 13, 2,
            14, 2, 12, 3, 15, 1, 16, 3, 17, 3, 5, 2, 0, 1, 2, 3, 3, 4, 4, 2, 1, 3};
    public static int redrawFlags;
    public static int dirty;
    public static Sprite[] sprites;
    public static Sprite smallFont;
    public static int counter;
    private static String versionKey = "MIDlet-Version";
    private static String lostText = "Lost";
    public static boolean blinkOn;
    public static int currentLevel = -1;
    public static boolean paused = false;
    public static boolean running = true;
    public static long seed = 0L;
    public static boolean active = false;
    public static boolean inputLocked3;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int frameTick;
    public static int[] introScript = {38, 1, 131074, 69, 3, 9, 4,
            5, 38, 35};
    public static int counter2;
    public static int lastState;
    public static int columnCount;
    public static int combo = 0;
    public static int levelCount = -1;
    public static int phase;
    public static int menuRow;
    public static int menuTimer;
    public static int menuFocus = -1;
    public static int[] itemCounts = new int[6];
    public static int selectedSlot = -1;
    public static int cycle;
    public static int count;
    public static byte[] ids;
    public static int activeStage;
    public static int hitCount;
    public static int deathCount;
    public static int bonusTimer;
    public static int killCount;
    public static int cursorState;
    public static short[] enemyXs;
    public static byte[] enemyYs;
    public static int fadeState;
    public static boolean[] visited;
    public static Actor[] actors;
    public static Actor[] actors2;
    public static int activeCount;
    public static int groupStart;
    public static boolean invincible;
    public static Actor bossActor;
    public static int bossPhase;
    public static boolean bossAlive;
    public static int animStep;
    public static int hudSlot;
    public static short[] eventQueue;
    public static short[] eventArgs;
    public static short currentTarget;
    public static int cameraY;
    public static int playerX;
    public static int playerY;
    public static int pauseCount;
    public static byte[] levelData2;
    public static int[] messageIds;
    public static int comboCount;
    public static int actionCooldown;
    public static int bulletTotal;
    public static int comboCount2;
    public static int dragDistance;
    public static Actor activeEntity;
    public static int camLimitX;
    public static Actor cursorSprite;
    public static int gameState;
    public static int introTimer2;
    public static int bestStage;
    public static int difficulty;
    public static Actor player;
    public static Actor camera;
    public static int bgColor;
    public static int dialogIndex;
    public static int dialogLines;
    public static int alphaStep;
    public static int dialogTimer;
    public static int dialogAlpha;
    public static int cursorX;
    public static int creditsTextId;
    public static int fadeOutWait;
    public static int fadeMode;
    public static int fadeTimer;
    public static int currentGroup;
    public static int hudOffset;
    public static boolean mapDirty;
    public static byte lastKey;
    public static int clipY2;
    public static int clipH;
    public static final int[] frameSizes;
    public static byte[] dialogTextB;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static int bestIndex;
    public static Actor[] actorList;
    public static int actorCount;
    public static Actor[] bulletActors;
    public static int effectCount;
    public static int wallCount;
    public static Actor[] extraSprites;
    public static int heldKeys;
    public static int keyState;

    private static void update() {
        bossAlive = false;
        if (invincible && (keyState & 1) != 0) {
            bossAlive = true;
            // This skip loop relies on updateLevel eventually returning true; bossAlive stays true
            // meanwhile, so the track events 151 to 153 are ignored while skipping.
            while (!updateLevel()) {
                animStep = 0;
            }
            exitLevel();
            startLevel();
            bossAlive = false;
            return;
        }
        // Each step narrows the band by 2 pixels on both edges: at bossPhase 16 the top is 43 and
        // the bottom edge (clipY2 + clipH) moves from 273 to 257. The camera moves 512, which is 2
        // pixels, per step.
        if (bossPhase < 16) {
            bossPhase += 2;
            // Eight steps of 12 reach 96, the value used when the animation is cut short below.
            hudOffset += 12;
            clipY2 = 27 + bossPhase;
            if (clipY2 < 27) {
                clipY2 = 27;
            }
            clipH = 246 - 2 * bossPhase;
            camera.y -= 512;
        }
        if (activeStage != -1 && 16 != bossPhase) {
            // Cutting the animation short still moves the camera by the remaining (16 - bossPhase)
            // pixels, so the total shift is always 16 pixels, the 4096 that startLevel applies.
            int v1 = 16 - bossPhase;
            bossPhase = 16;
            hudOffset = 96;
            clipY2 = 27 + bossPhase;
            clipH = 246 - 2 * bossPhase;
            camera.y -= v1 << 8;
            redrawFlags |= 1;
        }
        // Queued events not yet handled come first; updateLevel runs only once the queue has
        // drained.
        if (hudSlot < animStep) {
            if (activeStage == -1) {
                setupTarget();
            }
            updatePageTurn();
            if (gameState != 110) {
                activeStage = -1;
                ++hudSlot;
                setMode(110);
                setupTarget();
            }
            return;
        }
        animStep = 0;
        if (updateLevel()) {
            exitLevel();
        }
    }



    private static void drawActors(Graphics graphics, boolean withTarget) {
        for (int v3 = 0; v3 < fadeState; ++v3) {
            Actor v5;
            // Actors are split at layer 6: lower layers are painted before the scene and the
            // target mark, layer 6 and up after them. Category 15 is shown only when difficulty is
            // 1.
            if ((v5 = actors2[v3]) != null && (v5.category != 15 || difficulty == 1) && v5.layer < 6) {
                v5.paint(graphics);
            }
        }
        paintScene(graphics);
        if (withTarget) {
            for (int v3 = 0; v3 < actorCount; ++v3) {
                if (currentTarget != -1 && actorList[v3].id == currentTarget) {
                    actorList[v3].paintMarked(graphics, 6);
                }
            }
        }
        for (int v3 = 0; v3 < fadeState; ++v3) {
            Actor v5;
            if ((v5 = actors2[v3]) != null && (v5.category != 15 || difficulty == 1) && v5.layer >= 6) {
                v5.paint(graphics);
            }
        }
        resumeGame();
    }



    private static void paintScene2(Graphics graphics) {
        if (activeStage != -1) {
            // Bit 0 of redrawFlags asks for a full repaint of map and actors; it is cleared even
            // when not set, so one request gives one repaint.
            if ((redrawFlags & 1) != 0) {
                drawMapLayer(graphics);
                drawActors(graphics, true);
            }
            redrawFlags &= ~1;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, 240, clipY2);
            graphics.setClip(0, clipY2, 240, clipH);
            paintFrame(graphics);
        } else {
            drawMapLayer(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, 240, clipY2);
            // Both bands outside the clip area are filled because drawMapLayer may have painted
            // there.
            graphics.fillRect(0, clipY2 + clipH, 240, 320 - clipY2 - clipH);
            graphics.setClip(0, clipY2, 240, clipH);
            drawActors(graphics, false);
            graphics.setClip(0, 0, 240, 320);
        }
        if (invincible && cursorX <= 0) {
            graphics.setClip(0, 0, 240, 320);
            smallFont.setStyle(0);
            smallFont.drawText(graphics, getText(53), 96, clipY2 - 26, 17);
        }
    }


    public static void dispatchEvent(int code, int arg1, int arg2) {
        switch (code) {
            case -8: {
                spawnParticles();
                return;
            }
            case -6: {
                lastKey = 15;
                return;
            }
            case -1: {
                initLevel2();
                return;
            }
            case 0: {
                // Fills every slot from the current write position to the end, so later slots hold
                // arg1 until overwritten.
                for (int v3 = animStep; v3 < 20; ++v3) {
                    eventQueue[v3] = (short) arg1;
                }
                return;
            }
            case 2: {
                // animStep must stay below the length of eventArgs; resetting hudSlot makes update
                // start handling the queue from its first entry.
                eventArgs[animStep] = (short) arg1;
                ++animStep;
                hudSlot = 0;
                return;
            }
            case 10: {
                addKind((byte) arg1);
                return;
            }
            case 15: {
                for (int v3 = 0; v3 < count; ++v3) {
                    if (ids[v3] == arg1) {
                        removeGroup(v3);
                    }
                }
                return;
            }
            case 16: {
                // Groups below the old currentGroup are removed before currentGroup takes the new
                // value.
                for (int v3 = 0; v3 < count; ++v3) {
                    if (ids[v3] < currentGroup) {
                        removeGroup(v3);
                    }
                }
                currentGroup = arg1;
                return;
            }
            case 30: {
                clearTarget(arg1, arg2);
                return;
            }
            case 31: {
                int v6 = -1;
                // Any arg2 other than 0 or 1 passes -1 to loadMessage.
                switch (arg2) {
                    case 0: {
                        v6 = 64;
                        break;
                    }
                    case 1: {
                        v6 = 65;
                        break;
                    }
                }
                loadMessage(arg1, 20, v6, false);
                return;
            }
            case 32: {
                disableTarget();
                return;
            }
            case 35: {
                // The previous group is released before a new one is chosen.
                for (int v3 = 0; v3 < activeCount; ++v3) {
                    releaseObject(groupStart + v3);
                }
                for (int v3 = 0; v3 < cursorState; ++v3) {
                    if (enemyXs[v3] == arg1) {
                        currentTarget = -1;
                        activeStage = -1;
                        animStep = 0;
                        for (int v4 = 0; v4 < 20; ++v4) {
                            eventQueue[v4] = -1;
                        }
                        int v5 = 0;
                        // A group's first object is the sum of the sizes of all earlier groups.
                        // Example: enemyYs {3, 2, 4} and a match at index 2 give groupStart 5 and
                        // objects 5 to 8.
                        for (int v6 = 0; v6 < v3; ++v6) {
                            v5 += enemyYs[v6];
                        }
                        groupStart = v5;
                        activeCount = enemyYs[v3];
                        for (int v7 = 0; v7 < activeCount; ++v7) {
                            activateObject(groupStart + v7, false);
                        }
                    }
                }
                return;
            }
            case 81: {
                int limit = 20;
                // With 20 or fewer states, the last valid state is used instead of 20.
                if (20 >= Actor.stateCount) {
                    limit = Actor.stateCount - 1;
                }
                player.setState(limit);
                return;
            }
            case 100: {
                for (int v3 = 0; v3 < actorCount; ++v3) {
                    Actor v5;
                    // Only the first actor of type 16 is activated.
                    if ((v5 = actorList[v3]) != null && v5.type == 16) {
                        v5.activate();
                        return;
                    }
                }
                return;
            }
            case 110: {
                dialogIndex = 0;
                dialogLines = 4194304;
                alphaStep = 262144;
                return;
            }
            case 111: {
                dialogIndex = 0;
                dialogLines = 4194304;
                alphaStep = 524288;
                return;
            }
            case 112: {
                dialogIndex = 0;
                dialogLines = 0;
                alphaStep = 0;
                dialogTimer = -1;
                dialogAlpha = -1;
                return;
            }
            case 113: {
                dialogIndex = 0;
                dialogLines = 4194304;
                alphaStep = 262144;
                // Timer and alpha arrive in whole units and are stored with 8 fraction bits.
                dialogTimer = arg1 << 8;
                dialogAlpha = arg2 << 8;
                return;
            }
            case 120: {
                activateSlot(arg1, false);
                return;
            }
            case 121: {
                consumeSlot(arg1, itemCounts[arg1]);
                // Cases 121 and 122 break instead of returning, so only they reach the redrawFlags
                // update below.
                break;
            }
            case 122: {
                // Only slots 0 to 3 holding at least one item can be selected.
                if (arg1 < 4 && itemCounts[arg1] > 0) {
                    selectedSlot = arg1;
                }
                break;
            }
            case 150: {
                setPendingMode(2);
                return;
            }
            case 151: {
                if (!bossAlive) {
                    playTrack(4);
                    return;
                }
                return;
            }
            case 152: {
                if (!bossAlive) {
                    playTrack(5);
                    return;
                }
                return;
            }
            case 153: {
                if (!bossAlive) {
                    playTrack(3);
                    return;
                }
                return;
            }
            case 160: {
                setPendingMode(10);
                creditsTextId = arg1;
                fadeOutWait = arg2;
                fadeMode = 0;
                fadeTimer = 0;
                return;
            }
            case 200: {
                saveState();
                setText(getText(44), 20);
                return;
            }
            default: {
                return;
            }
        }
        redrawFlags |= 4;
    }
    private static void startLevel() {
        updateObjects();
        bossPhase = 0;
        hudOffset = 0;
        clipY2 = 27;
        clipH = 246;
        // The 4096 (16 pixels) matches the total camera shift made by the band animation in
        // update.
        camera.y -= 4096;
        redrawFlags = -1;
        activeEntity = bossActor;
        centerCameraOn(bossActor);
        setMode(0);
    }

    private static void paintFrame2(Graphics graphics) {
        drawMapLayer(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, 240, clipY2);
        graphics.fillRect(0, clipY2 + clipH, 240, 320 - clipY2 - clipH);
        graphics.setClip(0, clipY2, 240, clipH);
        paintScene(graphics);
        resumeGame();
    }

    public static void notifyActor(int id, int arg1, int arg2, int arg3) {
        for (int v6 = 0; v6 < actorCount; ++v6) {
            // The first match wins, searched in order: actorList, bulletActors, extraSprites, then
            // zones.
            if (actorList[v6] != null && actorList[v6].id == id) {
                actorList[v6].handleEvent(arg1, arg2, arg3);
                return;
            }
        }
        for (int v6 = 0; v6 < effectCount; ++v6) {
            if (bulletActors[v6].id == id) {
                bulletActors[v6].handleEvent(arg1, arg2, arg3);
                return;
            }
        }
        for (int v6 = 0; v6 < wallCount; ++v6) {
            if (extraSprites[v6] != null && extraSprites[v6].id == id) {
                extraSprites[v6].handleEvent(arg1, arg2, arg3);
                return;
            }
        }
        // Zones: forward the event to every actor of type 89 or 80 inside the zone's bounds
        for (int v6 = 0; v6 < Actor.zoneCount; ++v6) {
            if (Actor.zoneIds[v6] == id) {
                for (int i = 0; i < actorCount; ++i) {
                    Actor v11;
                    // Zone bounds are inclusive on all four sides.
                    if ((v11 = actorList[i]) == null || v11.x < Actor.zoneMinX[v6] || v11.x > Actor.zoneMaxX[v6] || v11.y < Actor.zoneMinY[v6] || v11.y > Actor.zoneMaxY[v6]) {
                        continue;
                    }
                    // For type 89, events 60 and 61 become 20 and 21; for type 80, 62 and 63 do;
                    // 22 and 23 pass through unchanged, and anything else is dropped.
                    if (v11.type == 89) {
                        if (arg1 == 60) {
                            v11.handleEvent(20, -1, -1);
                        } else if (arg1 == 61) {
                            v11.handleEvent(21, -1, -1);
                        } else if (arg1 == 22 || arg1 == 23) {
                            v11.handleEvent(arg1, arg2, arg3);
                        }
                    }
                    if (v11.type == 80) {
                        if (arg1 == 62) {
                            v11.handleEvent(20, -1, -1);
                        } else if (arg1 == 63) {
                            v11.handleEvent(21, -1, -1);
                        } else if (arg1 == 22 || arg1 == 23) {
                            v11.handleEvent(arg1, arg2, arg3);
                        }
                    }
                }
                return;
            }
        }
    }





    private static void initRound() {
        actionCooldown = 50;
        player.reset();
        introTimer2 = 0;
        setMode(2);
        cameraY = 10;
        // The target is 120 to 179 if nextRandom(n) returns 0 to n - 1; the pointer starts at 10.
        playerX = 120 + nextRandom(60);
        playerY = 0;
        pauseCount = 0;
        comboCount = 0;
        comboCount2 = 0;
        levelData2 = null;
    }

    private static void updateSlider() {
        if (actionCooldown > 0) {
            --actionCooldown;
        }
        // The pointer must sit on the target with zero speed for more than 20 frames to advance
        // one message.
        if (cameraY == playerX && playerY == 0) {
            ++introTimer2;
            if (introTimer2 > 20) {
                ++comboCount;
                // After the last message the index stays on it, and the end sequence starts, as in
                // dispatchEvent event 160.
                if (comboCount >= messageIds.length) {
                    comboCount = messageIds.length - 1;
                    setMode(10);
                    creditsTextId = 123;
                    fadeOutWait = 40;
                    fadeMode = 0;
                    fadeTimer = 0;
                    for (int v4 = 0; v4 < frameSizes.length; ++v4) {
                        if (frameSizes[v4] == difficulty) {
                            // The best stage is stored 1-based from the position of difficulty in
                            // frameSizes, and only if it beats the current best.
                            if (bestStage < v4 + 1) {
                                bestStage = v4 + 1;
                                bestIndex = v4;
                            }
                            break;
                        }
                    }
                }
                introTimer2 = 0;
            }
            return;
        }
        if (playerY != 0) {
            levelData2 = null;
        }
        // Clearing the cached text forces paintMeter to build a new random one, on every 10th
        // frame or while moving.
        if (frameTick % 10 == 0) {
            levelData2 = null;
        }
        // Within 10 of the target the acceleration is halved, which slows the approach; speeds
        // halve with truncation toward zero.
        if (Math.abs(cameraY - playerX) < 10) {
            cameraY += playerY / 2;
            playerY += pauseCount / 2;
        } else {
            cameraY += playerY / 2;
            playerY += pauseCount;
        }
        // Hitting either end at 1 or 238 stops all motion.
        if (cameraY < 1) {
            cameraY = 1;
            playerY = 0;
            pauseCount = 0;
        }
        if (cameraY > 238) {
            cameraY = 238;
            playerY = 0;
            pauseCount = 0;
        }
        // A fresh press sets the speed to 2 directly; holding adds 4 to the acceleration each
        // frame.
        if ((keyState & 0x1010) != 0) {
            playerY = -2;
            pauseCount = 0;
            return;
        }
        if ((keyState & 0x2040) != 0) {
            playerY = 2;
            pauseCount = 0;
            return;
        }
        if ((heldKeys & 0x1010) != 0) {
            pauseCount -= 4;
            return;
        }
        if ((heldKeys & 0x2040) != 0) {
            pauseCount += 4;
            return;
        }
        // With no key, both values decay by 4/5 with truncation, so a speed of 7 goes 5, 4, 3, 2,
        // 1, 0.
        pauseCount = 4 * pauseCount / 5;
        playerY = 4 * playerY / 5;
    }

    private static void paintMeter(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 40);
        graphics.fillRect(0, clipY2 + clipH, 240, 320 - clipY2 - clipH);
        graphics.fillRect(0, 140, 240, 40);
        if (actionCooldown > 0) {
            int y = (320 + clipY2 + clipH) / 2;
            int size1 = sprites[6].getFrameCount(15);
            sprites[6].drawFrame(graphics, 15, actionCooldown % size1, 88, y, 0);
            int size2 = sprites[6].getFrameCount(16);
            sprites[6].drawFrame(graphics, 16, actionCooldown % size2, 152, y, 0);
        }
        smallFont.setStyle(0);
        graphics.setColor(8421504);
        for (int label = 86; label <= 100; label += 2) {
            // Labels 86 to 100 are spread over x 20 to 220, so 100 maps to 220.
            int x = 20 + 200 * (label - 86) / 14;
            graphics.drawLine(x, 156, x, 161);
            smallFont.drawString(graphics, Integer.toString(label), x, 156, 33);
        }
        for (int value = 0; value <= 95; value += 10) {
            // Values 0 to 90 are spaced as if the scale ran to 95, so 90 lands at x 222.
            int x = 5 + 230 * (value - 0) / 95;
            graphics.drawLine(x, 164, x, 159);
            smallFont.drawString(graphics, Integer.toString(value), x, 164, 17);
        }
        sprites[26].drawAnimation(graphics, 0, 120, 244, 0);
        for (int step = 0; step < 36; step += 2) {
            // cos and sin are scaled by 256 here, so this gives a ring of radius 22 around (120,
            // 240).
            int px = 120 + 22 * cos(step * 10) / 256;
            int py = 240 + 22 * sin(step * 10) / 256;
            graphics.setColor(16711680);
            graphics.fillRect(px - 1, py - 1, 2, 2);
            graphics.setColor(0);
            graphics.drawRect(px - 2, py - 2, 3, 3);
        }
        int dotX = 120 + 8 * cos(2 * cameraY) / 256;
        int dotY = 240 + 8 * sin(2 * cameraY) / 256 + 4;
        graphics.setColor(16711680);
        graphics.fillRect(dotX - 1, dotY - 1, 2, 2);
        int lineColor = 8323072;
        if (cameraY == playerX) {
            lineColor = 32512;
        }
        int abs = Math.abs(cameraY - playerX);
        // Doubling the color brightens the centre line: 0x7F0000 becomes 0xFE0000, and the
        // on-target 0x007F00 becomes 0x00FE00.
        graphics.setColor(2 * lineColor);
        graphics.drawLine(cameraY, 141, cameraY, 178);
        graphics.setColor(lineColor);
        graphics.drawLine(cameraY - 1, 142, cameraY - 1, 177);
        graphics.drawLine(cameraY + 1, 142, cameraY + 1, 177);
        if (abs == 0) {
            // The hint box blinks: three frames on, three off.
            if (frameTick % 6 < 3) {
                smallFont.measure(getText(95));
                int boxW = Sprite.measuredWidth + 16;
                graphics.setColor(16762368);
                graphics.drawRect((240 - boxW) / 2, 279, boxW, 22);
                smallFont.setStyle(0);
                smallFont.drawText(graphics, getText(95), 105, 290, 3);
                actionCooldown = 0;
            }
            byte[] text = getText(messageIds[comboCount]);
            short[] lines = smallFont.wrapLines(text, 232);
            smallFont.setStyle(2);
            smallFont.drawWrapped(text, lines, 120, 20, 0, -1, 3);
        } else {
            // The text is cached in levelData2 so that it does not change on every frame;
            // updateSlider clears it to renew it.
            if (levelData2 == null) {
                if (abs < 10) {
                    byte[] text = getText(93);
                    int[] offsets = new int[30];
                    int lineCount = Sprite.splitOffsets(text, 0, text.length, 32, offsets);
                    int pad = 0;
                    String dots = "...";
                    levelData2 = "...".getBytes();
                    for (int k = 0; k < 1; k++) {
                        int pick = nextRandom(lineCount - 1);
                        levelData2 = concat(levelData2, utf8Slice(text, offsets[pick], offsets[pick + 1]));
                        levelData2 = concatStringSuffix(levelData2, "...");
                    }
                } else {
                    int leftLen;
                    // Each side gets 1 to 20 dots chosen at random, so the text jumps sideways
                    // while the pointer is far off.
                    byte[] left = new byte[leftLen = nextRandom(20) + 1];
                    for (int k = 0; k < leftLen; k++) {
                        left[k] = 46;
                    }
                    int rightLen;
                    byte[] right = new byte[rightLen = nextRandom(20) + 1];
                    for (int j = 0; j < rightLen; j++) {
                        right[j] = 46;
                    }
                    levelData2 = concat(left, getText(91));
                    levelData2 = concat(levelData2, right);
                }
            }
            short[] lines = smallFont.wrapLines(levelData2, 232);
            if (abs < 10) {
                smallFont.setStyle(2);
            } else {
                smallFont.setStyle(0);
            }
            smallFont.drawWrapped(levelData2, lines, 120, 20, 0, -1, 3);
        }
        if (isIdleState()) {
            graphics.setColor(5219815);
            for (int k = 0; k < 6; k++) {
                graphics.fillRect(0 + k, 313 + k, 11 - 2 * k, 1);
            }
            return;
        }

    }

    public static int tileIndexAt(int x, int y) {
        // Positions are fixed-point with 8 fraction bits and tiles are 16 pixels wide, so x = 5120
        // (20 pixels) lands in column 1.
        int tx = (x >> 8) / 16;
        int ty = (y >> 8) / 16;
        // Out-of-map positions are clamped to the nearest edge tile, so this never returns an
        // index outside the map, unlike tileTypeAt, which returns -1.
        if (tx < 0) {
            tx = 0;
        }
        if (tx >= mapWidth) {
            tx = mapWidth - 1;
        }
        if (ty < 0) {
            ty = 0;
        }
        if (ty >= mapHeight) {
            ty = mapHeight - 1;
        }
        return tx + ty * mapWidth;
    }

    public static int tileTypeAt(int x, int y) {
        int tx = (x >> 8) / 16;
        int ty = (y >> 8) / 16;
        if (tx >= 0 && tx < mapWidth) {
            if (ty >= 0 && ty < mapHeight) {
                // The tile type is the high nibble of the map byte; masking with 0xFF first keeps
                // a negative byte from sign-extending.
                return (dialogTextB[tx + ty * mapWidth] & 0xFF) >> 4;
            }
            return -1;
        }
        return -1;
    }

    public static int tileTypeOf(int index) {
        if (index >= 0 && index < mapSize) {
            return (dialogTextB[index] & 0xFF) >> 4;
        }
        return -1;
    }

    public static boolean isWalkable(int tile) {
        // Only types 3, 4 and 5 pass, so the -1 returned outside the map is never walkable.
        if (tile != 4 && tile != 3 && tile != 5) {
            return false;
        }
        return true;
    }

    public static boolean isWalkableAt(int x, int y) {
        return isWalkable(tileTypeAt(x, y));
    }

    private static boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int dist;
        // Positions carry 8 fraction bits, so the squared sum carries 16 and the shift drops them
        // before the root; radius is in whole pixels. Example: dx = 768 and dy = 1024 (3 and 4
        // pixels) give 1638400 >> 16 = 25, whose root is 5.
        if ((dist = (int) isqrt((long) dx * dx + (long) dy * dy >> 16)) < radius) {
            return true;
        }
        return false;
    }

    public static boolean isWithinBox(int x1, int y1, int x2, int y2, int radius) {
        // The radius is shifted left 8 to match the fixed-point positions; the test is a square of
        // side 2 * radius, not a circle, and both bounds are strict.
        if (Math.abs(x1 - x2) < radius << 8 && Math.abs(y1 - y2) < radius << 8) {
            return true;
        }
        return false;
    }

    public static boolean isNearby(Actor a, Actor b, int radius) {
        return isWithinRadius(a.x, a.y, b.x, b.y, radius);
    }

    public static boolean isInRange(Actor a, Actor b, int radius) {
        return isWithinBox(a.x, a.y, b.x, b.y, radius);
    }

    public static int directionBetween(Actor a, Actor b) {
        // Ties in magnitude go to the horizontal axis, and a zero difference counts as
        // non-negative, so two actors at the same spot give 3.
        if (Math.abs(b.x - a.x) >= Math.abs(b.y - a.y)) {
            if (b.x - a.x >= 0) {
                return 3;
            }
            return 2;
        }
        if (b.y - a.y >= 0) {
            return 1;
        }
        return 0;
    }



    private static void startStage(int mode, int total, int extra) {
        pushState();
        redrawFlags = -1;
        dirty = -1;
        setState(23);
        bulletTotal = 0;
        comboCount2 = total;
        dragDistance = mode;
        if (mode == 1) {
            comboCount2 = 1;
            // Mode 1 counts one entry plus every text among 392 to 461 that is a single '*' byte.
            for (int v4 = 0; v4 < 70; ++v4) {
                byte[] bytes;
                if ((bytes = getText(392 + v4)) != null && bytes.length == 1 && bytes[0] == 42) {
                    ++comboCount2;
                }
            }
        }
        // The sprite set is loaded only once; entry 0 is cleared and archive entries 5 to 9 become
        // entries 1 to 5.
        if (mode == 0 && sprites[12] == null) {
            loadArchive("/d5", false);
            sprites[12] = new Sprite();
            sprites[12].load(readEntry(4), 0);
            byte[][] entries = new byte[5][];
            for (int v5 = 0; v5 < 5; ++v5) {
                entries[v5] = readEntry(5 + v5);
            }
            sprites[12].setRange(0, 0, -1, -1);
            sprites[12].setEntry(0, (byte[]) null);
            for (int v5 = 0; v5 < 5; ++v5) {
                sprites[12].setEntry(v5 + 1, entries[v5]);
            }
            sprites[12].build();
            clearArchive();
            return;
        }
    }

    private static void handleInput() {
        if ((keyState & 0x1010) != 0) {
            redrawFlags = -1;
            dirty = -1;
            --bulletTotal;
            // The selection wraps within 0 to comboCount2 - 1 in both directions.
            if (bulletTotal < 0) {
                bulletTotal = comboCount2 - 1;
            }
        }
        if ((keyState & 0x2040) != 0) {
            redrawFlags = -1;
            dirty = -1;
            ++bulletTotal;
            if (bulletTotal >= comboCount2) {
                bulletTotal = 0;
            }
        }
        if ((keyState & 0x408000) != 0) {
            redrawFlags = -1;
            dirty = -1;
            mapDirty = true;
            popState();
        }
        // Mode 0 repaints on every frame.
        if (dragDistance == 0) {
            redrawFlags = -1;
        }
    }
}
