import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the level's scripted objects; each scene is a group of objects whose keyframe scripts move
 * actors, sprites or the camera.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static final byte[] pairTable = {6, 1, 7, 1, 8, 1, 10, 1, 9, 1, 11, 2, 13, 2, 14, 2, 12, 3, 15, 1, 16, 3, 17, 3, 5,
			2, 0, 1, 2, 3, 3, 4, 4, 2, 1, 3};

	public static Sprite dialogPanel;

	public static Sprite smallFont;

	public static int count;

	public static String versionText = "x.x.x";

	private static String versionKey = "MIDlet-Version";

	public static String midletVersion;

	public static boolean paused = false;

	public static long seed = 0L;

	public static boolean active = false;

	public static int[] defaultIds = {38, 20, 30, 6, 9, 0, 5, 34, 35};

	public static int keys;

	public static int mainButtons;

	public static int maxOfdatas;

	public static int cellSize;

	public static int[][] bufferSlots = new int[8][];

	public static int mapWidth;

	public static int cycle;

	public static int cellLimit;

	public static short[] tileIds;

	public static int cameraX;

	public static int activeStage;

	public static int hitCount;

	public static int deathCount;

	public static int timerTick;

	public static int keys2;

	public static int cursorState;

	public static short[] enemyXs;

	public static byte[] enemyYs;

	public static int drawRows;

	public static short[] enemyFrames;

	public static byte[] enemyStates;

	public static boolean[] visited;

	public static int[] enemySpeeds;

	public static byte[] enemyData;

	public static byte[] itemData;

	public static int[] itemXs;

	public static int[] itemYs;

	public static int[] projectileXs;

	public static int[] paletteTable;

	public static int[] projectileDirs;

	public static Actor[] actors;

	public static Actor[] actors2;

	public static int activeCount;

	public static int sceneBase;

	public static boolean invincible;

	public static Actor focusActor;

	public static int bulletCount;

	public static int bulletTimer;

	public static short[] glyphWidths;

	public static Actor boss;

	public static int bossPhase;

	public static int animStep;

	public static int hudSlot;

	public static short[] eventQueue;

	public static short[] eventArgs;

	public static short currentTarget;

	public static int actionCooldown;

	public static Actor activeEntity;

	public static int gameState;

	public static int difficulty;

	public static Actor player;

	public static Actor camera;

	public static int hudOffset;

	public static int clipY2;

	public static int clipW;

	public static int clipH;

	public static Actor[] actorList;

	public static int actorCount;

	public static int extraCount;

	public static Actor[] extraSprites;

	private static void parseLevel(byte[] data) {
		drawRows = 0;
		// Offsets are kept in shorts, so level data must stay under 32768 bytes.
		short pos = 1;
		// The layout starts with a group count byte. Each group then has a 2-byte scene id and a
		// byte object count, and these counts sum to drawRows. Each object has a kind byte, a flag
		// byte, a keyframe count, and keyframes made of a frame number, a command count and the
		// commands.
		cursorState = data[0];
		enemyXs = new short[cursorState];
		enemyYs = new byte[cursorState];
		for (int i = 0; i < cursorState; i++) {
			enemyXs[i] = readShort(data, pos);
			pos += 2;
			enemyYs[i] = data[pos++];
			drawRows += enemyYs[i];
		}
		enemyFrames = new short[drawRows + 1];
		visited = new boolean[drawRows];
		enemySpeeds = new int[drawRows];
		enemyData = new byte[drawRows];
		itemData = new byte[drawRows];
		itemXs = new int[drawRows];
		itemYs = new int[drawRows];
		projectileXs = new int[drawRows];
		paletteTable = new int[drawRows];
		projectileDirs = new int[drawRows];
		actors = new Actor[drawRows];
		actors2 = new Actor[drawRows];
		// The whole array is kept, and all later script reads index into it using the offsets
		// stored in enemyFrames.
		enemyStates = data;
		int idx = 0;
		for (int g = 0; g < cursorState; g++) {
			for (int k = 0; k < enemyYs[g]; k++) {
				enemyFrames[idx] = (short)pos;
				byte kind = data[pos];
				enemyData[idx] = kind;
				itemData[idx] = data[pos + 1];
				pos += 2;
				// Kinds 2 and 3 carry an extra 2-byte id, which activateObject reads.
				if (kind == 2 || kind == 3) {
					pos += 2;
				}
				short tracks = readShort(data, pos);
				pos += 2;
				for (int m = 0; m < tracks; m++) {
					pos += 2;
					byte n = data[pos++];
					// skip each command's arguments to find where the next object begins
					for (int p = 0; p < n; p++) {
						byte code = data[pos++];
						switch (code) {
							case 11: case 12: case 21: case 23: case 24:
							case 31: case 34: case 38: case 41: case 43:
							case 44: case 104:
								// These argument sizes must match what updateScript reads for each
								// code. For example, 13 is a byte plus two shorts, and 102 is a
								// short plus a byte. Codes not listed take no bytes in either
								// place, so a new command needs the same size in both switches.
								pos += 4;
								break;
							case 13:
								pos += 5;
								break;
							case 35: case 39: case 103:
								pos += 6;
								break;
							case 36:
								pos += 8;
								break;
							case 102:
								pos += 3;
								break;
							case 32: case 37: case 100: case 101:
								pos += 2;
								break;
							case 22: case 42:
								pos++;
								break;
						}
					}
				}
				idx++;
			}
		}
		// This is a sentinel entry: object i spans from enemyFrames[i] up to enemyFrames[i + 1],
		// including the last object.
		enemyFrames[drawRows] = (short)pos;
	}

	private static void activateObject(int index, boolean loop) {
		releaseObject(index);
		visited[index] = true;
		enemySpeeds[index] = -1;
		itemXs[index] = -1;
		projectileXs[index] = enemyFrames[index + 1];
		paletteTable[index] = 0;
		projectileDirs[index] = 0;
		// The +2 skips the kind and flag bytes. The later +2 skips the keyframe count, so itemYs
		// points at the first keyframe's frame number.
		int pos = enemyFrames[index] + 2;
		switch (enemyData[index]) {
			case 2: {
				short actorId = readShort(enemyStates, pos);
				pos += 2;
				for (int i = 0; i < actorCount; i++) {
					// Every match is bound in turn, so the last matching actor wins. A matching
					// entry in extraSprites overrides all of them.
					if (actorList[i] != null && actorList[i].actorId == actorId) {
						actors[index] = actorList[i];
						if (actorList[i].type != 50) {
							actorList[i].sendEvent(22, -1, -1);
						}
						if (actorList[i].type == 5 && actorList[i].data[0] == 15) {
							actorList[i].data[3] = 0;
							actorList[i].setAction(5);
						}
						if (actorList[i].type == 5 && actorList[i].subType >= 0 && actorList[i].subType >= 3) {
							actorList[i].data[2] = actorList[i].subType - 0;
							actorList[i].setAction(10);
						}
					}
				}
				for (int i = 0; i < extraCount; i++) {
					if (extraSprites[i] != null && extraSprites[i].actorId == actorId) {
						actors[index] = extraSprites[i];
						extraSprites[i].sendEvent(22, -1, -1);
					}
				}
				break;
			}
			case 3: {
				short spriteId = readShort(enemyStates, pos);
				pos += 2;
				// Each activation creates a new actor from the sprite id, replacing any earlier
				// one in this slot.
				actors2[index] = new Actor((byte) 1, new int[]{0}, (byte) spriteId, 0, 0, -1);
				actors2[index].flags |= 0x10000;
				break;
			}
			default:
				break;
		}
		pos += 2;
		itemYs[index] = pos;
		// Bit 1 of itemData makes updateScripts restart the object when its script ends, instead
		// of releasing it.
		if (loop) {
			itemData[index] |= 2;
			return;
		}
		itemData[index] &= ~2;
	}

	private static void releaseObject(int index) {
		visited[index] = false;
		Actor actor;
		if ((actor = actors[index]) != null) {
			actor.sendEvent(23, -1, -1);
			if (actor.type == 80) {
				if (actor.subType == 1) {
					actor.setPose(9);
				} else if (actor.subType == 2) {
					actor.setPose(3);
				} else {
					actor.setPose(0);
				}
				actor.refresh();
			}
			if (actor.type == 3) {
				actor.setPhase(0);
				Actor.holdX = 0;
				Actor.holdY = 0;
				actor.stop();
			}
			if (actor.type == 6 && actor.subType >= 24 && actor.subType <= 27) {
				actor.setAction(15);
				actor.data[2] = 1;
				actor.status = 2;
			}
		}
		// Both slots are cleared for every kind, so the actor created for kind 3 is dropped here.
		actors[index] = null;
		actors2[index] = null;
	}

	public static void resetScripts() {
		// The running scene is left first, so the player and the scene's actors get their end
		// event before every object is released.
		if (gameState == 110) {
			exitLevel();
		}
		for (int i = 0; i < drawRows; i++) {
			releaseObject(i);
		}
	}

	public static boolean isPassiveScene(int sceneId) {
		for (int g = 0; g < cursorState; g++) {
			if (enemyXs[g] == sceneId) {
				int first = 0;
				for (int k = 0; k < g; k++) {
					first += enemyYs[k];
				}
				// Returns true only if every object of the scene has kind 0. A scene with no
				// objects counts as passive; an unknown id does not.
				for (int k = 0; k < enemyYs[g]; k++) {
					if (enemyData[first + k] != 0) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public static boolean startSceneById(int sceneId) {
		for (int g = 0; g < cursorState; g++) {
			if (enemyXs[g] == sceneId) {
				startScene(g);
				return true;
			}
		}
		return false;
	}

	public static void startScene(int scene) {
		setMode(110);
		setSubState(-1);
		for (int i = 0; i < actorCount; i++) {
			Actor actor;
			if ((actor = actorList[i]) != null && actor.type == 4) {
				actor.data[7] = 0;
			}
		}
		Actor.selectedId = -1;
		invincible = false;
		// remember which scenes were already played on this difficulty
		int key = (difficulty << 8) + scene + 1;
		// The table ends at the first zero, so a key must never be 0. The +1 ensures this for
		// scene 0 on difficulty 0. Difficulty 1, scene 2 gives 256 + 3 = 259.
		for (int i = 0; i < 128 && glyphWidths[i] != 0 && !invincible; i++) {
			if (key == glyphWidths[i]) {
				invincible = true;
			}
		}
		if (!invincible) {
			int i;
			for (i = 0; i < 128 && glyphWidths[i] != 0; i++) {}
			// When all 128 slots are used, the scene is not recorded.
			if (i < 128) {
				glyphWidths[i] = (short) key;
			}
		}
		hudOffset = 0;
		bossPhase = 0;
		clipY2 = 27;
		clipH = 246;
		currentTarget = -1;
		// The previous activeEntity is kept in boss before it is cleared.
		boss = activeEntity;
		activeEntity = null;
		focusActor = null;
		Actor.offsetX = 0;
		Actor.offsetY = 0;
		activeStage = -1;
		animStep = 0;
		for (int i = 0; i < 20; i++) {
			eventQueue[i] = -1;
		}
		int first = 0;
		for (int i = 0; i < scene; i++) {
			first += enemyYs[i];
		}
		sceneBase = first;
		activeCount = enemyYs[scene];
		for (int i = 0; i < activeCount; i++) {
			activateObject(sceneBase + i, false);
		}
	}

	public static void activateSceneById(int sceneId, boolean loop) {
		for (int g = 0; g < cursorState; g++) {
			if (enemyXs[g] == sceneId) {
				activateScene(g, loop);
				return;
			}
		}
	}

	public static void activateScene(int scene, boolean loop) {
		int first = 0;
		for (int i = 0; i < scene; i++) {
			first += enemyYs[i];
		}
		for (int i = 0; i < enemyYs[scene]; i++) {
			activateObject(first + i, loop);
		}
	}

	private static void exitLevel() {
		currentTarget = -1;
		player.sendEvent(23, -1, -1);
		// Only the current scene's objects are released here.
		for (int i = 0; i < activeCount; i++) {
			releaseObject(sceneBase + i);
		}
		setMode(111);
	}

	private static void setupTarget() {
		// Does nothing once every queued entry below animStep has been used.
		if (hudSlot >= animStep) {
			return;
		}
		currentTarget = eventQueue[hudSlot];
		timerTick = -1;
		if (currentTarget != player.actorId) {
			for (int i = 0; i < actorCount; i++) {
				if (actorList[i] == null) continue;
				if (actorList[i].type == 4 && actorList[i].actorId == currentTarget) {
					timerTick = actorList[i].data[2];
				} else if (actorList[i].type == 5 && actorList[i].actorId == currentTarget) {
					timerTick = -2;
				}
			}
		} else {
			timerTick = 0;
		}
		if (timerTick > 6) {
			timerTick = -1;
		}
		// After these checks timerTick is 0 for the player and -2 for a type 5 target. For a type
		// 4 actor it is that actor's data[2] when below 4. Otherwise it is -1.
		if (timerTick >= 4) {
			timerTick = -1;
		}
		activeStage = eventArgs[hudSlot];
		hitCount = 1;
		deathCount = 0;
		loadPageRows();
		keys2 = 56;
	}

	private static boolean updateScript(int index) {
		if (actors[index] != null) {
			actors[index].tick();
			actors[index].applyMotion();
		}
		if (actors2[index] != null) {
			actors2[index].tick();
			actors2[index].applyMotion();
		}
		if (itemYs[index] == -1) {
			return true;
		}
		// The counter starts at -1 from activateObject, so the first call sees 0 and runs a
		// keyframe stored at frame 0 on the first tick.
		enemySpeeds[index]++;
		short frame = readShort(enemyStates, itemYs[index]);
		// Between keyframes only the per-frame step is applied, and only when bit 0 of itemData is
		// set. Positions and steps are in 8.8 fixed point.
		if (enemySpeeds[index] != frame) {
			if ((itemData[index] & 0x1) != 0) {
				switch (enemyData[index]) {
					case 1:
						camera.x += paletteTable[index];
						camera.y += projectileDirs[index];
						break;
					case 2:
						actors[index].x += paletteTable[index];
						actors[index].y += projectileDirs[index];
						actors[index].needsSync = false;
						break;
					case 3:
						actors2[index].x += paletteTable[index];
						actors2[index].y += projectileDirs[index];
						break;
				}
			}
			return false;
		}
		int pos = itemYs[index] + 2;
		int opCount = enemyStates[pos++] & 0xFF;
		for (int o = 0; o < opCount; o++) {
			int opcode = enemyStates[pos++] & 0xFF;
			switch (opcode) {
				case 11: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					if (gameState == 110) {
						camera.x = -(argA << 8);
						camera.y = -(argB << 8);
						focusActor = null;
					}
					break;
				}
				case 12: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					if (gameState == 110) {
						// Centres the view on the point. With clipH 246 and argB 300, w is 177 and
						// camera.y becomes -(177 << 8) = -45312.
						int v = argA - clipW / 2;
						int w = argB - clipH / 2;
						camera.x = -(v << 8);
						camera.y = -(w << 8);
						focusActor = null;
					}
					break;
				}
				case 13: {
					pos++;
					bulletCount = readShort(enemyStates, pos); pos += 2;
					bulletTimer = readShort(enemyStates, pos); pos += 2;
					break;
				}
				case 34: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					notifyActor(argA, argB, -1, -1);
					break;
				}
				case 35: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					short argC = readShort(enemyStates, pos); pos += 2;
					notifyActor(argA, argB, argC, -1);
					break;
				}
				case 36: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					short argC = readShort(enemyStates, pos); pos += 2;
					short argD = readShort(enemyStates, pos); pos += 2;
					notifyActor(argA, argB, argC, argD);
					break;
				}
				case 23: {
					int value = readInt(enemyStates, pos); pos += 4;
					// When 0x800000 is in the value, only 0x40000 is set and the other bits are
					// ignored. Type 89 actors are refreshed afterwards.
					if ((0x800000 & value) != 0) {
						actors[index].flags |= 0x40000;
						if (actors[index].type == 89) {
							actors[index].refresh();
						}
					} else {
						actors[index].flags |= value;
					}
					break;
				}
				case 24: {
					int value = readInt(enemyStates, pos); pos += 4;
					if ((0x800000 & value) != 0) {
						actors[index].flags &= ~0x40000;
						if (actors[index].type == 89) {
							actors[index].refresh();
						}
					} else {
						actors[index].flags &= ~value;
					}
					break;
				}
				case 21: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					actors[index].x = argA << 8;
					actors[index].y = argB << 8;
					actors[index].needsSync = false;
					break;
				}
				case 37: {
					short argA = readShort(enemyStates, pos); pos += 2;
					dispatchEvent(argA, -1, -1);
					break;
				}
				case 38: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					dispatchEvent(argA, argB, -1);
					break;
				}
				case 39: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					short argC = readShort(enemyStates, pos); pos += 2;
					dispatchEvent(argA, argB, argC);
					break;
				}
				case 100: {
					short argA = readShort(enemyStates, pos); pos += 2;
					dispatchEvent(2, argA, -1);
					break;
				}
				case 102: {
					short argA = readShort(enemyStates, pos); pos += 2;
					byte w = enemyStates[pos++];
					dispatchEvent(31, argA, w);
					break;
				}
				case 101: {
					short argA = readShort(enemyStates, pos); pos += 2;
					dispatchEvent(0, argA, -1);
					break;
				}
				case 104: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					dispatchEvent(160, argA, argB);
					break;
				}
				case 41: {
					short argA = readShort(enemyStates, pos); pos += 2;
					short argB = readShort(enemyStates, pos); pos += 2;
					actors2[index].x = argA << 8;
					actors2[index].y = argB << 8;
					break;
				}
				case 22: {
					int v = enemyStates[pos++] & 0xFF;
					actors[index].setFrame(v);
					break;
				}
				case 42: {
					int v = enemyStates[pos++] & 0xFF;
					actors2[index].setFrame(v);
					break;
				}
				case 43: {
					int value = readInt(enemyStates, pos); pos += 4;
					if ((0x800000 & value) != 0) {
						actors2[index].flags |= 0x40000;
					} else {
						actors2[index].flags |= value;
					}
					break;
				}
				case 44: {
					int value = readInt(enemyStates, pos); pos += 4;
					if ((0x800000 & value) != 0) {
						actors2[index].flags &= ~0x40000;
					} else {
						actors2[index].flags &= ~value;
					}
					break;
				}
				case 31:
					pos += 4;
					break;
				case 32:
					pos += 2;
					break;
				case 103:
					short a = readShort(enemyStates, pos); pos += 2;
					short b = readShort(enemyStates, pos); pos += 2;
					short c = readShort(enemyStates, pos); pos += 2;
					notifyActor(a, 40, b, c);
					break;
			}
		}
		paletteTable[index] = 0;
		projectileDirs[index] = 0;
		itemXs[index] = itemYs[index];
		// projectileXs holds the object's end offset, so reaching it ends the script. This call
		// still returns false; the next call returns true.
		if (pos >= projectileXs[index]) {
			itemYs[index] = -1;
			return false;
		}
		itemYs[index] = pos;
		int speed = enemySpeeds[index];
		short nextFrame = readShort(enemyStates, pos);
		switch (enemyData[index]) {
			case 2:
				// pos + 3 skips the next keyframe's 2-byte frame number and its 1-byte command
				// count, so a move is interpolated only when it is that keyframe's first command.
				// The step is (target - current) / frames left. Moving from x 0 to 10 px (2560) at
				// counter 10 with the next frame at 20 gives 256, one pixel per tick.
				if (enemyStates[pos + 3] == 21) {
					int px = readShort(enemyStates, pos + 4) << 8;
					int py = readShort(enemyStates, pos + 6) << 8;
					paletteTable[index] = (px - actors[index].x) / ((int)nextFrame - speed);
					projectileDirs[index] = (py - actors[index].y) / ((int)nextFrame - speed);
				}
				break;
			case 3:
				if (enemyStates[pos + 3] == 41) {
					int px = readShort(enemyStates, pos + 4) << 8;
					int py = readShort(enemyStates, pos + 6) << 8;
					paletteTable[index] = (px - actors2[index].x) / ((int)nextFrame - speed);
					projectileDirs[index] = (py - actors2[index].y) / ((int)nextFrame - speed);
				}
				break;
			case 1:
				if (focusActor != null) break;
				if (enemyStates[pos + 3] == 11) {
					int px = readShort(enemyStates, pos + 4) << 8;
					int py = readShort(enemyStates, pos + 6) << 8;
					// The camera holds the negated view origin, hence -px, matching opcodes 11 and
					// 12, which assign -(value << 8).
					paletteTable[index] = (-px - camera.x) / ((int)nextFrame - speed);
					projectileDirs[index] = (-py - camera.y) / ((int)nextFrame - speed);
				} else if (enemyStates[pos + 3] == 12) {
					int px = readShort(enemyStates, pos + 4) - clipW / 2 << 8;
					int py = readShort(enemyStates, pos + 6) - clipH / 2 << 8;
					paletteTable[index] = (-px - camera.x) / ((int)nextFrame - speed);
					projectileDirs[index] = (-py - camera.y) / ((int)nextFrame - speed);
				}
				break;
		}
		return false;
	}

	private static boolean updateLevel() {
		updateObjects();
		boolean done = true;
		for (int i = 0; i < activeCount; i++) {
			// &= is used rather than &&, so every script still runs after one of them reports it
			// is unfinished.
			done &= updateScript(sceneBase + i);
		}
		// Following an actor runs after the scripts, so it overrides any camera move they made.
		// The bulletCount and bulletTimer offsets come from opcode 13.
		if (focusActor != null) {
			camera.x = -focusActor.x - bulletCount;
			camera.y = -focusActor.y - bulletTimer;
		}
		for (int i = 0; i < actorCount; i++) {
			actorList[i].applyMotion();
		}
		return done;
	}

	private static void updateScripts() {
		for (int i = 0; i < drawRows; i++) {
			if (!visited[i]) {
				continue;
			}
			boolean done;
			if (done = updateScript(i)) {
				if ((itemData[i] & 2) != 0) {
					activateObject(i, true);
				} else {
					releaseObject(i);
				}
			}
		}
	}

	private static void paintSprites(Graphics graphics) {
		for (int i = 0; i < drawRows; i++) {
			Actor a;
			// Kind 15 sprites are drawn only on difficulty 1.
			if ((a = actors2[i]) != null && (a.kind != 15 || difficulty == 1)) {
				a.paint(graphics);
			}
		}
	}
}
