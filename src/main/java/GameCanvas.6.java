import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final byte[] emptyBytes = new byte[0];
    public static final byte[] cellSpec = new byte[] {6, 1, 7, 1, 8, 1, 10, 1, 9, 1, 11, 2, 13, 2, 14, 2, 12, 3, 15, 1, 16, 3, 17, 3, 5, 2, 0, 1, 2, 3, 3, 4, 4, 2, 1, 3};
    public static int redrawFlags;
    public static int dirty;
    public static Sprite[] sprites;
    public static Sprite dialogPanel;
    public static Sprite smallFont;
    public static int counter;
    public static String versionText = "x.x.x";
    private static String lostText = "Lost";
    public static boolean blinkOn;
    public static boolean inputLocked2 = false;
    public static int currentLevel = -1;
    public static boolean active = false;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int frameTick;
    public static int gameState2;
    public static int[] keyCodes = new int[] {38, 20, 30, 6, 9, 0, 5, 34, 35};
    public static int counter2;
    public static int lastState;
    public static int columnCount;
    public static int rowCount;
    public static int levelCount;
    public static int lastAction;
    public static int menuFocus = -1;
    public static int[] itemCounts = new int[6];
    public static int selectedSlot = -1;
    public static final int[] directions = new int[] {-1, 2, 4, 3};
    public static int cameraX;
    public static int activeStage;
    public static int hitCount;
    public static int deathCount;
    public static int bonusTimer;
    public static int bonus;
    public static int bossHealth;
    public static int ammo;
    public static int coins;
    public static int keys;
    public static int levelTime;
    public static int goldCount;
    public static int cursorState;
    public static int fadeState;
    public static Actor[] actors;
    public static int activeCount;
    public static int pauseCount;
    public static int actionCooldown;
    public static int bulletTotal;
    public static int dragDistance;
    public static final int[] sfxIds;
    public static boolean musicOn;
    public static int cursorY2;
    public static Actor activeEntity;
    public static byte cameraMode;
    public static int inputX;
    public static int inputY;
    public static boolean cameraEnabled;
    public static int fadeStep;
    public static int fadeTarget;
    public static int camLimitX;
    public static int camLimitY;
    public static Actor cursorSprite;
    public static int nextLevel;
    public static int prevLevel;
    public static int gameState;
    public static int pendingAction;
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
    public static final int[] borderColors;
    public static int buttonIndex;
    public static int buttonTimer;
    public static int[] messageIds2;
    public static int[] messageCounts;
    public static int messageCount;
    public static int energy;
    public static byte[] currentMessage;
    public static int messageDelay;
    public static int messageTime;
    public static int hudOffset;
    public static byte[] hintText;
    public static int lastMenuItem;
    public static byte[] introData;
    public static int introTimer;
    public static boolean mapDirty;
    public static byte lastKey;
    public static int clipY2;
    public static int clipW;
    public static int clipH;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean forceMessage;
    public static int keyState;

    private static void drawFrame(Graphics g) {
        if (dirty != 0) {
            dirty = 0;
            // The back buffer is rebuilt in full, so the clip is reset to the whole 240 by 320
            // screen first.
            screenGraphics.setClip(0, 0, 240, 320);
            drawBackground(screenGraphics, 0, false);
            drawPanel(screenGraphics, 34, 38);
            dialogPanel.lineSpacing = 2;
            dialogPanel.setPalette(0);
            switch (dragDistance) {
                case 0:
                    drawTitleScreen();
                    break;
                case 1:
                    dialogPanel.setPalette(3);
                    dialogPanel.lineSpacing = 3;
                    int startIndex = 0;
                    int skipped = 0;
                    int markerCount = 0;
                    // pages are separated by lines holding a single '*'
                    if (bulletTotal != 0) {
                        for (int scan = 0; scan < 70; scan++) {
                            byte[] line;
                            // startIndex becomes the line after the bulletTotal-th '*' marker. If
                            // fewer markers exist it stays 0 and the first page is shown.
                            if ((line = getText(392 + scan)) != null && line.length == 1 && line[0] == 42 && ++markerCount == bulletTotal) {
                                startIndex = scan + 1;
                                break;
                            }
                        }
                    }
                    int endIndex = 70;
                    // The search starts one past startIndex, so a page's first line never ends it.
                    // Without a further marker the page runs to the 70th line.
                    for (int next = startIndex + 1; next < 70; next++) {
                        byte[] line;
                        if ((line = getText(392 + next)) != null && line.length == 1 && line[0] == 42) {
                            endIndex = next;
                            break;
                        }
                    }
                    String text = "";
                    byte[] pageBytes = text.getBytes();
                    for (int i = startIndex; i < endIndex; i++) {
                        byte[] line = concat(pageBytes, getText(392 + i));
                        // The absolute index is checked, so versionText is only appended when the
                        // shown page covers that line.
                        if (i == 2) {
                            line = concatStringSuffix(line, versionText);
                        }
                        // Lines are joined by a newline, and every line, the last included, is
                        // followed by a space.
                        if (i != endIndex - 1) {
                            line = concatStringSuffix(line, "\n");
                        }
                        pageBytes = concatStringSuffix(line, " ");
                    }
                    short[] lineWidths = dialogPanel.wrapLines(pageBytes, 220);
                    dialogPanel.drawLines(pageBytes, lineWidths, 120, 160, 0, -1, 3);
                    break;
            }
            screenGraphics.setColor(8437952);
            screenGraphics.fillTriangle(1, 160, 4, 163, 4, 157);
            screenGraphics.fillTriangle(235, 157, 235, 163, 238, 160);
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            // Anchor 20 is TOP|LEFT in Graphics, so the buffer covers the screen from the origin.
            g.drawImage(backBuffer, 0, 0, 20);
            // cursorY2 is only assigned in layoutOptions case 7, so the animation reuses the y of
            // the last layout pass. It is drawn straight onto g over the copied back buffer.
            if (dragDistance == 0 && sfxIds[bulletTotal] == 383) {
                int frames = sprites[6].frameCount(18);
                sprites[6].drawAnimation(g, 18, frameTick % frames, 120, cursorY2, 0);
            }
        }
    }

    /**
     * Returns the height of the wrapped text, not its width: the first wrap entry is taken as the
     * line count. With lineHeight 10 and lineSpacing 2, three lines give 3*10 + 2*2 = 34. It draws
     * only while musicOn is set.
     */
    private static int measureTextWidth(int id, int y) {
        byte[] data = getText(id);
        short[] offsets = dialogPanel.wrapLines(data, 220);
        if (musicOn) {
            dialogPanel.drawLines(data, offsets, 120, y, 0, -1, 17);
        }
        return offsets[0] * Sprite.lineHeight() + (offsets[0] - 1) * dialogPanel.lineSpacing;
    }

    /**
     * musicOn acts as the draw flag, so the same call both measures and draws. Returns the y just
     * below the last text block. Blocks are separated by 12 pixels, and an icon row reserves 11
     * pixels.
     */
    private static int layoutOptions(int startY) {
        switch (bulletTotal) {
            case 0:
                if (musicOn) {
                    startY += 11;
                }
                startY += measureTextWidth(358, startY);
                startY += 12;
                startY += measureTextWidth(359, startY);
                startY += 12;
                startY += measureTextWidth(360, startY);
                startY += 12;
                startY += measureTextWidth(361, startY);
                break;
            case 1:
                if (musicOn) {
                    startY += 11;
                }
                startY += measureTextWidth(363, startY);
                startY += 12;
                startY += measureTextWidth(364, startY);
                startY += 12;
                startY += measureTextWidth(365, startY);
                break;
            case 2:
                if (musicOn) {
                    // Icons 24 pixels apart from 84 to 156 are centred on x = 120, half the
                    // 240-pixel width.
                    sprites[6].drawCell(31, 84, startY, 0);
                    sprites[6].drawCell(32, 108, startY, 0);
                    sprites[6].drawCell(33, 132, startY, 0);
                    sprites[6].drawCell(34, 156, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(367, startY);
                startY += 12;
                if (musicOn) {
                    sprites[6].drawCell(66, 84, startY, 0);
                    sprites[6].drawCell(67, 108, startY, 0);
                    sprites[6].drawCell(68, 132, startY, 0);
                    sprites[6].drawCell(69, 156, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(368, startY);
                startY += 12;
                if (musicOn) {
                    sprites[6].drawCell(35, 120, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(369, startY);
                startY += 12;
                if (musicOn) {
                    sprites[6].drawCell(37, 120, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(370, startY);
                break;
            case 3:
                if (musicOn) {
                    sprites[6].drawCell(70, 120, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(371, startY);
                startY += 12;
                startY += measureTextWidth(372, startY);
                startY += 12;
                startY += measureTextWidth(373, startY);
                break;
            case 4:
                if (musicOn) {
                    sprites[6].drawCell(10, 120, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(375, startY);
                startY += 12;
                if (musicOn) {
                    sprites[6].drawCell(9, 120, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(376, startY);
                startY += 12;
                if (musicOn) {
                    sprites[6].drawCell(11, 120, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(377, startY);
                break;
            case 5:
                if (musicOn) {
                    sprites[6].drawCell(13, 120, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(379, startY);
                startY += 12;
                startY += measureTextWidth(380, startY);
                break;
            case 6:
                startY += 22;
                if (musicOn) {
                    sprites[12].animFrame = 0;
                    sprites[12].playAnimation(0, 0, 120, startY, 0);
                }
                startY += 11;
                startY += measureTextWidth(382, startY);
                break;
            case 7:
                startY += 22;
                // These run on the measuring pass as well. The drawing pass runs last, so cursorY2
                // ends up holding the drawn position that drawFrame uses for the animation.
                sprites[12].animFrame = 0;
                cursorY2 = startY;
                startY += 11;
                startY += measureTextWidth(384, startY);
                break;
            case 8:
                if (musicOn) {
                    startY += 11;
                }
                startY += measureTextWidth(386, startY);
                startY += 12;
                startY += measureTextWidth(387, startY);
                startY += 12;
                startY += measureTextWidth(388, startY);
                startY += 12;
                startY += measureTextWidth(389, startY);
                startY += 12;
                startY += measureTextWidth(390, startY);
                break;
        }
        return startY;
    }

    private static void drawTitleScreen() {
        dialogPanel.lineSpacing = 2;
        dialogPanel.setPalette(3);
        Sprite.setTarget(screenGraphics);
        dialogPanel.drawText(getText(sfxIds[bulletTotal]), 105, 20, 17);
        // first pass only measures, second pass draws vertically centred
        musicOn = false;
        // Both passes must add exactly the same advances outside the musicOn checks. Otherwise the
        // measured height no longer matches what is drawn and the block is not centred.
        int height = layoutOptions(0);
        musicOn = true;
        // A measured height of 200 starts the block at y = 60, centring it on y = 160.
        layoutOptions(160 - height / 2);
    }

    private static void updateCameraFollow() {
        if (cursorSprite != null) {
            // One-shot snap: cursorSprite is cleared, so following resumes next frame.
            camera.x = -cursorSprite.x + (120 << 8);
            camera.y = -cursorSprite.y + (139 << 8);
            cursorSprite = null;
            return;
        }
        if (activeEntity == null) {
            return;
        }
        if (!cameraEnabled) {
            return;
        }
        // Distance in pixels of the entity from the anchor point (120, 139). Each frame it moves 8
        // pixels toward camLimitX/camLimitY, clamped so it never overshoots. Some facing values
        // hold an axis still unless fastFollow is set.
        fadeStep = 120 - (camera.x + activeEntity.x >> 8);
        fadeTarget = 123 - (camera.y + activeEntity.y >> 8) + 16;
        boolean fastFollow = false;
        if (Actor.mode == 115 || Actor.mode == 114 || Actor.mode == 30) {
            fastFollow = true;
        }
        if (fadeStep < camLimitX) {
            if (fastFollow || Actor.facing != 2) {
                fadeStep += 8;
                if (fadeStep > camLimitX) {
                    fadeStep = camLimitX;
                }
            }
        } else if (fadeStep > camLimitX && (fastFollow || Actor.facing != 3)) {
            fadeStep -= 8;
            if (fadeStep < camLimitX) {
                fadeStep = camLimitX;
            }
        }
        if (fadeTarget < camLimitY) {
            if (fastFollow || Actor.facing != 0) {
                fadeTarget += 8;
                if (fadeTarget > camLimitY) {
                    fadeTarget = camLimitY;
                }
            }
        } else if (fadeTarget > camLimitY && (fastFollow || Actor.facing != 1)) {
            fadeTarget -= 8;
            if (fadeTarget < camLimitY) {
                fadeTarget = camLimitY;
            }
        }
        // Inverse of the offset computation above: an offset of 0 puts the entity exactly at the
        // anchor.
        camera.x = -activeEntity.x + (120 - fadeStep << 8);
        camera.y = -activeEntity.y + ((123 - fadeTarget + 16) << 8);
    }

    private static void updateCameraTile() {
        if (activeEntity == null) {
            return;
        }
        int baseX = -activeEntity.x + (120 << 8);
        int baseY = -activeEntity.y + (123 << 8);
        baseY += 16 << 8;
        int targetX = -camera.x;
        int targetY = -camera.y;
        if (activeEntity != null) {
            targetX = activeEntity.x - 0;
            targetY = activeEntity.y - 8192;
        }
        // Integer division truncates toward zero, so negative coordinates snap toward zero rather
        // than down. The grid is 192 by 160 pixels (49152 and 40960 in fixed point).
        int tileX = targetX / (49152) * 49152;
        int tileY = targetY / (40960) * 40960;
        // On entering a new area the camera jumps straight to the entity instead of easing across
        // the boundary.
        if (nextLevel != tileX || prevLevel != tileY) {
            nextLevel = tileX;
            prevLevel = tileY;
            mapDirty = true;
            scrollTo(tileX >> 8, tileY >> 8);
            camera.x = baseX;
            camera.y = baseY;
        }
        // Each frame closes 1/8 of the gap in mode 0, otherwise 1/4. From 0 toward 800 that is 100
        // or 200.
        if (Actor.mode == 0) {
            camera.x = (7 * camera.x + baseX) >> 3;
            camera.y = (7 * camera.y + baseY) >> 3;
        } else {
            camera.x = (3 * camera.x + baseX) >> 2;
            camera.y = (3 * camera.y + baseY) >> 2;
        }
        if (-camera.x < tileX) {
            camera.x = -tileX;
        }
        if (-camera.x + (240 << 8) > tileX + 49152) {
            camera.x = -tileX - 49152 + (240 << 8);
        }
    }

    private static void updateCameraSmooth() {
        int targetX;
        int targetY;
        if (activeEntity == null) {
            // Shifts bind looser than addition, so this is (120 - inputX) << 8. In both branches
            // inputX and inputY are pixel values turned into 8-fractional-bit fixed point, like
            // every camera and actor coordinate here.
            targetX = -inputX + 120 << 8;
            targetY = -inputY + 123 << 8;
        } else {
            int baseX = -activeEntity.x + (120 << 8);
            int baseY = -activeEntity.y + (123 << 8);
            targetX = baseX - (inputX << 8);
            targetY = baseY - (inputY << 8);
        }
        // Halves the remaining distance every frame; the arithmetic shift rounds negative sums
        // down.
        camera.x = targetX + camera.x >> 1;
        camera.y = targetY + camera.y >> 1;
    }

    private static void updateCamera() {
        if (gameState == 110 || gameState == 111) {
            return;
        }
        if (cameraMode == 0) {
            updateCameraFollow();
        } else if (cameraMode == 1) {
            updateCameraTile();
        } else if (cameraMode == 2) {
            // Mode 2 takes a single smooth step, then reverts to following the player.
            cameraMode = 0;
            updateCameraSmooth();
            activeEntity = player;
        } else if (cameraMode == 3) {
            updateCameraSmooth();
        }
        // screen shake
        if (lastKey > 0) {
            // The offset alternates side with parity and shrinks as it counts down. 12 gives +6
            // pixels, 11 gives -5.5.
            camera.x += lastKey % 2 == 0 ? lastKey << 7 : -(lastKey << 7);
            lastKey--;
            // Runs once per shake that starts above 11. The hurt only applies when checkQuake
            // reports true, with a 5-in-100 chance of the 60 value.
            if (lastKey == 11) {
                int roll = nextRandom(100);
                if (Actor.checkQuake()) {
                    if (roll < 5) {
                        player.hurt(60);
                    } else {
                        player.hurt(70);
                    }
                    Actor.quakeTarget = null;
                }
            }
        }
        // Shifts bind looser than subtraction, so this is -((mapWidth * 16 - clipW) << 8). With
        // mapWidth 20 and clipW 240 that is -(80 << 8) = -20480. The minimum check runs last, so
        // on a map narrower than the view minX is positive and wins over the zero limit.
        int minX = -(mapWidth * 16 - clipW << 8);
        int minY = -(mapHeight * 16 - clipH << 8);
        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < minX) {
            camera.x = minX;
        }
        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < minY) {
            camera.y = minY;
        }
    }

    private static void centerCameraOn(Actor actor) {
        camera.x = -actor.x + (120 << 8);
        camera.y = -actor.y + (139 << 8);
    }

    private static void setMode(int mode) {
        gameState = mode;
    }

    private static void setPendingMode(int mode) {
        pendingAction = mode;
    }

    private static boolean isIdleState() {
        // True only with gameState2 4, no forced message, and either state 2 or state 0 outside
        // the cursorX countdown. drawHud2 shows the corner marker in exactly these cases.
        if (gameState2 == 4 && !forceMessage) {
            if (gameState != 1 && gameState != 112 && gameState != 110 && gameState != 10 && gameState != 9 && gameState != 111 && gameState != 11) {
                if (gameState == 2) {
                    return true;
                }
                if (gameState == 0 && cursorX <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean tryReset() {
        if (!isIdleState()) {
            return false;
        }
        stopPlayer();
        System.gc();
        // The current state is pushed before the menu is loaded, then state 6 is entered.
        pushState();
        loadMenu(keyCodes, 1);
        setState(6);
        return true;
    }

    // a complete key sequence toggles the actor flag
    private static void updateButtons() {
        if ((keyState & borderColors[buttonIndex]) != 0) {
            buttonIndex += 1;
            if (buttonIndex == borderColors.length) {
                Actor.cheatMode = !Actor.cheatMode;
                buttonIndex = 0;
            }
            buttonTimer = 10;
        } else {
            buttonTimer -= 1;
            if (buttonTimer <= 0) {
                buttonTimer = 10;
                buttonIndex = 0;
            }
        }
    }

    private static void updateFrame() {
        if (currentLevel >= 0) {
            currentLevel--;
        }
        // tryReset is only evaluated when key bit 65536 is set or the countdown has just reached
        // 0. If it succeeds, the rest of the frame is skipped. currentLevel stops at -1, so the
        // countdown fires at most once per arming.
        if ((keyState & 65536) == 0 && currentLevel != 0 || !tryReset()) {
            if (introTimer > 0) {
                introTimer -= 1;
                if (introTimer == 0) {
                    introData = null;
                }
            }
            // background pulse speeds up as the player nears the target point
            if (dialogTimer != -1) {
                int dx = player.x - dialogTimer >> 8;
                int dy = player.y - dialogAlpha >> 8;
                int distSq = dx * dx + dy * dy;
                // 409600 is 640 squared, so speed falls linearly from 8 at the point to 4 at 640
                // pixels. A squared distance of 204800 gives 8 - 2 = 6.
                int maxDist = 400 * 1024;
                int speed;
                if (distSq > maxDist) {
                    speed = 4;
                } else if (distSq == 0) {
                    speed = 8;
                } else {
                    speed = 8 - 4 * distSq / maxDist;
                }
                // Keeps the current direction of the pulse and only changes its size. Shifting by
                // 16 moves the red byte of the RGB colour.
                if (alphaStep < 0) {
                    alphaStep = -speed << 16;
                } else {
                    alphaStep = speed << 16;
                }
            }
            bgColor += alphaStep;
            // bgColor bounces between dialogIndex and dialogLines, reversing direction at each
            // bound.
            if (bgColor >= dialogLines) {
                bgColor = dialogLines;
                alphaStep = -alphaStep;
            }
            if (bgColor <= dialogIndex) {
                bgColor = dialogIndex;
                alphaStep = -alphaStep;
            }
            // While cursorX counts down, the frame ends here, so neither the state switch nor the
            // camera runs. At zero both HUD areas are redrawn.
            if (cursorX > 0) {
                cursorX--;
                if (cursorX <= 0) {
                    redrawFlags |= 6;
                }
                return;
            }
            switch (gameState) {
                case 0:
                    if (Actor.mode != 5 && Actor.mode != 6 && (keyState & 262144) != 0) {
                        selectedSlot = nextActiveSlot();
                        redrawFlags |= 4;
                    }
                    updateObjects();
                    updateScripts();
                    if (pendingAction != -1) {
                        if (pendingAction == 2) {
                            initRound();
                        } else {
                            gameState = pendingAction;
                        }
                        pendingAction = 0;
                    }
                    updateButtons();
                    break;
                case 1:
                    updatePageTurn();
                    break;
                case 2:
                    updateSlider();
                    updateButtons();
                    break;
                case 9:
                    updateFlash();
                    break;
                case 10:
                    updateFade();
                    break;
                case 11:
                    updateIntro();
                    // Returns skip updateCamera for this state and for 112.
                    return;
                case 110:
                    update();
                    break;
                case 111:
                    startLevel();
                    break;
                case 112:
                    advanceAttack();
                    return;
            }
            updateCamera();
            return;
        }
    }

    private static void recordMessage(int id) {
        for (int i = 0; i < messageCount; i++) {
            if (messageIds2[i] == id) {
                messageCounts[i] += 1;
                return;
            }
        }
        // One slot is always left unused. When the table is full, new ids are dropped but ids
        // already queued still have their counts raised.
        if (messageCount == messageIds2.length - 1) {
            return;
        }
        messageIds2[messageCount] = id;
        messageCounts[messageCount] = 1;
        messageCount++;
    }

    private static void drawHud2(Graphics g) {
        // Both areas are forced on at entry, so they redraw on every call. Only bit 32 carries
        // over between frames.
        redrawFlags |= 4 | 2;
        g.setClip(0, 0, 240, 320);
        Sprite.setTarget(g);
        if ((redrawFlags & 2) != 0) {
            boolean hideHud = false;
            if (player.action >= 63 && player.action <= 68) {
                hideHud = true;
            }
            if (Actor.mode == 123 || Actor.mode == 101) {
                hideHud = true;
            }
            if (gameState != 110) {
                g.setColor(bgColor);
                g.fillRect(0, 0, 240, 27);
            }
            if (introData != null) {
                if (introTimer % 4 < 2) {
                    smallFont.setPalette(3);
                    smallFont.drawText(introData, 3, 5, 20);
                }
            } else {
                if (hintText != null && lastMenuItem != 88 && !hideHud && gameState == 0 && cursorX <= 0) {
                    smallFont.setPalette(0);
                    smallFont.drawText(hintText, 3, 12, 6);
                }
                redrawFlags &= ~2;
            }
            byte[] text;
            if (hideHud) {
                text = getText(67);
                smallFont.setPalette(0);
                smallFont.measure(text);
                smallFont.drawText(text, 105, clipY2 / 2, 3);
            }
            if (difficulty == 10) {
                text = concatStringSuffix(getText(68), " " + itemCounts[5] + "/" + 3);
                smallFont.lineSpacing = 2;
                smallFont.setPalette(0);
                smallFont.drawText(text, 195, 13, 10);
            }
            if (lastMenuItem == 88) {
                smallFont.measure(getText(90));
                // textWidth is the static result of the measure call just above, so measure must
                // come first. With a text width of 50 the bar starts at 57, is 177 wide, and
                // progress 2 fills 118.
                int barX = 7 + Sprite.textWidth;
                int barWidth = 240 - barX - 6;
                smallFont.setPalette(0);
                smallFont.drawText(getText(90), 3, 12, 6);
                g.setColor(16777215);
                g.drawRect(barX, 10, barWidth + 1, 5);
                g.setColor(16711680);
                g.fillRect(barX + 1, 11, barWidth * Actor.tracked.progress[3] / 3, 4);
                redrawFlags &= ~2;
            }
        }
        if (difficulty == 10) {
            sprites[6].drawCell(12, 229, 14, 0);
        }
        if ((redrawFlags & 4) != 0) {
            if (gameState != 110) {
                g.setColor(bgColor);
                g.fillRect(0, 273, 240, 47);
            }
            boolean showItem = true;
            if (Actor.hideItems) {
                showItem = false;
            }
            if ((player.flags & 0x80000) != 0) {
                showItem = false;
            }
            if (Actor.mode >= 120 && Actor.mode <= 123) {
                showItem = false;
            }
            if (showItem) {
                int slot;
                if (selectedSlot != -1 && itemCounts[selectedSlot] > 0) {
                    sprites[1].drawCell(directions[selectedSlot], 187 + 2 * hudOffset, 297, 0);
                    if (itemCounts[selectedSlot] > 1) {
                        String countText = "x" + Integer.toString(itemCounts[selectedSlot]);
                        smallFont.setPalette(0);
                        smallFont.drawText(countText.getBytes(), 203 + 2 * hudOffset, 287, 3);
                    }
                }
                if ((slot = nextActiveSlot()) != -1 && slot != selectedSlot) {
                    sprites[1].drawCell(6, 216 + hudOffset, 290, 0);
                    sprites[1].drawCell(1, 215 + hudOffset, 302, 0);
                }
            }
            redrawFlags &= ~4;
            redrawFlags |= 32;
        }
        if ((redrawFlags & 32) != 0) {
            g.setColor(-9600847);
            g.drawRect(44, 285 + hudOffset, 5, 33);
            g.setColor(-10334915);
            g.fillRect(45, 286 + hudOffset, 4, 32);
            // On a change the bar flashes white on an even frame and bit 32 stays set. The next
            // call then redraws it in its normal colour.
            if (Actor.health != energy && frameTick % 2 == 0) {
                energy = Actor.health;
                g.setColor(-1);
            } else {
                if (Actor.weakened) {
                    g.setColor(-6291296);
                } else {
                    g.setColor(-589787);
                }
                redrawFlags &= ~32;
            }
            if (Actor.health > 0) {
                // Maps health 0 to 100 onto the 32-pixel inner bar: 100 gives 32, 50 gives 16, 1
                // gives 1.
                int barHeight = 1 + Actor.health * 31 / 100;
                g.fillRect(45, 286 + hudOffset + 32 - barHeight, 4, barHeight);
            }
        }
        if (Actor.hurtTimer > 0) {
            sprites[3].setPalette(1);
        }
        sprites[3].drawCell(0, 0 - hudOffset, 320, 0);
        // Reset right after drawing so the hurt palette doesn't carry over to other users of
        // sprites[3].
        sprites[3].setPalette(0);
        if (isIdleState()) {
            g.setColor(5219815);
            // Six rows narrowing by two pixels each (11 down to 1) form a small downward triangle
            // in the bottom-left corner.
            for (int i = 0; i < 6; i++) {
                g.fillRect(0 + i, 313 + i, 11 - 2 * i, 1);
            }
        }
        // Messages are shown first in, first out. The head is removed and the rest shifted down
        // one place.
        if (messageTime == 0 && messageCount > 0) {
            if (messageCounts[0] == 1) {
                currentMessage = concatStringPrefix("+ ", getText(messageIds2[0]));
            } else {
                currentMessage = concatStringPrefix("+ " + messageCounts[0] + "x", getText(messageIds2[0]));
            }
            // The message holds for 20 frames, then slides down over 10 more. The cleared strip
            // shrinks with it, and the text is no longer drawn once messageTime reaches 0.
            messageDelay = 20;
            messageTime = 10;
            messageCount--;
            for (int i = 0; i < messageCount; i++) {
                messageIds2[i] = messageIds2[i + 1];
                messageCounts[i] = messageCounts[i + 1];
            }
        }
        if (messageTime > 0) {
            if (messageDelay > 0) {
                messageDelay--;
            } else {
                messageTime--;
            }
            smallFont.setPalette(0);
            smallFont.measure(currentMessage);
            g.setColor(bgColor);
            g.fillRect(61, 320 + hudOffset - messageTime - 2, Sprite.textWidth + 4, messageTime + 2);
            if (messageTime > 0) {
                smallFont.drawText(currentMessage, 63, 320 + hudOffset - messageTime - 15, 20);
            }
        }
    }

    private static void resumeGame() {
        updateSlider2();
    }
}
