import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static final byte[] emptyBytes = new byte[0];

    public static final byte[] cellSpec = {6,1,7,1,8,1,10,1,9,1,11,2,13,2,14,2,12,3,15,1,16,3,17,3,5,2,0,1,2,3,3,4,4,2,1,3};

    /**
     * Static field read through a null reference: Java resolves it on the class, so no
     * NullPointerException is thrown and the value is emptyBytes.length, i.e. 0.
     */
    public static final int emptyCount = ((GameCanvas)null).emptyBytes.length;

    public static int redrawFlags;

    public static int dirty;

    public static Sprite[] sprites;

    public static Sprite dialogPanel;

    public static Sprite smallFont;

    public static int counter;

    public static boolean canResume = false;

    public static String versionText = "x.x.x";

    private static String versionKey = "MIDlet-Version";

    private static String lostText = "Lost";

    public static String loadingText;

    public static boolean blinkOn = false;

    public static boolean inputLocked2 = false;

    public static int currentLevel = -1;

    public static boolean paused = false;

    public static boolean running = true;

    public static boolean paused2 = false;

    public static long seed = 0L;

    public static boolean active = false;

    public static boolean inputLocked3 = false;

    public static Image backBuffer;

    public static Graphics screenGraphics;

    public static Graphics backGraphics;

    public static int frameTick;

    public static int stage;

    public static int gameState2;

    public static int[] introScript = {38,1,131074,69,3,9,4,5,38,35};

    public static int[] entryListMenu = {38,70,71,72,73,74,75,76,34,35};

    public static int[] menuItemsC = {3,6,8,34,35};

    public static int[] actionMenu = {38,20,30,6,9,0,5,34,35};

    public static int[] currentMenu;

    public static int counter2;

    public static byte[] menuOffsets = new byte[40];

    public static byte currentMode = 0;

    public static int lastState;

    public static int columnCount;

    public static int rowCount;

    public static int cellSize;

    public static int combo = 0;

    public static int[] stateStack = new int[8];

    public static int[][] bufferSlots = new int[8][];

    public static int[] cursorStack = new int[8];

    public static int lastHit = -1;

    public static boolean hasStateFourOnStack;

    public static int frameIndex;

    public static int levelCount;

    public static int lastAction;

    public static int pendingScene;

    public static int phase;

    public static long startTime;

    public static Image logoImage;

    public static boolean loaded = false;

    public static Image backgroundImage = null;

    public static int animFrame = 0;

    public static int animSpeed = 0;

    public static int menuFocus = -1;

    public static int mapWidth2;

    public static final int[] palette = {12874550,14059314,14917950,15184732,15385736,15850940,16777215,16777215};

    public static int[] itemCounts = new int[6];

    public static int selectedSlot = -1;

    public static final int[] directions = {-1,2,4,3};

    public static final int[] keyMap = {-1,48,49,50,38,58};

    public static int cycle = -1;

    public static int count;

    public static byte[] ids = new byte[50];

    public static byte[] states = new byte[50];

    public static byte[] kinds = new byte[50];

    public static short[] tileIds = new short[50];

    public static byte[] sources = new byte[50];

    public static short[] cellQueue = new short[50];

    public static byte[] levels = new byte[50];

    public static short[] extras = new short[50];

    public static int cameraX;

    public static byte[] kindList = new byte[50];

    public static short[][][] tileFlags = new short[50][][];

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

    public static byte[] saveData;

    public static int cursorState;

    public static short[] enemyXs;

    public static byte[] enemyYs;

    public static int fadeState;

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

    public static int spawnTimer;

    public static boolean invincible;

    public static Actor focusActor;

    public static int bulletCount;

    public static int bulletTimer;

    public static short[] glyphWidths = new short[128];

    public static Actor bossActor;

    public static int bossPhase;

    public static boolean bossAlive;

    public static int animStep = 0;

    public static int hudSlot;

    public static short[] eventQueue = new short[20];

    public static short[] eventArgs = new short[20];

    public static short currentTarget;

    public static int cameraY;

    public static int playerX;

    public static int playerY;

    public static int pauseCount;

    public static byte[] levelData;

    public static int[] messageIds = {92,93,94};

    public static int comboCount;

    public static int actionCooldown;

    public static byte[] soundData;

    public static int bulletTotal;

    public static int comboCount2;

    public static int dragDistance;

    public static final int[] sfxIds = {357,362,366,366,374,378,381,383,385};

    public static boolean musicOn;

    public static int cursorY2;

    public static Actor activeEntity;

    public static byte cameraMode;

    public static int inputX;

    public static int inputY;

    public static boolean cameraEnabled = false;

    public static int fadeStep = 0;

    public static int fadeTarget = 0;

    public static int camLimitX = 0;

    public static int camLimitY = 0;

    public static Actor cursorSprite = null;

    public static int nextLevel = -1;

    public static int prevLevel = -1;

    public static boolean isTransition = false;

    public static int gameState;

    public static int pendingAction = -1;

    public static int introTimer2;

    public static int bestStage = 1;

    public static int difficulty = -1;

    public static int currentDir = -1;

    public static Actor player;

    public static Actor camera;

    public static int bgColor = 0;

    public static int dialogIndex;

    public static int dialogLines;

    public static int alphaStep;

    public static int dialogTimer;

    public static int dialogAlpha;

    public static byte[] dialogData;

    public static int cursorX;

    public static int cursorY;

    public static int gridCols;

    public static int gridRows;

    public static int creditsTextId;

    public static int fadeOutWait;

    public static int fadeMode;

    public static int fadeTimer;

    public static int flashTimer;

    public static int currentGroup;

    public static final int[] keyMaskCycle = {262144,128,512,8,2,262144};

    public static int keyCycleIndex = 0;

    public static int reverseKeyCycleIndex = 0;

    public static final int[] reverseKeyMaskCycle = {262144,2,8,512,128,262144};

    public static int clipX = 0;

    public static int clipY = 0;

    public static int[] messageIds2 = new int[20];

    public static int[] messageCounts = new int[20];

    public static int messageCount = 0;

    public static int energy = -1;

    public static byte[] currentMessage;

    public static int messageDelay;

    public static int messageTime;

    public static int hudOffset;

    public static byte[] hintText;

    public static int lastMenuItem = -1;

    public static byte[] introData;

    public static int introTimer;

    public static int endingTimer = 0;

    public static int creditsY = 0;

    public static int creditsSpeed = 0;

    public static int creditsLines = 0;

    public static int fontHeight = 0;

    public static int fontSpacing = 0;

    public static boolean mapDirty = false;

    public static byte lastKey = 0;

    public static int clipX2 = 0;

    public static int clipY2 = 27;

    public static int clipW = 240;

    public static int clipH = 246;

    public static int bannerAlpha;

    public static int buttonHeight;

    public static boolean buttonPressed;

    public static Actor buttonEntity;

    public static byte[][][] frameTiles = new byte[3][14][];

    public static final int[] frameOffsets = {7,1,6,0,8,2,7,1,7,4,6,3,8,5,7,4};

    public static final int[] frameRegions = {0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1};

    public static final int[] frameSizes = {0,8,4,5,6,17,15};

    public static int currentBank = -1;

    public static byte[] tileIds2;

    public static byte[] dialogTextB;

    public static byte[] dialogTextC;

    public static int mapWidth;

    public static int mapHeight;

    public static int mapSize;

    public static boolean needsReload = false;

    public static int savedX;

    public static int savedY;

    public static int entryDirection;

    public static boolean flashOn = false;

    public static boolean resumePending = false;

    public static boolean blinkOn2 = false;

    public static boolean blinkPhase = false;

    public static int blinkTimer = 0;

    public static byte[] blinkData;

    public static byte[] pressData;

    public static long seed2;

    public static int bestIndex;

    public static boolean forceMessage = false;

    public static boolean[] keyHeld = new boolean[30];

    public static boolean hasBonusScript;

    public static int keyReleased;

    public static int[] sortKeys = new int[450];

    public static Actor[] actorList = new Actor[450];

    public static int actorCount = 0;

    public static Actor[] bulletActors = new Actor[64];

    public static int effectCount = 0;

    public static int bulletIndex = 0;

    public static Actor[] deferredObjects = new Actor[112];

    public static Actor[] allObjects = new Actor[514];

    public static Actor[] iconActors = new Actor[16];

    public static int iconCount;

    public static Actor[] enemyObjects = new Actor[128];

    public static int enemyObjectCount;

    public static Actor[] hudActors = new Actor[96];

    public static int hudActorCount;

    public static Actor[] doorActors = new Actor[64];

    public static int doorCount;

    public static Actor[] hazardList = new Actor[32];

    public static byte[] switchStates = new byte[32];

    public static int hazardCount = 0;

    public static boolean soundEnabled;

    public static Actor selectedSprite;

    public static short mapSeed;

    public static short mapVersion;

    public static boolean sceneSorting;

    public static int[] drawOrder = new int[450];

    public static int eventCount;

    public static int wallCount;

    public static byte[] eventSheet = new byte[368];

    public static byte[] eventIndex = new byte[368];

    public static byte[] eventFlags = new byte[368];

    public static short[] eventX = new short[368];

    public static short[] eventY = new short[368];

    public static boolean[] occupied = new boolean[368];

    public static Actor[] extraSprites = new Actor[50];

    public static short[] cellEntries;

    public static short[] cellStarts;

    public static int[] cellCounts = new int[3];

    public static short[][] cellLists = new short[3][100];

    public static short[] leftMask = cellLists[2];

    public static short[] overlayTiles = cellLists[1];

    public static int lastCellX;

    public static int keyRepeat;

    public static int gridCols2;

    public static int gridRows2;

    public static int saveBaseSize = 3;

    public static boolean isTestBuild = false;

    public static boolean vibrationOn = true;

    public static byte[] frameBufA;

    public static byte[] frameBufB;

    public static byte[] frameBufC;

    public static byte[] frameBufD;

    public static byte difficultyByte = -1;

    public static int loadingStage;

    public static int loadingTotal;

    public static int[] particleX;

    public static int[] particleY;

    public static int[] particleTextIds;

    public static int[] particleAge;

    public static byte particleState = 0;

    public static byte ambientVolume = 0;

    public static Random random = new Random();

    public static short[] sinTable;

    public static boolean introDone = true;

    public static boolean hasSaveGame = false;

    public static int connectionState = -2;

    public static int connectionCount;

    public static ByteArrayInputStream[] soundStreams;

    public static long lastSoundTime = 0L;

    public static Player musicPlayer;

    public static String musicFile;

    public static boolean allowIdle = true;

    public static boolean idleRequested = false;

    public static int idleStartTick = 0;

    public static long idleTime = 0L;

    public static boolean inputLocked = false;

    public static boolean exitRequested = false;

    public static byte[] inputBuffer;

    public static String[] mimeTypes = {"audio/x-tone-seq","audio/amr","audio/midi"};

    public static int keyLockCount = 0;

    public static int heldKeys = 0;

    public static int keyState = 0;

    public static int keysPrevious = 0;

    public static int keyRepeatCount = 0;

    public static int holdTimer = -1;

    public static int holdKey = 0;

    public static boolean isShowing = false;

    private static int lastMenu = 0;

    private static int lastCursor = 0;

    public static int[] keyBuffer = new int[32];

    public static int keyHead = 0;

    public static int indexCount = 0;

    public static byte[][] segments = new byte[2][];

    public static short[][] segmentIndex = new short[2][];

    public static String archiveName;

    public static int[] archiveOffsets;

    public static int archiveCount;

    public static byte[][] archiveEntries;

    static {
        // Local tables, never read.
        int[] slotIds = {-1, 9, 10, 11};
        int[] offsetsX = {0, -7680, 7680, 0, -7680, 7680, -20480, -15360, -15360, 20480, 15360, 15360};
        int[] offsetsY = {-20992, -15616, -15616, 20992, 15616, 15616, 0, -7680, 7680, 0, -7680, 7680};
    }

    public GameCanvas() {
        try {
            loadingText = System.getProperty("microedition.platform");
            // getProperty may return null. The resulting exception is caught and leaves blinkOn
            // false.
            if (loadingText.indexOf("Nokia5300/") != -1)
                blinkOn = true;

        } catch (Exception ignored) {
            blinkOn = false;
        }
        setFullScreenMode(true);
        Display.getDisplay(GloftLOST.getInstance()).setCurrent(this);
        (new Thread(this)).start();
    }
    public final void showNotify() {
        if (!inputLocked) {
            idleRequested = false;
            idleStartTick = frameTick;
        }
        paused2 = true;
        // seed records the tick of showNotify; updateGame forces full redraws (redrawFlags = -1)
        // for the next 40 ticks.
        seed = frameTick;
        paused = true;
        Thread.yield();
        inputLocked2 = false;
        redrawFlags = -1;
        resetInput(5);
        if (canResume)
            if (getState() == 2 && combo == 0 || getState() == 1 && menuFocus == -2) {
                // In state 2 with combo 0, or state 1 with menuFocus -2, this stops playback.
                // updateGame then calls playTrack(6) on each tick while idleRequested is set,
                // until a player is started.
                running = false;
                stopPlayer();
            }
    }
    public final void hideNotify() {
        Thread.yield();
        pauseGame();
    }
    public final void refreshDisplay() {
        Display.getDisplay(GloftLOST.getInstance()).setCurrent(this);
    }
    public static void pauseGame() {
        inputLocked2 = true;
        redrawFlags = -1;
        // Captured only once, while canResume is false, so a later pause cannot clear it.
        if (!canResume)
            canResume = isTrackPlaying(6);
        stopPlayer();
        resetInput(3);
        combo = 0;
        switch (getState()) {
            case 2:
            default:
                break;

            case 6:
                break;

            case 4:
                if (isIdleState())
                    currentLevel = 2;
                break;
        }
    }
    public static void resumeGame2() {
        stopPlayer();
        if (isTestBuild && vibrationOn)
            saveOrLoadRecord(true);
    }
    public final void run() {
        for (setState(0); !active;) {
            long frameStart = System.currentTimeMillis();
            Thread.yield();
            // While pauseGame has set inputLocked2, the loop only yields and skips updating and
            // painting until showNotify clears it.
            if (inputLocked2)
                continue;
            updateInput();
            // inputLocked3 is true only between a finished update and the paint that follows it,
            // so paint never draws a half-updated frame.
            inputLocked3 = false;
            updateGame();
            inputLocked3 = true;
            repaint();
            serviceRepaints();
            boolean throttle = true;
            // These states run unthrottled: 21, 10, state 0 except on its stage 1, and state 1
            // unless menuFocus is -2.
            if (gameState2 == 21 || gameState2 == 10 || gameState2 == 0 && stage != 1 || gameState2 == 1 && menuFocus != -2)
                throttle = false;
            if (throttle)
                try {
                    // Busy-waits until 71 ms have passed since frameStart, about 14 frames a
                    // second. The now >= frameStart test ends the wait if the clock goes
                    // backwards.
                    for (long now = System.currentTimeMillis(); now - frameStart < 71L && now >= frameStart; now = System.currentTimeMillis())
                        Thread.sleep(0L);

                } catch (Exception ignored) {
                }
            // Advance through a fixed five-step key sequence packed into the long constant.
            if (counter < 5 && keyState != 0)
                if ((keyState & 1 << (int)(77326780163L >> (5 - counter - 1 << 3) & 0xffL)) != 0) {
                    // counter walks the sequence from the high byte down. (5 - counter - 1) << 3
                    // shifts by 32 when counter is 0 and by 0 when counter is 4, and the low byte
                    // of the result is the bit number tested in keyState.
                    counter++;
                    continue;
                } else {
                    // Any pressed key outside the expected one restarts the sequence; once counter
                    // reaches 5 the check stops running.
                    counter = 0;
                }
        }

        GloftLOST.getInstance().destroyApp(true);
    }

    private static synchronized void updateGame() {
        try {
            frameTick++;
            stage++;
            if (paused2) {
                redrawFlags = -1;
                if (frameTick > seed + 40L)
                    paused2 = false;
            }
            // After 20 ticks, idleStartTick is set to 0, so this stays true on every later tick
            // until showNotify resets it while inputLocked is false.
            if (allowIdle && (frameTick - idleStartTick) > 20) {
                idleStartTick = 0;
                idleRequested = true;
                inputLocked = false;
            }
            if (!running && idleRequested)
                if (isPlayerStarted()) {
                    idleRequested = false;
                    running = true;
                } else {
                    playTrack(6);
                }
            switch (gameState2) {
                case 0:
                    loadStage();
                    break;

                case 1:
                    updateState();
                    break;

                case 2:
                    tickInput();
                    break;

                case 4:
                    updateFrame();
                    break;

                case 5:
                    handleButtons();
                    break;

                case 6:
                    tick();
                    break;

                case 10:
                    loadScreen();
                    break;

                case 23:
                    handleInput();
                    break;

                case 24:
                    updateResults();
                    break;

                case 100:
                    updateOutro();
                    break;

                case 101:
                    updateStage();
                    break;
            }
        } catch (Exception ignored) {
        }
    }
    public final synchronized void paint(Graphics g) {
        // System-initiated repaints outside the run loop find inputLocked3 false and draw nothing;
        // clearing it makes each update paint at most once.
        if (!inputLocked3)
            return;
        inputLocked3 = false;
        backGraphics = g;
        try {
            switch (gameState2) {
                case 0:
                    paintSplash(g);
                    break;

                case 1:
                    drawLoading(g);
                    break;

                case 2:
                case 6:
                    paintGame(g);
                    break;

                case 4:
                    renderState(g);
                    break;

                case 5:
                    paintMenu(g);
                    break;

                case 10:
                    paintTitleScreen(g);
                    break;

                case 23:
                    drawFrame(g);
                    break;

                case 24:
                    drawScene(g);
                    break;

                case 100:
                    paintTitle(g);
                    break;

                case 101:
                    drawSplash(g);
                    break;
            }
        } catch (Exception ignored) {
        }
        // backGraphics refers to the Graphics only while paint is running.
        backGraphics = null;
    }
    private static void setState(int state) {
        gameState2 = state;
        // -1 rather than 0, because updateGame increments stage before dispatching, so the first
        // tick of a new state sees stage 0.
        stage = -1;
    }
    private static int getState() {
        return gameState2;
    }
    private static void pushState() {
        // The stack holds 8 entries; a ninth nested push without a pop goes past the arrays and
        // throws.
        stateStack[++lastHit] = gameState2;
        bufferSlots[lastHit] = currentMenu;
        cursorStack[lastHit] = counter2;
        counter2 = 1;
        stage = 0;
    }
    private static void popState() {
        // Requires a prior pushState; with lastHit at -1 this throws. Restores the menu array and
        // its cursor along with the state.
        gameState2 = stateStack[lastHit];
        loadMenu(bufferSlots[lastHit], cursorStack[lastHit]);
        lastHit--;
        stage = 0;
    }
    private static void clearStateStack() {
        lastHit = -1;
        stage = 0;
    }
    private static void showMenu(int items[]) {
        pushState();
        loadMenu(items, 1);
    }
    private static int indexOfOpcode(int items[], int opcode) {
        // Only indices 1 to length - 3 are items. Index 0 and the last two entries are not
        // searched. The low 16 bits of an item are its opcode and the upper bits are flags.
        // Returns -1 when the opcode is absent.
        for (int i = 1; i < items.length - 2; i++)
            if ((items[i] & 0xffff) == opcode)
                return i;

        return -1;
    }
    private static void loadMenu(int items[], int slot) {
        clipX = 0;
        clipY = 0;
        hasStateFourOnStack = false;
        for (int i = 0; i <= lastHit; i++)
            if (stateStack[i] == 4) {
                hasStateFourOnStack = true;
                break;
            }

        // These branches change the shared static menu arrays in place, so a flag set here stays
        // set on later calls unless it is cleared here too. 0x90000 is 0x80000 | 0x10000, and
        // 0xfff6ffff clears exactly those bits.
        if (items == menuItemsC) {
            int i;
            if ((i = indexOfOpcode(items, 8)) != -1 && bestStage < 2)
                items[i] |= 0x90000;
            else
                items[i] &= 0xfff6ffff;
        }
        if (items == introScript) {
            int j;
            if ((j = indexOfOpcode(items, 2)) != -1)
                if (difficultyByte == -1) {
                    // Opcode 2 is hidden (0x20000) while difficultyByte is -1. Otherwise it is
                    // shown, and a default cursor of 1 moves onto it.
                    items[j] |= 0x20000;
                } else {
                    items[j] &= 0xfffdffff;
                    if (slot == 1)
                        slot = j;
                }
            if ((j = indexOfOpcode(items, 69)) != -1)
                if (bestStage < 2)
                    items[j] |= 0x90000;
                else
                    items[j] &= 0xfff6ffff;
        }
        for (int k = 0; k < menuOffsets.length; k++)
            menuOffsets[k] = 0;

        currentMode = 0;
        int lineBuffer[] = new int[40];
        currentMenu = items;
        counter2 = slot;
        rowCount = 0;
        cellSize = 0;
        // An item flagged 0x20000 is hidden: it is not counted in rowCount or drawn. One flagged
        // 0x80000 is counted but neither measured nor added to cellSize.
        for (int index = 1; index <= currentMenu.length - 3; index++)
            if ((currentMenu[index] & 0x20000) == 0) {
                rowCount++;
                int item;
                if ((currentMenu[index] & 0x80000) == 0) {
                    cellSize++;
                    byte text[] = getSpriteBytes((item = currentMenu[index]) & 0xffff);
                    // Running total of extra wrapped lines. If item 1 decodes to 2 lines and item
                    // 2 to 1 line, menuOffsets[1] = 1 and menuOffsets[2] = 1. currentMode ends as
                    // the total.
                    menuOffsets[index] = (byte)(menuOffsets[index - 1] + (Sprite.decodeLength(text, 0, text.length, 10, lineBuffer) - 1));
                    currentMode = menuOffsets[index];
                }
            }

        if (cellSize > 0)
            while ((currentMenu[counter2] & 0xa0000) != 0) {
                counter2++;
                if (counter2 > currentMenu.length - 3)
                    counter2 = 1;
            }
        // At most 11 rows are shown at once; longer menus scroll in paintMenuItems.
        columnCount = 11;
        updateCamera();
        frameIndex = currentMenu[currentMenu.length - 2];
        levelCount = currentMenu[currentMenu.length - 1];
    }
    private static void paintTitle2(Graphics g) {
        // Only the bottom 19 px strip is repainted; the fill below is larger, but the clip limits
        // it.
        g.setClip(0, 298, 240, 19);
        if (hasStateFourOnStack) {
            g.setColor(bgColor);
            g.fillRect(0, 273, 240, 47);
        } else {
            drawBackdrop(g, 4, true);
        }
    }
    private static void paintSoftKeys(Graphics g, int rightLabel, int leftLabel) {
        int rightId = rightLabel;
        int leftId = leftLabel;
        // 38 leaves a soft-key slot empty.
        if (leftId != 38) {
            if (gameState2 == 2) {
            }
            smallFont.setFrame(0);
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the labels hug the two
            // bottom corners at y 317. Note that the right label is the first parameter.
            smallFont.draw(g, getText(leftId), 3, 317, 36);
        }
        if (rightId != 38) {
            smallFont.setFrame(0);
            smallFont.draw(g, getText(rightId), 220, 317, 40);
        }
    }
    private static void paintMenuItems(Graphics g) {
        dialogPanel.spacing = 1;
        // Rows are 16 px apart, plus one font line for each extra wrapped line. When scrolling,
        // the height is fixed at 10 gaps, i.e. 160 px.
        int listHeight = (rowCount - 1) * 16 + currentMode * (dialogPanel.spacing + (dialogPanel.widths[0] & 0xff));
        if (rowCount > columnCount)
            listHeight = (columnCount - 1) * 16;
        // Centres the list on y 218. With 5 single-line rows listHeight is 64, so top is 170 and
        // row 1 sits at 186. When a state 4 is on the stack, the list centres in the clip area
        // instead.
        int top = 218 - listHeight / 2 - 16;
        if (hasStateFourOnStack)
            top = clipY2 + clipH / 2 - listHeight / 2 - 16;
        int first = 1;
        int last = currentMenu.length - 3;
        // While scrolling, arrow sprites mark both ends, and the window starts at lastState and
        // spans columnCount items.
        if (rowCount > columnCount) {
            int offset = 0;
            sprites[6].drawAt(g, 60, 120, top + offset + 16 - 3, 0);
            sprites[6].drawAt(g, 61, 120, top + offset + 16 + listHeight + 3, 0);
            first = lastState;
            last = first + columnCount - 1;
        }
        for (int row = 1, index = first; index <= last; index++) {
            int item;
            if (((item = currentMenu[index]) & 0x20000) != 0) {
                // A hidden item inside the scroll window widens the window by one, so it still
                // shows columnCount visible rows.
                if (rowCount > columnCount)
                    last++;
                continue;
            }
            if ((item & 0x20000) != 0)
                continue;
            int frame = (item & 0x10000) == 0 ? 0 : 2;
            dialogPanel.setFrame(frame);
            int extraLines;
            // Single-line items are drawn centred at x 110. Wrapped items are drawn with
            // drawAligned at x 120, moved down by half their extra height.
            if ((extraLines = menuOffsets[index] - menuOffsets[index - 1]) == 0) {
                dialogPanel.draw(g, getSpriteBytes(item & 0xffff), 110, (top + row * 16) + menuOffsets[index] * (dialogPanel.spacing + dialogPanel.widths[0] & 0xff), 3);
            } else {
                dialogPanel.drawAligned(g, getSpriteBytes(item & 0xffff), 120, (top + row * 16) + menuOffsets[index - 1] * (dialogPanel.spacing + dialogPanel.widths[0] & 0xff) + extraLines * (dialogPanel.spacing + dialogPanel.widths[0] & 0xff) / 2, 3);
            }
            row++;
        }
    }
}
