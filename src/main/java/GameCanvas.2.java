import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	public static final byte[] ENTRY_PAIRS = {6, 1, 7, 1, 8, 1, 10, 1, 9, 1, 11, 2, 13, 2, 14, 2, 12, 3, 15, 1, 16, 3,
			17, 3, 5, 2, 0, 1, 2, 3, 3, 4, 4, 2, 1, 3};
	public static final int RESOURCE_COUNT = GameCanvas.resourceTable.length;
	public static int redrawFlags;
	public static int dirty;
	public static Sprite[] sprites;
	public static Sprite dialogPanel;
	public static Sprite smallFont;
	public static int counter;
	public static String versionText = "x.x.x";
	private static String versionKey = "MIDlet-Version";
	private static String appName = "Lost";
	public static String statusText;
	public static boolean startupFlag = true;
	public static long timestamp = 0L;
	public static boolean exitRequested = false;
	public static boolean active;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	public static int frameTick;
	public static int stage;
	public static int[] introScript = {38, 1, 131074, 69, 3, 9, 4, 5, 38, 35};
	public static int[] levelMenu = {38, 70, 71, 72, 73, 74, 75, 76, 34, 35};
	public static int[] menuItemsC = {3, 6, 8, 34, 35};
	public static int[] currentMenu;
	public static int counter2;
	public static byte[] menuOffsets = new byte[40];
	public static byte currentMode = 0;
	public static int lastState;
	public static int columnCount;
	public static int rowCount;
	public static int cellSize;
	public static int combo = 0;
	public static int lastHit = -1;
	public static boolean hasStateFourOnStack;
	public static int frameIndex;
	public static int levelCount;
	public static int dialogMessage;
	public static int dialogLeftAction;
	public static int dialogRightAction;
	public static long splashStartTime;
	public static Image logoImage;
	public static boolean skipMenuMusic = false;
	public static Image splashImage = null;
	public static int animFrame = 0;
	public static int splashTicks = 0;
	public static int menuFocus = -1;
	public static int loadIndex;
	public static final int[] valueTable;
	public static byte[] dataBuffer;
	public static int stepCount;
	public static int stepLimit;
	public static int stepOffset;
	public static Actor[] actors;
	public static short[] gameProgress;
	public static int sceneTimer;
	public static int sceneStep;
	public static int sceneIndex;
	public static final int[] optionValues;
	public static int frameCount;
	public static int frameLimit;
	public static Actor currentActor;
	public static int hudMode;
	public static int unlockedLevels;
	public static int currentLevel;
	public static Actor player;
	public static Actor camera;
	public static int frameColor;
	public static final int[] cheatKeys;
	public static int cheatIndex;
	public static int cheatTimer;
	public static byte lastTrack;
	public static int viewTop;
	public static int viewHeight;
	public static final int[] levelIds;
	public static byte[] mapTiles;
	public static int mapCols;
	public static int mapRows;
	public static int mapSize;
	public static boolean levelStarting;
	public static boolean levelFinished;
	public static int pendingLevel;
	public static int levelResult;
	public static byte savedLevel;
	public static short[] stringOffsets;
	public static boolean soundEnabled;
	public static int pressedKeys;

	// Draws the selected menu item highlighted over the menu list.
	private static void drawLevelMarker(Graphics graphics) {
		if (cellSize <= 0) {
			return;
		}
		dialogPanel.scale = 1;
		// Rows are 16 pixels apart, plus one line height per extra wrapped line already counted
		// for the current mode.
		int height = (rowCount - 1) * 16 + currentMode * (dialogPanel.scale + dialogPanel.advances[0] & 0xff);
		// A list longer than the window scrolls, so only columnCount rows take height.
		if (rowCount > columnCount) {
			height = (columnCount - 1) * 16;
		}
		// The list is centred around y = 218, or in the view area when drawn over a state-4
		// screen.
		int top = 218 - height / 2 - 16;
		if (hasStateFourOnStack) {
			top = viewTop + viewHeight / 2 - height / 2 - 16;
		}
		int item = currentMenu[counter2];
		int visibleIndex = counter2;
		// Items with the 0x20000 bit take no row, so they are taken off the visible position.
		for (int idx = lastState; idx < counter2; idx++) {
			if ((currentMenu[idx] & 0x20000) != 0) {
				visibleIndex--;
			}
		}
		// Rows count from 1 at the first visible item, lastState. With lastState = 1 and no hidden
		// items, counter2 = 3 gives row 3. menuOffsets[row - 1] needs row >= 1.
		int row = visibleIndex - (lastState - 1);
		// menuOffsets holds running line totals, so the difference is this item's extra wrapped
		// lines.
		int lines = menuOffsets[row] - menuOffsets[row - 1];
		int y;
		// A wrapped item is centred over its lines; a single line sits on its row.
		if (lines > 0) {
			y = top + row * 16 + menuOffsets[row - 1] * (dialogPanel.scale + dialogPanel.advances[0] & 0xff)
					+ lines * (dialogPanel.scale + dialogPanel.advances[0] & 0xff) / 2;
		} else {
			y = top + row * 16 + menuOffsets[row] * (dialogPanel.scale + dialogPanel.advances[0] & 0xff);
		}
		byte[] text = getSpriteBytes(item & 0xffff);
		dialogPanel.load(text);
		int palette;
		// While the select countdown runs, the item shows palette 2, the same as 0x10000 items.
		if (combo > 0) {
			palette = 2;
		} else if ((item & 0x10000) != 0) {
			palette = 2;
		} else {
			palette = 1;
		}
		dialogPanel.setFrame(palette);
		if (lines > 0) {
			dialogPanel.drawStringRight(graphics, text, 120, y, 3);
			return;
		}
		dialogPanel.drawString(graphics, text, 110, y, 3);
	}

	private static byte[] getSpriteBytes(int id) {
		// Text 6 and 7 are the "sound on" / "sound off" labels.
		if (id == 6) {
			return getText(soundEnabled ? id : id + 1);
		}
		return getText(id);
	}

	private static void drawActors(Graphics graphics) {
		// The last two menu entries are the soft-key actions. Items that carry 0x10000 have 35
		// blanked to 38.
		frameIndex = currentMenu[currentMenu.length - 2];
		levelCount = currentMenu[currentMenu.length - 1];
		if ((currentMenu[counter2] & 0x10000) != 0) {
			if (frameIndex == 35) {
				frameIndex = 38;
			}
			if (levelCount == 35) {
				levelCount = 38;
			}
		}
		paintSoftKeyBar(graphics);
		paintSoftKeys(graphics, frameIndex, levelCount);
	}

	private static void updateScroll() {
		// Keeps the selection near the middle of a window of columnCount visible rows. With
		// columnCount = 5, up to 2 visible items are kept above it.
		int half = columnCount / 2;
		if (rowCount > columnCount) {
			int above = 0;
			int idx;
			for (idx = counter2 - 1; idx > 0 && above < half; idx--) {
				if ((currentMenu[idx] & 0x20000) == 0) {
					above++;
				}
			}
			int first = idx + 1;
			int below = 0;
			// For an odd window the scan starts after the current item; for an even one the
			// current item counts as one below.
			for (int next = counter2 + columnCount % 2; next <= currentMenu.length - 3 && below < half; next++) {
				if ((currentMenu[next] & 0x20000) == 0) {
					below++;
				}
			}
			int top;
			// Near the end of the list the top moves up by however many rows are missing below.
			// Any change sets dirty so the cached back buffer is redrawn.
			if ((top = first - (half - below)) != lastState) {
				lastState = top;
				dirty = 1;
				return;
			}
		} else {
			lastState = 1;
		}
	}

	private static void handleMenuKeys() {
		// Entering the full key sequence unlocks every level.
		if ((pressedKeys & cheatKeys[cheatIndex]) != 0) {
			cheatIndex++;
			if (cheatIndex == cheatKeys.length) {
				cheatTimer = 10;
				// cheatIndex goes back to 0 before cheatKeys is read again, so the index never
				// runs past the end.
				cheatIndex = 0;
				unlockedLevels = 10;
				loadMenu(currentMenu, counter2);
				redrawFlags = -1;
				dirty = -1;
			}
			cheatTimer = 10;
			return;
		}
		// Ten frames without the next key in the sequence restart it.
		cheatTimer--;
		if (cheatTimer <= 0) {
			cheatTimer = 10;
			cheatIndex = 0;
		}
		// While the select countdown runs, all other input is ignored. When it reaches 0, the
		// highlighted item fires.
		if (combo > 0) {
			combo--;
			if (combo == 0) {
				selectMenuItem(currentMenu[counter2]);
			}
			return;
		}
		if (cellSize > 0) {
			// Selection wraps within 1..length-3. Entries with 0x20000 or 0x80000 are skipped, so
			// at least one item in that range must have neither bit.
			if ((pressedKeys & 0x404) != 0) {
				do {
					counter2--;
					if (counter2 <= 0) {
						counter2 = currentMenu.length - 3;
					}
				} while ((currentMenu[counter2] & 0xa0000) != 0);
				updateScroll();
			} else if ((pressedKeys & 0x900) != 0) {
				do {
					counter2++;
					if (counter2 > currentMenu.length - 3) {
						counter2 = 1;
					}
				} while ((currentMenu[counter2] & 0xa0000) != 0);
				updateScroll();
			}
		}
		if ((pressedKeys & 0x408000) != 0) {
			// 38 marks an empty soft key, and pressing it does nothing.
			if (frameIndex != 38) {
				selectMenuItem(frameIndex);
				return;
			}
		} else if ((pressedKeys & 0x810000) != 0) {
			if (levelCount != 38) {
				selectMenuItem(levelCount);
				return;
			}
		} else if ((pressedKeys & 0x4020) != 0 && (currentMenu[counter2] & 0x10000) == 0 && cellSize > 0) {
			// Select waits 3 frames before the item fires, and never fires on 0x10000 items.
			combo = 3;
		}
	}

	private static void selectMenuItem(int item) {
		// Items with 0x10000 show as highlighted but do nothing.
		if ((item & 0x10000) != 0) {
			return;
		}
		int id;
		// Ids 70..76 are the level entries of levelMenu and map onto levelIds. With a level saved,
		// the player confirms first; action 18 starts pendingLevel and 19 goes back.
		if ((id = item & 0xffff) >= 70 && id <= 76) {
			pendingLevel = levelIds[id - 70];
			if (savedLevel == -1) {
				startLevel(levelIds[id - 70]);
				return;
			}
			// The second argument of showDialog is the right action and the third is the left one.
			showDialog(17, 19, 18);
			return;
		}
		switch (id) {
			case 0:
			case 36:
				showDialog(24, 26, 25);
				return;
			case 1:
				if (savedLevel == -1) {
					pushState();
					startNewGame();
					return;
				}
				showDialog(14, 16, 15);
				return;
			case 2:
				pushState();
				currentLevel = savedLevel;
				levelStarting = true;
				levelFinished = false;
				loadTileFlags();
				prepareLevel();
				levelResult = -1;
				setState(10);
				redrawFlags = -1;
				dirty = -1;
				return;
			case 3:
				openMenu(menuItemsC);
				return;
			case 4:
				openOptionList(1, 0, 4);
				return;
			case 5:
				stopSound();
				showDialog(21, 23, 22);
				return;
			case 6:
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					if (currentMenu == menuItemsC) {
						playTrack(6);
					} else {
						playTrack(12);
					}
				} else {
					stopSound();
				}
				// Stage 0 makes paintMenu rebuild the back buffer, so the new sound label shows.
				stage = 0;
				return;
			case 8:
				stopSound();
				showDialog(10, 12, 11);
				return;
			case 9:
				openOptionList(0, optionValues.length, 9);
				return;
			case 11:
				unlockedLevels = 1;
				savedLevel = -1;
				for (int idx = 0; idx < gameProgress.length; idx++) {
					gameProgress[idx] = 0;
				}
				changeScene(10);
				popState();
				enterScene(13, true);
				return;
			case 12:
			case 23:
			case 34:
				if (currentMenu == menuItemsC) {
					saveOrLoadRecord(true);
				}
				changeScene(2);
				popState();
				redrawFlags = -1;
				dirty = -1;
				return;
			case 15:
				startNewGame();
				return;
			case 16:
			case 19:
			case 26:
			case 33:
				popState();
				redrawFlags = -1;
				dirty = -1;
				changeScene(0);
				return;
			case 18:
				startLevel(pendingLevel);
				return;
			case 20:
				changeScene(0);
				popState();
				redrawFlags = -1;
				dirty = -1;
				return;
			case 22:
				exitRequested = true;
				return;
			case 25:
				unloadLevel();
				// Pops states until lastHit goes negative.
				while (lastHit >= 0) {
					popState();
				}
				return;
			case 28:
				soundEnabled = true;
				saveOrLoadRecord(true);
				resetStates();
				setState(1);
				return;
			case 29:
				soundEnabled = false;
				saveOrLoadRecord(true);
				resetStates();
				setState(1);
				break;
			case 30:
				showDialog(31, 33, 32);
				return;
			case 32:
				popState();
				popState();
				levelStarting = true;
				levelFinished = false;
				loadTileFlags();
				prepareLevel();
				levelResult = -1;
				setState(10);
				redrawFlags = -1;
				dirty = -1;
				return;
			case 35:
				// On a menu with a cursor, 35 fires the highlighted item after the select
				// countdown.
				if (cellSize > 0) {
					combo = 3;
					return;
				}
				break;
			case 69:
				// Levels beyond the unlocked ones are greyed out.
				for (int idx = 1; idx < levelMenu.length - 2; idx++) {
					// The first unlockedLevels entries are enabled. With unlockedLevels = 3, items
					// 1..3 are enabled and 4..7 are greyed. The cheat sets 10, which enables all
					// seven.
					if (idx < unlockedLevels + 1) {
						levelMenu[idx] &= ~0x20000;
					} else {
						levelMenu[idx] |= 0x20000;
					}
				}
				openMenu(levelMenu);
				return;
			default:
				break;
		}
	}

	private static void redrawBackdrop(boolean redraw) {
		screenGraphics.setClip(0, 0, 240, 320);
		drawBackdrop(screenGraphics, 4, redraw);
	}

	private static void updateMainMenu() {
		if (stage == 1 && currentMenu == introScript) {
			if (!skipMenuMusic && getCurrentTrack() != 6) {
				playTrack(6);
			}
			skipMenuMusic = false;
		}
		handleMenuKeys();
	}

	private static void updateMenu() {
		handleMenuKeys();
	}

	private static void paintMenu(Graphics graphics) {
		if (stage == -1) {
			stage = 0;
		}
		// Over a state-4 screen, the scene below is repainted only when redrawFlags has 0x40. The
		// frame bars and box are then drawn over it.
		if (hasStateFourOnStack) {
			graphics.setClip(0, 0, 240, 320);
			if ((redrawFlags & 0x40) != 0) {
				paintSky(graphics);
				paintLayer(graphics);
				paintActors(graphics);
				updateActors();
				paintForeground(graphics);
				redrawFlags &= ~0x40;
				if (hudMode == 2) {
					paintHud(graphics);
				}
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(frameColor);
			if (hudMode == 2) {
				graphics.fillRect(0, 0, 240, 40);
			} else {
				graphics.fillRect(0, 0, 240, 27);
			}
			graphics.fillRect(0, 273, 240, 47);
			int boxTop = viewTop + (viewHeight - 126) / 2;
			graphics.setColor(2117792);
			graphics.fillRect(52, boxTop, 136, 126);
			graphics.setColor(16777215);
			graphics.drawRect(50, boxTop - 1, 139, 127);
			graphics.drawRect(51, boxTop - 2, 137, 129);
			paintMenuItems(graphics);
			drawActors(graphics);
		} else {
			// Otherwise the menu is cached in backBuffer and rebuilt only when dirty or stage is
			// 0.
			if (dirty != 0 || stage == 0) {
				redrawBackdrop(true);
				paintMenuItems(screenGraphics);
				drawActors(screenGraphics);
				dirty = 0;
			}
			graphics.drawImage(backBuffer, 0, 0, 20);
		}
		graphics.setClip(0, 0, 240, 320);
		// The highlight is drawn on screen every frame and is never baked into backBuffer.
		drawLevelMarker(graphics);
	}

	private static void showDialog(int message, int rightAction, int leftAction) {
		dialogLeftAction = leftAction;
		dialogRightAction = rightAction;
		dialogMessage = message;
		pushState();
		setState(5);
		redrawFlags = -1;
		dirty = -1;
	}

	private static void paintDialog(Graphics graphics) {
		// Redraws only after showDialog or another change sets redrawFlags.
		if (redrawFlags != 0) {
			Sprite.setGraphics(graphics);
			graphics.setClip(0, 0, 240, 320);
			int lineSpacing = Sprite.getLineSpacing();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			byte[] text = getText(dialogMessage);
			dialogPanel.setFrame(0);
			dialogPanel.scale = 1;
			short[] lines;
			// lines[0] is taken as the line count, with room for 3 more lines. For example, 2
			// lines with scale 1 and spacing 12 give 5 * 13 = 65 pixels.
			int boxHeight = ((lines = dialogPanel.wrapText(text, 240))[0] + 3) * (dialogPanel.scale + lineSpacing);
			graphics.setColor(-11887170);
			graphics.fillRect(0, (320 - boxHeight) / 2, 240, boxHeight);
			graphics.setColor(-1);
			graphics.drawLine(0, (320 - boxHeight) / 2, 240, (320 - boxHeight) / 2);
			graphics.drawLine(0, (320 + boxHeight) / 2, 240, (320 + boxHeight) / 2);
			dialogPanel.drawWrapped(text, lines, 120, 160, 0, -1, 3);
			smallFont.drawText(getText(dialogLeftAction), 3, 317, 36);
			smallFont.drawText(getText(dialogRightAction), 220, 317, 40);
			redrawFlags = 0;
		}
	}

	private static void updateDialog() {
		if ((pressedKeys & 0x10000) != 0) {
			selectMenuItem(dialogLeftAction);
			return;
		}
		if ((pressedKeys & 0x8000) != 0) {
			selectMenuItem(dialogRightAction);
			return;
		}
	}

	private static void loadStage() {
		// Each stage is one loading step per frame. Load failures are swallowed and leave the
		// field unset.
		switch (stage) {
			case 0:
				return;
			case 1:
				try {
					logoImage = Image.createImage("/g");
					return;
				} catch (Exception e) {
					return;
				}
			case 2:
				try {
					backBuffer = Image.createImage(272, 320);
					screenGraphics = backBuffer.getGraphics();
					screenGraphics.setClip(0, 0, 240, 320);
					return;
				} catch (Exception e) {
					return;
				}
			case 3:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
				screenGraphics.drawImage(logoImage, 120, 160, 3);
				// The logo now lives in backBuffer, so the image is dropped to free memory.
				logoImage = null;
				System.gc();
				splashStartTime = System.currentTimeMillis();
				return;
			case 4:
				sprites = new Sprite[37];
				Actor.sprites = sprites;
				sprites[32] = new Sprite();
				loadArchive("/l", false);
				sprites[32].loadAt(readEntry(0), 0);
				clearArchive();
				menuFocus = 0;
				saveOrLoadRecord(false);
				return;
			case 5:
				menuFocus++;
				loadArchive("/d12", false);
				for (int part = 0; part < 3; part++) {
					byte[] size;
					// Entries come in pairs: 2p is the tile data, and 2p+1 gives columns and rows
					// as unsigned bytes.
					mapCols = (size = readEntry(2 * part + 1))[0] & 0xff;
					mapRows = size[1] & 0xff;
					mapSize = mapCols * mapRows;
					// Collects the previous part's tiles before the next array is read.
					System.gc();
					mapTiles = readEntry(2 * part);
					buildVariants(part);
				}
				clearArchive();
				return;
			case 6:
				menuFocus++;
				// This archive stays open into stage 7, which reads entry 3 from it.
				loadArchive("/d1", true);
				sprites[30] = new Sprite();
				dialogPanel = sprites[30];
				dialogPanel.loadAt(readEntry(0), 0);
				sprites[31] = new Sprite();
				smallFont = sprites[31];
				smallFont.loadAt(readEntry(1), 0);
				dialogPanel.palette = readEntry(2);
				smallFont.palette = dialogPanel.palette;
				return;
			case 7: {
				menuFocus++;
				stringOffsets = new short[181];
				int pos = 0;
				byte[] data = readEntry(3);
				for (int idx = 0; idx < 181; idx++) {
					// little-endian 16-bit values
					stringOffsets[idx] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				}
				clearArchive();
				// Left open for stage 8.
				loadArchive("/d2", true);
				return;
			}
			case 8:
				menuFocus++;
				sprites[33] = new Sprite();
				sprites[34] = new Sprite();
				sprites[33].loadAt(readEntry(0), 0);
				sprites[34].loadAt(readEntry(1), 0);
				if (isAllowedId(33)) {
					sprites[33].setRegion(0, 0, -1, -1);
					sprites[34].setRegion(0, 0, -1, -1);
					sprites[33].finish();
					sprites[34].finish();
				}
				clearArchive();
				return;
			default: {
				// Keep the logo on screen for at least three seconds.
				long now;
				// A clock that moved backwards also ends the wait, so loading never stalls.
				if ((now = System.currentTimeMillis()) < splashStartTime || now - splashStartTime > 3000L) {
					menuFocus = -1;
					loadArchive("/s", true);
					loadSegment(0, readEntry(0), readEntry(1));
					clearArchive();
					setState(101);
				}
				return;
			}
		}
	}

	private static void paintLogo(Graphics graphics) {
		switch (animFrame) {
			case 0:
				try {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 240, 320);
					if (splashImage == null) {
						splashImage = Image.createImage("/mobile.png");
					}
					graphics.drawImage(splashImage, 120, 160, 3);
					// splashTicks is not reset between images. The first shows for 21 paints and
					// the second until the count passes 40. Each paint also sleeps 100 ms.
					if (splashTicks > 20) {
						animFrame++;
						splashImage = null;
						break;
					}
					splashTicks++;
					// Lowering stage makes the same stage run again next frame.
					stage--;
					return;
				} catch (Exception e) {
					return;
				}
			case 1:
				try {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 240, 320);
					if (splashImage == null) {
						splashImage = Image.createImage("/baibao.png");
					}
					graphics.drawImage(splashImage, 120, 160, 3);
					if (splashTicks > 40) {
						animFrame++;
						splashImage = null;
						break;
					}
					splashTicks++;
					stage--;
					return;
				} catch (Exception e) {
					break;
				}
			default:
				break;
		}
	}

	private static void paintSplash(Graphics graphics) {
		if (animFrame < 2) {
			paintLogo(graphics);
			try {
				Thread.sleep(100L);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("paint Logo");
				return;
			}
		}
		if (stage <= 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			if (logoImage != null) {
				graphics.drawImage(logoImage, 120, 160, 3);
			}
			try {
				Thread.sleep(1000L);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("paint Logo");
				return;
			}
		}
		drawProgressBar(screenGraphics, 300, menuFocus, 4);
		graphics.drawImage(backBuffer, 0, 0, 20);
	}

	private static void updateState() {
		// menuFocus counts load progress for the progress bar. The stages below set negative
		// values of their own.
		menuFocus++;
		switch (stage) {
			case 0:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
				return;
			case 1:
				versionText = ((MIDlet) GloftLOST.getInstance()).getAppProperty(versionKey);
				loadSounds();
				return;
			case 2:
				smallFont.reset();
				smallFont.setRegion(0, 0, -1, -1);
				smallFont.setRegion(3, 0, -1, -1);
				return;
			case 3:
				return;
			case 4:
				loadArchive("/d3", true);
				sprites[0] = new Sprite();
				sprites[0].loadAt(readEntry(0), 0);
				return;
			case 5: {
				byte[][] parts = new byte[21][];
				// All 21 entries are read before any is handed to the sprite.
				for (int idx = 0; idx < 21; idx++) {
					parts[idx] = readEntry(1 + idx);
				}
				for (int idx = 0; idx < 21; idx++) {
					sprites[0].setPart(idx + 1, parts[idx]);
				}
				if (isAllowedId(0)) {
					// Part 0's region is set before part 0 is released, here and in stage 6.
					sprites[0].setRegion(0, 0, -1, -1);
				}
				sprites[0].setPart(0, (byte[]) null);
				if (isAllowedId(0)) {
					sprites[0].finish();
					return;
				}
				break;
			}
			case 6: {
				clearArchive();
				loadArchive("/d5", false);
				sprites[12] = new Sprite();
				sprites[12].loadAt(readEntry(4), 0);
				byte[][] parts = new byte[5][];
				for (int idx = 0; idx < 5; idx++) {
					parts[idx] = readEntry(5 + idx);
				}
				if (isAllowedId(12)) {
					sprites[12].setRegion(0, 0, -1, -1);
				}
				sprites[12].setPart(0, (byte[]) null);
				for (int idx = 0; idx < 5; idx++) {
					sprites[12].setPart(idx + 1, parts[idx]);
				}
				if (isAllowedId(12)) {
					sprites[12].finish();
				}
				clearArchive();
				// Left open for stage 7, which reads entries 0..5 into sprites 1..6.
				loadArchive("/d4", true);
				loadIndex = 1;
				return;
			}
			case 7:
				// One sprite per frame; the stage repeats until all are loaded.
				if (loadIndex < 7) {
					sprites[loadIndex] = new Sprite();
					sprites[loadIndex].loadAt(readEntry(loadIndex - 1), 0);
					loadIndex++;
					stage--;
					return;
				}
				clearArchive();
				loadIndex = 1;
				return;
			case 8:
				// A single-part sprite 3 gets a second level mixed from its first.
				if (sprites[3].partCount < 2) {
					sprites[3].partCount = 2;
					sprites[3].levelsA[1] = Sprite.mix(4, sprites[3].levelsA[0]);
					sprites[3].levelsB[1] = Sprite.mix(4, sprites[3].levelsB[0]);
				}
				if (loadIndex < 8) {
					Sprite sprite;
					// Stage 7 fills only up to index 6, so slot 7 may be null and is skipped.
					if ((sprite = sprites[loadIndex]) != null && isAllowedId(loadIndex)) {
						if (loadIndex == 5) {
							sprite.setRegion2(0, 0, -1, -1);
							sprite.setRegion2(1, 1, 1, -1);
							sprite.setRegion2(2, 0, 0, -1);
						} else if (loadIndex != 3) {
							for (int part = 0; part < sprite.partCount; part++) {
								sprite.setRegion(part, 0, -1, -1);
							}
						} else {
							sprite.setRegion(0, 0, -1, -1);
							sprite.setRegion(1, 0, 0, -1);
						}
						sprite.finish();
					}
					loadIndex++;
					stage--;
					return;
				}
				break;
			case 9:
				loadTileFlags();
				if (isAllowedId(1)) {
					sprites[1].setRegion(0, 0, 0, -1);
				}
				camera = new Actor();
				Actor.camera = camera;
				player = new Actor((byte) 3, new int[]{0}, 0, 0, 0, -1);
				Actor.player = player;
				drawBackdrop(screenGraphics, 0, true);
				menuFocus = -3;
				return;
			case 10:
				menuFocus = -3;
				playTrack(6);
				return;
			case 11:
				// Wait for a key press.
				menuFocus = -2;
				if (pressedKeys == 0) {
					stage--;
					return;
				}
				break;
			case 12:
			case 13:
			case 14:
				menuFocus = -3;
				// Stages 12..14 draw backdrop modes 2..4.
				drawBackdrop(screenGraphics, stage - 10, true);
				return;
			case 15:
				menuFocus = -3;
				skipMenuMusic = true;
				loadMenu(introScript, 1);
				setState(2);
				// Released once the main menu is up.
				sprites[34] = null;
				break;
			default:
				break;
		}
	}
}
