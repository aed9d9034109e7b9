import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final byte[] emptyBytes = new byte[0];
    public static final byte[] cellSpec = {6, 1, 7, 1, 8, 1, 10, 1, 9, 1, 11, 2, 13, 2, 14, 2, 12, 3, 15, 1, 16, 3, 17, 3, 5, 2, 0, 1, 2, 3, 3, 4, 4, 2, 1, 3};
    public static int dirtyFlags;
    public static int fullRedraw;
    public static Sprite[] sprites;
    public static Sprite titleFont;
    public static Sprite textFont;
    public static int tick;
    private static String versionKey = "MIDlet-Version";
    public static boolean running = true;
    public static boolean paused = false;
    /**
     * A 272x320 ring buffer of 17x20 tiles, each 16 pixels square; scrolling redraws only the
     * exposed rows and columns.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int stage;
    public static int[] commonSpriteIds = {3, 6, 8, 34, 35};
    public static int itemIndex;
    public static int itemCount;
    public static int offsetX;
    public static int offsetY;
    public static int maxValue;
    public static int score = 0;
    public static int selection = -1;
    public static int level;
    public static int areaX;
    public static int areaSize;
    public static int areaY;
    public static int lives = 0;
    public static int bonus = 0;
    public static int queuedState = -1;
    public static int menuSize;
    public static int lastIndex = -1;
    public static int cursorPos;
    public static short[] cellQueue;
    public static int targetIndex;
    public static int hitCount;
    public static int spawnX;
    public static int spawnY;
    public static Actor[] objects;
    public static int goalX;
    public static int goalY;
    public static boolean objectLayerByCell;
    public static int mode;
    public static int pendingMode;
    public static int chapter;
    public static Actor camera;
    public static byte[] dialogData;
    public static int cursorX;
    public static int cursorY;
    public static int messageOffset;
    public static int messageSpeed;
    public static int creditsTextId;
    public static int inputDelay;
    public static int fadePhase;
    public static int fadeProgress;
    public static int timer;
    public static byte[] hintText;
    public static int lastMenuItem;
    public static byte[] introData;
    public static int introTimer;
    public static int scrollX;
    public static int scrollY;
    public static int bufferTileX;
    public static int bufferTileY;
    public static int bufferOffsetX;
    public static int bufferOffsetY;
    public static boolean forceFullScroll;
    public static int clipX2;
    public static int clipY2;
    public static int clipW;
    public static int clipH;
    public static int flashAlpha;
    public static int buttonHeight;
    public static boolean buttonPressed;
    public static byte[] tileIds2;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static boolean hintShown;
    public static Actor[] actorList;
    public static int actorCount;
    public static Actor[] bulletActors;
    public static int effectCount;
    public static byte[] spriteIds;
    public static byte[] frames;
    public static short[] eventX;
    public static short[] eventY;
    public static boolean[] occupied;
    public static int[] cellCounts;
    public static short[] leftMask;
    public static int lastCellX;
    public static int lastCellY;
    public static int keyState;

    private static void paintCurrentMode(Graphics graphics) {
        Sprite.paletteTable = 0;
        // A full redraw marks every dirty bit and makes scrollTo rebuild the whole tile buffer.
        if (fullRedraw != 0) {
            dirtyFlags = -1;
        }
        if (fullRedraw != 0) {
            forceFullScroll = true;
        }
        switch (mode) {
            case 0:
                drawMapLayer(graphics);
                drawTargetMarker(graphics, true);
                paintScene(graphics);
                paintSprites(graphics);
                drawTargetMarker(graphics, false);
                resumeGame();
                drawActors(graphics);
                drawHud2(graphics);
                break;

            case 1:
                paintFrame(graphics);
                break;

            case 2:
                // Mode 2 redraws the scene only while some dirty bit is set, then clears them all;
                // the meter is drawn every frame.
                if ((dirtyFlags & ~0) != 0) {
                    drawMapLayer(graphics);
                    paintScene(graphics);
                    paintSprites(graphics);
                    resumeGame();
                    dirtyFlags &= 0;
                }
                paintMeter(graphics);
                break;

            case 9:
                drawFlash(graphics);
                break;

            case 10:
                drawTitle(graphics);
                break;

            case 11:
                drawHud2(graphics);
                paintIntro(graphics);
                break;

            case 110:
                paintScene2(graphics);
                drawActors(graphics);
                if (targetIndex == -1) {
                    dirtyFlags &= ~2;
                    drawHud2(graphics);
                }
                break;

            case 111:
                paintFrame2(graphics);
                resumeGame();
                drawHud2(graphics);
                break;

            case 112:
                paintGame2(graphics);
                break;

            default:
                break;
        }
        if (cursorX > 0) {
            drawMessageBox(graphics);
        }
        // Cleared last, so every step above sees the same request.
        fullRedraw = 0;
    }

    // Moves the 17x20 tile ring buffer to the given pixel position, redrawing only
    // the exposed columns and rows, or everything when the jump is too large.
    private static void scrollTo(int x, int y) {
        // forceFullScroll, set by a full redraw, skips the incremental path. The horizontal pass
        // runs before the vertical one, so a vertical redraw already uses the updated bufferTileX.
        boolean rebuild = forceFullScroll;
        if (!rebuild) {
            int delta = x - (bufferTileX << 4);
            if (delta < 0) {
                // Scrolling left rounds up to whole columns: delta -20 gives (20 + 15) >> 4 = 2
                // columns.
                int columns = -delta + 15 >> 4;
                if (columns >= 17) {
                    rebuild = true;
                } else {
                    // bufferTileX and bufferOffsetX must move before redrawTiles, which clips
                    // against them and takes ring positions from them; bufferOffsetX stays within
                    // 0..16.
                    bufferTileX -= columns;
                    bufferOffsetX -= columns;
                    if (bufferOffsetX < 0) {
                        bufferOffsetX += 17;
                    }
                    redrawTiles(bufferTileX, bufferTileY, columns, 20);
                }
            } else if (delta > 32) {
                int columns = delta - 17 >> 4;
                if (columns >= 17) {
                    rebuild = true;
                } else {
                    bufferTileX += columns;
                    bufferOffsetX += columns;
                    if (bufferOffsetX >= 17) {
                        bufferOffsetX -= 17;
                    }
                    redrawTiles(bufferTileX + 17 - columns, bufferTileY, columns, 20);
                }
            }
        }
        if (!rebuild) {
            int delta = y - (bufferTileY << 4);
            if (delta < 0) {
                int rows = -delta + 15 >> 4;
                if (rows >= 20) {
                    rebuild = true;
                } else {
                    bufferTileY -= rows;
                    bufferOffsetY -= rows;
                    if (bufferOffsetY < 0) {
                        bufferOffsetY += 20;
                    }
                    redrawTiles(bufferTileX, bufferTileY, 17, rows);
                }
            } else if (delta > 74) {
                int rows = delta - 49 >> 4;
                if (rows >= 20) {
                    rebuild = true;
                } else {
                    bufferTileY += rows;
                    bufferOffsetY += rows;
                    if (bufferOffsetY >= 20) {
                        bufferOffsetY -= 20;
                    }
                    redrawTiles(bufferTileX, bufferTileY + 20 - rows, 17, rows);
                }
            }
        }
        // A jump of a whole buffer width or height redraws everything. The window never starts
        // past the map's last 17 columns or 20 rows, and the tiles beyond that go into the ring
        // offset.
        if (rebuild) {
            bufferTileX = x >> 4;
            bufferTileY = y >> 4;
            bufferOffsetX = 0;
            bufferOffsetY = 0;
            if (bufferTileX > mapWidth - 17) {
                bufferOffsetX = bufferTileX - (mapWidth - 17);
                bufferTileX = mapWidth - 17;
            }
            if (bufferTileY > mapHeight - 20) {
                bufferOffsetY = bufferTileY - (mapHeight - 20);
                bufferTileY = mapHeight - 20;
            }
            redrawTiles(bufferTileX, bufferTileY, 17, 20);
        }
        bufferGraphics.setClip(0, 0, 272, 320);
        forceFullScroll = false;
        scrollX = x;
        scrollY = y;
    }

    private static void redrawTiles(int column, int row, int columns, int rows) {
        // When the object list is not tied to camera cells, it is rebuilt for each redrawn area in
        // 4-tile blocks, with the count rounded up: 6 columns give (6 + 3) / 4 = 2 blocks.
        if (!objectLayerByCell) {
            // Each listed entry's occupied flag is reset before the count is zeroed; zeroing the
            // count first would leave those flags set.
            for (int n = 0; n < cellCounts[2]; n++) {
                occupied[leftMask[n]] = false;
            }
            cellCounts[2] = 0;
            fillCellList(2, column / 4, row / 4, (columns + 4 - 1) / 4, (rows + 4 - 1) / 4);
        }
        int endColumn = column + columns;
        int endRow = row + rows;
        // Parts outside the current 17x20 window are dropped; if nothing remains, nothing is
        // drawn.
        if (column < bufferTileX) {
            column = bufferTileX;
        }
        if (endColumn > bufferTileX + 17) {
            endColumn = bufferTileX + 17;
        }
        if (row < bufferTileY) {
            row = bufferTileY;
        }
        if (endRow > bufferTileY + 20) {
            endRow = bufferTileY + 20;
        }
        if (column < endColumn && row < endRow) {
            bufferGraphics.setClip(0, 0, 272, 320);
            Sprite.setGraphics(bufferGraphics);
            int rowStart = row * mapWidth;
            // Ring position of the first tile: with bufferTileX 10, bufferOffsetX 5 and column 20,
            // (20 + 5 - 10) % 17 = 15, so x = 240.
            int startX = (column + (bufferOffsetX - bufferTileX)) % 17 << 4;
            int startY = (row + (bufferOffsetY - bufferTileY)) % 20 << 4;
            // Single-column and single-row redraws get their own loops. All paths wrap positions
            // with one subtraction at 272 or 320 instead of a modulo per tile.
            if (columns == 1) {
                int drawY = startY;
                for (int tileY = row; tileY < endRow; tileY++) {
                    if (drawY >= 320) {
                        drawY -= 320;
                    }
                    drawTile(column + rowStart, startX, drawY);
                    rowStart += mapWidth;
                    drawY += 16;
                }
            } else if (rows == 1) {
                int drawX = startX;
                for (int tileX = column; tileX < endColumn; tileX++) {
                    if (drawX >= 272) {
                        drawX -= 272;
                    }
                    drawTile(tileX + rowStart, drawX, startY);
                    drawX += 16;
                }
            } else {
                int drawX = startX;
                for (int tileX = column; tileX < endColumn; tileX++) {
                    if (drawX >= 272) {
                        drawX -= 272;
                    }
                    int index = rowStart;
                    int drawY = startY;
                    for (int tileY = row; tileY < endRow; tileY++) {
                        if (drawY >= 320) {
                            drawY -= 320;
                        }
                        drawTile(tileX + index, drawX, drawY);
                        index += mapWidth;
                        drawY += 16;
                    }
                    drawX += 16;
                }
            }
            // Ring cell bounds of the redrawn area, with right and bottom exclusive; left >= right
            // means the area wraps past the buffer's right edge.
            int left = (column + bufferOffsetX - bufferTileX) % 17;
            int right = (endColumn - 1 + bufferOffsetX - bufferTileX) % 17 + 1;
            int top = (row + bufferOffsetY - bufferTileY) % 20;
            int bottom = (endRow - 1 + bufferOffsetY - bufferTileY) % 20 + 1;
            // the redrawn area may wrap around the ring buffer's edges
            if (left < right) {
                if (top < bottom) {
                    drawTileRect(left, top, right - left, bottom - top);
                } else {
                    drawTileRect(left, top, right - left, 20 - top);
                    drawTileRect(left, 0, right - left, bottom);
                }
            } else if (top < bottom) {
                drawTileRect(left, top, 17 - left, bottom - top);
                drawTileRect(0, top, right, bottom - top);
            } else {
                drawTileRect(left, top, 17 - left, 20 - top);
                drawTileRect(left, 0, 17 - left, bottom);
                drawTileRect(0, top, right, 20 - top);
                drawTileRect(0, 0, right, bottom);
            }
        }
    }

    /**
     * Draws every entry of cell list 2, clipped to one unwrapped rectangle of ring cells.
     */
    private static void drawTileRect(int left, int top, int width, int height) {
        int columnShift = bufferOffsetX - bufferTileX;
        // Cells left of bufferOffsetX hold columns that wrapped around the ring, so their shift is
        // one buffer width (17 tiles) smaller; rows work the same way with 20.
        if (left < bufferOffsetX) {
            columnShift -= 17;
        }
        int rowShift = bufferOffsetY - bufferTileY;
        if (top < bufferOffsetY) {
            rowShift -= 20;
        }
        bufferGraphics.setClip(left << 4, top << 4, width << 4, height << 4);
        int baseX = ((columnShift << 4 << 8) - 0 >> 8) + 0;
        // 6912 is 27 << 8, so the subtraction and the + 27 cancel and baseY is exactly rowShift *
        // 16; baseX is likewise columnShift * 16.
        int baseY = ((rowShift << 4 << 8) - 6912 >> 8) + 27;
        int count = cellCounts[2];
        for (int n = 0; n < count; n++) {
            short entry = leftMask[n];
            sprites[spriteIds[entry]].drawFrame(frames[entry], baseX + eventX[entry], baseY + eventY[entry], 0);
        }
    }

    private static void drawTile(int index, int x, int y) {
        // Indices outside the map draw nothing and leave that buffer cell unchanged.
        if (index >= 0 && index < mapSize) {
            // Masked so that tile numbers read as 0..255 rather than as negative bytes.
            int tile = tileIds2[index] & 0xff;
            bufferGraphics.setClip(x, y, 16, 16);
            sprites[36].drawFrame(tile, x, y, 0);
        }
    }

    private static void drawMapLayer(Graphics graphics) {
        camera.worldX = camera.worldX * 1 / 1;
        // worldX and worldY are 8-bit fixed point and grow more negative as the view moves right
        // or down. Clearing the low byte keeps scrolling on whole pixels.
        camera.worldX &= ~0xff;
        camera.worldX = camera.worldX * 1 / 1;
        camera.worldY = camera.worldY * 1 / 1;
        camera.worldY &= ~0xff;
        camera.worldY = camera.worldY * 1 / 1;
        // The camera is held within [min, 0]; with mapWidth 30 and clipW 240, minX = -((480 - 240)
        // << 8) = -61440.
        int minX = -(mapWidth * 16 - clipW << 8);
        int minY = -(mapHeight * 16 - clipH << 8);
        if (camera.worldX > 0) {
            camera.worldX = 0;
        }
        if (camera.worldX < minX) {
            camera.worldX = minX;
        }
        if (camera.worldY > 0) {
            camera.worldY = 0;
        }
        if (camera.worldY < minY) {
            camera.worldY = minY;
        }
        int pixelX = -(camera.worldX >> 8);
        int pixelY = -(camera.worldY >> 8);
        // Cells are 64 pixels (4 tiles) wide. Lists 0 and 1, and list 2 when objectLayerByCell is
        // set, are refilled for the 4x4 cells from here only when the camera enters a new cell.
        int cellX = pixelX / 64;
        int cellY = pixelY / 64;
        if (cellX != lastCellX || cellY != lastCellY) {
            lastCellX = cellX;
            lastCellY = cellY;
            fillCellList(0, cellX, cellY, 4, 4);
            fillCellList(1, cellX, cellY, 4, 4);
            if (objectLayerByCell) {
                for (int n = 0; n < cellCounts[2]; n++) {
                    occupied[leftMask[n]] = false;
                }
                cellCounts[2] = 0;
                fillCellList(2, cellX, cellY, 4, 4);
            }
        }
        for (int n = 0; n < actorCount; n++) {
            actorList[n].update();
        }
        try {
            scrollTo(pixelX, pixelY);
            drawWrapped(graphics);
        } catch (Exception e) {
            // a failed map draw is skipped for this frame
        }
        // The screen clip is restored even when the map draw failed.
        graphics.setClip(clipX2, clipY2, clipW, clipH);
    }

    // Copies the ring buffer to the screen, split where the buffer wraps.
    private static void drawWrapped(Graphics graphics) {
        int wrapX = bufferOffsetX << 4;
        int wrapY = bufferOffsetY << 4;
        // sourceX is the image x under the view's left edge. It can exceed 272 only once, so one
        // subtraction brings it back.
        int sourceX = (bufferOffsetX - bufferTileX << 4) + scrollX;
        int sourceY = (bufferOffsetY - bufferTileY << 4) + scrollY;
        if (sourceX > 272) {
            sourceX -= 272;
        }
        if (sourceY > 320) {
            sourceY -= 320;
        }
        // One piece is enough when the view ends inside the 272-pixel image width, and likewise
        // for height within 320. Otherwise the overflow comes from image x or y 0 and is drawn
        // right after the first piece.
        boolean singleColumn = sourceX < wrapX || sourceX <= 272 - clipW;
        boolean singleRow = sourceY < wrapY || sourceY <= 320 - clipH;
        if (singleColumn) {
            if (singleRow) {
                drawImageClipped(graphics, clipX2, clipY2, clipW, clipH, clipX2 - sourceX, clipY2 - sourceY);
            } else {
                int topHeight = 320 - sourceY;
                drawImageClipped(graphics, clipX2, clipY2, clipW, topHeight, clipX2 - sourceX, clipY2 - sourceY);
                drawImageClipped(graphics, clipX2, clipY2 + topHeight, clipW, clipH - topHeight, clipX2 - sourceX, clipY2 + topHeight);
            }
        } else if (singleRow) {
            int leftWidth = 272 - sourceX;
            drawImageClipped(graphics, clipX2, clipY2, leftWidth, clipH, clipX2 - sourceX, clipY2 - sourceY);
            drawImageClipped(graphics, clipX2 + leftWidth, clipY2, clipW - leftWidth, clipH, clipX2 + leftWidth, clipY2 - sourceY);
        } else {
            int leftWidth = 272 - sourceX;
            int topHeight = 320 - sourceY;
            drawImageClipped(graphics, clipX2, clipY2, leftWidth, topHeight, clipX2 - sourceX, clipY2 - sourceY);
            drawImageClipped(graphics, clipX2 + leftWidth, clipY2, clipW - leftWidth, topHeight, clipX2 + leftWidth, clipY2 - sourceY);
            drawImageClipped(graphics, clipX2, clipY2 + topHeight, leftWidth, clipH - topHeight, clipX2 - sourceX, clipY2 + topHeight);
            drawImageClipped(graphics, clipX2 + leftWidth, clipY2 + topHeight, clipW - leftWidth, clipH - topHeight, clipX2 + leftWidth, clipY2 + topHeight);
        }
    }

    private static void drawImageClipped(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(bufferImage, x, y, 0);
    }

    public static void drawActorById(int id) {
        for (int n = 0; n < actorCount; n++) {
            if (actorList[n].id == id) {
                drawObject(actorList[n], 0, 0);
                return;
            }
        }
        for (int n = 0; n < effectCount; n++) {
            if (bulletActors[n].id == id) {
                drawObject(bulletActors[n], 0, 0);
                return;
            }
        }
    }

    public static void drawObject(Sprite sprite, int frame, int tileIndex) {
        // tileIndex is a row-major map index: with mapWidth 40, index 85 is column 5, row 2, drawn
        // at (80, 32).
        int y = tileIndex / mapWidth << 4;
        drawObjectTiles(sprite, frame, tileIndex % mapWidth << 4, y);
    }

    private static void drawObjectTiles(Sprite sprite, int frame, int x, int y) {
        // The visible tile range spans 15 tiles from the camera's top-left tile and is cut to the
        // buffer window.
        int left = -(camera.worldX >> 8 >> 4);
        int top = -(camera.worldY >> 8 >> 4);
        int right = left + 15;
        int bottom = top + 15;
        if (left < bufferTileX) {
            left = bufferTileX;
        }
        if (right > bufferTileX + 17) {
            right = bufferTileX + 17;
        }
        if (top < bufferTileY) {
            top = bufferTileY;
        }
        if (bottom > bufferTileY + 20) {
            bottom = bufferTileY + 20;
        }
        if (left < right && top < bottom) {
            bufferGraphics.setClip(0, 0, 272, 320);
            int startColumn = (left + bufferOffsetX - bufferTileX) % 17;
            int endColumn = (right - 1 + bufferOffsetX - bufferTileX) % 17 + 1;
            int startRow = (top + bufferOffsetY - bufferTileY) % 20;
            int endRow = (bottom - 1 + bufferOffsetY - bufferTileY) % 20 + 1;
            if (startColumn < endColumn) {
                if (startRow < endRow) {
                    drawObjectRegion(sprite, frame, x, y, startColumn, startRow, endColumn - startColumn, endRow - startRow);
                } else {
                    drawObjectRegion(sprite, frame, x, y, startColumn, startRow, endColumn - startColumn, 320 - startRow);
                    drawObjectRegion(sprite, frame, x, y, startColumn, 0, endColumn - startColumn, endRow);
                }
            } else if (startRow < endRow) {
                drawObjectRegion(sprite, frame, x, y, startColumn, startRow, 272 - startColumn, endRow - startRow);
                drawObjectRegion(sprite, frame, x, y, 0, startRow, endColumn, endRow - startRow);
            } else {
                drawObjectRegion(sprite, frame, x, y, startColumn, startRow, 272 - startColumn, 320 - startRow);
                drawObjectRegion(sprite, frame, x, y, startColumn, 0, 272 - startColumn, endRow);
                drawObjectRegion(sprite, frame, x, y, 0, startRow, endColumn, 320 - startRow);
                drawObjectRegion(sprite, frame, x, y, 0, 0, endColumn, endRow);
            }
        }
    }

    private static void drawObjectRegion(Sprite sprite, int frame, int x, int y, int left, int top, int width, int height) {
        int columnShift = bufferOffsetX - bufferTileX;
        if (left < bufferOffsetX) {
            columnShift -= 17;
        }
        int rowShift = bufferOffsetY - bufferTileY;
        if (top < bufferOffsetY) {
            rowShift -= 20;
        }
        bufferGraphics.setClip(left << 4, top << 4, width << 4, height << 4);
        sprite.paint(bufferGraphics, frame, ((columnShift << 4 << 8) - 0 >> 8) + 0 + x, ((rowShift << 4 << 8) - 6912 >> 8) + 27 + y, 0);
    }

    private static void setTextBox(byte[] text, int time) {
        introData = text;
        introTimer = time;
        // Sets the dirty bit with value 2, which mode 110 clears when it repaints through drawHud2
        // while targetIndex is -1.
        dirtyFlags |= 2;
    }

    /**
     * The box shows only while cursorX > 0, so a width of 0 hides it; icon -1 means no icon.
     */
    private static void showMessage(byte[] text, int width, int icon, boolean slideIn) {
        dialogData = text;
        cursorX = width;
        cursorY = icon;
        if (slideIn) {
            messageSpeed = 10;
            // Slide-in starts the text 10 * (width / 2) pixels to the right, and drawMessageBox
            // removes 10 per frame: width 100 starts at 500 and settles after 50 frames.
            messageOffset = messageSpeed * (width / 2);
        } else {
            messageOffset = 0;
            messageSpeed = 0;
        }
    }

    private static void loadMessage(int textId, int width, int icon, boolean slideIn) {
        dialogData = getText(textId);
        cursorX = width;
        cursorY = icon;
        if (slideIn) {
            messageSpeed = 10;
            messageOffset = messageSpeed * (width / 2);
        } else {
            messageOffset = 0;
            messageSpeed = 0;
        }
        // Icon 64 prefixes text 47 and a newline and keeps the text as the hint. Icon 65 prefixes
        // text 78 unless the message is text 78 itself, clears the hint and switches to track 10.
        if (icon == 64) {
            dialogData = concatStringSuffix(getText(47), "\n");
            dialogData = concat(dialogData, getText(textId));
            lastMenuItem = textId;
            hintText = getText(textId);
            dirtyFlags |= 2;
            if (chapter == 5) {
                hintShown = true;
            }
        } else if (icon == 65) {
            if (textId == 78) {
                dialogData = getText(textId);
            } else {
                dialogData = concatStringSuffix(getText(78), "\n");
                dialogData = concat(dialogData, getText(textId));
            }
            hintText = null;
            lastMenuItem = -1;
            stopPlayer();
            playTrack(10);
        }
    }

    private static void drawMessageBox(Graphics graphics) {
        Sprite.setGraphics(graphics);
        graphics.setColor(0);
        textFont.lineSpacing = 4;
        // With an icon, the text wraps 16 pixels narrower and is centered 8 pixels further right
        // to make room for it.
        int wrapWidth = 232;
        if (cursorY != -1) {
            wrapWidth -= 16;
        }
        short[] lines = textFont.wrapText(dialogData, wrapWidth);
        int centerX = 120;
        if (cursorY != -1) {
            centerX += 8;
        }
        // lines[0] is the line count; 3 lines of height 12 with spacing 4 give 36 + 8 + 10 = 54
        // pixels, centered in the clip area.
        int boxHeight = lines[0] * Sprite.lineHeight() + (lines[0] - 1) * textFont.lineSpacing + 10;
        int boxY = clipY2 + (clipH - boxHeight) / 2;
        graphics.fillRect(0, boxY, 240, boxHeight);
        textFont.setPalette(0);
        textFont.drawTextBlock(dialogData, lines, centerX + messageOffset, boxY + boxHeight / 2 + 0, 0, -1, 3);
        if (cursorY != -1) {
            // line widths follow the line count, two entries per line
            short widest = 0;
            int line = 0;
            int entry = 2;
            while (line < lines[0]) {
                if (lines[entry] > widest) {
                    widest = lines[entry];
                }
                line++;
                entry += 2;
            }
            int iconX = centerX - widest / 2 - 16 + messageOffset;
            if (iconX < 8) {
                iconX = 10;
            }
            sprites[6].drawFrame(cursorY, iconX, boxY + boxHeight / 2, 0);
        }
        // The slide advances after drawing, so the first frame shows the full offset.
        messageOffset -= messageSpeed;
        if (messageOffset <= 0) {
            messageOffset = 0;
            messageSpeed = 0;
        }
    }

    /**
     * Phase 0 lasts 4 calls. Phase 1 holds until inputDelay is 0 and a key in mask 0xc020 is down.
     * Phase 2 opens the view 8 pixels per call and switches to pendingMode at 160, after 20 calls.
     */
    private static void updateFade() {
        switch (fadePhase) {
            case 0:
                fadeProgress++;
                if (fadeProgress >= 4) {
                    fadePhase = 1;
                    // drawTitle fades the text in with alpha timer * 16, going from 240 to 0 over
                    // 15 calls.
                    timer = 15;
                    return;
                }
                break;
            case 1:
                if (inputDelay > 0) {
                    inputDelay--;
                }
                if (timer > 0) {
                    timer--;
                }
                if (inputDelay == 0 && (keyState & 0xc020) != 0) {
                    fadePhase = 2;
                    fadeProgress = 0;
                    return;
                }
                break;
            case 2:
                fadeProgress += 8;
                // 160 is half the 320-pixel height; drawTitle's top and bottom bands are 160 -
                // fadeProgress tall, so they vanish exactly here.
                if (fadeProgress >= 160) {
                    setMode(pendingMode);
                    pendingMode = -1;
                    // setMode runs before pendingMode is reset, and the dirty bits with values 2
                    // and 4 make the new mode repaint.
                    dirtyFlags |= 6;
                }
                break;
            default:
                break;
        }
    }

    private static void updateFlash() {
        // flashAlpha must stay within 0..255, because << 24 puts it in the alpha byte of
        // drawFlash's black overlay; at 0, mode 0 resumes.
        flashAlpha -= 8;
        if (flashAlpha <= 0) {
            flashAlpha = 0;
            setMode(0);
        }
    }

    private static void drawFlash(Graphics graphics) {
        DirectGraphics directGraphics;
        drawMapLayer(graphics);
        paintScene(graphics);
        paintSprites(graphics);
        resumeGame();
        drawHud2(graphics);
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.setARGBColor(flashAlpha << 24);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void drawTitle(Graphics graphics) {
        byte[] text = getText(creditsTextId);
        short[] lines = titleFont.wrapText(text, 236);
        switch (fadePhase) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            case 1:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                titleFont.setPalette(0);
                titleFont.drawTextBlockOn(graphics, text, lines, 120, 160, 0, -1, 3);
                fadeProgress = 0;
                if (timer > 0) {
                    graphics.setClip(0, 0, 240, 320);
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(timer * 16 << 24 | 0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                // The soft keys appear only once inputDelay has run out, the same condition
                // updateFade waits for.
                if (inputDelay <= 0) {
                    drawSoftKeys(graphics, 37, 38);
                    return;
                }
                break;
            case 2: {
                drawMapLayer(graphics);
                drawTargetMarker(graphics, true);
                paintScene(graphics);
                paintSprites(graphics);
                resumeGame();
                drawTargetMarker(graphics, false);
                drawHud2(graphics);
                // fadeProgress 0 gives two 160-pixel bands that cover the screen; each step of 8
                // uncovers 8 more pixels above and below the middle.
                int band = 160 - fadeProgress;
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, band);
                graphics.fillRect(0, 0, 240, band);
                graphics.setClip(0, 320 - band, 240, band);
                graphics.fillRect(0, 320 - band, 240, band);
                break;
            }
            default:
                break;
        }
    }

    private static void beginScene(int textId, boolean save) {
        // The current state is pushed so that updateStageTimer can return to it; fullRedraw makes
        // drawScene render the text on the next paint.
        pushState();
        buttonHeight = textId;
        buttonPressed = save;
        setState(24);
        fullRedraw = -1;
    }

    private static void drawScene(Graphics graphics) {
        // The text is rendered into bufferImage once and then copied every frame. This overwrites
        // the tile buffer, and the fullRedraw set when the scene ends makes paintCurrentMode force
        // a full rebuild of it.
        if (fullRedraw != 0) {
            fullRedraw = 0;
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            short[] lines = titleFont.wrapText(getText(buttonHeight), 236);
            titleFont.setPalette(0);
            titleFont.lineSpacing = 1;
            titleFont.drawTextBlockOn(bufferGraphics, getText(buttonHeight), lines, 120, 160, 0, -1, 3);
            if (stage >= 5) {
                textFont.setPalette(0);
                textFont.drawString(getText(41), 120, 261, 3);
            }
        }
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static void updateStageTimer() {
        // Cleared first, so the record is saved only once per scene.
        if (stage == 1 && buttonPressed) {
            buttonPressed = false;
            saveOrLoadRecord(true);
        }
        if (stage < 5) {
            return;
        }
        if (stage == 5) {
            fullRedraw = -1;
        }
        // Any key, or a stage past 60, ends the scene.
        if (keyState != 0 || stage > 60) {
            fullRedraw = -1;
            popState();
        }
    }
}
