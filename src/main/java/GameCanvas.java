/*
 * Runs the whole game on one full-screen canvas. run() polls keys and calls updateGame, which
 * dispatches on screenState (boot, loading, menus, dialogs, play, room loading, info and text
 * screens, outro, splash); it then repaints, and paint dispatches on the same state. Play state 4
 * branches again on playMode for normal play, text panels, radio tuning, fades, retry, cutscenes
 * and talks. All state is static and shared, and updateGame and paint are synchronized so a frame
 * is never drawn mid-update. Assets come from resource archives through loadArchive and readEntry,
 * texts through getText, and progress persists in a record store through saveOrLoadRecord.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Sprite slot ids that isAllowedId refuses. The loaders build and release sprite caches only
     * for ids it allows.
     */
    public static final byte[] blockedIds = new byte[0];

    /**
     * Pairs of sound id and priority, copied into trackPriorities by loadSounds; each id from 0 to
     * 17 appears once. requestTrack keeps a started track when its value is less than or equal to
     * the new track's, so lower values win.
     */
    public static final byte[] soundPriorities = {6,1,7,1,8,1,10,1,9,1,11,2,13,2,14,2,12,3,15,1,16,3,17,3,5,2,0,1,2,3,3,4,4,2,1,3};

    /**
     * Fixed when the class loads; isAllowedId loops over this many entries.
     */
    public static final int blockedIdCount = blockedIds.length;

    /**
     * Bitmask of screen areas to repaint, with -1 meaning everything. Bit 1 is the scene, 2 the
     * top HUD bar, 4 the bottom item area, 8 the text panel, 16 the revealing line, 32 the health
     * bar, and 0x40 the scene behind an in-game menu.
     */
    public static int redrawFlags;

    /**
     * Nonzero makes the screens cached in backBuffer (menus, info and text pages, retry, outro)
     * rebuild it on the next paint. paintCurrentMode also turns it into a full redraw with a map
     * rebuild.
     */
    public static int dirty;

    /**
     * 37 sprite slots shared with Actor. 30 and 31 hold the fonts, 32 the splash image, 33 and 34
     * the backdrop art, 36 the tile sheet of the current bank; loadRoomStep loads the rest per
     * room.
     */
    public static Sprite[] sprites;

    public static Sprite bigFont;

    public static Sprite smallFont;

    /**
     * Position in the key sequence checked at the end of each frame in run. It climbs to 5 and
     * stays there.
     */
    public static int codeStep;

    /**
     * pauseGame only updates it while it is false, so once track 6 was found playing at a pause it
     * stays true. showNotify checks it before stopping playback.
     */
    public static boolean canResume = false;

    public static String versionText = "x.x.x";

    private static String versionKey = "MIDlet-Version";

    private static String recordStoreName = "Lost";

    /**
     * Value of the microedition.platform property, read once by the constructor.
     */
    public static String platformName;

    /**
     * When set, requestTrack lets only a few tracks through, and stopPlayer stops, deallocates and
     * closes the player in separate yielded steps after a 500 ms sleep.
     */
    public static boolean isNokia5300 = false;

    /**
     * Set by pauseGame and cleared by showNotify; while it is set, run skips updating and
     * painting.
     */
    public static boolean suspended = false;

    /**
     * Countdown armed to 2 by pauseGame during idle play. updateCurrentMode decrements it on each
     * play update and tries to open the pause menu when it reaches 0; after that it rests at -1.
     */
    public static int currentLevel = -1;

    /**
     * Set by showNotify and cleared by paintRetryScreen.
     */
    public static boolean justShown = false;

    /**
     * False after showNotify has stopped music; updateGame then keeps requesting track 6 until a
     * player reports started.
     */
    public static boolean musicRunning = true;

    /**
     * Makes updateGame repaint everything until 40 ticks after showTick.
     */
    public static boolean forceRedraw = false;

    public static long showTick = 0L;

    /**
     * Ends the run loop, which then destroys the MIDlet.
     */
    public static boolean quitRequested = false;

    /**
     * Handshake between run and paint; see run.
     */
    public static boolean frameReady = false;

    /**
     * A 272 by 320 image. During play it is the tile ring buffer of 17 by 20 tiles of 16 pixels;
     * the menu, info, text, retry and outro screens render into it and copy it to the screen.
     */
    public static Image backBuffer;

    /**
     * Graphics of backBuffer, created once in loadStage stage 2.
     */
    public static Graphics bufferGraphics;

    /**
     * Graphics of the paint call in progress. drawParticles draws through it because it takes no
     * Graphics argument.
     */
    public static Graphics paintGraphics;

    /**
     * Counts every updateGame call; used for blinking, animation frames and timeouts.
     */
    public static int frameTick;

    /**
     * Step counter of the current screenState. setState sets -1 and updateGame increments it
     * first, so the first update sees 0. Handlers that must wait decrement it to repeat the same
     * step.
     */
    public static int stage;

    /**
     * Selects the update and paint handlers: 0 boot, 1 loading, 2 menus reached from the main
     * menu, 4 play, 5 dialog, 6 the pause menu, 10 room loading, 23 info pages, 24 text screen,
     * 100 outro, 101 splash.
     */
    public static int screenState;

    /**
     * Layout shared by all menu arrays. Entry 0 is skipped, entries 1 to length-3 are items whose
     * low 16 bits are a text and action id, and the last two are the right and left soft-key
     * actions. Flag 0x10000 greys an item, 0x20000 hides it and 0x80000 leaves it unmeasured and
     * unselectable; 131074 is id 2 starting hidden.
     */
    public static int[] mainMenuItems = {38,1,131074,69,3,9,4,5,38,35};

    /**
     * Ids 70 to 76 pick entries of chapterRooms; selectMenuItem case 69 hides the entries beyond
     * bestStage before showing it.
     */
    public static int[] levelMenuItems = {38,70,71,72,73,74,75,76,34,35};

    /**
     * loadMenu greys out and unmeasures item 8 until bestStage reaches 2.
     */
    public static int[] optionsMenuItems = {3,6,8,34,35};

    /**
     * Opened over play by tryOpenPauseMenu.
     */
    public static int[] pauseMenuItems = {38,20,30,6,9,0,5,34,35};

    /**
     * The array being shown. loadMenu may rewrite its flag bits in place, so the static arrays
     * carry those flags between visits.
     */
    public static int[] currentMenu;

    /**
     * Index into currentMenu of the highlighted item. While selectableCount is above 0 it never
     * rests on a hidden or unselectable item.
     */
    public static int menuCursor;

    /**
     * menuOffsets[i] is the running total of extra wrapped lines up to item i, used to push down
     * the rows below a wrapped label.
     */
    public static byte[] menuOffsets = new byte[40];

    /**
     * Total of extra wrapped lines in the current menu.
     */
    public static byte menuExtraLines = 0;

    /**
     * Index of the first item in the scroll window; 1 when the menu fits.
     */
    public static int firstVisibleItem;

    /**
     * Rows that fit in the window; loadMenu sets 11.
     */
    public static int maxVisibleRows;

    /**
     * Items that are not hidden.
     */
    public static int rowCount;

    /**
     * Items that are neither hidden nor unmeasured.
     */
    public static int selectableCount;

    /**
     * Updates left before the highlighted item fires. While it is above 0 the highlight uses
     * palette 2 and menu keys are ignored.
     */
    public static int selectDelay = 0;

    /**
     * Saved screenState per pushed level. The three stacks hold up to 8 levels and share stackTop.
     */
    public static int[] stateStack = new int[8];

    public static int[][] menuStack = new int[8][];

    public static int[] cursorStack = new int[8];

    /**
     * -1 when the stack is empty.
     */
    public static int stackTop = -1;

    /**
     * True when play (state 4) is saved on the stack, so menus draw over the frozen scene instead
     * of the backdrop.
     */
    public static boolean hasStateFourOnStack;

    /**
     * Soft-key action ids of the current menu, taken from its last two entries.
     */
    public static int menuRightKey;

    public static int menuLeftKey;

    /**
     * Text id of the dialog message; the two key fields hold the action ids that selectMenuItem
     * runs.
     */
    public static int dialogTextId;

    public static int dialogLeftKey;

    public static int dialogRightKey;

    /**
     * Time the boot logo was drawn; loadStage waits 3 seconds from it.
     */
    public static long startTime;

    public static Image logoImage;

    /**
     * Set when loading has just started track 6, so the first main-menu update does not request it
     * again.
     */
    public static boolean skipMenuMusic = false;

    /**
     * Splash image being shown, null between images.
     */
    public static Image splashImage = null;

    /**
     * Which splash image paintLogo shows; 2 means both are done.
     */
    public static int splashIndex = 0;

    /**
     * Ticks counted across both splash images.
     */
    public static int splashTicks = 0;

    /**
     * Progress bar value. Negative values hide the bar, and -2 also means the loading screen waits
     * for a key.
     */
    public static int loadProgress = -1;

    /**
     * Sprite slot handled by loading stages that repeat once per slot.
     */
    public static int loadIndex;

    /**
     * Eight backdrop colours. drawBackdrop blends each consecutive pair over 20 rows and fills the
     * middle with entry 7.
     */
    public static final int[] palette = {12874550,14059314,14917950,15184732,15385736,15850940,16777215,16777215};

    /**
     * Counts per item slot. Slots 0 to 3 can be selected in the HUD; 4 and 5 are only counted.
     */
    public static int[] itemCounts = new int[6];

    /**
     * Slot shown in the bottom HUD, or -1.
     */
    public static int selectedSlot = -1;

    /**
     * Sprite 1 frame per selectable slot.
     */
    public static final int[] slotIconFrames = {-1,2,4,3};

    /**
     * Text id queued for the pickup banner when a slot's item is gained with notify set.
     */
    public static final int[] slotMessageIds = {-1,48,49,50,38,58};

    /**
     * Index of the tracked objective entry, or -1.
     */
    public static int currentObjective = -1;

    /**
     * Entries used in the parallel objective tables, at most 50.
     */
    public static int objectiveCount;

    public static byte[] objectiveIds = new byte[50];

    public static byte[] objectiveStates = new byte[50];

    public static byte[] objectiveKinds = new byte[50];

    public static short[] objectiveTiles = new short[50];

    /**
     * Room of each entry; findObjectiveActor resolves an entry only in that room.
     */
    public static byte[] objectiveRooms = new byte[50];

    /**
     * Actor id each entry points at.
     */
    public static short[] objectiveTargetIds = new short[50];

    public static byte[] objectiveLevels = new byte[50];

    public static short[] objectiveExtras = new short[50];

    public static int kindCount;

    /**
     * Distinct kind values added by event 10, at most 50.
     */
    public static byte[] kindList = new byte[50];

    /**
     * Per group, 25 slot lists of talk entries. Each entry is a short with flag bits 4096
     * (one-shot), 8192 (spoken by the player) and 16384 (a scene to start), or -1 once used.
     */
    public static short[][][] talkEntries = new short[50][][];

    /**
     * Text id of the page being shown, or -1 when no text is active.
     */
    public static int currentTextId;

    public static int textPageCount;

    public static int textPage;

    public static int speakerPortrait;

    /**
     * Wrapped lines of the current page as UTF-8 bytes.
     */
    public static byte[][] textLines;

    /**
     * Byte position of the reveal within revealLine; lines before revealLine are fully revealed.
     */
    public static int revealPos;

    public static int revealLine;

    public static int topLine;

    public static int visibleLines;

    /**
     * Pixel step between lines: font line spacing plus Sprite.lineHeight.
     */
    public static int linePitch;

    public static int textX;

    public static int textY;

    /**
     * Scene id a talk starts once its texts end, or -1.
     */
    public static int sceneAfterTalk;

    /**
     * Raw scene script bytes of the room, parsed by parseSceneScripts.
     */
    public static byte[] roomScript;

    /**
     * Scene groups in roomScript, with their ids and object counts.
     */
    public static int sceneCount;

    public static short[] sceneIds;

    public static byte[] sceneObjectCounts;

    /**
     * Total script objects over all groups.
     */
    public static int scriptObjectCount;

    /**
     * Start offset of each object in scriptData, plus one end sentinel.
     */
    public static short[] objectOffsets;

    public static byte[] scriptData;

    /**
     * Per object: whether updateScripts runs it.
     */
    public static boolean[] objectRunning;

    /**
     * Frames since activation, starting at -1 so the first update is frame 0.
     */
    public static int[] objectTicks;

    public static byte[] objectKinds;

    /**
     * Bit 0 interpolates between keyframes; bit 1 restarts the object when it ends.
     */
    public static byte[] objectFlags;

    /**
     * Offset of the last executed keyframe; the next array holds the next keyframe's offset, or -1
     * at the end.
     */
    public static int[] objectLastKeyframes;

    public static int[] objectNextKeyframes;

    /**
     * Offset where the object's data ends.
     */
    public static int[] objectEnds;

    /**
     * Per-frame motion in 8.8 fixed point, applied between keyframes.
     */
    public static int[] objectStepXs;

    public static int[] objectStepYs;

    /**
     * Actor bound by a kind 2 object, and the sprite actor created by a kind 3 object.
     */
    public static Actor[] objectActors;

    public static Actor[] objectSprites;

    /**
     * Objects of the running cutscene, which start at sceneFirstObject.
     */
    public static int sceneObjectTotal;

    public static int sceneFirstObject;

    /**
     * Whether the running scene's key was already in seenScenes; only then can it be skipped.
     */
    public static boolean sceneSeen;

    /**
     * When not null, stepCutscene pins the camera to it.
     */
    public static Actor focusActor;

    public static int focusOffsetX;

    public static int focusOffsetY;

    /**
     * Keys of played scenes, zero-terminated and saved with the progress record.
     */
    public static short[] seenScenes = new short[128];

    /**
     * activeEntity saved by startScene and restored by resumeAfterCutscene.
     */
    public static Actor savedActiveEntity;

    /**
     * Letterbox progress from 0 to 16 pixels during a cutscene.
     */
    public static int bandStep;

    /**
     * True while a cutscene is being fast-forwarded.
     */
    public static boolean skippingScene;

    /**
     * Number of queued texts and the one being shown; the queue holds 20.
     */
    public static int queuedTexts = 0;

    public static int textIndex;

    /**
     * Speaker actor id per queued text, -1 for none.
     */
    public static short[] textSpeakers = new short[20];

    public static short[] textIds = new short[20];

    /**
     * Speaker of the current text; paintTalk and paintCutsceneActors mark that actor.
     */
    public static short speakerId;

    /**
     * Radio tuning: needle pixel x, target x, speed and acceleration.
     */
    public static int needleX;

    public static int stationX;

    public static int needleSpeed;

    public static int needleAccel;

    /**
     * Cached static text, rebuilt by paintRadioTuning whenever it is null.
     */
    public static byte[] noiseText;

    /**
     * Texts shown one after another once the needle rests on the station.
     */
    public static int[] sliderTextIds = {92,93,94};

    public static int sliderTextIndex;

    /**
     * Frames left of the meter animations.
     */
    public static int meterAnimTimer;

    /**
     * Type per tile id of the current bank, read from /d10. The high nibble of each cellTypes
     * entry is filled from it.
     */
    public static byte[] tileTypes;

    /**
     * Current info page, page count and mode (0 uses drawHelpPage, 1 joins text lines into pages).
     */
    public static int infoPage;

    public static int pageCount;

    public static int infoMode;

    public static final int[] helpTitleIds = {357,362,366,366,374,378,381,383,385};

    /**
     * False while layoutHelpBody only measures, true while it draws.
     */
    public static boolean drawPass;

    /**
     * y of the animation on the help page titled 383.
     */
    public static int helpAnimY;

    /**
     * Actor the camera follows, usually the player.
     */
    public static Actor activeEntity;

    /**
     * 0 follow, 1 fixed areas, 2 one smooth step and back to 0, 3 smooth.
     */
    public static byte cameraMode;

    /**
     * Pixel offset used by the smooth camera modes.
     */
    public static int smoothOffsetX;

    public static int smoothOffsetY;

    /**
     * While false, updateCameraFollow does nothing.
     */
    public static boolean cameraEnabled = false;

    /**
     * Current and target pixel offset of the followed entity from the anchor point.
     */
    public static int followOffsetX = 0;

    public static int followOffsetY = 0;

    public static int followTargetX = 0;

    public static int followTargetY = 0;

    /**
     * One-shot target that updateCameraFollow snaps to.
     */
    public static Actor snapTarget = null;

    /**
     * Last area origin used by updateCameraTile, -1 until set.
     */
    public static int lastAreaX = -1;

    public static int lastAreaY = -1;

    /**
     * Whether layer-2 props are listed per camera cell in drawMapLayer instead of per redrawn area
     * in redrawTiles.
     */
    public static boolean objectLayerByCell = false;

    /**
     * Play sub-mode handled by updateCurrentMode and paintCurrentMode: 0 play, 1 text, 2 radio
     * tuning, 9 fade-in, 10 fade caption, 11 retry, 110 cutscene, 111 cutscene end, 112 talk.
     */
    public static int playMode;

    /**
     * Mode to switch to later, -1 for none.
     */
    public static int pendingMode = -1;

    /**
     * Tick counter shared by the radio, retry and outro screens and page turns.
     */
    public static int modeTimer;

    /**
     * Chapters unlocked, 1-based, saved in the record.
     */
    public static int bestStage = 1;

    /**
     * currentRoom indexes roomBanks and the level archive; previousRoom is -1 after a reset.
     */
    public static int currentRoom = -1;

    public static int previousRoom = -1;

    /**
     * The player and the camera. Camera x and y are the negated world offset of the view in 8.8
     * fixed point.
     */
    public static Actor player;

    public static Actor camera;

    /**
     * Colour of the HUD bars and cleared areas. pulseStep is added on each play update, so it can
     * pulse.
     */
    public static int bgColor = 0;

    /**
     * Pulse bounds and step of bgColor. pulseStep 262144 adds 4 to the top colour byte per update,
     * so it reaches pulseMax 4194304 in 16 updates.
     */
    public static int pulseMin;

    public static int pulseMax;

    public static int pulseStep;

    /**
     * Point whose distance from the player sets the pulse speed; -1 for none.
     */
    public static int pulseTargetX;

    public static int pulseTargetY;

    /**
     * Message box contents, remaining duration, and sprite 6 icon frame or -1.
     */
    public static byte[] messageText;

    public static int messageBoxTimer;

    public static int messageIcon;

    /**
     * Horizontal slide offset of the message box and its decrease per frame.
     */
    public static int slideX;

    public static int slideStep;

    /**
     * Caption text of a fade, updates to wait before a key is taken, fade phase and timers.
     */
    public static int captionTextId;

    public static int fadeOutWait;

    public static int fadeMode;

    public static int fadeTimer;

    public static int flashTimer;

    /**
     * Objective group; indexes talkEntries.
     */
    public static int currentGroup;

    /**
     * Key masks from keyToMask that toggle Actor.cheatMode when pressed in order during play.
     */
    public static final int[] cheatModeKeys = {262144,128,512,8,2,262144};

    public static int cheatModeIndex = 0;

    public static int cheatModeTimer = 0;

    /**
     * Key masks from keyToMask that unlock every chapter when pressed in order in a menu.
     */
    public static final int[] cheatKeys = {262144,2,8,512,128,262144};

    public static int cheatIndex = 0;

    public static int cheatTimer = 0;

    /**
     * Pickup banner queue: text ids with repeat counts.
     */
    public static int[] messageQueue = new int[20];

    public static int[] messageCounts = new int[20];

    public static int messageCount = 0;

    /**
     * Health value last drawn, so a change makes the bar flash.
     */
    public static int drawnHealth = -1;

    /**
     * Banner being shown, with its hold delay and slide time.
     */
    public static byte[] currentMessage;

    public static int messageDelay;

    public static int messageTime;

    /**
     * Pixels the HUD slides by during cutscenes; 0 in play.
     */
    public static int hudOffset;

    /**
     * Top-bar hint and its text id; id 88 draws a meter instead.
     */
    public static byte[] hintText;

    public static int hintTextId = -1;

    /**
     * Blinking top-bar text and its remaining updates.
     */
    public static byte[] textBoxText;

    public static int textBoxTimer;

    /**
     * Pixel position last passed to scrollTo.
     */
    public static int scrollX = 0;

    public static int scrollY = 0;

    /**
     * Map tile at the buffer's logical origin, and the buffer slot it occupies. The ring wraps at
     * 17 columns and 20 rows.
     */
    public static int bufferTileX = 0;

    public static int bufferTileY = 0;

    public static int bufferOffsetX = 0;

    public static int bufferOffsetY = 0;

    /**
     * Forces scrollTo to rebuild the whole buffer.
     */
    public static boolean mapDirty = false;

    /**
     * Shake frames left; updateCamera applies them.
     */
    public static byte shakeTimer = 0;

    /**
     * Scene view rectangle. 240 by 246 at y 27 leaves a 27-pixel top bar and a 47-pixel bottom
     * bar; cutscenes shrink it.
     */
    public static int viewX = 0;

    public static int viewY = 27;

    public static int viewW = 240;

    public static int viewH = 246;

    /**
     * Alpha of the black overlay during fade-in, counted from 255 down to 0.
     */
    public static int overlayAlpha;

    /**
     * Text of the text screen, and whether to save on entering it.
     */
    public static int sceneTextId;

    public static boolean saveAfterScene;

    /**
     * Last actor created from record types 13 or 14.
     */
    public static Actor buttonEntity;

    /**
     * Tile choices per bank (3) and per variant (14), read from map rows.
     */
    public static byte[][][] tileVariants = new byte[3][14][];

    /**
     * Wall variant per neighbour mask.
     */
    public static final int[] wallVariants = {7,1,6,0,8,2,7,1,7,4,6,3,8,5,7,4};

    /**
     * Tile bank per room.
     */
    public static final int[] roomBanks = {0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1};

    /**
     * Starting room of each chapter.
     */
    public static final int[] chapterRooms = {0,8,4,5,6,17,15};

    /**
     * Bank whose sheet is cached in sprite 36; -1 initially.
     */
    public static int currentBank = -1;

    /**
     * Tile id per cell, type nibble per cell, and the room's object records.
     */
    public static byte[] mapTiles;

    public static byte[] cellTypes;

    public static byte[] roomObjects;

    public static int mapWidth;

    public static int mapHeight;

    public static int mapSize;

    /**
     * Whether spawnRoomObjects moves the player to the entry point after spawning.
     */
    public static boolean placeAtEntry = false;

    /**
     * Entry point in 8.8 fixed point, snapped to a tile, and the facing to use there.
     */
    public static int entryX;

    public static int entryY;

    public static int entryDirection;

    /**
     * restoreCheckpoint restores from the checkpoint buffers on the next spawn; snapshotPending
     * takes a checkpoint after it.
     */
    public static boolean restoreCheckpoint = false;

    public static boolean snapshotPending = false;

    /**
     * Give the items of slots 2 and 1 after the next spawn.
     */
    public static boolean grantSlot2 = false;

    public static boolean grantSlot1 = false;

    /**
     * Chapter room chosen in the level menu while a confirm dialog is open.
     */
    public static int pendingRoom = 0;

    /**
     * Tip text pair shown while a room loads.
     */
    public static byte[] tipText;

    public static byte[] tipSubText;

    /**
     * Start time of room loading; stage 14 waits up to 6 seconds from it.
     */
    public static long loadStartTime;

    /**
     * Chapter just reached, shown on the loading screen, or -1.
     */
    public static int newChapterIndex;

    /**
     * Makes isIdleState false, blocking the pause menu until the next room loading screen is
     * painted.
     */
    public static boolean forceMessage = false;

    /**
     * Sprite slots the room being loaded uses.
     */
    public static boolean[] spriteNeeded = new boolean[30];

    /**
     * Whether the room has type-50 records, which need an extra cache of sprite 8.
     */
    public static boolean roomHasItems;

    /**
     * Banner text of the retry screen.
     */
    public static int bannerTextId;

    /**
     * Draw key per actor, and the draw permutation sorted by it.
     */
    public static int[] sortKeys = new int[450];

    /**
     * Actors, kept sorted by layer, at most 450.
     */
    public static Actor[] actorList = new Actor[450];

    public static int actorCount = 0;

    /**
     * Effect actors; updated and drawn apart from actorList.
     */
    public static Actor[] effectActors = new Actor[64];

    public static int effectCount = 0;

    /**
     * Actors created while updateObjects runs wait here, at most 112.
     */
    public static int deferredCount = 0;

    public static Actor[] deferredObjects = new Actor[112];

    /**
     * Registry of every actor and effect, used for id lookup and postLoad; 514 slots.
     */
    public static Actor[] allObjects = new Actor[514];

    /**
     * Actor lists by role, filled by spawnRoomObjects.
     */
    public static Actor[] chaserActors = new Actor[16];

    public static int chaserCount;

    public static Actor[] otherGates = new Actor[128];

    public static int otherGateCount;

    public static Actor[] variant34Gates = new Actor[96];

    public static int variant34GateCount;

    public static Actor[] personActors = new Actor[64];

    public static int personCount;

    /**
     * Escort actors and their states. In state 2, a type-4 escort more than 480 pixels from the
     * player makes updateObjects show the retry screen.
     */
    public static Actor[] escortActors = new Actor[32];

    public static byte[] escortStates = new byte[32];

    public static int escortCount = 0;

    /**
     * Objective marker: shown flag, actor (null for a fixed point) and pixel offset.
     */
    public static boolean markerShown;

    public static Actor markerActor;

    public static short markerOffsetX;

    public static short markerOffsetY;

    /**
     * True while updateObjects iterates, so insertObject defers new actors.
     */
    public static boolean updatingObjects;

    /**
     * Permutation of actorList indexes in drawing order.
     */
    public static int[] drawOrder = new int[450];

    /**
     * Props in the table, and how many solid entries exist.
     */
    public static int propCount;

    public static int solidCount;

    /**
     * Prop tables, at most 368 entries: sheet (-1 for a solid), frame (or index into solidActors),
     * list layer 0 to 2, pixel position, and whether the prop is in a cell list.
     */
    public static byte[] propSheet = new byte[368];

    public static byte[] propFrame = new byte[368];

    public static byte[] propLayer = new byte[368];

    public static short[] propX = new short[368];

    public static short[] propY = new short[368];

    public static boolean[] propListed = new boolean[368];

    /**
     * Actors for solid records, at most 50.
     */
    public static Actor[] solidActors = new Actor[50];

    /**
     * Prop indexes grouped per 64-pixel grid cell; cell c's entries run from cellStarts[c] up to
     * cellStarts[c + 1].
     */
    public static short[] cellEntries;

    public static short[] cellStarts;

    /**
     * Visible prop list per layer, and its length.
     */
    public static int[] cellCounts = new int[3];

    public static short[][] cellLists = new short[3][100];

    /**
     * Layer-2 props are drawn into the map buffer, and layer-1 props over the scene.
     */
    public static short[] backProps = cellLists[2];

    public static short[] frontProps = cellLists[1];

    /**
     * Grid cell at the view's top-left when the lists were last filled; -1 forces a refill.
     */
    public static int lastCellX;

    public static int lastCellY;

    /**
     * Grid size in 64-pixel cells.
     */
    public static int cellCols;

    public static int cellRows;

    /**
     * Fixed bytes that saveOrLoadRecord counts besides seenScenes and checkpointRoom.
     */
    public static int saveBaseSize = 3;

    /**
     * Whether the last load finished without an exception; shutdownGame saves only then.
     */
    public static boolean saveWritable = false;

    /**
     * Master switch for saving at shutdown.
     */
    public static boolean saveEnabled = true;

    /**
     * Checkpoint buffers written by saveState and restored by spawnRoomObjects.
     */
    public static byte[] checkpointActors;

    public static byte[] checkpointItems;

    public static byte[] checkpointProgress;

    public static byte[] checkpointTiles;

    /**
     * Room of the checkpoint, or -1 when there is none.
     */
    public static byte checkpointRoom = -1;

    /**
     * World point in 8.8 around which spawnParticles scatters.
     */
    public static int particleOriginX;

    public static int particleOriginY;

    /**
     * Per particle: position, text and age; 21 entries while active.
     */
    public static int[] particleX;

    public static int[] particleY;

    public static int[] particleTextIds;

    public static int[] particleAge;

    /**
     * 0 idle, 1 spawned, 2 showing.
     */
    public static byte particleState = 0;

    public static byte particleTick = 0;

    public static Random random = new Random();

    /**
     * Sine per degree from 0 to 180, scaled so that 256 stands for one.
     */
    public static short[] sinTable;

    /**
     * Sound option; while it is off, requests are ignored.
     */
    public static boolean soundOn = true;

    /**
     * Set by requestTrack and served by startRequestedTrack at the end of updateGame.
     */
    public static boolean trackPending = false;

    /**
     * Track last requested; -2 initially.
     */
    public static int currentTrack = -2;

    public static int trackLoops;

    /**
     * Sound data per track, rewound for each play.
     */
    public static ByteArrayInputStream[] soundStreams;

    /**
     * Time the player started, or -1 after a stop.
     */
    public static long lastSoundTime = 0L;

    public static Player musicPlayer;

    /**
     * Set to "started" when a player starts.
     */
    public static String playerStatus;

    /**
     * Lets updateGame set idleRequested 20 ticks after a show.
     */
    public static boolean allowIdle = true;

    /**
     * Gate for stopPlayer and startRequestedTrack.
     */
    public static boolean idleRequested = false;

    public static int idleStartTick = 0;

    public static long idleTime = 0L;

    /**
     * Keeps showNotify from resetting idleRequested.
     */
    public static boolean keepIdle = false;

    public static boolean restartRequested = false;

    /**
     * Priority per track, from soundPriorities.
     */
    public static byte[] trackPriorities;

    /**
     * Content types, chosen by the first byte of a sound.
     */
    public static String[] mimeTypes = {"audio/x-tone-seq","audio/amr","audio/midi"};

    /**
     * Updates left during which key presses are ignored.
     */
    public static int keyLockCount = 0;

    /**
     * Keys held, keys newly down this update, and held keys of the previous update.
     */
    public static int heldKeys = 0;

    public static int pressedKeys = 0;

    public static int keysPrevious = 0;

    /**
     * Updates with any key held.
     */
    public static int keyRepeatCount = 0;

    /**
     * Window and keys for double-tap detection.
     */
    public static int doubleTapTimer = -1;

    public static int doubleTapKeys = 0;

    public static boolean doubleTap = false;

    /**
     * Key events gathered on the event thread until the next updateInput.
     */
    private static int pendingPresses = 0;

    private static int pendingReleases = 0;

    /**
     * Ring of the last 32 pressed masks.
     */
    public static int[] keyBuffer = new int[32];

    public static int keyHead = 0;

    public static int keyBufferCount = 0;

    /**
     * Text segments, and the end offset (past the terminator) of each string.
     */
    public static byte[][] segments = new byte[2][];

    public static short[][] segmentIndex = new short[2][];

    /**
     * Open archive name, entry offsets and, when loaded, the entry data.
     */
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

    /**
     * Reads the platform property, goes full screen, makes this canvas the current display and
     * starts the game thread; run begins the boot sequence at once.
     */
    public GameCanvas() {
        try {
            platformName = System.getProperty("microedition.platform");
            // getProperty may return null. The resulting exception is caught and leaves isNokia5300
            // false.
            if (platformName.indexOf("Nokia5300/") != -1)
                isNokia5300 = true;

        } catch (Exception ignored) {
            isNokia5300 = false;
        }
        setFullScreenMode(true);
        // The MIDlet singleton supplies the Display.
        Display.getDisplay(GloftLOST.getInstance()).setCurrent(this);
        (new Thread(this)).start();
    }
    /**
     * Called by the system whenever the canvas becomes visible again. It clears suspension, forces
     * full redraws and locks input for five updates, so a key still down from before does not act.
     */
    public final void showNotify() {
        if (!keepIdle) {
            idleRequested = false;
            idleStartTick = frameTick;
        }
        forceRedraw = true;
        // showTick records the tick of showNotify; updateGame forces full redraws (redrawFlags = -1)
        // for the next 40 ticks.
        showTick = frameTick;
        justShown = true;
        Thread.yield();
        suspended = false;
        redrawFlags = -1;
        // Five updates of key lock.
        resetInput(5);
        if (canResume)
            if (getState() == 2 && selectDelay == 0 || getState() == 1 && loadProgress == -2) {
                // In state 2 with selectDelay 0, or state 1 with loadProgress -2, this stops playback.
                // updateGame then calls playTrack(6) on each tick while idleRequested is set,
                // until a player is started.
                musicRunning = false;
                stopPlayer();
            }
    }
    /**
     * The system hides the canvas; play is paused the same way as an explicit pause.
     */
    public final void hideNotify() {
        Thread.yield();
        pauseGame();
    }
    /**
     * Makes this canvas current again on the MIDlet's display.
     */
    public final void refreshDisplay() {
        Display.getDisplay(GloftLOST.getInstance()).setCurrent(this);
    }
    /**
     * Suspends the run loop, remembers whether track 6 was playing, stops the player, clears input
     * with a three-update lock and cancels a pending menu selection.
     */
    public static void pauseGame() {
        suspended = true;
        redrawFlags = -1;
        if (!canResume)
            canResume = isTrackPlaying(6);
        stopPlayer();
        resetInput(3);
        selectDelay = 0;
        switch (getState()) {
            case 2:
            default:
                break;

            case 6:
                break;

            case 4:
                // In idle play, arming the countdown makes the pause menu open on the second play
                // update after resuming.
                if (isIdleState())
                    currentLevel = 2;
                break;
        }
    }
    /**
     * Stops sound, then saves the record only if the last load of the store completed.
     */
    public static void shutdownGame() {
        stopPlayer();
        if (saveWritable && saveEnabled)
            saveOrLoadRecord(true);
    }
    /**
     * Game thread loop: input, update, paint, frame throttle, then the key-sequence check.
     */
    public final void run() {
        // The loop ends only through quitRequested.
        for (setState(0); !quitRequested;) {
            long frameStart = System.currentTimeMillis();
            Thread.yield();
            // While pauseGame has set suspended, the loop only yields and skips updating and
            // painting until showNotify clears it.
            if (suspended)
                continue;
            updateInput();
            // frameReady is true only between a finished update and the paint that follows it,
            // so paint never draws a half-updated frame.
            frameReady = false;
            updateGame();
            frameReady = true;
            // serviceRepaints makes paint run before the throttle below, so painting time counts
            // toward the frame budget.
            repaint();
            serviceRepaints();
            boolean throttle = true;
            // These states run unthrottled: 21, 10, state 0 except on its stage 1, and state 1
            // unless loadProgress is -2.
            if (screenState == 21 || screenState == 10 || screenState == 0 && stage != 1 || screenState == 1 && loadProgress != -2)
                throttle = false;
            if (throttle)
                try {
                    // Busy-waits with zero-length sleeps until 71 ms have passed since frameStart,
                    // about 14 frames a second; a clock that jumps backwards ends the wait.
                    for (long now = System.currentTimeMillis(); now - frameStart < 71L && now >= frameStart; now = System.currentTimeMillis())
                        Thread.sleep(0L);

                } catch (Exception ignored) {
                }
            // Advance through a fixed five-step key sequence packed into the long constant.
            if (codeStep < 5 && pressedKeys != 0)
                if ((pressedKeys & 1 << (int)(77326780163L >> (5 - codeStep - 1 << 3) & 0xffL)) != 0) {
                    // codeStep walks the sequence from the high byte down. (5 - codeStep - 1) << 3
                    // shifts by 32 when codeStep is 0 and by 0 when codeStep is 4, and the low byte
                    // of the result is the bit number tested in pressedKeys.
                    codeStep++;
                    continue;
                } else {
                    // Any pressed key outside the expected one restarts the sequence; once codeStep
                    // reaches 5 the check stops running.
                    codeStep = 0;
                }
        }

        // Reached once quitRequested is set.
        GloftLOST.getInstance().destroyApp(true);
    }

    /**
     * One game tick: counters, forced redraws, the sound gate, the handler of screenState, then
     * any pending track. Any exception ends the tick early without stopping the loop.
     */
    private static synchronized void updateGame() {
        try {
            frameTick++;
            // Each handler reads stage as its step number for this tick.
            stage++;
            if (forceRedraw) {
                redrawFlags = -1;
                if (frameTick > showTick + 40L)
                    forceRedraw = false;
            }
            // After 20 ticks, idleStartTick is set to 0, so this stays true on every later tick
            // until showNotify resets it while keepIdle is false.
            if (allowIdle && (frameTick - idleStartTick) > 20) {
                idleStartTick = 0;
                idleRequested = true;
                keepIdle = false;
            }
            // Music stopped by showNotify is restarted by requesting track 6 on every tick until a
            // player is running.
            if (!musicRunning && idleRequested)
                if (isPlayerStarted()) {
                    idleRequested = false;
                    musicRunning = true;
                } else {
                    playTrack(6);
                }
            // Only these states have update handlers; others, such as 6, also appear in paint.
            switch (screenState) {
                case 0:
                    loadStage();
                    break;

                case 1:
                    updateLoading();
                    break;

                case 2:
                    updateMainMenu();
                    break;

                case 4:
                    updateCurrentMode();
                    break;

                case 5:
                    updateDialog();
                    break;

                case 6:
                    updateMenu();
                    break;

                case 10:
                    loadRoomStep();
                    break;

                case 23:
                    updateInfoPages();
                    break;

                case 24:
                    updateTextScreen();
                    break;

                case 100:
                    updateOutro();
                    break;

                case 101:
                    updateSplash();
                    break;
            }
            // Track requests made anywhere during the tick are served here, once per tick.
            startRequestedTrack();
        } catch (Exception ignored) {
        }
    }
    /**
     * Drawn only for a frame that updateGame has just finished; any exception leaves the frame
     * partly drawn.
     */
    public final synchronized void paint(Graphics g) {
        // System-initiated repaints outside the run loop find frameReady false and draw nothing;
        // clearing it makes each update paint at most once.
        if (!frameReady)
            return;
        frameReady = false;
        paintGraphics = g;
        try {
            switch (screenState) {
                case 0:
                    paintSplash(g);
                    break;

                case 1:
                    drawLoading(g);
                    break;

                case 2:
                case 6:
                    paintMenu(g);
                    break;

                case 4:
                    paintCurrentMode(g);
                    break;

                case 5:
                    paintDialog(g);
                    break;

                case 10:
                    paintRoomLoading(g);
                    break;

                case 23:
                    paintInfoPages(g);
                    break;

                case 24:
                    paintTextScreen(g);
                    break;

                case 100:
                    paintOutro(g);
                    break;

                case 101:
                    drawSplash(g);
                    break;
            }
        } catch (Exception ignored) {
        }
        // paintGraphics refers to the Graphics only while paint is running.
        paintGraphics = null;
    }
    /**
     * stage -1 makes the next updateGame start the new state at step 0.
     */
    private static void setState(int state) {
        screenState = state;
        stage = -1;
    }
    private static int getState() {
        return screenState;
    }
    /**
     * Saves state, menu and cursor for popState; the new screen starts with cursor 1 and stage 0.
     */
    private static void pushState() {
        stateStack[++stackTop] = screenState;
        menuStack[stackTop] = currentMenu;
        cursorStack[stackTop] = menuCursor;
        menuCursor = 1;
        stage = 0;
    }
    /**
     * Returns to the saved state and reloads its menu so its flags and scroll are recomputed.
     */
    private static void popState() {
        // Requires a prior pushState; with stackTop at -1 this throws. Restores the menu array and
        // its cursor along with the state.
        screenState = stateStack[stackTop];
        loadMenu(menuStack[stackTop], cursorStack[stackTop]);
        stackTop--;
        stage = 0;
    }
    /**
     * Drops every saved state without restoring any.
     */
    private static void clearStateStack() {
        stackTop = -1;
        stage = 0;
    }
    /**
     * Keeps the current screenState, so a submenu runs under the same state as its parent.
     */
    private static void showMenu(int items[]) {
        pushState();
        loadMenu(items, 1);
    }
    /**
     * Searches item entries 1 to length-3 by their low 16 bits; with mainMenuItems and opcode 2 it
     * returns 2.
     */
    private static int indexOfOpcode(int items[], int opcode) {
        for (int i = 1; i < items.length - 2; i++)
            if ((items[i] & 0xffff) == opcode)
                return i;

        return -1;
    }
    /**
     * Shows a menu: applies the flags that depend on progress, measures wrapped labels, places the
     * cursor on a selectable item from slot, and sets scroll and soft keys. Also restarts the menu
     * key sequence.
     */
    private static void loadMenu(int items[], int slot) {
        cheatIndex = 0;
        cheatTimer = 0;
        // Menus opened from play draw over the scene; this scan finds whether play is on the
        // stack.
        hasStateFourOnStack = false;
        for (int i = 0; i <= stackTop; i++)
            if (stateStack[i] == 4) {
                hasStateFourOnStack = true;
                break;
            }

        // 0x90000 sets the grey and unmeasured bits together, and 0xfff6ffff clears both.
        if (items == optionsMenuItems) {
            int i;
            if ((i = indexOfOpcode(items, 8)) != -1 && bestStage < 2)
                items[i] |= 0x90000;
            else
                items[i] &= 0xfff6ffff;
        }
        if (items == mainMenuItems) {
            int j;
            if ((j = indexOfOpcode(items, 2)) != -1)
                if (checkpointRoom == -1) {
                    // Opcode 2 is hidden (0x20000) while checkpointRoom is -1. Otherwise it is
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
        // Offsets from an earlier menu are cleared before the running totals are rebuilt.
        for (int k = 0; k < menuOffsets.length; k++)
            menuOffsets[k] = 0;

        menuExtraLines = 0;
        // Scratch space for the split offsets of one label.
        int lineBuffer[] = new int[40];
        currentMenu = items;
        menuCursor = slot;
        rowCount = 0;
        selectableCount = 0;
        // An item flagged 0x20000 is hidden: it is not counted in rowCount or drawn. One flagged
        // 0x80000 is counted but neither measured nor added to selectableCount.
        for (int index = 1; index <= currentMenu.length - 3; index++) {
            // Hidden and unmeasured items carry the running total on.
            menuOffsets[index] = menuOffsets[index - 1];
            if ((currentMenu[index] & 0x20000) == 0) {
                rowCount++;
                int item;
                if ((currentMenu[index] & 0x80000) == 0) {
                    selectableCount++;
                    byte text[] = getMenuLabel((item = currentMenu[index]) & 0xffff);
                    // Running total of extra wrapped lines. If item 1 decodes to 2 lines and item
                    // 2 to 1 line, menuOffsets[1] = 1 and menuOffsets[2] = 1. menuExtraLines ends as
                    // the total.
                    menuOffsets[index] = (byte)(menuOffsets[index - 1] + (Sprite.splitOffsets(text, 0, text.length, 10, lineBuffer) - 1));
                    menuExtraLines = menuOffsets[index];
                }
            }
        }

        // The selectableCount check keeps this loop from spinning forever when nothing can be
        // selected.
        if (selectableCount > 0)
            while ((currentMenu[menuCursor] & 0xa0000) != 0) {
                menuCursor++;
                if (menuCursor > currentMenu.length - 3)
                    menuCursor = 1;
            }
        maxVisibleRows = 11;
        updateScroll();
        // The last two entries are the soft-key actions.
        menuRightKey = currentMenu[currentMenu.length - 2];
        menuLeftKey = currentMenu[currentMenu.length - 1];
    }
    /**
     * Clears the soft-key strip at the bottom: with bgColor over play, otherwise by repainting the
     * backdrop inside the clip.
     */
    private static void clearSoftKeyBar(Graphics g) {
        g.setClip(0, 298, 240, 19);
        if (hasStateFourOnStack) {
            g.setColor(bgColor);
            g.fillRect(0, 273, 240, 47);
        } else {
            drawBackdrop(g, 4, true);
        }
    }
    /**
     * Draws two soft-key labels at the bottom corners; leftLabel goes at the left edge, rightLabel
     * at the right.
     */
    private static void paintSoftKeys(Graphics g, int rightLabel, int leftLabel) {
        int rightId = rightLabel;
        int leftId = leftLabel;
        // 38 leaves a soft-key slot empty.
        if (leftId != 38) {
            if (screenState == 2) {
            }
            smallFont.setPalette(0);
            smallFont.drawText(g, getText(leftId), 3, 317, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightId != 38) {
            smallFont.setPalette(0);
            smallFont.drawText(g, getText(rightId), 220, 317, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    /**
     * Draws every visible menu label centred on the screen, or on the view when over play.
     */
    private static void paintMenuItems(Graphics g) {
        bigFont.lineSpacing = 1;
        int listHeight = (rowCount - 1) * 16 + menuExtraLines * (bigFont.lineSpacing + (bigFont.advances[0] & 0xff));
        if (rowCount > maxVisibleRows)
            listHeight = (maxVisibleRows - 1) * 16;
        // The list is centred on y 218 over the backdrop. Example: 5 rows without wrapping give a
        // height of 64 and top 170, so rows fall at y 186 to 250.
        int top = 218 - listHeight / 2 - 16;
        if (hasStateFourOnStack)
            top = viewY + viewH / 2 - listHeight / 2 - 16;
        int first = 1;
        int last = currentMenu.length - 3;
        // While scrolling, arrow sprites mark both ends, and the window starts at firstVisibleItem and
        // spans maxVisibleRows items.
        if (rowCount > maxVisibleRows) {
            int offset = 0;
            sprites[6].drawFrame(g, 60, 120, top + offset + 16 - 3, 0);
            sprites[6].drawFrame(g, 61, 120, top + offset + 16 + listHeight + 3, 0);
            first = firstVisibleItem;
            last = first + maxVisibleRows - 1;
        }
        // row counts drawn rows, index walks the menu entries.
        for (int row = 1, index = first; index <= last; index++) {
            int item;
            if (((item = currentMenu[index]) & 0x20000) != 0) {
                // A hidden item inside the scroll window widens the window by one, so it still
                // shows maxVisibleRows visible rows.
                if (rowCount > maxVisibleRows)
                    last++;
                continue;
            }
            if ((item & 0x20000) != 0)
                continue;
            // Greyed items use palette 2.
            bigFont.setPalette((item & 0x10000) == 0 ? 0 : 2);
            int extraLines;
            // Single-line items are drawn centred at x 110. Wrapped items are drawn with
            // at x 120, moved down by half their extra height.
            if ((extraLines = menuOffsets[index] - menuOffsets[index - 1]) == 0) {
                bigFont.drawText(g, getMenuLabel(item & 0xffff), 110, (top + row * 16) + menuOffsets[index] * (bigFont.lineSpacing + bigFont.advances[0] & 0xff), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                bigFont.drawText(g, getMenuLabel(item & 0xffff), 120, (top + row * 16) + menuOffsets[index - 1] * (bigFont.lineSpacing + bigFont.advances[0] & 0xff) + extraLines * (bigFont.lineSpacing + bigFont.advances[0] & 0xff) / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            row++;
        }
    }

	// Draws the selected menu item highlighted over the menu list.
	private static void drawMenuHighlight(Graphics graphics) {
		// A menu with nothing selectable has no highlight.
		if (selectableCount <= 0) {
			return;
		}
		// Height and top are computed as in paintMenuItems, so the highlight lands on its row.
		bigFont.lineSpacing = 1;
		int height = (rowCount - 1) * 16 + menuExtraLines * (bigFont.lineSpacing + bigFont.advances[0] & 0xff);
		// A list longer than the window scrolls, so only maxVisibleRows rows take height.
		if (rowCount > maxVisibleRows) {
			height = (maxVisibleRows - 1) * 16;
		}
		int top = 218 - height / 2 - 16;
		if (hasStateFourOnStack) {
			top = viewY + viewH / 2 - height / 2 - 16;
		}
		int item = currentMenu[menuCursor];
		int visibleIndex = menuCursor;
		for (int idx = firstVisibleItem; idx < menuCursor; idx++) {
			if ((currentMenu[idx] & 0x20000) != 0) {
				visibleIndex--;
			}
		}
		// Rows count from 1 at the first visible item, firstVisibleItem. With firstVisibleItem = 1 and no hidden
		// items, menuCursor = 3 gives row 3. menuOffsets[row - 1] needs row >= 1.
		int row = visibleIndex - (firstVisibleItem - 1);
		int lines = menuOffsets[row] - menuOffsets[row - 1];
		int y;
		if (lines > 0) {
			y = top + row * 16 + menuOffsets[row - 1] * (bigFont.lineSpacing + bigFont.advances[0] & 0xff)
					+ lines * (bigFont.lineSpacing + bigFont.advances[0] & 0xff) / 2;
		} else {
			y = top + row * 16 + menuOffsets[row] * (bigFont.lineSpacing + bigFont.advances[0] & 0xff);
		}
		byte[] text = getMenuLabel(item & 0xffff);
		bigFont.measure(text);
		int palette;
		// Palette 2 while a selection is pending or the item is greyed, palette 1 otherwise.
		if (selectDelay > 0) {
			palette = 2;
		} else if ((item & 0x10000) != 0) {
			palette = 2;
		} else {
			palette = 1;
		}
		bigFont.setPalette(palette);
		// Wrapped labels sit at x 120 and single lines at x 110, matching paintMenuItems.
		if (lines > 0) {
			bigFont.drawText(graphics, text, 120, y, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		bigFont.drawText(graphics, text, 110, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	private static byte[] getMenuLabel(int id) {
		// Text 6 and 7 are the "sound on" / "sound off" labels.
		if (id == 6) {
			return getText(soundOn ? id : id + 1);
		}
		return getText(id);
	}

	/**
	 * Soft keys are recomputed on every paint; on a greyed item, actions 35 are blanked to 38 so
	 * no select label shows.
	 */
	private static void paintMenuSoftKeys(Graphics graphics) {
		menuRightKey = currentMenu[currentMenu.length - 2];
		menuLeftKey = currentMenu[currentMenu.length - 1];
		if ((currentMenu[menuCursor] & 0x10000) != 0) {
			if (menuRightKey == 35) {
				menuRightKey = 38;
			}
			if (menuLeftKey == 35) {
				menuLeftKey = 38;
			}
		}
		clearSoftKeyBar(graphics);
		paintSoftKeys(graphics, menuRightKey, menuLeftKey);
	}

	private static void updateScroll() {
		// Keeps the selection near the middle of a window of maxVisibleRows visible rows. With
		// maxVisibleRows = 5, up to 2 visible items are kept above it.
		int half = maxVisibleRows / 2;
		if (rowCount > maxVisibleRows) {
			int above = 0;
			int idx;
			for (idx = menuCursor - 1; idx > 0 && above < half; idx--) {
				if ((currentMenu[idx] & 0x20000) == 0) {
					above++;
				}
			}
			// first is the item just after the last one counted above the cursor.
			int first = idx + 1;
			int below = 0;
			// Counts visible items below the cursor, starting one further when maxVisibleRows is
			// odd.
			for (int next = menuCursor + maxVisibleRows % 2; next <= currentMenu.length - 3 && below < half; next++) {
				if ((currentMenu[next] & 0x20000) == 0) {
					below++;
				}
			}
			int top;
			// When fewer than half follow the cursor, the window starts earlier by the shortfall
			// so it does not run past the end; dirty = 1 redraws the cached menu.
			if ((top = first - (half - below)) != firstVisibleItem) {
				firstVisibleItem = top;
				dirty = 1;
				return;
			}
		} else {
			firstVisibleItem = 1;
		}
	}

	/**
	 * Menu keys for one update: key sequence, pending selection, movement, soft keys, then select.
	 */
	private static void handleMenuKeys() {
		// Entering the full key sequence unlocks every level.
		if ((pressedKeys & cheatKeys[cheatIndex]) != 0) {
			cheatIndex++;
			// After the last step the menu is reloaded, so loadMenu clears the grey flags for
			// bestStage 10, and everything is redrawn.
			if (cheatIndex == cheatKeys.length) {
				cheatTimer = 10;
				cheatIndex = 0;
				bestStage = 10;
				loadMenu(currentMenu, menuCursor);
				redrawFlags = -1;
				dirty = -1;
			}
			// Each correct key refills the 10-update window for the next one and consumes the
			// press.
			cheatTimer = 10;
			return;
		}
		// Updates without the expected key count the window down; when it runs out the sequence
		// restarts.
		cheatTimer--;
		if (cheatTimer <= 0) {
			cheatTimer = 10;
			cheatIndex = 0;
		}
		// A pending selection blocks other keys; when the count reaches 0 the highlighted item
		// runs.
		if (selectDelay > 0) {
			selectDelay--;
			if (selectDelay == 0) {
				selectMenuItem(currentMenu[menuCursor]);
			}
			return;
		}
		// Movement skips hidden and unselectable items and wraps at both ends.
		if (selectableCount > 0) {
			// 0x404 and 0x900 are the up and down masks built by keyToMask.
			if ((pressedKeys & 0x404) != 0) {
				do {
					menuCursor--;
					if (menuCursor <= 0) {
						menuCursor = currentMenu.length - 3;
					}
				} while ((currentMenu[menuCursor] & 0xa0000) != 0);
				updateScroll();
			} else if ((pressedKeys & 0x900) != 0) {
				do {
					menuCursor++;
					if (menuCursor > currentMenu.length - 3) {
						menuCursor = 1;
					}
				} while ((currentMenu[menuCursor] & 0xa0000) != 0);
				updateScroll();
			}
		}
		// Soft keys act at once; the select keys 0x4020 only start the three-update delay.
		if ((pressedKeys & 0x408000) != 0) {
			if (menuRightKey != 38) {
				selectMenuItem(menuRightKey);
				return;
			}
		} else if ((pressedKeys & 0x810000) != 0) {
			if (menuLeftKey != 38) {
				selectMenuItem(menuLeftKey);
				return;
			}
		} else if ((pressedKeys & 0x4020) != 0 && (currentMenu[menuCursor] & 0x10000) == 0 && selectableCount > 0) {
			selectDelay = 3;
		}
	}

	/**
	 * Runs an action id. Menu items, dialog answers and soft keys all come through here, so dialog
	 * answer ids are cases here too. Greyed items do nothing.
	 */
	private static void selectMenuItem(int item) {
		if ((item & 0x10000) != 0) {
			return;
		}
		int id;
		// Ids 70..76 are the level entries of levelMenuItems and map onto chapterRooms. With a level saved,
		// the player confirms first; action 18 starts pendingRoom and 19 goes back.
		if ((id = item & 0xffff) >= 70 && id <= 76) {
			pendingRoom = chapterRooms[id - 70];
			if (checkpointRoom == -1) {
				startChapter(chapterRooms[id - 70]);
				return;
			}
			showDialog(17, 19, 18);
			return;
		}
		switch (id) {
			// Both ids open dialog 24, answered by 25 or 26.
			case 0:
			case 36:
				showDialog(24, 26, 25);
				return;
			// Starts a new game at once, or asks first when a checkpoint exists; answer 15 resets,
			// 16 goes back.
			case 1:
				if (checkpointRoom == -1) {
					pushState();
					resetGame();
					return;
				}
				showDialog(14, 16, 15);
				return;
			// Loads the checkpoint room with restoreCheckpoint set, keeping the menu on the stack.
			case 2:
				pushState();
				currentRoom = checkpointRoom;
				restoreCheckpoint = true;
				snapshotPending = false;
				loadTalkEntries();
				loadTip();
				newChapterIndex = -1;
				setState(10);
				redrawFlags = -1;
				dirty = -1;
				return;
			case 3:
				showMenu(optionsMenuItems);
				return;
			// Mode 1 info pages.
			case 4:
				openInfoPages(1, 0, 4);
				return;
			// Sound stops while dialog 21 is open; answer 22 quits.
			case 5:
				stopPlayer();
				showDialog(21, 23, 22);
				return;
			// Toggling starts track 6 in the options menu and 12 elsewhere, or stops sound.
			case 6:
				soundOn = !soundOn;
				if (soundOn) {
					if (currentMenu == optionsMenuItems) {
						playTrack(6);
					} else {
						playTrack(12);
					}
				} else {
					stopPlayer();
				}
				// stage 0 makes paintMenu rebuild its cached image, so the sound label flips.
				stage = 0;
				return;
			// Dialog 10, answered by 11 or 12.
			case 8:
				stopPlayer();
				showDialog(10, 12, 11);
				return;
			// Help pages, one per entry of helpTitleIds.
			case 9:
				openInfoPages(0, helpTitleIds.length, 9);
				return;
			// Clears chapter progress, the checkpoint and played scenes, leaves the dialog and
			// shows text 13, saving on entry.
			case 11:
				bestStage = 1;
				checkpointRoom = -1;
				for (int idx = 0; idx < seenScenes.length; idx++) {
					seenScenes[idx] = 0;
				}
				resetInput(10);
				popState();
				showTextScreen(13, true);
				return;
			// Back actions: the options menu saves first, then the previous state returns.
			case 12:
			case 23:
			case 34:
				if (currentMenu == optionsMenuItems) {
					saveOrLoadRecord(true);
				}
				resetInput(2);
				popState();
				redrawFlags = -1;
				dirty = -1;
				return;
			// Confirmed new game.
			case 15:
				resetGame();
				return;
			// Negative dialog answers return to the previous state.
			case 16:
			case 19:
			case 26:
			case 33:
				popState();
				redrawFlags = -1;
				dirty = -1;
				resetInput(0);
				return;
			// Confirmed chapter start from the level menu.
			case 18:
				startChapter(pendingRoom);
				return;
			case 20:
				resetInput(0);
				popState();
				redrawFlags = -1;
				dirty = -1;
				return;
			// Ends the run loop.
			case 22:
				quitRequested = true;
				return;
			// Releases every script object and pops all saved states, which leaves the state saved
			// first.
			case 25:
				resetScripts();
				// Pops states until stackTop goes negative.
				while (stackTop >= 0) {
					popState();
				}
				return;
			// Answers to the startup sound dialog: the choice is saved and loading continues in
			// state 1 with an empty stack.
			case 28:
				soundOn = true;
				saveOrLoadRecord(true);
				clearStateStack();
				setState(1);
				return;
			case 29:
				soundOn = false;
				saveOrLoadRecord(true);
				clearStateStack();
				setState(1);
				break;
			// Dialog 31, answered by 32 or 33.
			case 30:
				showDialog(31, 33, 32);
				return;
			// Pops the dialog and the pause menu, then reloads the current room from the
			// checkpoint.
			case 32:
				popState();
				popState();
				restoreCheckpoint = true;
				snapshotPending = false;
				loadTalkEntries();
				loadTip();
				newChapterIndex = -1;
				setState(10);
				redrawFlags = -1;
				dirty = -1;
				return;
			// The select soft key behaves like the select keys.
			case 35:
				if (selectableCount > 0) {
					selectDelay = 3;
					return;
				}
				break;
			// Before the level menu opens, entries beyond bestStage are hidden.
			case 69:
				// Levels beyond the unlocked ones are greyed out.
				for (int idx = 1; idx < levelMenuItems.length - 2; idx++) {
					// The first bestStage entries are enabled. With bestStage = 3, items
					// 1..3 are enabled and 4..7 are greyed. The cheat sets 10, which enables all
					// seven.
					if (idx < bestStage + 1) {
						levelMenuItems[idx] &= ~0x20000;
					} else {
						levelMenuItems[idx] |= 0x20000;
					}
				}
				showMenu(levelMenuItems);
				return;
			default:
				break;
		}
	}

	/**
	 * Repaints the backdrop into backBuffer at the raised position used by menus.
	 */
	private static void redrawBackdrop(boolean redraw) {
		bufferGraphics.setClip(0, 0, 240, 320);
		drawBackdrop(bufferGraphics, 4, redraw);
	}

	/**
	 * On the main menu's first step track 6 is requested, unless loading has just started it.
	 */
	private static void updateMainMenu() {
		if (stage == 1 && currentMenu == mainMenuItems) {
			if (!skipMenuMusic && getCurrentTrack() != 6) {
				playTrack(6);
			}
			skipMenuMusic = false;
		}
		handleMenuKeys();
	}

	/**
	 * Menus under state 6 use the same key handling.
	 */
	private static void updateMenu() {
		handleMenuKeys();
	}

	/**
	 * Draws a menu: over play as a framed box on the frozen scene, otherwise from the cached
	 * backBuffer. The highlight is drawn on top every frame because it follows the cursor and the
	 * selection delay.
	 */
	private static void paintMenu(Graphics graphics) {
		if (stage == -1) {
			stage = 0;
		}
		// Over play the scene is repainted only while bit 0x40 is set, which the full redraw after
		// opening the menu provides.
		if (hasStateFourOnStack) {
			graphics.setClip(0, 0, 240, 320);
			if ((redrawFlags & 0x40) != 0) {
				drawMapLayer(graphics);
				paintScene(graphics);
				paintSprites(graphics);
				paintParticles();
				drawSpeechBubbles(graphics);
				redrawFlags &= ~0x40;
				if (playMode == 2) {
					paintRadioTuning(graphics);
				}
			}
			// HUD bars are covered, then a 136 by 126 box is centred on the view.
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(bgColor);
			if (playMode == 2) {
				graphics.fillRect(0, 0, 240, 40);
			} else {
				graphics.fillRect(0, 0, 240, 27);
			}
			graphics.fillRect(0, 273, 240, 47);
			int boxTop = viewY + (viewH - 126) / 2;
			graphics.setColor(2117792);
			graphics.fillRect(52, boxTop, 136, 126);
			graphics.setColor(16777215);
			graphics.drawRect(50, boxTop - 1, 139, 127);
			graphics.drawRect(51, boxTop - 2, 137, 129);
			paintMenuItems(graphics);
			paintMenuSoftKeys(graphics);
		} else {
			// The cached image is rebuilt only when dirty or on step 0, and copied every frame.
			if (dirty != 0 || stage == 0) {
				redrawBackdrop(true);
				paintMenuItems(bufferGraphics);
				paintMenuSoftKeys(bufferGraphics);
				dirty = 0;
			}
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, 240, 320);
		drawMenuHighlight(graphics);
	}

	/**
	 * Opens a yes/no screen: the message text and the action ids run by the right and left soft
	 * keys. The state is pushed so an answer can return with popState.
	 */
	private static void showDialog(int message, int rightAction, int leftAction) {
		dialogLeftKey = leftAction;
		dialogRightKey = rightAction;
		dialogTextId = message;
		pushState();
		setState(5);
		redrawFlags = -1;
		dirty = -1;
	}

	/**
	 * Paints the dialog once and clears redrawFlags, so later frames keep the image until
	 * something sets it again.
	 */
	private static void paintDialog(Graphics graphics) {
		if (redrawFlags != 0) {
			Sprite.setGraphics(graphics);
			graphics.setClip(0, 0, 240, 320);
			int lineSpacing = Sprite.lineHeight();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			byte[] text = getText(dialogTextId);
			bigFont.setPalette(0);
			bigFont.lineSpacing = 1;
			short[] lines;
			// Box height is (lines + 3) line pitches. Example: 2 lines at pitch 13 give 65 pixels,
			// from y 127 to 192.
			int boxHeight = ((lines = bigFont.wrapText(text, 240))[0] + 3) * (bigFont.lineSpacing + lineSpacing);
			graphics.setColor(-11887170);
			graphics.fillRect(0, (320 - boxHeight) / 2, 240, boxHeight);
			graphics.setColor(-1);
			graphics.drawLine(0, (320 - boxHeight) / 2, 240, (320 - boxHeight) / 2);
			graphics.drawLine(0, (320 + boxHeight) / 2, 240, (320 + boxHeight) / 2);
			bigFont.drawTextBlock(text, lines, 120, 160, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
			smallFont.drawText(getText(dialogLeftKey), 3, 317, Graphics.BOTTOM | Graphics.LEFT);
			smallFont.drawText(getText(dialogRightKey), 220, 317, Graphics.BOTTOM | Graphics.RIGHT);
			redrawFlags = 0;
		}
	}

	/**
	 * Key 0x10000 answers with the left action, 0x8000 with the right one.
	 */
	private static void updateDialog() {
		if ((pressedKeys & 0x10000) != 0) {
			selectMenuItem(dialogLeftKey);
			return;
		}
		if ((pressedKeys & 0x8000) != 0) {
			selectMenuItem(dialogRightKey);
			return;
		}
	}

	/**
	 * Boot steps, one per update: logo, back buffer, splash sprite and saved record, tile
	 * variants, fonts, sine table, backdrop sprites, then the text segment and the splash state.
	 * While paintLogo shows its images it decrements stage, so step 0 repeats until both are done.
	 */
	private static void loadStage() {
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
			// 272 pixels wide so the map ring buffer has 17 columns of 16 pixels, 32 more than the
			// view.
			case 2:
				try {
					backBuffer = Image.createImage(272, 320);
					bufferGraphics = backBuffer.getGraphics();
					bufferGraphics.setClip(0, 0, 240, 320);
					return;
				} catch (Exception e) {
					return;
				}
			case 3:
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, 240, 320);
				bufferGraphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				logoImage = null;
				System.gc();
				// Starts the minimum logo time checked by the last step.
				startTime = System.currentTimeMillis();
				return;
			case 4:
				sprites = new Sprite[37];
				Actor.sprites = sprites;
				sprites[32] = new Sprite();
				// Sprite 32 comes from /l; its archive is closed once it is read.
				loadArchive("/l", false);
				sprites[32].load(readEntry(0), 0);
				clearArchive();
				loadProgress = 0;
				// Reads the saved record (progress, seen scenes, checkpoint).
				saveOrLoadRecord(false);
				return;
			case 5:
				loadProgress++;
				loadArchive("/d12", false);
				for (int part = 0; part < 3; part++) {
					byte[] size;
					// Each of the three banks has its tile data at entry 2*part and its size at
					// 2*part + 1; the map fields hold them only while buildVariants reads the
					// rows.
					mapWidth = (size = readEntry(2 * part + 1))[0] & 0xff;
					mapHeight = size[1] & 0xff;
					mapSize = mapWidth * mapHeight;
					System.gc();
					mapTiles = readEntry(2 * part);
					buildVariants(part);
				}
				clearArchive();
				return;
			case 6:
				loadProgress++;
				loadArchive("/d1", true);
				sprites[30] = new Sprite();
				bigFont = sprites[30];
				bigFont.load(readEntry(0), 0);
				sprites[31] = new Sprite();
				smallFont = sprites[31];
				smallFont.load(readEntry(1), 0);
				// Both fonts share one palette.
				bigFont.palette = readEntry(2);
				smallFont.palette = bigFont.palette;
				return;
			case 7: {
				loadProgress++;
				sinTable = new short[181];
				int pos = 0;
				byte[] data = readEntry(3);
				for (int idx = 0; idx < 181; idx++) {
					// little-endian 16-bit values
					sinTable[idx] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				}
				clearArchive();
				// /d2 stays open for the next step.
				loadArchive("/d2", true);
				return;
			}
			case 8:
				loadProgress++;
				sprites[33] = new Sprite();
				sprites[34] = new Sprite();
				sprites[33].load(readEntry(0), 0);
				sprites[34].load(readEntry(1), 0);
				// The cache is built and the source data released only for allowed ids.
				if (isAllowedId(33)) {
					sprites[33].buildCache(0, 0, -1, -1);
					sprites[34].buildCache(0, 0, -1, -1);
					sprites[33].release();
					sprites[34].release();
				}
				clearArchive();
				return;
			default: {
				// Keep the logo on screen for at least three seconds.
				long now;
				// A clock that went backwards also ends the wait.
				if ((now = System.currentTimeMillis()) < startTime || now - startTime > 3000L) {
					loadProgress = -1;
					loadArchive("/s", true);
					loadSegment(0, readEntry(0), readEntry(1));
					clearArchive();
					setState(101);
				}
				return;
			}
		}
	}

	/**
	 * Shows one splash image per paint on white, holding the boot step by decrementing stage.
	 * splashTicks keeps counting across both images, so the first stays until the count passes 20
	 * and the second until it passes 40.
	 */
	private static void paintLogo(Graphics graphics) {
		switch (splashIndex) {
			case 0:
				try {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 240, 320);
					if (splashImage == null) {
						splashImage = Image.createImage("/mobile.png");
					}
					graphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					if (splashTicks > 20) {
						splashIndex++;
						splashImage = null;
						break;
					}
					splashTicks++;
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
					graphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					if (splashTicks > 40) {
						splashIndex++;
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

	/**
	 * Paints the boot screens: splash images with a 100 ms sleep per frame, then the logo with 1 s
	 * sleeps for the first steps, then the progress bar over the buffered logo.
	 */
	private static void paintSplash(Graphics graphics) {
		if (splashIndex < 2) {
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
				graphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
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
		// The boot progress bar runs over 4 steps.
		drawProgressBar(bufferGraphics, 300, loadProgress, 4);
		graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loading steps after the sound choice, mostly one per update; steps 7 and 8 repeat once per
	 * sprite slot, and step 11 waits for a key.
	 */
	private static void updateLoading() {
		// loadProgress counts load progress for the progress bar. The stages below set negative
		// values of their own.
		loadProgress++;
		switch (stage) {
			case 0:
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, 240, 320);
				return;
			case 1:
				// Also loads every sound into memory.
				versionText = GloftLOST.getInstance().getAppProperty(versionKey);
				loadSounds();
				return;
			case 2:
				smallFont.reset();
				smallFont.buildCache(0, 0, -1, -1);
				smallFont.buildCache(3, 0, -1, -1);
				return;
			case 3:
				return;
			case 4:
				loadArchive("/d3", true);
				sprites[0] = new Sprite();
				sprites[0].load(readEntry(0), 0);
				return;
			// Sprite 0 gets 21 palettes, read from entries 1 to 21 before they are applied.
			case 5: {
				byte[][] parts = new byte[21][];
				for (int idx = 0; idx < 21; idx++) {
					parts[idx] = readEntry(1 + idx);
				}
				for (int idx = 0; idx < 21; idx++) {
					sprites[0].loadPalette(idx + 1, parts[idx]);
				}
				if (isAllowedId(0)) {
					sprites[0].buildCache(0, 0, -1, -1);
				}
				sprites[0].loadPalette(0, null);
				if (isAllowedId(0)) {
					sprites[0].release();
					return;
				}
				break;
			}
			// Sprite 12 is loaded from /d5 with five palettes, then /d4 is opened for the next
			// step.
			case 6: {
				clearArchive();
				loadArchive("/d5", false);
				sprites[12] = new Sprite();
				sprites[12].load(readEntry(4), 0);
				byte[][] parts = new byte[5][];
				for (int idx = 0; idx < 5; idx++) {
					parts[idx] = readEntry(5 + idx);
				}
				if (isAllowedId(12)) {
					sprites[12].buildCache(0, 0, -1, -1);
				}
				sprites[12].loadPalette(0, null);
				for (int idx = 0; idx < 5; idx++) {
					sprites[12].loadPalette(idx + 1, parts[idx]);
				}
				if (isAllowedId(12)) {
					sprites[12].release();
				}
				clearArchive();
				loadArchive("/d4", true);
				loadIndex = 1;
				return;
			}
			// Slots 1 to 6 come from entries 0 to 5 of /d4.
			case 7:
				// One sprite per frame; the stage repeats until all are loaded.
				if (loadIndex < 7) {
					sprites[loadIndex] = new Sprite();
					sprites[loadIndex].load(readEntry(loadIndex - 1), 0);
					loadIndex++;
					stage--;
					return;
				}
				clearArchive();
				loadIndex = 1;
				return;
			case 8:
				// Sprite 3 gets a red-tinted second palette once.
				if (sprites[3].paletteCount < 2) {
					sprites[3].paletteCount = 2;
					sprites[3].paletteColors[1] = Sprite.tintRed(4, sprites[3].paletteColors[0]);
					sprites[3].moduleImages[1] = Sprite.tintRed(4, sprites[3].moduleImages[0]);
				}
				// Caches are built one slot per update from 1 to 7: sprite 5 gets three specific
				// caches, sprite 3 two, the rest one per palette.
				if (loadIndex < 8) {
					Sprite sprite;
					if ((sprite = sprites[loadIndex]) != null && isAllowedId(loadIndex)) {
						if (loadIndex == 5) {
							sprite.buildCache(0, 0, -1, -1);
							sprite.buildCache(1, 1, 1, -1);
							sprite.buildCache(2, 0, 0, -1);
						} else if (loadIndex != 3) {
							for (int part = 0; part < sprite.paletteCount; part++) {
								sprite.buildCache(part, 0, -1, -1);
							}
						} else {
							sprite.buildCache(0, 0, -1, -1);
							sprite.buildCache(1, 0, 0, -1);
						}
						sprite.release();
					}
					loadIndex++;
					stage--;
					return;
				}
				break;
			case 9:
				loadTalkEntries();
				if (isAllowedId(1)) {
					sprites[1].buildCache(0, 0, 0, -1);
				}
				// Creates the camera and the player actor, shared with Actor.
				camera = new Actor();
				Actor.camera = camera;
				player = new Actor((byte) 3, new int[]{0}, 0, 0, 0, -1);
				Actor.player = player;
				drawBackdrop(bufferGraphics, 0, true);
				loadProgress = -3;
				return;
			// Music starts under the backdrop.
			case 10:
				loadProgress = -3;
				playTrack(6);
				return;
			case 11:
				// Wait for a key press.
				loadProgress = -2;
				if (pressedKeys == 0) {
					stage--;
					return;
				}
				break;
			case 12:
			case 13:
			case 14:
				loadProgress = -3;
				// Over these three steps the backdrop slides up 20 pixels per step, to index 4
				// used by menus.
				drawBackdrop(bufferGraphics, stage - 10, true);
				return;
			case 15:
				loadProgress = -3;
				skipMenuMusic = true;
				loadMenu(mainMenuItems, 1);
				setState(2);
				// Frees the upper backdrop sprite; drawBackdrop skips it when null.
				sprites[34] = null;
				break;
			default:
				break;
		}
	}

    /**
     * Draws the backdrop gradient, footer text 46 and optionally the two backdrop sprites, all
     * shifted up 20 pixels per index step.
     */
    private static void drawBackdrop(Graphics graphics, int index, boolean showSprites) {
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
            // Each band blends one palette pair over 20 rows, drawn from the top edge down and
            // mirrored from the bottom edge up; at step 10 each channel is the midpoint.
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
        // Raising the gradient leaves rows at the bottom, filled with the first colour.
        if (bottom < 320) {
            graphics.setColor(palette[0]);
            graphics.fillRect(0, bottom, 240, 320 - bottom);
        }
        // 140 rows come from each edge, so 40 rows in the middle get palette entry 7.
        if ((bottom - top) - 280 > 0) {
            graphics.setColor(palette[7]);
            graphics.fillRect(0, top + 140, 240, (bottom - top) - 280);
        }
        smallFont.setPalette(0);
        smallFont.drawText(graphics, getText(46), 120, 303, Graphics.HCENTER | Graphics.TOP);
        if (showSprites) {
            if (sprites[34] != null) {
                sprites[34].drawFrame(graphics, 0, 120, 60 - index * 30, 0);
            }
            // The lower sprite is 83 pixels tall, with one-pixel lines drawn above and below it.
            sprites[33].drawFrame(graphics, 0, 120, 119 - index * 20, 0);
            graphics.setColor(palette[0]);
            graphics.fillRect(0, (119 - index * 20) - 1, 240, 1);
            graphics.fillRect(0, 119 - index * 20 + 83, 240, 1);
        }
    }

    /**
     * Draws a 160-pixel bar; negative current draws nothing. Example: current 2 of total 4 fills
     * 80 pixels.
     */
    private static void drawProgressBar(Graphics graphics, int y, int current, int total) {
        if (current < 0) {
            return;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(39, y - 1, 162, 6);
        graphics.setColor(-12550000);
        graphics.drawRect(38, y - 2, 163, 7);
        int width = 160 * current / total;
        if (width > 160) {
            width = 160;
        }
        graphics.setColor(-1);
        graphics.fillRect(40, y, width, 4);
    }

    /**
     * Copies the buffered loading screen, then the bar out of 21 and the blinking prompt.
     */
    private static void drawLoading(Graphics graphics) {
        if (stage < 0) {
            return;
        }
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawProgressBar(graphics, 300, loadProgress, 21);
        // With loadProgress -2 the message blinks, showing for 5 of every 10 ticks.
        if (loadProgress == -2 && frameTick % 10 < 5) {
            bigFont.setPalette(0);
            bigFont.drawText(getText(41), 110, 261, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawSplash(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splash steps: sprite 32 on white at step 0 (then freed), text 45 on black at step 40, and
     * the sound dialog at step 100 with actions 28 and 29.
     */
    private static void updateSplash() {
        if (stage == 0) {
            bufferGraphics.setColor(16777215);
            bufferGraphics.fillRect(0, 0, 240, 320);
            Sprite.setGraphics(bufferGraphics);
            sprites[32].drawFrame(0, 120, 160, 0);
            sprites[32] = null;
            System.gc();
        }
        if (stage == 40) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            smallFont.setPalette(0);
            smallFont.lineSpacing = 4;
            byte[] data = getText(45);
            short[] offsets = smallFont.wrapText(data, 238);
            smallFont.drawTextBlock(data, offsets, 120, 160, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (stage != 100) {
            return;
        }
        showDialog(27, 29, 28);
        // Sound stays off until the player answers.
        soundOn = false;
    }

    /**
     * Checks id against blockedIds.
     */
    private static boolean isAllowedId(int id) {
        if (blockedIdCount < 0) {
            return false;
        }
        // blockedIds is empty, so every id is allowed.
        for (int i = 0; i < blockedIdCount; i++) {
            if (id == blockedIds[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empties every slot and deselects.
     */
    private static void resetSlots() {
        selectedSlot = -1;
        for (int i = 0; i < 6; i++) {
            itemCounts[i] = 0;
        }
    }

    /**
     * Adds one item to slot. Slots other than 3 and 5 hold at most one, so a repeat gain is
     * ignored. Slots 1 to 3 become selected, and slot 5 shows n/3 and starts scene index 0 at
     * three.
     */
    public static void gainItem(int slot, boolean notify) {
        if (itemCounts[slot] > 0 && slot != 5 && slot != 3) {
            return;
        }
        itemCounts[slot]++;
        if (notify) {
            recordMessage(slotMessageIds[slot]);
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
                byte[] text = concatStringSuffix(getText(57), " " + itemCounts[slot] + "/" + 3);
                showMessage(text, 20, 12, true);
                if (itemCounts[slot] == 3) {
                    startScene(0);
                    return;
                }
                return;
            default:
        }
    }

    /**
     * Finds the next slot from 0 to 3 with items, after the selected one and wrapping, with the
     * start checked last. Example: selected 2 and only slot 1 filled checks 3, 0, then 1 and
     * returns 1.
     */
    private static int nextActiveSlot() {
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

    /**
     * Removes items; an emptied selected slot passes selection to the next filled one.
     */
    public static void consumeSlot(int slot, int amount) {
        redrawFlags |= 4;
        itemCounts[slot] -= amount;
        if (itemCounts[slot] <= 0) {
            itemCounts[slot] = 0;
            if (slot == selectedSlot) {
                selectedSlot = nextActiveSlot();
            }
        }
    }

    private static void addKind(byte kind) {
        // kindCount counts kindList entries. Kinds are kept unique and capped at 50.
        for (int i = 0; i < kindCount; i++) {
            if (kindList[i] == kind) {
                return;
            }
        }
        if (kindCount >= 50) {
            return;
        }
        kindList[kindCount++] = kind;
    }

    /**
     * Empties the objective and kind tables.
     */
    private static void clearObjectives() {
        for (int i = 0; i < 50; i++) {
            objectiveIds[i] = 0;
            objectiveStates[i] = 0;
            objectiveKinds[i] = 0;
            objectiveTiles[i] = 0;
            objectiveRooms[i] = 0;
            objectiveTargetIds[i] = 0;
            objectiveLevels[i] = 0;
            objectiveExtras[i] = 0;
            kindList[i] = 0;
        }
        currentObjective = -1;
        kindCount = 0;
        objectiveCount = 0;
    }

    /**
     * Called by startTalk for kind 5 entries and by dispatchEvent events 15 and 16.
     */
    public static void completeObjective(int index) {
        // index is a table index, not an id. Completing the current entry also drops the escorts and
        // the target.
        if (currentObjective == index) {
            for (int i = 0; i < escortCount; i++) {
                escortActors[i] = null;
            }
            escortCount = 0;
            hideMarker();
            currentObjective = -1;
        }
        // Ids below 100 move currentGroup to the following index.
        if (objectiveIds[index] < 100) {
            currentGroup = objectiveIds[index] + 1;
        }
        redrawFlags |= 2;
        // The entry stays in the table with state 2, so addObjective still rejects its id.
        objectiveStates[index] = 2;
    }

    /**
     * Adds a tracked entry. A full table or a known id returns silently, though an id below 100
     * still sets currentGroup first.
     */
    public static void addObjective(byte id, byte kind, short tile, byte room, short targetId, byte level, short extra) {
        if (objectiveCount >= 50) {
            return;
        }
        if (id < 100) {
            currentGroup = id;
        }
        for (int i = 0; i < objectiveCount; i++) {
            if (objectiveIds[i] == id) {
                return;
            }
        }
        // Ids in the table are unique, with at most 50 entries. A new entry becomes the current
        // one (currentObjective) and the target.
        objectiveIds[objectiveCount] = id;
        objectiveStates[objectiveCount] = 1;
        objectiveKinds[objectiveCount] = kind;
        objectiveTiles[objectiveCount] = tile;
        objectiveRooms[objectiveCount] = room;
        objectiveTargetIds[objectiveCount] = targetId;
        objectiveLevels[objectiveCount] = level;
        objectiveExtras[objectiveCount] = extra;
        currentObjective = objectiveCount;
        // The new target gets the marker.
        markActor(findObjectiveActor(currentObjective), 0, 0);
        objectiveCount++;
        redrawFlags |= 2;
    }

    /**
     * Resolves the actor an objective entry points at, searching actorList before effectActors;
     * null for other kinds, other rooms or no match.
     */
    public static Actor findObjectiveActor(int index) {
        if (index == -1) {
            return null;
        }
        // Only kinds 3, 4 and 5 resolve to an actor, and only when the entry's room equals
        // currentRoom. objectiveTargetIds holds the actor id.
        switch (objectiveKinds[index]) {
            case 3:
            case 5:
                if (objectiveRooms[index] != currentRoom) {
                    return null;
                }
                for (int i = 0; i < actorCount; i++) {
                    if (actorList[i].id == objectiveTargetIds[index]) {
                        return actorList[i];
                    }
                }
                for (int i = 0; i < effectCount; i++) {
                    if (effectActors[i].id == objectiveTargetIds[index]) {
                        return effectActors[i];
                    }
                }
                break;
            case 4:
                if (objectiveRooms[index] != currentRoom) {
                    return null;
                }
                for (int i = 0; i < actorCount; i++) {
                    if (actorList[i].id != objectiveTargetIds[index]) {
                        continue;
                    }
                    for (int j = 0; j < actorCount; j++) {
                        // The first type-50 actor on the target's tile, in a state other than 5 or
                        // 6, is returned instead of the target.
                        if (actorList[j] != null && actorList[j].type == 50 && actorList[j].state != 5 && actorList[j].state != 6 && Actor.sameTile(actorList[j].getTile(), actorList[i].getTile())) {
                            return actorList[j];
                        }
                    }
                    return actorList[i];
                }
                break;
        }
        return null;
    }

    /**
     * Rebuilds talkEntries from /d11, so every one-shot entry becomes available again;
     * unpackProgress relies on this before reapplying removals.
     */
    private static void loadTalkEntries() {
        loadArchive("/d11", true);
        short[] buffer = new short[1024];
        // The last archive entry is not read.
        for (int page = 0; page < archiveCount - 1; page++) {
            byte[] data = readEntry(page);
            int pos = 0;
            int bufLen = 0;
            short current = -1;
            // Each page starts with a skipped byte, a kind (only 0 is used) and the group index it
            // fills.
            pos++;
            short kind = readShort(data, pos);
            pos += 2;
            if (kind != 0) {
                continue;
            }
            short tile = readShort(data, pos);
            pos += 2;
            talkEntries[tile] = new short[25][];
            // op 1 starts a new slot list; ops 2 and 3 append entries to it
            while (pos < data.length) {
                // Every op is preceded by a skipped byte.
                pos++;
                short op = readShort(data, pos);
                pos += 2;
                if (op == 1) {
                    short slot = readShort(data, pos);
                    pos += 2;
                    // A new slot id stores the entries gathered for the previous slot.
                    if (current != -1) {
                        talkEntries[tile][current] = new short[bufLen];
                        System.arraycopy(buffer, 0, talkEntries[tile][current], 0, bufLen);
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
                    // player (8192). The low 12 bits carry the payload, which startTalk masks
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
                    // Op 3 entries carry 16384, which startTalk treats as a level id to enter
                    // rather than an event. Only flag bit 1 is honoured.
                    short out = (short) (value | 16384);
                    if ((flag & 1) != 0) {
                        out = (short) (out | 4096);
                    }
                    buffer[bufLen++] = out;
                }
            }
            // The last slot is stored when the page ends.
            if (current != -1) {
                talkEntries[tile][current] = new short[bufLen];
                System.arraycopy(buffer, 0, talkEntries[tile][current], 0, bufLen);
            }
        }
    }

    /**
     * Whether target has talk entries left in the current group.
     */
    public static boolean canTalkTo(Actor target) {
        if (target.x < 0) {
            return false;
        }
        // mapWidth * 4096 is the map width in 8.8 fixed point, 16 pixels per tile.
        if (target.x > mapWidth * 4096) {
            return false;
        }
        if (talkEntries[currentGroup] == null) {
            return false;
        }
        // cells[2] selects the slot list. The actor is targetable only while some entry is not -1,
        // since startTalk overwrites one-shot entries with -1.
        int group = target.params[2];
        if (group < 0) {
            return false;
        }
        if (talkEntries[currentGroup][group] == null) {
            return false;
        }
        for (int i = 0; i < talkEntries[currentGroup][group].length; i++) {
            if (talkEntries[currentGroup][group][i] != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text page keys. The first select press reveals everything; the next one turns the page, and
     * the last page returns to mode 0. It also advances the word reveal by one word.
     */
    private static void updatePageTurn() {
        modeTimer++;
        if (revealLine < textLines.length) {
            // 49184 is 0xC020, the same select masks used in menus.
            if ((pressedKeys & 49184) != 0) {
                revealLine = textLines.length;
                redrawFlags = 24;
                for (int page = 0; page < revealLine; page++) {
                    for (int i = 0; i < textLines[page].length; i++) {
                        // Colour codes passed by the instant reveal get 3 as well.
                        if (textLines[page][i] == 1 && (textLines[page][i + 1] & 255) != 255) {
                            textLines[page][i + 1] = 3;
                        }
                    }
                }
                return;
            }
        } else if ((pressedKeys & 49184) != 0) {
            textPage++;
            redrawFlags = 24;
            loadPageRows();
            // Leaving mode 0 tells advanceTalk and updateCutscene that the text is done.
            if (textPage >= textPageCount) {
                setMode(0);
                redrawFlags = -1;
                resetInput(0);
                return;
            }
        }
        // topLine is the first visible line and visibleLines the number of visible lines. These keys
        // scroll by one line within 0..textLines.length - visibleLines.
        if ((pressedKeys & 1028) != 0 && topLine > 0) {
            topLine--;
            redrawFlags = 24;
        }
        if ((pressedKeys & 2304) != 0 && topLine + visibleLines < textLines.length) {
            topLine++;
            redrawFlags = 24;
        }
        if (revealLine >= textLines.length) {
            return;
        }
        // Bit 16 repaints the partly revealed line.
        redrawFlags |= 16;
        // The reveal advances one word per call. It steps revealPos to the next space (32) or the
        // line end, and rewrites the argument of each code 1 it passes to 3 unless that argument
        // is 255.
        do {
            if (textLines[revealLine][revealPos] == 1 && (textLines[revealLine][revealPos + 1] & 255) != 255) {
                textLines[revealLine][revealPos + 1] = 3;
            }
            revealPos++;
            if (revealPos >= textLines[revealLine].length) {
                revealPos = 0;
                revealLine++;
                redrawFlags |= 8;
                return;
            }
        } while (textLines[revealLine][revealPos] != 32);
    }

    /**
     * Prepares the page at currentTextId + textPage: wraps it to 173 pixels, splits it into lines,
     * resets the reveal and fits the visible lines.
     */
    private static void loadPageRows() {
        byte[] data = getText(currentTextId + textPage);
        // Missing texts are skipped. If none remain before textPageCount, the panel closes to mode 0.
        while (data == null) {
            textPage++;
            if (textPage < textPageCount) {
                data = getText(currentTextId + textPage);
            } else {
                setMode(0);
                redrawFlags = -1;
                return;
            }
        }
        textX = 56;
        textY = 257;
        revealPos = 0;
        revealLine = 0;
        topLine = 0;
        smallFont.lineSpacing = 3;
        linePitch = smallFont.lineSpacing + Sprite.lineHeight();
        // linePitch is the line pitch, and visibleLines is how many pitches fit in 37. Example: if
        // Sprite.lineHeight() gave 12, linePitch is 15 and visibleLines is 2.
        visibleLines = 37 / linePitch;
        // Entry 0 is the line count; the end offset of line k is at 2k + 1.
        short[] offsets = smallFont.wrapText(data, 173);
        short pages = offsets[0];
        textLines = new byte[pages][];
        // With fewer lines than fit, the block moves down by half the spare space and visibleLines shrinks
        // to the line count. With linePitch 15, visibleLines 2 and one line, textY goes from 257 to 264.
        if (visibleLines > pages) {
            textY += ((visibleLines - pages) * linePitch) / 2;
            visibleLines = pages;
        }
        for (int page = 0; page < pages; page++) {
            // Each line starts at the previous line's end and ends one before its own end offset.
            short start = page > 0 ? offsets[(page - 1) * 2 + 1] : 0;
            int end = offsets[page * 2 + 1] - 1;
            textLines[page] = utf8Slice(data, start, end);
        }
        // carry an open colour code over to the start of the next line
        for (int page = 0; page < pages; page++) {
            // Colour arguments other than 255 are rewritten to 1 here, and updatePageTurn rewrites
            // them to 3 as the reveal passes; last keeps the original value for the carry.
            int last = 255;
            for (int i = 0; i < textLines[page].length; i++) {
                byte op = textLines[page][i];
                if (op == 1) {
                    i++;
                    last = textLines[page][i] & 255;
                    if (last != 255) {
                        textLines[page][i] = 1;
                    }
                }
            }
            if (last != 255 && page < pages - 1) {
                byte[] prefix = new byte[2];
                prefix[0] = 1;
                prefix[1] = (byte) last;
                textLines[page + 1] = concat(prefix, textLines[page + 1]);
            }
        }
    }

    /**
     * Paints the text panel below the view: scene when bit 1 is set, panel with portrait, scroll
     * arrows and lines, then the revealed part of the current line.
     */
    private static void paintTextPanel(Graphics graphics) {
        // Bits 8 and 16 are forced on, so the panel and the reveal are repainted on every call.
        redrawFlags |= 24;
        if (redrawFlags == 0) {
            return;
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= -2;
            drawMapLayer(graphics);
            paintScene(graphics);
            paintSprites(graphics);
            paintParticles();
        }
        if ((redrawFlags & 8) != 0) {
            redrawFlags &= -9;
            graphics.setColor(bgColor);
            graphics.setClip(0, 0, 240, 320);
            // The panel background covers at least the bottom 63 rows from y 257. A lower scene
            // clip makes it start at viewY + viewH instead.
            if (63 > 320 - viewY - viewH) {
                graphics.fillRect(0, 257, 240, 63);
            } else {
                graphics.fillRect(0, viewY + viewH, 240, 320 - viewY - viewH);
            }
            // The continue label appears only once the reveal is complete.
            if (revealLine >= textLines.length) {
                paintSoftKeys(graphics, 37, 38);
            }
            if (visibleLines < textLines.length) {
                if (topLine > 0) {
                    sprites[6].drawFrame(graphics, 60, textX + 86, textY + 1, 0);
                }
                if (topLine + visibleLines < textLines.length) {
                    sprites[6].drawFrame(graphics, 61, textX + 86, (textY + 63) - 2, 0);
                }
            }
            // A speakerPortrait of 0 or more is a frame of sprite 3. -2 and -1 pick other art, and the
            // art for -1 depends on room 16.
            if (speakerPortrait >= 0) {
                sprites[3].drawFrame(graphics, speakerPortrait, 0, 320, 0);
            } else if (speakerPortrait == -2) {
                sprites[4].setPalette(1);
                sprites[4].drawFrame(graphics, 0, 0, 320, 0);
            } else if (speakerPortrait == -1) {
                if (currentRoom == 16) {
                    sprites[3].drawFrame(graphics, 1, 0, 320, 0);
                } else {
                    sprites[4].setPalette(0);
                    sprites[4].drawFrame(graphics, 0, 0, 320, 0);
                }
            }
            int y = textY + 13;
            for (int index = topLine; index < topLine + visibleLines; index++) {
                byte[] blob = textLines[index];
                // Revealed lines use palette 0, the rest palette 1; the part revealed so far is
                // overdrawn in palette 0 below.
                if (revealLine > index) {
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, blob, textX, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    smallFont.setPalette(1);
                    smallFont.drawText(graphics, blob, textX, y, Graphics.TOP | Graphics.LEFT);
                }
                y += linePitch;
            }
        }
        if ((redrawFlags & 16) != 0) {
            redrawFlags &= -17;
            // Nothing is drawn when the revealing line is scrolled out of view. Example: textY
            // 257, linePitch 15, topLine 0 and bonus 1 place it at y 285.
            if (revealLine < topLine || revealLine >= topLine + visibleLines) {
                return;
            }
            int y = textY + 13 + ((revealLine - topLine) * linePitch);
            smallFont.setPalette(0);
            smallFont.drawText(graphics, utf8Slice(textLines[revealLine], 0, revealPos - 1), textX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Queues the texts of target's slot list in the current group, completes kind 5 objectives
     * bound to it, and enters talk mode, or runs the follow-up scene at once when nothing is
     * queued.
     */
    public static void startTalk(Actor target) {
        queuedTexts = 0;
        textIndex = 0;
        sceneAfterTalk = -1;
        // The target's params[2] picks the slot list.
        int group = target.params[2];
        for (int i = 0; i < talkEntries[currentGroup][group].length; i++) {
            if (talkEntries[currentGroup][group][i] == -1) {
                continue;
            }
            short flag = talkEntries[currentGroup][group][i];
            // One-shot entries are cleared to -1 here, so later talks and canTalkTo skip them.
            if ((flag & 4096) != 0) {
                talkEntries[currentGroup][group][i] = -1;
            }
            if ((flag & 16384) != 0) {
                sceneAfterTalk = flag & 4095;
            } else {
                if ((flag & 8192) != 0) {
                    textSpeakers[queuedTexts] = player.id;
                } else {
                    textSpeakers[queuedTexts] = target.id;
                }
                textIds[queuedTexts] = (short) (flag & 4095);
                queuedTexts++;
            }
        }
        // Kind 5 entries bound to this target in the current room are completed by the
        // talk.
        for (int i = 0; i < objectiveCount; i++) {
            if (objectiveStates[i] == 1 && objectiveKinds[i] == 5 && objectiveRooms[i] == currentRoom && objectiveTargetIds[i] == target.id) {
                completeObjective(i);
            }
        }
        // With no events the level switch happens at once. Otherwise mode 112 plays them, and
        // advanceTalk enters the level at the end.
        if (queuedTexts == 0) {
            setMode(0);
            if (sceneAfterTalk != -1) {
                startSceneById(sceneAfterTalk);
            }
            sceneAfterTalk = -1;
        } else {
            setPendingMode(112);
            setupText();
        }
        redrawFlags = -1;
    }

    /**
     * One talk update: shows the current text, and when updatePageTurn leaves mode 112, moves on
     * to the next text. After the last one it returns to play and starts sceneAfterTalk.
     */
    private static void advanceTalk() {
        if (textIndex < queuedTexts) {
            if (currentTextId == -1) {
                setupText();
            }
            updatePageTurn();
            if (playMode != 112) {
                currentTextId = -1;
                textIndex++;
                setMode(112);
                setupText();
            }
        }
        if (textIndex >= queuedTexts) {
            setMode(0);
            if (sceneAfterTalk != -1) {
                startSceneById(sceneAfterTalk);
            }
            sceneAfterTalk = -1;
        }
    }

    /**
     * Paints a talk: scene with the speaker marked, then the text panel.
     */
    private static void paintTalk(Graphics graphics) {
        if ((redrawFlags & 1) != 0) {
            drawMapLayer(graphics);
            paintScene(graphics);
            for (int i = 0; i < actorCount; i++) {
                if (speakerId != -1 && actorList[i].id == speakerId) {
                    actorList[i].drawSpeakerMarker(graphics, 6);
                }
            }
            paintSprites(graphics);
            paintParticles();
        }
        // Bit 1 is cleared before paintTextPanel so the scene drawn here, with the target highlight,
        // is not painted again by paintTextPanel's own bit-1 path.
        redrawFlags &= -2;
        paintTextPanel(graphics);
    }

	/**
	 * Reads the group table and records where each object starts by stepping over its keyframes;
	 * the skip sizes per command must match the bytes updateScript reads.
	 */
	private static void parseSceneScripts(byte[] data) {
		scriptObjectCount = 0;
		short pos = 1;
		// The layout starts with a group count byte. Each group then has a 2-byte scene id and a
		// byte object count, and these counts sum to scriptObjectCount. Each object has a kind byte, a flag
		// byte, a keyframe count, and keyframes made of a frame number, a command count and the
		// commands.
		sceneCount = data[0];
		sceneIds = new short[sceneCount];
		sceneObjectCounts = new byte[sceneCount];
		for (int i = 0; i < sceneCount; i++) {
			sceneIds[i] = readShort(data, pos);
			pos += 2;
			sceneObjectCounts[i] = data[pos++];
			scriptObjectCount += sceneObjectCounts[i];
		}
		objectOffsets = new short[scriptObjectCount + 1];
		objectRunning = new boolean[scriptObjectCount];
		objectTicks = new int[scriptObjectCount];
		objectKinds = new byte[scriptObjectCount];
		objectFlags = new byte[scriptObjectCount];
		objectLastKeyframes = new int[scriptObjectCount];
		objectNextKeyframes = new int[scriptObjectCount];
		objectEnds = new int[scriptObjectCount];
		objectStepXs = new int[scriptObjectCount];
		objectStepYs = new int[scriptObjectCount];
		objectActors = new Actor[scriptObjectCount];
		objectSprites = new Actor[scriptObjectCount];
		// The whole array is kept, and all later script reads index into it using the offsets
		// stored in objectOffsets.
		scriptData = data;
		int idx = 0;
		for (int g = 0; g < sceneCount; g++) {
			for (int k = 0; k < sceneObjectCounts[g]; k++) {
				objectOffsets[idx] = pos;
				byte kind = data[pos];
				objectKinds[idx] = kind;
				objectFlags[idx] = data[pos + 1];
				pos += 2;
				// Kinds 2 and 3 carry a 2-byte actor id or sprite sheet.
				if (kind == 2 || kind == 3) {
					pos += 2;
				}
				short tracks = readShort(data, pos);
				pos += 2;
				for (int m = 0; m < tracks; m++) {
					pos += 2;
					// A keyframe is a 2-byte frame number, a count byte and the commands; unknown
					// command codes take no argument bytes.
					byte n = data[pos++];
					// skip each command's arguments to find where the next object begins
					for (int p = 0; p < n; p++) {
						byte code = data[pos++];
						switch (code) {
							case 11: case 12: case 21: case 23: case 24:
							case 31: case 34: case 38: case 41: case 43:
							case 44: case 104:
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
		// This is a sentinel entry: object i spans from objectOffsets[i] up to objectOffsets[i + 1],
		// including the last object.
		objectOffsets[scriptObjectCount] = pos;
	}

	/**
	 * Starts object index from frame -1. Kind 2 binds every actor with the id (sending event 22,
	 * the opposite of releaseObject's 23), and kind 3 creates a sprite actor.
	 */
	private static void activateObject(int index, boolean loop) {
		// Releasing first drops any earlier binding of this object.
		releaseObject(index);
		objectRunning[index] = true;
		objectTicks[index] = -1;
		objectLastKeyframes[index] = -1;
		// The next object's start marks where this one ends.
		objectEnds[index] = objectOffsets[index + 1];
		objectStepXs[index] = 0;
		objectStepYs[index] = 0;
		// The +2 skips the kind and flag bytes. The later +2 skips the keyframe count, so objectNextKeyframes
		// points at the first keyframe's frame number.
		int pos = objectOffsets[index] + 2;
		switch (objectKinds[index]) {
			case 2: {
				short actorId = readShort(scriptData, pos);
				pos += 2;
				for (int i = 0; i < actorCount; i++) {
					// Every match is bound in turn, so the last matching actor wins. A matching
					// entry in solidActors overrides all of them.
					if (actorList[i] != null && actorList[i].id == actorId) {
						objectActors[index] = actorList[i];
						if (actorList[i].type != 50) {
							actorList[i].handleEvent(22, -1, -1);
						}
						// Type-5 actors with params[0] 15 and those with subType 3 or more also
						// switch to actions 5 or 10 on binding.
						if (actorList[i].type == 5 && actorList[i].params[0] == 15) {
							actorList[i].params[3] = 0;
							actorList[i].setAction(5);
						}
						if (actorList[i].type == 5 && actorList[i].subType >= 0 && actorList[i].subType >= 3) {
							actorList[i].params[2] = actorList[i].subType - 0;
							actorList[i].setAction(10);
						}
					}
				}
				for (int i = 0; i < solidCount; i++) {
					if (solidActors[i] != null && solidActors[i].id == actorId) {
						objectActors[index] = solidActors[i];
						solidActors[i].handleEvent(22, -1, -1);
					}
				}
				break;
			}
			case 3: {
				short spriteId = readShort(scriptData, pos);
				pos += 2;
				// A fresh sprite actor using spriteId as its sheet.
				objectSprites[index] = new Actor((byte) 1, new int[]{0}, (byte) spriteId, 0, 0, -1);
				objectSprites[index].flags |= 0x10000;
				break;
			}
			default:
				break;
		}
		pos += 2;
		objectNextKeyframes[index] = pos;
		// Bit 1 of objectFlags makes updateScripts restart the object when its script ends, instead
		// of releasing it.
		if (loop) {
			objectFlags[index] |= 2;
			return;
		}
		objectFlags[index] &= ~2;
	}

	/**
	 * Stops object index, sends event 23 to its actor, puts actor types 80, 3 and some type 6 back
	 * into a rest pose, and drops both bindings.
	 */
	private static void releaseObject(int index) {
		objectRunning[index] = false;
		Actor actor;
		if ((actor = objectActors[index]) != null) {
			actor.handleEvent(23, -1, -1);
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
				actor.params[2] = 1;
				actor.state = 2;
			}
		}
		objectActors[index] = null;
		objectSprites[index] = null;
	}

	/**
	 * Ends a running cutscene, then releases every object.
	 */
	public static void resetScripts() {
		if (playMode == 110) {
			endCutscene();
		}
		for (int i = 0; i < scriptObjectCount; i++) {
			releaseObject(i);
		}
	}

	/**
	 * True when every object of the scene with sceneId has kind 0; false when the id is absent.
	 */
	public static boolean isPassiveScene(int sceneId) {
		for (int g = 0; g < sceneCount; g++) {
			if (sceneIds[g] == sceneId) {
				int first = 0;
				for (int k = 0; k < g; k++) {
					first += sceneObjectCounts[k];
				}
				for (int k = 0; k < sceneObjectCounts[g]; k++) {
					if (objectKinds[first + k] != 0) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the cutscene whose group id matches; false when none does.
	 */
	public static boolean startSceneById(int sceneId) {
		for (int g = 0; g < sceneCount; g++) {
			if (sceneIds[g] == sceneId) {
				startScene(g);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts scene group scene as a cutscene: records it as played, resets the view band and text
	 * queue, and activates its objects. Its argument is a group index, not an id.
	 */
	public static void startScene(int scene) {
		setMode(110);
		setPendingMode(-1);
		// Clearing params[7] hides type-4 speech bubbles, which drawSpeechBubbles shows while it
		// is above 0.
		for (int i = 0; i < actorCount; i++) {
			Actor actor;
			if ((actor = actorList[i]) != null && actor.type == 4) {
				actor.params[7] = 0;
			}
		}
		Actor.selectedId = -1;
		sceneSeen = false;
		// remember which scenes were already played in this room
		int key = (currentRoom << 8) + scene + 1;
		// The table ends at the first zero, so a key must never be 0. The +1 ensures this for
		// scene 0 in room 0. Room 1, scene 2 gives 256 + 3 = 259.
		for (int i = 0; i < 128 && seenScenes[i] != 0 && !sceneSeen; i++) {
			if (key == seenScenes[i]) {
				sceneSeen = true;
			}
		}
		if (!sceneSeen) {
			int i;
			for (i = 0; i < 128 && seenScenes[i] != 0; i++) {}
			if (i < 128) {
				seenScenes[i] = (short) key;
			}
		}
		// The band starts open and updateCutscene closes it.
		hudOffset = 0;
		bandStep = 0;
		viewY = 27;
		viewH = 246;
		speakerId = -1;
		// The previous activeEntity is kept in savedActiveEntity before it is cleared.
		savedActiveEntity = activeEntity;
		activeEntity = null;
		focusActor = null;
		Actor.offsetX = 0;
		Actor.offsetY = 0;
		currentTextId = -1;
		queuedTexts = 0;
		for (int i = 0; i < 20; i++) {
			textSpeakers[i] = -1;
		}
		int first = 0;
		for (int i = 0; i < scene; i++) {
			first += sceneObjectCounts[i];
		}
		sceneFirstObject = first;
		sceneObjectTotal = sceneObjectCounts[scene];
		// Scene objects run without looping.
		for (int i = 0; i < sceneObjectTotal; i++) {
			activateObject(sceneFirstObject + i, false);
		}
	}

	/**
	 * Activates the objects of the group with sceneId as background scripts, without cutscene
	 * mode.
	 */
	public static void activateSceneById(int sceneId, boolean loop) {
		for (int g = 0; g < sceneCount; g++) {
			if (sceneIds[g] == sceneId) {
				activateScene(g, loop);
				return;
			}
		}
	}

	/**
	 * Activates every object of group scene.
	 */
	public static void activateScene(int scene, boolean loop) {
		int first = 0;
		for (int i = 0; i < scene; i++) {
			first += sceneObjectCounts[i];
		}
		for (int i = 0; i < sceneObjectCounts[scene]; i++) {
			activateObject(first + i, loop);
		}
	}

	/**
	 * Releases the scene's objects and enters mode 111, whose next update runs
	 * resumeAfterCutscene.
	 */
	private static void endCutscene() {
		speakerId = -1;
		player.handleEvent(23, -1, -1);
		for (int i = 0; i < sceneObjectTotal; i++) {
			releaseObject(sceneFirstObject + i);
		}
		setMode(111);
	}

	/**
	 * Prepares queued text textIndex: speaker, portrait and its first page.
	 */
	private static void setupText() {
		// Does nothing once every queued entry below queuedTexts has been used.
		if (textIndex >= queuedTexts) {
			return;
		}
		speakerId = textSpeakers[textIndex];
		speakerPortrait = -1;
		// The last matching actor in actorList decides the portrait.
		if (speakerId != player.id) {
			for (int i = 0; i < actorCount; i++) {
				if (actorList[i] == null) continue;
				if (actorList[i].type == 4 && actorList[i].id == speakerId) {
					speakerPortrait = actorList[i].params[2];
				} else if (actorList[i].type == 5 && actorList[i].id == speakerId) {
					speakerPortrait = -2;
				}
			}
		} else {
			speakerPortrait = 0;
		}
		if (speakerPortrait > 6) {
			speakerPortrait = -1;
		}
		// After these checks speakerPortrait is 0 for the player and -2 for a type 5 target. For a type
		// 4 actor it is that actor's data[2] when below 4. Otherwise it is -1.
		if (speakerPortrait >= 4) {
			speakerPortrait = -1;
		}
		currentTextId = textIds[textIndex];
		// One page per text.
		textPageCount = 1;
		textPage = 0;
		loadPageRows();
		textX = 56;
	}

	/**
	 * Runs one frame of object index. Its actors tick, steps apply between keyframes, and on the
	 * keyframe frame the commands run and the step toward the next keyframe is set. Returns true
	 * once the script has ended.
	 */
	private static boolean updateScript(int index) {
		if (objectActors[index] != null) {
			objectActors[index].tick();
			objectActors[index].applyMotion();
		}
		if (objectSprites[index] != null) {
			objectSprites[index].tick();
			objectSprites[index].applyMotion();
		}
		if (objectNextKeyframes[index] == -1) {
			return true;
		}
		objectTicks[index]++;
		// The frame number of the next keyframe.
		short frame = readShort(scriptData, objectNextKeyframes[index]);
		// Between keyframes only the per-frame step is applied, and only when bit 0 of objectFlags is
		// set. Positions and steps are in 8.8 fixed point.
		if (objectTicks[index] != frame) {
			if ((objectFlags[index] & 0x1) != 0) {
				switch (objectKinds[index]) {
					case 1:
						camera.x += objectStepXs[index];
						camera.y += objectStepYs[index];
						break;
					case 2:
						objectActors[index].x += objectStepXs[index];
						objectActors[index].y += objectStepYs[index];
						objectActors[index].motionApplied = false;
						break;
					case 3:
						objectSprites[index].x += objectStepXs[index];
						objectSprites[index].y += objectStepYs[index];
						break;
				}
			}
			return false;
		}
		int pos = objectNextKeyframes[index] + 2;
		int opCount = scriptData[pos++] & 0xFF;
		for (int o = 0; o < opCount; o++) {
			int opcode = scriptData[pos++] & 0xFF;
			switch (opcode) {
				// Camera jump to a pixel position; only in cutscene mode, so background scripts
				// cannot move the camera.
				case 11: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					if (playMode == 110) {
						camera.x = -(argA << 8);
						camera.y = -(argB << 8);
						focusActor = null;
					}
					break;
				}
				case 12: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					if (playMode == 110) {
						// Centres the view on the point. With viewH 246 and argB 300, w is 177 and
						// camera.y becomes -(177 << 8) = -45312.
						int v = argA - viewW / 2;
						int w = argB - viewH / 2;
						camera.x = -(v << 8);
						camera.y = -(w << 8);
						focusActor = null;
					}
					break;
				}
				// The byte before the offsets is skipped.
				case 13: {
					pos++;
					focusOffsetX = readShort(scriptData, pos); pos += 2;
					focusOffsetY = readShort(scriptData, pos); pos += 2;
					break;
				}
				// Opcodes 34 to 36 send an event with one to three arguments to the actor with the
				// id in argA.
				case 34: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					notifyActor(argA, argB, -1, -1);
					break;
				}
				case 35: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					short argC = readShort(scriptData, pos); pos += 2;
					notifyActor(argA, argB, argC, -1);
					break;
				}
				case 36: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					short argC = readShort(scriptData, pos); pos += 2;
					short argD = readShort(scriptData, pos); pos += 2;
					notifyActor(argA, argB, argC, argD);
					break;
				}
				// Adds flags to the bound actor; bit 0x800000 stands for flag 0x40000, and type 89
				// refreshes after it changes.
				case 23: {
					int value = readInt(scriptData, pos); pos += 4;
					if ((0x800000 & value) != 0) {
						objectActors[index].flags |= 0x40000;
						if (objectActors[index].type == 89) {
							objectActors[index].refresh();
						}
					} else {
						objectActors[index].flags |= value;
					}
					break;
				}
				// Clears flags the same way as opcode 23.
				case 24: {
					int value = readInt(scriptData, pos); pos += 4;
					if ((0x800000 & value) != 0) {
						objectActors[index].flags &= ~0x40000;
						if (objectActors[index].type == 89) {
							objectActors[index].refresh();
						}
					} else {
						objectActors[index].flags &= ~value;
					}
					break;
				}
				// Places the bound actor at pixel coordinates.
				case 21: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					objectActors[index].x = argA << 8;
					objectActors[index].y = argB << 8;
					objectActors[index].motionApplied = false;
					break;
				}
				// Opcodes 37 to 39 call dispatchEvent with one to three values.
				case 37: {
					short argA = readShort(scriptData, pos); pos += 2;
					dispatchEvent(argA, -1, -1);
					break;
				}
				case 38: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					dispatchEvent(argA, argB, -1);
					break;
				}
				case 39: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					short argC = readShort(scriptData, pos); pos += 2;
					dispatchEvent(argA, argB, argC);
					break;
				}
				// Queues text argA.
				case 100: {
					short argA = readShort(scriptData, pos); pos += 2;
					dispatchEvent(2, argA, -1);
					break;
				}
				// Shows message argA with the icon choice w.
				case 102: {
					short argA = readShort(scriptData, pos); pos += 2;
					byte w = scriptData[pos++];
					dispatchEvent(31, argA, w);
					break;
				}
				// Sets the speaker of the remaining queue.
				case 101: {
					short argA = readShort(scriptData, pos); pos += 2;
					dispatchEvent(0, argA, -1);
					break;
				}
				// Starts a fade caption, argA being the text and argB the wait.
				case 104: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					dispatchEvent(160, argA, argB);
					break;
				}
				// Opcodes 41 to 44 act on the sprite actor like 21, 22, 23 and 24 on the bound
				// actor.
				case 41: {
					short argA = readShort(scriptData, pos); pos += 2;
					short argB = readShort(scriptData, pos); pos += 2;
					objectSprites[index].x = argA << 8;
					objectSprites[index].y = argB << 8;
					break;
				}
				case 22: {
					int v = scriptData[pos++] & 0xFF;
					objectActors[index].setFrame(v);
					break;
				}
				case 42: {
					int v = scriptData[pos++] & 0xFF;
					objectSprites[index].setFrame(v);
					break;
				}
				case 43: {
					int value = readInt(scriptData, pos); pos += 4;
					if ((0x800000 & value) != 0) {
						objectSprites[index].flags |= 0x40000;
					} else {
						objectSprites[index].flags |= value;
					}
					break;
				}
				case 44: {
					int value = readInt(scriptData, pos); pos += 4;
					if ((0x800000 & value) != 0) {
						objectSprites[index].flags &= ~0x40000;
					} else {
						objectSprites[index].flags &= ~value;
					}
					break;
				}
				// Opcodes 31 and 32 are read past and do nothing.
				case 31:
					pos += 4;
					break;
				case 32:
					pos += 2;
					break;
				// Sends event 40 with two arguments to actor a.
				case 103:
					short a = readShort(scriptData, pos); pos += 2;
					short b = readShort(scriptData, pos); pos += 2;
					short c = readShort(scriptData, pos); pos += 2;
					notifyActor(a, 40, b, c);
					break;
			}
		}
		// Steps are cleared at each keyframe, so motion stops unless the next keyframe opens with
		// a move.
		objectStepXs[index] = 0;
		objectStepYs[index] = 0;
		objectLastKeyframes[index] = objectNextKeyframes[index];
		// objectEnds holds the object's end offset, so reaching it ends the script. This call
		// still returns false; the next call returns true.
		if (pos >= objectEnds[index]) {
			objectNextKeyframes[index] = -1;
			return false;
		}
		objectNextKeyframes[index] = pos;
		int tick = objectTicks[index];
		short nextFrame = readShort(scriptData, pos);
		switch (objectKinds[index]) {
			case 2:
				// pos + 3 skips the next keyframe's 2-byte frame number and its 1-byte command
				// count, so a move is interpolated only when it is that keyframe's first command.
				// The step is (target - current) / frames left. Moving from x 0 to 10 px (2560) at
				// tick 10 with the next frame at 20 gives 256, one pixel per tick.
				if (scriptData[pos + 3] == 21) {
					int px = readShort(scriptData, pos + 4) << 8;
					int py = readShort(scriptData, pos + 6) << 8;
					objectStepXs[index] = (px - objectActors[index].x) / (nextFrame - tick);
					objectStepYs[index] = (py - objectActors[index].y) / (nextFrame - tick);
				}
				break;
			case 3:
				if (scriptData[pos + 3] == 41) {
					int px = readShort(scriptData, pos + 4) << 8;
					int py = readShort(scriptData, pos + 6) << 8;
					objectStepXs[index] = (px - objectSprites[index].x) / (nextFrame - tick);
					objectStepYs[index] = (py - objectSprites[index].y) / (nextFrame - tick);
				}
				break;
			// The camera object interpolates toward opcode 11 or 12 targets like opcodes 11 and 12
			// place it, unless an actor is being followed.
			case 1:
				if (focusActor != null) break;
				if (scriptData[pos + 3] == 11) {
					int px = readShort(scriptData, pos + 4) << 8;
					int py = readShort(scriptData, pos + 6) << 8;
					objectStepXs[index] = (-px - camera.x) / (nextFrame - tick);
					objectStepYs[index] = (-py - camera.y) / (nextFrame - tick);
				} else if (scriptData[pos + 3] == 12) {
					int px = readShort(scriptData, pos + 4) - viewW / 2 << 8;
					int py = readShort(scriptData, pos + 6) - viewH / 2 << 8;
					objectStepXs[index] = (-px - camera.x) / (nextFrame - tick);
					objectStepYs[index] = (-py - camera.y) / (nextFrame - tick);
				}
				break;
		}
		return false;
	}

	/**
	 * One cutscene frame: all objects update, then every scene script runs; done only when every
	 * script has ended.
	 */
	private static boolean stepCutscene() {
		updateObjects();
		boolean done = true;
		for (int i = 0; i < sceneObjectTotal; i++) {
			done &= updateScript(sceneFirstObject + i);
		}
		// Following an actor runs after the scripts, so it overrides any camera move they made.
		// The focusOffsetX and focusOffsetY offsets come from opcode 13.
		if (focusActor != null) {
			camera.x = -focusActor.x - focusOffsetX;
			camera.y = -focusActor.y - focusOffsetY;
		}
		// Moves applied by the scripts are committed for every actor.
		for (int i = 0; i < actorCount; i++) {
			actorList[i].applyMotion();
		}
		return done;
	}

	/**
	 * Runs background scripts during play; looping objects restart when they end, others are
	 * released.
	 */
	private static void updateScripts() {
		for (int i = 0; i < scriptObjectCount; i++) {
			if (!objectRunning[i]) {
				continue;
			}
			boolean done;
			if (done = updateScript(i)) {
				if ((objectFlags[i] & 2) != 0) {
					activateObject(i, true);
				} else {
					releaseObject(i);
				}
			}
		}
	}

	private static void paintSprites(Graphics graphics) {
		for (int i = 0; i < scriptObjectCount; i++) {
			Actor a;
			// Kind 15 sprites are drawn only in room 1.
			if ((a = objectSprites[i]) != null && (a.sheetIndex != 15 || currentRoom == 1)) {
				a.draw(graphics);
			}
		}
	}

    /**
     * One cutscene update: skip when allowed, close the band, run queued texts, then the scripts.
     */
    private static void updateCutscene() {
        skippingScene = false;
        if (sceneSeen && (pressedKeys & 1) != 0) {
            skippingScene = true;
            // This skip loop relies on stepCutscene eventually returning true; skippingScene stays true
            // meanwhile, so the track events 151 to 153 are ignored while skipping.
            while (!stepCutscene()) {
                queuedTexts = 0;
            }
            endCutscene();
            resumeAfterCutscene();
            skippingScene = false;
            return;
        }
        // Each step narrows the band by 2 pixels on both edges: at bandStep 16 the top is 43 and
        // the bottom edge (viewY + viewH) moves from 273 to 257. The camera moves 512, which is 2
        // pixels, per step.
        if (bandStep < 16) {
            bandStep += 2;
            hudOffset += 12;
            viewY = 27 + bandStep;
            if (viewY < 27) {
                viewY = 27;
            }
            viewH = 246 - 2 * bandStep;
            camera.y -= 512;
        }
        if (currentTextId != -1 && 16 != bandStep) {
            // Cutting the animation short still moves the camera by the remaining (16 - bandStep)
            // pixels, so the total shift is always 16 pixels, the 4096 that resumeAfterCutscene applies.
            int remaining = 16 - bandStep;
            bandStep = 16;
            hudOffset = 96;
            viewY = 27 + bandStep;
            viewH = 246 - 2 * bandStep;
            camera.y -= remaining << 8;
            redrawFlags |= 1;
        }
        // Queued events not yet handled come first; stepCutscene runs only once the queue has
        // drained.
        if (textIndex < queuedTexts) {
            if (currentTextId == -1) {
                setupText();
            }
            updatePageTurn();
            if (playMode != 110) {
                currentTextId = -1;
                ++textIndex;
                setMode(110);
                setupText();
            }
            return;
        }
        // With the queue drained, texts queued during this frame are read from index 0 by
        // resetting queuedTexts.
        queuedTexts = 0;
        if (stepCutscene()) {
            endCutscene();
        }
    }



    /**
     * Draws the cutscene sprites in two passes around the scene, with the speaker marked when
     * withTarget is set.
     */
    private static void paintCutsceneActors(Graphics graphics, boolean withTarget) {
        for (int i = 0; i < scriptObjectCount; ++i) {
            Actor sprite;
            // Actors are split at layer 6: lower layers are painted before the scene and the
            // target mark, layer 6 and up after them. Sheet 15 is shown only when currentRoom is
            // 1.
            if ((sprite = objectSprites[i]) != null && (sprite.sheetIndex != 15 || currentRoom == 1) && sprite.layer < 6) {
                sprite.draw(graphics);
            }
        }
        paintScene(graphics);
        if (withTarget) {
            for (int i = 0; i < actorCount; ++i) {
                if (speakerId != -1 && actorList[i].id == speakerId) {
                    actorList[i].drawSpeakerMarker(graphics, 6);
                }
            }
        }
        for (int i = 0; i < scriptObjectCount; ++i) {
            Actor sprite;
            if ((sprite = objectSprites[i]) != null && (sprite.sheetIndex != 15 || currentRoom == 1) && sprite.layer >= 6) {
                sprite.draw(graphics);
            }
        }
        paintParticles();
    }



    /**
     * Paints a cutscene frame, with the text panel while a text shows. In that case the scene is
     * repainted only when bit 1 is set; otherwise everything inside the band is redrawn.
     */
    private static void paintCutscene(Graphics graphics) {
        if (currentTextId != -1) {
            if ((redrawFlags & 1) != 0) {
                drawMapLayer(graphics);
                paintCutsceneActors(graphics, true);
            }
            redrawFlags &= ~1;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, 240, viewY);
            graphics.setClip(0, viewY, 240, viewH);
            paintTextPanel(graphics);
        } else {
            drawMapLayer(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, 240, viewY);
            graphics.fillRect(0, viewY + viewH, 240, 320 - viewY - viewH);
            graphics.setClip(0, viewY, 240, viewH);
            paintCutsceneActors(graphics, false);
            graphics.setClip(0, 0, 240, 320);
        }
        // Text 53 appears above the band while skipping is allowed and no message box is up.
        if (sceneSeen && messageBoxTimer <= 0) {
            graphics.setClip(0, 0, 240, 320);
            smallFont.setPalette(0);
            smallFont.drawText(graphics, getText(53), 96, viewY - 26, Graphics.HCENTER | Graphics.TOP);
        }
    }


    /**
     * Handles an event code from scripts, talks and actors. Most cases return; the ones that break
     * (121, 122 and unknown codes that reach the end) also request the bottom HUD redraw.
     */
    public static void dispatchEvent(int code, int arg1, int arg2) {
        switch (code) {
            // Particles, shake and respawning the room objects.
            case -8: {
                spawnParticles();
                return;
            }
            case -6: {
                shakeTimer = 15;
                return;
            }
            case -1: {
                spawnRoomObjects();
                return;
            }
            // Sets the speaker of every queue slot from queuedTexts on.
            case 0: {
                for (int i = queuedTexts; i < 20; ++i) {
                    textSpeakers[i] = (short) arg1;
                }
                return;
            }
            case 2: {
                // queuedTexts must stay below the length of textIds; resetting textIndex makes updateCutscene
                // start handling the queue from its first entry.
                textIds[queuedTexts] = (short) arg1;
                ++queuedTexts;
                textIndex = 0;
                return;
            }
            case 10: {
                addKind((byte) arg1);
                return;
            }
            // Completes every entry with id arg1.
            case 15: {
                for (int i = 0; i < objectiveCount; ++i) {
                    if (objectiveIds[i] == arg1) {
                        completeObjective(i);
                    }
                }
                return;
            }
            // Completes every entry with an id below the old group, then moves to group arg1.
            case 16: {
                for (int i = 0; i < objectiveCount; ++i) {
                    if (objectiveIds[i] < currentGroup) {
                        completeObjective(i);
                    }
                }
                currentGroup = arg1;
                return;
            }
            case 30: {
                markPoint(arg1, arg2);
                return;
            }
            // Message arg1 with icon 64 for arg2 0, 65 for arg2 1, none otherwise.
            case 31: {
                int icon = -1;
                switch (arg2) {
                    case 0: {
                        icon = 64;
                        break;
                    }
                    case 1: {
                        icon = 65;
                        break;
                    }
                }
                loadMessage(arg1, 20, icon, false);
                return;
            }
            case 32: {
                hideMarker();
                return;
            }
            // Switches scenes: releases the running objects and starts the group with id arg1
            // without changing mode.
            case 35: {
                for (int i = 0; i < sceneObjectTotal; ++i) {
                    releaseObject(sceneFirstObject + i);
                }
                for (int group = 0; group < sceneCount; ++group) {
                    if (sceneIds[group] == arg1) {
                        speakerId = -1;
                        currentTextId = -1;
                        queuedTexts = 0;
                        for (int i = 0; i < 20; ++i) {
                            textSpeakers[i] = -1;
                        }
                        int groupStart = 0;
                        // A group's first object is the sum of the sizes of all earlier groups.
                        // Example: sceneObjectCounts {3, 2, 4} and a match at index 2 give groupStart 5 and
                        // objects 5 to 8.
                        for (int earlier = 0; earlier < group; ++earlier) {
                            groupStart += sceneObjectCounts[earlier];
                        }
                        sceneFirstObject = groupStart;
                        sceneObjectTotal = sceneObjectCounts[group];
                        for (int i = 0; i < sceneObjectTotal; ++i) {
                            activateObject(sceneFirstObject + i, false);
                        }
                    }
                }
                return;
            }
            // Sets the player state to 20, or to the last state when fewer exist.
            case 81: {
                int limit = 20;
                if (20 >= Actor.stateCount) {
                    limit = Actor.stateCount - 1;
                }
                player.setState(limit);
                return;
            }
            // Activates the first type-16 actor.
            case 100: {
                for (int i = 0; i < actorCount; ++i) {
                    Actor actor;
                    if ((actor = actorList[i]) != null && actor.type == 16) {
                        actor.activate();
                        return;
                    }
                }
                return;
            }
            // Starts the background pulse; 111 pulses twice as fast.
            case 110: {
                pulseMin = 0;
                pulseMax = 4194304;
                pulseStep = 262144;
                return;
            }
            case 111: {
                pulseMin = 0;
                pulseMax = 4194304;
                pulseStep = 524288;
                return;
            }
            // Stops the pulse; with both bounds 0, bgColor is clamped to 0 on the next update.
            case 112: {
                pulseMin = 0;
                pulseMax = 0;
                pulseStep = 0;
                pulseTargetX = -1;
                pulseTargetY = -1;
                return;
            }
            // Pulse whose speed follows the distance to the pixel point given.
            case 113: {
                pulseMin = 0;
                pulseMax = 4194304;
                pulseStep = 262144;
                pulseTargetX = arg1 << 8;
                pulseTargetY = arg2 << 8;
                return;
            }
            case 120: {
                gainItem(arg1, false);
                return;
            }
            // Empties slot arg1.
            case 121: {
                consumeSlot(arg1, itemCounts[arg1]);
                break;
            }
            // Selects slot arg1 if it has items.
            case 122: {
                if (arg1 < 4 && itemCounts[arg1] > 0) {
                    selectedSlot = arg1;
                }
                break;
            }
            // Radio tuning starts on the next play update.
            case 150: {
                setPendingMode(2);
                return;
            }
            // Music events, silent while a cutscene is being skipped.
            case 151: {
                if (!skippingScene) {
                    playTrack(4);
                    return;
                }
                return;
            }
            case 152: {
                if (!skippingScene) {
                    playTrack(5);
                    return;
                }
                return;
            }
            case 153: {
                if (!skippingScene) {
                    playTrack(3);
                    return;
                }
                return;
            }
            // Fade caption arg1 after arg2 updates, then the current pending mode.
            case 160: {
                setPendingMode(10);
                captionTextId = arg1;
                fadeOutWait = arg2;
                fadeMode = 0;
                fadeTimer = 0;
                return;
            }
            // Saves a checkpoint and blinks text 44 for 20 updates.
            case 200: {
                saveState();
                setTextBox(getText(44), 20);
                return;
            }
            default: {
                return;
            }
        }
        redrawFlags |= 4;
    }
    /**
     * Returns from a cutscene to play: resets the band and HUD, restores the followed entity and
     * recentres on it.
     */
    private static void resumeAfterCutscene() {
        updateObjects();
        bandStep = 0;
        hudOffset = 0;
        viewY = 27;
        viewH = 246;
        // The 4096 (16 pixels) matches the total camera shift made by the band animation in
        // updateCutscene.
        camera.y -= 4096;
        redrawFlags = -1;
        activeEntity = savedActiveEntity;
        centerCameraOn(savedActiveEntity);
        setMode(0);
    }

    /**
     * Paints the frame between cutscene and play with the band still drawn.
     */
    private static void paintCutsceneEnd(Graphics graphics) {
        drawMapLayer(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, 240, viewY);
        graphics.fillRect(0, viewY + viewH, 240, 320 - viewY - viewH);
        graphics.setClip(0, viewY, 240, viewH);
        paintScene(graphics);
        paintParticles();
    }

    /**
     * Sends an event to the actor with this id, or to the actors inside the zone with this id.
     */
    public static void notifyActor(int id, int arg1, int arg2, int arg3) {
        for (int i = 0; i < actorCount; ++i) {
            // The first match wins, searched in order: actorList, effectActors, solidActors, then
            // zones.
            if (actorList[i] != null && actorList[i].id == id) {
                actorList[i].handleEvent(arg1, arg2, arg3);
                return;
            }
        }
        for (int i = 0; i < effectCount; ++i) {
            if (effectActors[i].id == id) {
                effectActors[i].handleEvent(arg1, arg2, arg3);
                return;
            }
        }
        for (int i = 0; i < solidCount; ++i) {
            if (solidActors[i] != null && solidActors[i].id == id) {
                solidActors[i].handleEvent(arg1, arg2, arg3);
                return;
            }
        }
        // Zones: forward the event to every actor of type 89 or 80 inside the zone's bounds
        for (int zone = 0; zone < Actor.zoneCount; ++zone) {
            if (Actor.zoneIds[zone] == id) {
                for (int i = 0; i < actorCount; ++i) {
                    Actor actor;
                    if ((actor = actorList[i]) == null || actor.x < Actor.zoneLeft[zone] || actor.x > Actor.zoneRight[zone] || actor.y < Actor.zoneTop[zone] || actor.y > Actor.zoneBottom[zone]) {
                        continue;
                    }
                    if (actor.type == 89) {
                        if (arg1 == 60) {
                            actor.handleEvent(20, -1, -1);
                        } else if (arg1 == 61) {
                            actor.handleEvent(21, -1, -1);
                        } else if (arg1 == 22 || arg1 == 23) {
                            actor.handleEvent(arg1, arg2, arg3);
                        }
                    }
                    if (actor.type == 80) {
                        if (arg1 == 62) {
                            actor.handleEvent(20, -1, -1);
                        } else if (arg1 == 63) {
                            actor.handleEvent(21, -1, -1);
                        } else if (arg1 == 22 || arg1 == 23) {
                            actor.handleEvent(arg1, arg2, arg3);
                        }
                    }
                }
                return;
            }
        }
    }





    /**
     * Enters radio tuning with the needle at 10 and the station at a random x from 120 to 179.
     */
    private static void startRadioTuning() {
        meterAnimTimer = 50;
        player.reset();
        modeTimer = 0;
        setMode(2);
        needleX = 10;
        stationX = 120 + nextRandom(60);
        needleSpeed = 0;
        needleAccel = 0;
        sliderTextIndex = 0;
        pageCount = 0;
        noiseText = null;
    }

    /**
     * One radio update: count down on station, otherwise move the needle from keys with
     * acceleration and friction.
     */
    private static void updateRadioTuning() {
        if (meterAnimTimer > 0) {
            --meterAnimTimer;
        }
        // Resting exactly on the station for more than 20 updates shows the next slider text;
        // after the last one the fade caption 123 starts and the chapter may unlock.
        if (needleX == stationX && needleSpeed == 0) {
            ++modeTimer;
            if (modeTimer > 20) {
                ++sliderTextIndex;
                if (sliderTextIndex >= sliderTextIds.length) {
                    sliderTextIndex = sliderTextIds.length - 1;
                    setMode(10);
                    captionTextId = 123;
                    fadeOutWait = 40;
                    fadeMode = 0;
                    fadeTimer = 0;
                    for (int chapter = 0; chapter < chapterRooms.length; ++chapter) {
                        if (chapterRooms[chapter] == currentRoom) {
                            // The best stage is stored 1-based from the position of currentRoom in
                            // chapterRooms, and only if it beats the current best.
                            if (bestStage < chapter + 1) {
                                bestStage = chapter + 1;
                                newChapterIndex = chapter;
                            }
                            break;
                        }
                    }
                }
                modeTimer = 0;
            }
            return;
        }
        // Moving clears the cached static so it changes.
        if (needleSpeed != 0) {
            noiseText = null;
        }
        // Clearing the cached text forces paintRadioTuning to build a new random one, on every 10th
        // frame or while moving.
        if (frameTick % 10 == 0) {
            noiseText = null;
        }
        // Within 10 pixels of the station acceleration has half the effect, so the needle settles.
        if (Math.abs(needleX - stationX) < 10) {
            needleX += needleSpeed / 2;
            needleSpeed += needleAccel / 2;
        } else {
            needleX += needleSpeed / 2;
            needleSpeed += needleAccel;
        }
        // Clamped to pixels 1 to 238; hitting an edge stops it.
        if (needleX < 1) {
            needleX = 1;
            needleSpeed = 0;
            needleAccel = 0;
        }
        if (needleX > 238) {
            needleX = 238;
            needleSpeed = 0;
            needleAccel = 0;
        }
        // A fresh press nudges the needle 2 at once; holding accelerates by 4 per update.
        if ((pressedKeys & 0x1010) != 0) {
            needleSpeed = -2;
            needleAccel = 0;
            return;
        }
        if ((pressedKeys & 0x2040) != 0) {
            needleSpeed = 2;
            needleAccel = 0;
            return;
        }
        if ((heldKeys & 0x1010) != 0) {
            needleAccel -= 4;
            return;
        }
        if ((heldKeys & 0x2040) != 0) {
            needleAccel += 4;
            return;
        }
        // With no key, speed and acceleration keep four fifths each update.
        needleAccel = 4 * needleAccel / 5;
        needleSpeed = 4 * needleSpeed / 5;
    }

    /**
     * Paints the radio overlay: black bands, meters, two scales, dial, needle line and static or
     * tuned text.
     */
    private static void paintRadioTuning(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 40);
        graphics.fillRect(0, viewY + viewH, 240, 320 - viewY - viewH);
        graphics.fillRect(0, 140, 240, 40);
        if (meterAnimTimer > 0) {
            int y = (320 + viewY + viewH) / 2;
            int size1 = sprites[6].getFrameCount(15);
            sprites[6].drawAnimation(graphics, 15, meterAnimTimer % size1, 88, y, 0);
            int size2 = sprites[6].getFrameCount(16);
            sprites[6].drawAnimation(graphics, 16, meterAnimTimer % size2, 152, y, 0);
        }
        smallFont.setPalette(0);
        graphics.setColor(8421504);
        // Upper scale: labels 86 to 100 every 2 over x 20 to 220; 93 lands at 120.
        for (int label = 86; label <= 100; label += 2) {
            int x = 20 + 200 * (label - 86) / 14;
            graphics.drawLine(x, 156, x, 161);
            smallFont.drawString(graphics, Integer.toString(label), x, 156, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // Lower scale: 0 to 90 every 10 over x 5 to 235; 50 lands at 126.
        for (int value = 0; value <= 95; value += 10) {
            int x = 5 + 230 * (value - 0) / 95;
            graphics.drawLine(x, 164, x, 159);
            smallFont.drawString(graphics, Integer.toString(value), x, 164, Graphics.HCENTER | Graphics.TOP);
        }
        sprites[26].drawFrame(graphics, 0, 120, 244, 0);
        // Dial dots every 20 degrees at radius 22 around (120, 240).
        for (int step = 0; step < 36; step += 2) {
            int px = 120 + 22 * cos(step * 10) / 256;
            int py = 240 + 22 * sin(step * 10) / 256;
            graphics.setColor(16711680);
            graphics.fillRect(px - 1, py - 1, 2, 2);
            graphics.setColor(0);
            graphics.drawRect(px - 2, py - 2, 3, 3);
        }
        // The needle dot turns 2 degrees per pixel of needleX at radius 8.
        int dotX = 120 + 8 * cos(2 * needleX) / 256;
        int dotY = 240 + 8 * sin(2 * needleX) / 256 + 4;
        graphics.setColor(16711680);
        graphics.fillRect(dotX - 1, dotY - 1, 2, 2);
        int lineColor = 8323072;
        if (needleX == stationX) {
            lineColor = 32512;
        }
        int abs = Math.abs(needleX - stationX);
        // Doubling a colour whose only nonzero channel is below 128 doubles that channel, so the
        // centre line is brighter than its two side lines.
        graphics.setColor(2 * lineColor);
        graphics.drawLine(needleX, 141, needleX, 178);
        graphics.setColor(lineColor);
        graphics.drawLine(needleX - 1, 142, needleX - 1, 177);
        graphics.drawLine(needleX + 1, 142, needleX + 1, 177);
        // On station a box with text 95 blinks and the current slider text shows.
        if (abs == 0) {
            if (frameTick % 6 < 3) {
                smallFont.measure(getText(95));
                int boxW = Sprite.textWidth + 16;
                graphics.setColor(16762368);
                graphics.drawRect((240 - boxW) / 2, 279, boxW, 22);
                smallFont.setPalette(0);
                smallFont.drawText(graphics, getText(95), 105, 290, Graphics.HCENTER | Graphics.VCENTER);
                meterAnimTimer = 0;
            }
            byte[] text = getText(sliderTextIds[sliderTextIndex]);
            short[] lines = smallFont.wrapText(text, 232);
            smallFont.setPalette(2);
            smallFont.drawTextBlock(text, lines, 120, 20, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // The text is cached in noiseText so that it does not change on every frame;
            // updateRadioTuning clears it to renew it.
            if (noiseText == null) {
                // Near the station: a random line of text 93 between dots; farther away, text 91
                // between 1 to 20 dots on each side.
                if (abs < 10) {
                    byte[] text = getText(93);
                    int[] offsets = new int[30];
                    int lineCount = Sprite.splitOffsets(text, 0, text.length, 32, offsets);
                    int pad = 0;
                    String dots = "...";
                    noiseText = "...".getBytes();
                    for (int k = 0; k < 1; k++) {
                        int pick = nextRandom(lineCount - 1);
                        noiseText = concat(noiseText, utf8Slice(text, offsets[pick], offsets[pick + 1]));
                        noiseText = concatStringSuffix(noiseText, "...");
                    }
                } else {
                    int leftLen;
                    byte[] left = new byte[leftLen = nextRandom(20) + 1];
                    for (int k = 0; k < leftLen; k++) {
                        left[k] = 46;
                    }
                    int rightLen;
                    byte[] right = new byte[rightLen = nextRandom(20) + 1];
                    for (int j = 0; j < rightLen; j++) {
                        right[j] = 46;
                    }
                    noiseText = concat(left, getText(91));
                    noiseText = concat(noiseText, right);
                }
            }
            short[] lines = smallFont.wrapText(noiseText, 232);
            if (abs < 10) {
                smallFont.setPalette(2);
            } else {
                smallFont.setPalette(0);
            }
            smallFont.drawTextBlock(noiseText, lines, 120, 20, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The corner marker drawn by drawHud also appears here.
        if (isIdleState()) {
            graphics.setColor(5219815);
            for (int k = 0; k < 6; k++) {
                graphics.fillRect(0 + k, 313 + k, 11 - 2 * k, 1);
            }
            return;
        }

    }

    /**
     * Map cell index under an 8.8 point, clamped to the map. Example: x 40 px (10240) gives column
     * 2.
     */
    public static int tileIndexAt(int x, int y) {
        int tx = (x >> 8) / 16;
        int ty = (y >> 8) / 16;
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
        // Shifts round down, so a point left of or above the map gives a negative tile.
        int tx = (x >> 8) >> 4;
        int ty = (y >> 8) >> 4;
        if (tx >= 0 && tx < mapWidth) {
            if (ty >= 0 && ty < mapHeight) {
                return (cellTypes[tx + ty * mapWidth] & 0xFF) >> 4;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Type nibble of a cell, or -1 outside the map.
     */
    public static int tileTypeOf(int index) {
        if (index >= 0 && index < mapSize) {
            return (cellTypes[index] & 0xFF) >> 4;
        }
        return -1;
    }

    public static boolean isBlockingType(int tile) {
        // Only types 3, 4 and 5 block, so the -1 returned outside the map never blocks.
        if (tile != 4 && tile != 3 && tile != 5) {
            return false;
        }
        return true;
    }

    /**
     * Whether the tile under an 8.8 point blocks.
     */
    public static boolean isBlockedAt(int x, int y) {
        return isBlockingType(tileTypeAt(x, y));
    }

    /**
     * Pixel distance check. The 8.8 differences squared are 16.16, so >> 16 gives squared pixels;
     * dx 3 px and dy 4 px give 25 and root 5.
     */
    private static boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int dist;
        if ((dist = (int) isqrt((long) dx * dx + (long) dy * dy >> 16)) < radius) {
            return true;
        }
        return false;
    }

    /**
     * Square check: both axes closer than radius pixels.
     */
    public static boolean isWithinBox(int x1, int y1, int x2, int y2, int radius) {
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

    /**
     * Direction from a to b: 0 up, 1 down, 2 left, 3 right; a tie goes horizontal.
     */
    public static int directionBetween(Actor a, Actor b) {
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



    /**
     * Opens the info pages over the current state. Mode 1 counts pages by the '*' lines in texts
     * 392 to 461; mode 0 makes sure sprite 12 is loaded for the help animations.
     */
    private static void openInfoPages(int mode, int total, int extra) {
        pushState();
        redrawFlags = -1;
        dirty = -1;
        setState(23);
        infoPage = 0;
        pageCount = total;
        infoMode = mode;
        // One page plus one per marker line.
        if (mode == 1) {
            pageCount = 1;
            for (int i = 0; i < 70; ++i) {
                byte[] bytes;
                if ((bytes = getText(392 + i)) != null && bytes.length == 1 && bytes[0] == 42) {
                    ++pageCount;
                }
            }
        }
        if (mode == 0 && sprites[12] == null) {
            loadArchive("/d5", false);
            sprites[12] = new Sprite();
            sprites[12].load(readEntry(4), 0);
            byte[][] entries = new byte[5][];
            for (int i = 0; i < 5; ++i) {
                entries[i] = readEntry(5 + i);
            }
            sprites[12].buildCache(0, 0, -1, -1);
            sprites[12].loadPalette(0, null);
            for (int i = 0; i < 5; ++i) {
                sprites[12].loadPalette(i + 1, entries[i]);
            }
            sprites[12].release();
            clearArchive();
            return;
        }
    }

    /**
     * Left and right keys flip pages with wrap-around, the back keys return; help pages repaint
     * every update for their animation.
     */
    private static void updateInfoPages() {
        if ((pressedKeys & 0x1010) != 0) {
            redrawFlags = -1;
            dirty = -1;
            --infoPage;
            // The selection wraps within 0 to pageCount - 1 in both directions.
            if (infoPage < 0) {
                infoPage = pageCount - 1;
            }
        }
        if ((pressedKeys & 0x2040) != 0) {
            redrawFlags = -1;
            dirty = -1;
            ++infoPage;
            if (infoPage >= pageCount) {
                infoPage = 0;
            }
        }
        if ((pressedKeys & 0x408000) != 0) {
            redrawFlags = -1;
            dirty = -1;
            mapDirty = true;
            popState();
        }
        if (infoMode == 0) {
            redrawFlags = -1;
        }
    }

    /**
     * Rebuilds backBuffer when dirty, then copies it and the help animation on top.
     */
    private static void paintInfoPages(Graphics g) {
        if (dirty != 0) {
            dirty = 0;
            bufferGraphics.setClip(0, 0, 240, 320);
            drawBackdrop(bufferGraphics, 0, false);
            // The back label in the right soft-key spot.
            paintSoftKeys(bufferGraphics, 34, 38);
            bigFont.lineSpacing = 2;
            bigFont.setPalette(0);
            switch (infoMode) {
                case 0:
                    drawHelpPage();
                    break;
                case 1:
                    bigFont.setPalette(3);
                    bigFont.lineSpacing = 3;
                    int startIndex = 0;
                    int skipped = 0;
                    int markerCount = 0;
                    // pages are separated by lines holding a single '*'
                    if (infoPage != 0) {
                        for (int scan = 0; scan < 70; scan++) {
                            byte[] line;
                            // startIndex becomes the line after the infoPage-th '*' marker. If
                            // fewer markers exist it stays 0 and the first page is shown.
                            if ((line = getText(392 + scan)) != null && line.length == 1 && line[0] == 42 && ++markerCount == infoPage) {
                                startIndex = scan + 1;
                                break;
                            }
                        }
                    }
                    int endIndex = 70;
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
                        if (i == 2) {
                            line = concatStringSuffix(line, versionText);
                        }
                        if (i != endIndex - 1) {
                            line = concatStringSuffix(line, "\n");
                        }
                        pageBytes = concatStringSuffix(line, " ");
                    }
                    short[] lineWidths = bigFont.wrapText(pageBytes, 220);
                    bigFont.drawTextBlock(pageBytes, lineWidths, 120, 160, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
            }
            // Page arrows at both edges.
            bufferGraphics.setColor(8437952);
            bufferGraphics.fillTriangle(1, 160, 4, 163, 4, 157);
            bufferGraphics.fillTriangle(235, 157, 235, 163, 238, 160);
        }
        // redrawFlags gates the copy, so a page is copied once per change except on help pages,
        // which update sets every tick.
        if (redrawFlags != 0) {
            redrawFlags = 0;
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            // helpAnimY is only assigned in layoutHelpBody case 7, so the animation reuses the y of
            // the last layout pass. It is drawn straight onto g over the copied back buffer.
            if (infoMode == 0 && helpTitleIds[infoPage] == 383) {
                int frames = sprites[6].getFrameCount(18);
                sprites[6].drawAnimation(g, 18, frameTick % frames, 120, helpAnimY, 0);
            }
        }
    }

    /**
     * Returns the height of the wrapped text, not its width: the first wrap entry is taken as the
     * line count. With lineHeight 10 and lineSpacing 2, three lines give 3*10 + 2*2 = 34. It draws
     * only while drawPass is set.
     */
    private static int layoutHelpText(int id, int y) {
        // Wraps the text to 220 pixels.
        byte[] data = getText(id);
        short[] offsets = bigFont.wrapText(data, 220);
        if (drawPass) {
            bigFont.drawTextBlock(data, offsets, 120, y, 0, -1, Graphics.HCENTER | Graphics.TOP);
        }
        return offsets[0] * Sprite.lineHeight() + (offsets[0] - 1) * bigFont.lineSpacing;
    }

    /**
     * drawPass acts as the draw flag, so the same call both measures and draws. Returns the y just
     * below the last text block. Blocks are separated by 12 pixels, and an icon row reserves 11
     * pixels.
     */
    private static int layoutHelpBody(int startY) {
        // Each case lays out one help page: icon rows, text blocks and gaps.
        switch (infoPage) {
            case 0:
                if (drawPass) {
                    startY += 11;
                }
                startY += layoutHelpText(358, startY);
                startY += 12;
                startY += layoutHelpText(359, startY);
                startY += 12;
                startY += layoutHelpText(360, startY);
                startY += 12;
                startY += layoutHelpText(361, startY);
                break;
            case 1:
                if (drawPass) {
                    startY += 11;
                }
                startY += layoutHelpText(363, startY);
                startY += 12;
                startY += layoutHelpText(364, startY);
                startY += 12;
                startY += layoutHelpText(365, startY);
                break;
            case 2:
                if (drawPass) {
                    sprites[6].drawFrame(31, 84, startY, 0);
                    sprites[6].drawFrame(32, 108, startY, 0);
                    sprites[6].drawFrame(33, 132, startY, 0);
                    sprites[6].drawFrame(34, 156, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(367, startY);
                startY += 12;
                if (drawPass) {
                    sprites[6].drawFrame(66, 84, startY, 0);
                    sprites[6].drawFrame(67, 108, startY, 0);
                    sprites[6].drawFrame(68, 132, startY, 0);
                    sprites[6].drawFrame(69, 156, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(368, startY);
                startY += 12;
                if (drawPass) {
                    sprites[6].drawFrame(35, 120, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(369, startY);
                startY += 12;
                if (drawPass) {
                    sprites[6].drawFrame(37, 120, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(370, startY);
                break;
            case 3:
                if (drawPass) {
                    sprites[6].drawFrame(70, 120, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(371, startY);
                startY += 12;
                startY += layoutHelpText(372, startY);
                startY += 12;
                startY += layoutHelpText(373, startY);
                break;
            case 4:
                if (drawPass) {
                    sprites[6].drawFrame(10, 120, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(375, startY);
                startY += 12;
                if (drawPass) {
                    sprites[6].drawFrame(9, 120, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(376, startY);
                startY += 12;
                if (drawPass) {
                    sprites[6].drawFrame(11, 120, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(377, startY);
                break;
            case 5:
                if (drawPass) {
                    sprites[6].drawFrame(13, 120, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(379, startY);
                startY += 12;
                startY += layoutHelpText(380, startY);
                break;
            // The animation on this page is drawn only on the drawing pass, 22 pixels below the
            // start.
            case 6:
                startY += 22;
                if (drawPass) {
                    sprites[12].currentPalette = 0;
                    sprites[12].drawAnimation(0, 0, 120, startY, 0);
                }
                startY += 11;
                startY += layoutHelpText(382, startY);
                break;
            case 7:
                startY += 22;
                // These run on the measuring pass as well. The drawing pass runs last, so helpAnimY
                // ends up holding the drawn position that paintInfoPages uses for the animation.
                sprites[12].currentPalette = 0;
                helpAnimY = startY;
                startY += 11;
                startY += layoutHelpText(384, startY);
                break;
            case 8:
                if (drawPass) {
                    startY += 11;
                }
                startY += layoutHelpText(386, startY);
                startY += 12;
                startY += layoutHelpText(387, startY);
                startY += 12;
                startY += layoutHelpText(388, startY);
                startY += 12;
                startY += layoutHelpText(389, startY);
                startY += 12;
                startY += layoutHelpText(390, startY);
                break;
        }
        return startY;
    }

    /**
     * Draws help page infoPage into backBuffer: the title at y 20, then the body measured and
     * drawn centred on y 160.
     */
    private static void drawHelpPage() {
        bigFont.lineSpacing = 2;
        bigFont.setPalette(3);
        Sprite.setGraphics(bufferGraphics);
        bigFont.drawText(getText(helpTitleIds[infoPage]), 105, 20, Graphics.HCENTER | Graphics.TOP);
        // first pass only measures, second pass draws vertically centred
        drawPass = false;
        // Both passes must add exactly the same advances outside the drawPass checks. Otherwise the
        // measured height no longer matches what is drawn and the block is not centred.
        int height = layoutHelpBody(0);
        drawPass = true;
        layoutHelpBody(160 - height / 2);
    }

    /**
     * Follow camera: snap once when snapTarget is set, otherwise ease the entity's screen offset
     * toward the target offset 8 pixels per update.
     */
    private static void updateCameraFollow() {
        if (snapTarget != null) {
            // One-shot snap: snapTarget is cleared, so following resumes next frame.
            camera.x = -snapTarget.x + (120 << 8);
            camera.y = -snapTarget.y + (139 << 8);
            snapTarget = null;
            return;
        }
        if (activeEntity == null) {
            return;
        }
        if (!cameraEnabled) {
            return;
        }
        // Distance in pixels of the entity from the anchor point (120, 139). Each frame it moves 8
        // pixels toward followTargetX/followTargetY, clamped so it never overshoots. Some facing values
        // hold an axis still unless fastFollow is set.
        followOffsetX = 120 - (camera.x + activeEntity.x >> 8);
        followOffsetY = 123 - (camera.y + activeEntity.y >> 8) + 16;
        boolean fastFollow = false;
        // These Actor modes ease both axes regardless of facing.
        if (Actor.mode == 115 || Actor.mode == 114 || Actor.mode == 30) {
            fastFollow = true;
        }
        // Facing 2 blocks increases of followOffsetX and 3 blocks decreases; facing 0 and 1 do the
        // same for y.
        if (followOffsetX < followTargetX) {
            if (fastFollow || Actor.facing != 2) {
                followOffsetX += 8;
                if (followOffsetX > followTargetX) {
                    followOffsetX = followTargetX;
                }
            }
        } else if (followOffsetX > followTargetX && (fastFollow || Actor.facing != 3)) {
            followOffsetX -= 8;
            if (followOffsetX < followTargetX) {
                followOffsetX = followTargetX;
            }
        }
        if (followOffsetY < followTargetY) {
            if (fastFollow || Actor.facing != 0) {
                followOffsetY += 8;
                if (followOffsetY > followTargetY) {
                    followOffsetY = followTargetY;
                }
            }
        } else if (followOffsetY > followTargetY && (fastFollow || Actor.facing != 1)) {
            followOffsetY -= 8;
            if (followOffsetY < followTargetY) {
                followOffsetY = followTargetY;
            }
        }
        // Anchor (120, 139), the same point centerCameraOn uses.
        camera.x = -activeEntity.x + (120 - followOffsetX << 8);
        camera.y = -activeEntity.y + ((123 - followOffsetY + 16) << 8);
    }

    /**
     * Area camera: the map is split into 192 by 160 pixel areas (49152 and 40960 in 8.8); entering
     * a new area rebuilds the map buffer and snaps the camera, then it eases toward the entity.
     */
    private static void updateCameraTile() {
        if (activeEntity == null) {
            return;
        }
        int baseX = -activeEntity.x + (120 << 8);
        int baseY = -activeEntity.y + (123 << 8);
        baseY += 16 << 8;
        int targetX = -camera.x;
        int targetY = -camera.y;
        // The area is chosen from a point 32 pixels above the entity.
        if (activeEntity != null) {
            targetX = activeEntity.x - 0;
            targetY = activeEntity.y - 8192;
        }
        int tileX = targetX / (49152) * 49152;
        int tileY = targetY / (40960) * 40960;
        if (lastAreaX != tileX || lastAreaY != tileY) {
            lastAreaX = tileX;
            lastAreaY = tileY;
            mapDirty = true;
            scrollTo(tileX >> 8, tileY >> 8);
            camera.x = baseX;
            camera.y = baseY;
        }
        // In Actor.mode 0 the camera covers one eighth of the gap per update, otherwise one
        // quarter.
        if (Actor.mode == 0) {
            camera.x = (7 * camera.x + baseX) >> 3;
            camera.y = (7 * camera.y + baseY) >> 3;
        } else {
            camera.x = (3 * camera.x + baseX) >> 2;
            camera.y = (3 * camera.y + baseY) >> 2;
        }
        // Horizontal limits relative to the area.
        if (-camera.x < tileX) {
            camera.x = -tileX;
        }
        if (-camera.x + (240 << 8) > tileX + 49152) {
            camera.x = -tileX - 49152 + (240 << 8);
        }
    }

    /**
     * Smooth camera: covers half the remaining distance each update. Example: 100 pixels away
     * becomes 50.
     */
    private static void updateCameraSmooth() {
        int targetX;
        int targetY;
        if (activeEntity == null) {
            // Shifts bind looser than addition, so this is (120 - smoothOffsetX) << 8. In both branches
            // smoothOffsetX and smoothOffsetY are pixel values turned into 8-fractional-bit fixed point, like
            // every camera and actor coordinate here.
            targetX = -smoothOffsetX + 120 << 8;
            targetY = -smoothOffsetY + 123 << 8;
        } else {
            int baseX = -activeEntity.x + (120 << 8);
            int baseY = -activeEntity.y + (123 << 8);
            targetX = baseX - (smoothOffsetX << 8);
            targetY = baseY - (smoothOffsetY << 8);
        }
        camera.x = targetX + camera.x >> 1;
        camera.y = targetY + camera.y >> 1;
    }

    /**
     * Runs the camera mode, applies shake and keeps the view inside the map; cutscene modes move
     * the camera through scripts instead.
     */
    private static void updateCamera() {
        if (playMode == 110 || playMode == 111) {
            return;
        }
        if (cameraMode == 0) {
            updateCameraFollow();
        } else if (cameraMode == 1) {
            updateCameraTile();
        } else if (cameraMode == 2) {
            cameraMode = 0;
            updateCameraSmooth();
            activeEntity = player;
        } else if (cameraMode == 3) {
            updateCameraSmooth();
        }
        // screen shake
        if (shakeTimer > 0) {
            // Shake alternates direction with shakeTimer / 2 pixels (<< 7); 15 gives -7.5 pixels.
            camera.x += shakeTimer % 2 == 0 ? shakeTimer << 7 : -(shakeTimer << 7);
            shakeTimer--;
            // At the fourth shake frame an active quake hurts the player, by 60 in 5 percent of
            // cases and 70 otherwise.
            if (shakeTimer == 11) {
                int roll = nextRandom(100);
                if (Actor.checkQuake()) {
                    if (roll < 5) {
                        player.hurt(60);
                    } else {
                        player.hurt(70);
                    }
                    Actor.quakeArea = null;
                }
            }
        }
        // Shifts bind looser than subtraction, so this is -((mapWidth * 16 - viewW) << 8). With
        // mapWidth 20 and viewW 240 that is -(80 << 8) = -20480. The minimum check runs last, so
        // on a map narrower than the view minX is positive and wins over the zero limit.
        int minX = -(mapWidth * 16 - viewW << 8);
        int minY = -(mapHeight * 16 - viewH << 8);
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

    /**
     * Places actor at screen (120, 139).
     */
    private static void centerCameraOn(Actor actor) {
        camera.x = -actor.x + (120 << 8);
        camera.y = -actor.y + (139 << 8);
    }

    /**
     * Sets playMode directly.
     */
    private static void setMode(int mode) {
        playMode = mode;
    }

    /**
     * Sets pendingMode directly.
     */
    private static void setPendingMode(int mode) {
        pendingMode = mode;
    }

    private static boolean isIdleState() {
        // True only with screenState 4, no forced message, and either state 2 or state 0 outside
        // the messageBoxTimer countdown. drawHud shows the corner marker in exactly these cases.
        if (screenState == 4 && !forceMessage) {
            if (playMode != 1 && playMode != 112 && playMode != 110 && playMode != 10 && playMode != 9 && playMode != 111 && playMode != 11) {
                if (playMode == 2) {
                    return true;
                }
                if (playMode == 0 && messageBoxTimer <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the pause menu over play when isIdleState allows it: sound stops and the play state is
     * pushed, so the menu draws over the scene.
     */
    private static boolean tryOpenPauseMenu() {
        if (!isIdleState()) {
            return false;
        }
        stopPlayer();
        System.gc();
        pushState();
        loadMenu(pauseMenuItems, 1);
        setState(6);
        return true;
    }

    // a complete key sequence toggles the actor flag
    private static void updateCheatMode() {
        // The window is 10 updates per step, as in the menu sequence.
        if ((pressedKeys & cheatModeKeys[cheatModeIndex]) != 0) {
            cheatModeIndex += 1;
            if (cheatModeIndex == cheatModeKeys.length) {
                Actor.cheatMode = !Actor.cheatMode;
                cheatModeIndex = 0;
            }
            cheatModeTimer = 10;
        } else {
            cheatModeTimer -= 1;
            if (cheatModeTimer <= 0) {
                cheatModeTimer = 10;
                cheatModeIndex = 0;
            }
        }
    }

    /**
     * One play update: pause check, timers, background pulse, message box hold, then the playMode
     * handler and the camera.
     */
    private static void updateCurrentMode() {
        if (currentLevel >= 0) {
            currentLevel--;
        }
        // tryOpenPauseMenu is only evaluated when key bit 65536 is set or the countdown has just reached
        // 0. If it succeeds, the rest of the frame is skipped. currentLevel stops at -1, so the
        // countdown fires at most once per arming.
        if ((pressedKeys & 65536) == 0 && currentLevel != 0 || !tryOpenPauseMenu()) {
            if (textBoxTimer > 0) {
                textBoxTimer -= 1;
                if (textBoxTimer == 0) {
                    textBoxText = null;
                }
            }
            // background pulse speeds up as the player nears the target point
            if (pulseTargetX != -1) {
                // Squared pixel distance to the pulse target; 409600 is 640 pixels squared.
                int dx = player.x - pulseTargetX >> 8;
                int dy = player.y - pulseTargetY >> 8;
                int distSq = dx * dx + dy * dy;
                int maxDist = 400 * 1024;
                int speed;
                if (distSq > maxDist) {
                    speed = 4;
                } else if (distSq == 0) {
                    speed = 8;
                } else {
                    // Speed goes from 8 at the target down to 4 at 640 pixels; halfway in squared
                    // distance (204800) gives 6.
                    speed = 8 - 4 * distSq / maxDist;
                }
                // The step keeps its current direction.
                if (pulseStep < 0) {
                    pulseStep = -speed << 16;
                } else {
                    pulseStep = speed << 16;
                }
            }
            bgColor += pulseStep;
            // bgColor bounces between pulseMin and pulseMax, reversing direction at each
            // bound.
            if (bgColor >= pulseMax) {
                bgColor = pulseMax;
                pulseStep = -pulseStep;
            }
            if (bgColor <= pulseMin) {
                bgColor = pulseMin;
                pulseStep = -pulseStep;
            }
            // While messageBoxTimer counts down, the frame ends here, so neither the state switch nor the
            // camera runs. At zero both HUD areas are redrawn.
            if (messageBoxTimer > 0) {
                messageBoxTimer--;
                if (messageBoxTimer <= 0) {
                    redrawFlags |= 6;
                }
                return;
            }
            switch (playMode) {
                case 0:
                    // The star mask cycles the item slot unless Actor.mode is 5 or 6.
                    if (Actor.mode != 5 && Actor.mode != 6 && (pressedKeys & 262144) != 0) {
                        selectedSlot = nextActiveSlot();
                        redrawFlags |= 4;
                    }
                    updateObjects();
                    updateScripts();
                    // A pending mode from the scripts applies after them; mode 2 goes through
                    // startRadioTuning.
                    if (pendingMode != -1) {
                        if (pendingMode == 2) {
                            startRadioTuning();
                        } else {
                            playMode = pendingMode;
                        }
                        pendingMode = 0;
                    }
                    updateCheatMode();
                    break;
                case 1:
                    updatePageTurn();
                    break;
                case 2:
                    updateRadioTuning();
                    updateCheatMode();
                    break;
                case 9:
                    updateFadeIn();
                    break;
                case 10:
                    updateFade();
                    break;
                // Retry and talk updates skip the camera.
                case 11:
                    updateRetryScreen();
                    return;
                case 110:
                    updateCutscene();
                    break;
                case 111:
                    resumeAfterCutscene();
                    break;
                case 112:
                    advanceTalk();
                    return;
            }
            updateCamera();
            return;
        }
    }

    /**
     * Queues a pickup banner, merging repeats of an id into a count; the queue stops growing at 19
     * entries.
     */
    private static void recordMessage(int id) {
        for (int i = 0; i < messageCount; i++) {
            if (messageQueue[i] == id) {
                messageCounts[i] += 1;
                return;
            }
        }
        if (messageCount == messageQueue.length - 1) {
            return;
        }
        messageQueue[messageCount] = id;
        messageCounts[messageCount] = 1;
        messageCount++;
    }

    /**
     * Paints the HUD: top bar (text box, hint, counters, meter), bottom item area, health bar,
     * portrait, idle marker and pickup banners.
     */
    private static void drawHud(Graphics g) {
        // Both bar bits are set on entry, so both bars are repainted on every call.
        redrawFlags |= 4 | 2;
        g.setClip(0, 0, 240, 320);
        Sprite.setGraphics(g);
        if ((redrawFlags & 2) != 0) {
            boolean hideHud = false;
            if (player.action >= 63 && player.action <= 68) {
                hideHud = true;
            }
            // hideHud also covers Actor.mode 123 and 101 and shows text 67.
            if (Actor.mode == 123 || Actor.mode == 101) {
                hideHud = true;
            }
            if (playMode != 110) {
                g.setColor(bgColor);
                g.fillRect(0, 0, 240, 27);
            }
            // The text box blinks two updates on and two off and keeps bit 2 so the top bar keeps
            // repainting.
            if (textBoxText != null) {
                if (textBoxTimer % 4 < 2) {
                    smallFont.setPalette(3);
                    smallFont.drawText(textBoxText, 3, 5, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (hintText != null && hintTextId != 88 && !hideHud && playMode == 0 && messageBoxTimer <= 0) {
                    smallFont.setPalette(0);
                    smallFont.drawText(hintText, 3, 12, Graphics.VCENTER | Graphics.LEFT);
                }
                redrawFlags &= ~2;
            }
            byte[] text;
            if (hideHud) {
                text = getText(67);
                smallFont.setPalette(0);
                smallFont.measure(text);
                smallFont.drawText(text, 105, viewY / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Room 10 shows the slot 5 count out of 3 with an icon.
            if (currentRoom == 10) {
                text = concatStringSuffix(getText(68), " " + itemCounts[5] + "/" + 3);
                smallFont.lineSpacing = 2;
                smallFont.setPalette(0);
                smallFont.drawText(text, 195, 13, Graphics.VCENTER | Graphics.RIGHT);
            }
            // Hint 88 draws text 90 and a bar filled by the tracked actor's params[3] out of 3.
            if (hintTextId == 88) {
                smallFont.measure(getText(90));
                int barX = 7 + Sprite.textWidth;
                int barWidth = 240 - barX - 6;
                smallFont.setPalette(0);
                smallFont.drawText(getText(90), 3, 12, Graphics.VCENTER | Graphics.LEFT);
                g.setColor(16777215);
                g.drawRect(barX, 10, barWidth + 1, 5);
                g.setColor(16711680);
                g.fillRect(barX + 1, 11, barWidth * Actor.tracked.params[3] / 3, 4);
                redrawFlags &= ~2;
            }
        }
        if (currentRoom == 10) {
            sprites[6].drawFrame(12, 229, 14, 0);
        }
        if ((redrawFlags & 4) != 0) {
            if (playMode != 110) {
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
                    // The item icon slides right by twice hudOffset during cutscenes; counts above
                    // 1 show as xN.
                    sprites[1].drawFrame(slotIconFrames[selectedSlot], 187 + 2 * hudOffset, 297, 0);
                    if (itemCounts[selectedSlot] > 1) {
                        String countText = "x" + Integer.toString(itemCounts[selectedSlot]);
                        smallFont.setPalette(0);
                        smallFont.drawText(countText.getBytes(), 203 + 2 * hudOffset, 287, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                // Arrows show when another slot has items.
                if ((slot = nextActiveSlot()) != -1 && slot != selectedSlot) {
                    sprites[1].drawFrame(6, 216 + hudOffset, 290, 0);
                    sprites[1].drawFrame(1, 215 + hudOffset, 302, 0);
                }
            }
            redrawFlags &= ~4;
            // Clearing the bottom area also erased the health bar, so bit 32 redraws it.
            redrawFlags |= 32;
        }
        if ((redrawFlags & 32) != 0) {
            g.setColor(-9600847);
            g.drawRect(44, 285 + hudOffset, 5, 33);
            g.setColor(-10334915);
            g.fillRect(45, 286 + hudOffset, 4, 32);
            // A health change flashes the bar white on an even tick; the next call draws the
            // normal colour and clears bit 32.
            if (Actor.health != drawnHealth && frameTick % 2 == 0) {
                drawnHealth = Actor.health;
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
                // Bar height 1 to 32 pixels; health 50 gives 16.
                int barHeight = 1 + Actor.health * 31 / 100;
                g.fillRect(45, 286 + hudOffset + 32 - barHeight, 4, barHeight);
            }
        }
        if (Actor.hurtTimer > 0) {
            sprites[3].setPalette(1);
        }
        sprites[3].drawFrame(0, 0 - hudOffset, 320, 0);
        sprites[3].setPalette(0);
        if (isIdleState()) {
            g.setColor(5219815);
            for (int i = 0; i < 6; i++) {
                g.fillRect(0 + i, 313 + i, 11 - 2 * i, 1);
            }
        }
        // When no banner is running, the oldest queued one starts and the queue shifts.
        if (messageTime == 0 && messageCount > 0) {
            if (messageCounts[0] == 1) {
                currentMessage = concatStringPrefix("+ ", getText(messageQueue[0]));
            } else {
                currentMessage = concatStringPrefix("+ " + messageCounts[0] + "x", getText(messageQueue[0]));
            }
            // A banner holds for 20 updates, then slides down one pixel per update over 10.
            messageDelay = 20;
            messageTime = 10;
            messageCount--;
            for (int i = 0; i < messageCount; i++) {
                messageQueue[i] = messageQueue[i + 1];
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
                smallFont.drawText(currentMessage, 63, 320 + hudOffset - messageTime - 15, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws particles through paintGraphics.
     */
    private static void paintParticles() {
        drawParticles();
    }

    /**
     * Paints play according to playMode; the message box goes on top in every mode.
     */
    private static void paintCurrentMode(Graphics graphics) {
        Sprite.drawMode = 0;
        // dirty from another screen forces a full repaint and a map rebuild.
        if (dirty != 0) {
            redrawFlags = -1;
        }
        if (dirty != 0) {
            mapDirty = true;
        }
        switch (playMode) {
            case 0:
                drawMapLayer(graphics);
                // The in-view marker is drawn before the scene so actors cover it; the off-screen
                // arrow comes after.
                drawObjectiveMarker(graphics, true);
                paintScene(graphics);
                paintSprites(graphics);
                drawObjectiveMarker(graphics, false);
                paintParticles();
                drawSpeechBubbles(graphics);
                drawHud(graphics);
                break;

            case 1:
                paintTextPanel(graphics);
                break;

            case 2:
                // Radio mode repaints the scene only while redrawFlags is nonzero and then clears
                // them; the overlay is drawn every frame.
                if ((redrawFlags & ~0) != 0) {
                    drawMapLayer(graphics);
                    paintScene(graphics);
                    paintSprites(graphics);
                    paintParticles();
                    redrawFlags &= 0;
                }
                paintRadioTuning(graphics);
                break;

            case 9:
                paintFadeIn(graphics);
                break;

            case 10:
                paintFadeCaption(graphics);
                break;

            case 11:
                drawHud(graphics);
                paintRetryScreen(graphics);
                break;

            case 110:
                paintCutscene(graphics);
                drawSpeechBubbles(graphics);
                // With no text showing, the HUD's top bar is not repainted over the band.
                if (currentTextId == -1) {
                    redrawFlags &= ~2;
                    drawHud(graphics);
                }
                break;

            case 111:
                paintCutsceneEnd(graphics);
                paintParticles();
                drawHud(graphics);
                break;

            case 112:
                paintTalk(graphics);
                break;

            default:
                break;
        }
        if (messageBoxTimer > 0) {
            drawMessageBox(graphics);
        }
        // The buffers are up to date after any mode.
        dirty = 0;
    }

    // Moves the 17x20 tile ring buffer to the given pixel position, redrawing only
    // the exposed columns and rows, or everything when the jump is too large.
    private static void scrollTo(int x, int y) {
        // mapDirty, set by a full redraw, skips the incremental path. The horizontal pass
        // runs before the vertical one, so a vertical redraw already uses the updated bufferTileX.
        boolean rebuild = mapDirty;
        if (!rebuild) {
            // Pixel distance from the buffer's logical left edge to the view's left edge.
            int delta = x - (bufferTileX << 4);
            if (delta < 0) {
                // Scrolling left needs ceil(-delta / 16) new columns.
                int columns = -delta + 15 >> 4;
                if (columns >= 17) {
                    rebuild = true;
                } else {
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
            // Same for rows, with 74 pixels of vertical slack (320 - 246).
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
                // Example: delta 80 needs (80 - 49) >> 4 = 1 row.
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
        // A rebuild starts at the view's tile and slot 0, clamped so the buffer stays within the
        // map; the clamped remainder goes into the slot offset.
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
        mapDirty = false;
        scrollX = x;
        scrollY = y;
    }

    /**
     * Draws a rectangle of map tiles into their ring-buffer slots, then redraws the layer-2 props
     * over the same slots, split wherever the slots wrap.
     */
    private static void redrawTiles(int column, int row, int columns, int rows) {
        if (!objectLayerByCell) {
            // Each listed entry's propListed flag is reset before the count is zeroed; zeroing the
            // count first would leave those flags set.
            for (int n = 0; n < cellCounts[2]; n++) {
                propListed[backProps[n]] = false;
            }
            cellCounts[2] = 0;
            // The list covers the 64-pixel cells over the area, 4 tiles per cell; 17 columns cover
            // (17 + 3) / 4 = 5 cells.
            fillCellList(2, column / 4, row / 4, (columns + 4 - 1) / 4, (rows + 4 - 1) / 4);
        }
        // The rectangle is cut to the tiles the buffer currently holds.
        int endColumn = column + columns;
        int endRow = row + rows;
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
            // Buffer pixel of the first tile. Example: bufferTileX 10, bufferOffsetX 3 and column
            // 12 give slot 5, x 80.
            int startX = (column + (bufferOffsetX - bufferTileX)) % 17 << 4;
            int startY = (row + (bufferOffsetY - bufferTileY)) % 20 << 4;
            // Single columns and rows take shorter loops; positions wrap at 272 and 320.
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
            // Slot range of the drawn area, in tiles.
            int left = (column + bufferOffsetX - bufferTileX) % 17;
            int right = (endColumn - 1 + bufferOffsetX - bufferTileX) % 17 + 1;
            int top = (row + bufferOffsetY - bufferTileY) % 20;
            int bottom = (endRow - 1 + bufferOffsetY - bufferTileY) % 20 + 1;
            // the redrawn area may wrap around the ring buffer's edges
            if (left < right) {
                if (top < bottom) {
                    drawPropsInRect(left, top, right - left, bottom - top);
                } else {
                    drawPropsInRect(left, top, right - left, 20 - top);
                    drawPropsInRect(left, 0, right - left, bottom);
                }
            } else if (top < bottom) {
                drawPropsInRect(left, top, 17 - left, bottom - top);
                drawPropsInRect(0, top, right, bottom - top);
            } else {
                drawPropsInRect(left, top, 17 - left, 20 - top);
                drawPropsInRect(left, 0, 17 - left, bottom);
                drawPropsInRect(0, top, right, 20 - top);
                drawPropsInRect(0, 0, right, bottom);
            }
        }
    }

    /**
     * Draws every listed layer-2 prop clipped to one buffer rectangle, shifting world pixels to
     * buffer pixels.
     */
    private static void drawPropsInRect(int left, int top, int width, int height) {
        int columnShift = bufferOffsetX - bufferTileX;
        if (left < bufferOffsetX) {
            columnShift -= 17;
        }
        int rowShift = bufferOffsetY - bufferTileY;
        if (top < bufferOffsetY) {
            rowShift -= 20;
        }
        bufferGraphics.setClip(left << 4, top << 4, width << 4, height << 4);
        int baseX = ((columnShift << 4 << 8) - 0 >> 8) + 0;
        // The -6912 (27 pixels) and +27 cancel, leaving rowShift * 16.
        int baseY = ((rowShift << 4 << 8) - 6912 >> 8) + 27;
        int count = cellCounts[2];
        for (int n = 0; n < count; n++) {
            short entry = backProps[n];
            sprites[propSheet[entry]].drawFrame(propFrame[entry], baseX + propX[entry], baseY + propY[entry], 0);
        }
    }

    /**
     * Draws one map tile into the buffer with sprite 36; cells outside the map are skipped.
     */
    private static void drawTile(int index, int x, int y) {
        if (index >= 0 && index < mapSize) {
            int tile = mapTiles[index] & 0xff;
            bufferGraphics.setClip(x, y, 16, 16);
            sprites[36].drawFrame(tile, x, y, 0);
        }
    }

    /**
     * Clamps the camera, refreshes the prop lists when the view enters another 64-pixel cell,
     * scrolls the buffer and copies it into the view.
     */
    private static void drawMapLayer(Graphics graphics) {
        // camera.x and camera.y are 8-bit fixed point and grow more negative as the view moves right
        // or down. Clearing the low byte keeps scrolling on whole pixels.
        camera.x &= ~0xff;
        camera.y &= ~0xff;
        // The camera is held within [min, 0]; with mapWidth 30 and viewW 240, minX = -((480 - 240)
        // << 8) = -61440.
        int minX = -(mapWidth * 16 - viewW << 8);
        int minY = -(mapHeight * 16 - viewH << 8);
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
        int pixelX = -(camera.x >> 8);
        int pixelY = -(camera.y >> 8);
        // Grid cell under the view's top-left corner.
        int cellX = pixelX / 64;
        int cellY = pixelY / 64;
        if (cellX != lastCellX || cellY != lastCellY) {
            lastCellX = cellX;
            lastCellY = cellY;
            // Lists 0 and 1 cover a 5 by 5 block of cells (fillCellList counts inclusively), 320
            // pixels, enough for the 240-pixel view at any alignment.
            fillCellList(0, cellX, cellY, 4, 4);
            fillCellList(1, cellX, cellY, 4, 4);
            if (objectLayerByCell) {
                for (int n = 0; n < cellCounts[2]; n++) {
                    propListed[backProps[n]] = false;
                }
                cellCounts[2] = 0;
                fillCellList(2, cellX, cellY, 4, 4);
            }
        }
        // Every actor's update() runs before the map is copied.
        for (int n = 0; n < actorCount; n++) {
            actorList[n].update();
        }
        try {
            scrollTo(pixelX, pixelY);
            drawWrapped(graphics);
        } catch (Exception e) {
            // a failed map draw is skipped for this frame
        }
        // Leaves the clip on the view for what is drawn next.
        graphics.setClip(viewX, viewY, viewW, viewH);
    }

    // Copies the ring buffer to the screen, split where the buffer wraps.
    private static void drawWrapped(Graphics graphics) {
        int wrapX = bufferOffsetX << 4;
        int wrapY = bufferOffsetY << 4;
        // Buffer pixel of the view's left edge. Example: offset 3, bufferTileX 10 and scrollX 170
        // give 58; that is neither below wrapX 48 nor at most 32, so the copy splits into 214
        // pixels from x 58 and the rest from x 0.
        int sourceX = (bufferOffsetX - bufferTileX << 4) + scrollX;
        int sourceY = (bufferOffsetY - bufferTileY << 4) + scrollY;
        if (sourceX > 272) {
            sourceX -= 272;
        }
        if (sourceY > 320) {
            sourceY -= 320;
        }
        // When the view does not cross a buffer edge in a direction, one piece covers it there.
        boolean singleColumn = sourceX < wrapX || sourceX <= 272 - viewW;
        boolean singleRow = sourceY < wrapY || sourceY <= 320 - viewH;
        if (singleColumn) {
            if (singleRow) {
                drawImageClipped(graphics, viewX, viewY, viewW, viewH, viewX - sourceX, viewY - sourceY);
            } else {
                int topHeight = 320 - sourceY;
                drawImageClipped(graphics, viewX, viewY, viewW, topHeight, viewX - sourceX, viewY - sourceY);
                drawImageClipped(graphics, viewX, viewY + topHeight, viewW, viewH - topHeight, viewX - sourceX, viewY + topHeight);
            }
        } else if (singleRow) {
            int leftWidth = 272 - sourceX;
            drawImageClipped(graphics, viewX, viewY, leftWidth, viewH, viewX - sourceX, viewY - sourceY);
            drawImageClipped(graphics, viewX + leftWidth, viewY, viewW - leftWidth, viewH, viewX + leftWidth, viewY - sourceY);
        } else {
            int leftWidth = 272 - sourceX;
            int topHeight = 320 - sourceY;
            drawImageClipped(graphics, viewX, viewY, leftWidth, topHeight, viewX - sourceX, viewY - sourceY);
            drawImageClipped(graphics, viewX + leftWidth, viewY, viewW - leftWidth, topHeight, viewX + leftWidth, viewY - sourceY);
            drawImageClipped(graphics, viewX, viewY + topHeight, leftWidth, viewH - topHeight, viewX - sourceX, viewY + topHeight);
            drawImageClipped(graphics, viewX + leftWidth, viewY + topHeight, viewW - leftWidth, viewH - topHeight, viewX + leftWidth, viewY + topHeight);
        }
    }

    /**
     * Copies backBuffer at an offset through a clip rectangle.
     */
    private static void drawImageClipped(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(backBuffer, x, y, 0);
    }

    /**
     * Draws frame 0 of the actor with this id into the map buffer at map cell 0.
     */
    public static void drawActorById(int id) {
        for (int n = 0; n < actorCount; n++) {
            if (actorList[n].id == id) {
                drawObject(actorList[n], 0, 0);
                return;
            }
        }
        for (int n = 0; n < effectCount; n++) {
            if (effectActors[n].id == id) {
                drawObject(effectActors[n], 0, 0);
                return;
            }
        }
    }

    /**
     * Converts a map cell index to pixels; with mapWidth 40, index 85 gives x 80 and y 32.
     */
    public static void drawObject(Actor sprite, int frame, int tileIndex) {
        int y = tileIndex / mapWidth << 4;
        drawObjectTiles(sprite, frame, tileIndex % mapWidth << 4, y);
    }

    /**
     * Draws an actor frame into the map buffer over the buffered tiles in view, split into up to
     * four rectangles where the buffer wraps.
     */
    private static void drawObjectTiles(Actor sprite, int frame, int x, int y) {
        int left = -(camera.x >> 8 >> 4);
        int top = -(camera.y >> 8 >> 4);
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

    /**
     * Draws the frame clipped to one buffer rectangle with the same shift as drawPropsInRect.
     */
    private static void drawObjectRegion(Actor sprite, int frame, int x, int y, int left, int top, int width, int height) {
        int columnShift = bufferOffsetX - bufferTileX;
        if (left < bufferOffsetX) {
            columnShift -= 17;
        }
        int rowShift = bufferOffsetY - bufferTileY;
        if (top < bufferOffsetY) {
            rowShift -= 20;
        }
        bufferGraphics.setClip(left << 4, top << 4, width << 4, height << 4);
        sprite.drawFrame(bufferGraphics, frame, ((columnShift << 4 << 8) - 0 >> 8) + 0 + x, ((rowShift << 4 << 8) - 6912 >> 8) + 27 + y, 0);
    }

    private static void setTextBox(byte[] text, int time) {
        textBoxText = text;
        textBoxTimer = time;
        // Sets the dirty bit with value 2, which mode 110 clears when it repaints through drawHud
        // while targetIndex is -1.
        redrawFlags |= 2;
    }

    /**
     * The box shows only while messageBoxTimer > 0, so a duration of 0 hides it; icon -1 means no icon.
     */
    private static void showMessage(byte[] text, int duration, int icon, boolean slideIn) {
        // Same fields as loadMessage, with the text given directly.
        messageText = text;
        messageBoxTimer = duration;
        messageIcon = icon;
        if (slideIn) {
            slideStep = 10;
            // Slide-in starts the text 10 * (duration / 2) pixels to the right, and drawMessageBox
            // removes 10 per frame: duration 100 starts at 500 and settles after 50 frames.
            slideX = slideStep * (duration / 2);
        } else {
            slideX = 0;
            slideStep = 0;
        }
    }

    /**
     * Shows message textId. Icon 64 prefixes text 47 and makes the message the persistent hint;
     * icon 65 prefixes text 78, clears the hint and plays track 10.
     */
    private static void loadMessage(int textId, int duration, int icon, boolean slideIn) {
        messageText = getText(textId);
        messageBoxTimer = duration;
        messageIcon = icon;
        if (slideIn) {
            slideStep = 10;
            slideX = slideStep * (duration / 2);
        } else {
            slideX = 0;
            slideStep = 0;
        }
        if (icon == 64) {
            messageText = concatStringSuffix(getText(47), "\n");
            messageText = concat(messageText, getText(textId));
            hintTextId = textId;
            hintText = getText(textId);
            redrawFlags |= 2;
            // In room 5 this also blocks the pause menu.
            if (currentRoom == 5) {
                forceMessage = true;
            }
        } else if (icon == 65) {
            if (textId == 78) {
                messageText = getText(textId);
            } else {
                messageText = concatStringSuffix(getText(78), "\n");
                messageText = concat(messageText, getText(textId));
            }
            hintText = null;
            hintTextId = -1;
            stopPlayer();
            playTrack(10);
        }
    }

    /**
     * Draws the message box centred on the view, with the icon left of the widest line, and
     * advances the slide.
     */
    private static void drawMessageBox(Graphics graphics) {
        Sprite.setGraphics(graphics);
        graphics.setColor(0);
        smallFont.lineSpacing = 4;
        int wrapWidth = 232;
        if (messageIcon != -1) {
            wrapWidth -= 16;
        }
        short[] lines = smallFont.wrapText(messageText, wrapWidth);
        int centerX = 120;
        if (messageIcon != -1) {
            centerX += 8;
        }
        // Example: 2 lines of height 12 with spacing 4 give 24 + 4 + 10 = 38 pixels.
        int boxHeight = lines[0] * Sprite.lineHeight() + (lines[0] - 1) * smallFont.lineSpacing + 10;
        int boxY = viewY + (viewH - boxHeight) / 2;
        graphics.fillRect(0, boxY, 240, boxHeight);
        smallFont.setPalette(0);
        smallFont.drawTextBlock(messageText, lines, centerX + slideX, boxY + boxHeight / 2, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        if (messageIcon != -1) {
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
            // The icon sits 16 pixels left of the widest line, moved to 10 when that would be
            // under 8.
            int iconX = centerX - widest / 2 - 16 + slideX;
            if (iconX < 8) {
                iconX = 10;
            }
            sprites[6].drawFrame(messageIcon, iconX, boxY + boxHeight / 2, 0);
        }
        slideX -= slideStep;
        if (slideX <= 0) {
            slideX = 0;
            slideStep = 0;
        }
    }

    /**
     * Phase 0 lasts 4 calls. Phase 1 holds until fadeOutWait is 0 and a key in mask 0xc020 is down.
     * Phase 2 opens the view 8 pixels per call and switches to pendingMode at 160, after 20 calls.
     */
    private static void updateFade() {
        // Fade caption phases: black screen, caption waiting for a key, then opening bands.
        switch (fadeMode) {
            case 0:
                fadeTimer++;
                if (fadeTimer >= 4) {
                    fadeMode = 1;
                    // paintFadeCaption fades the text in with alpha timer * 16, going from 240 to 0 over
                    // 15 calls.
                    flashTimer = 15;
                    return;
                }
                break;
            case 1:
                if (fadeOutWait > 0) {
                    fadeOutWait--;
                }
                if (flashTimer > 0) {
                    flashTimer--;
                }
                if (fadeOutWait == 0 && (pressedKeys & 0xc020) != 0) {
                    fadeMode = 2;
                    fadeTimer = 0;
                    return;
                }
                break;
            case 2:
                fadeTimer += 8;
                // 160 is half the 320-pixel height; paintFadeCaption's top and bottom bands are 160 -
                // fadeProgress tall, so they vanish exactly here.
                if (fadeTimer >= 160) {
                    setMode(pendingMode);
                    pendingMode = -1;
                    redrawFlags |= 6;
                }
                break;
            default:
                break;
        }
    }

    private static void updateFadeIn() {
        // overlayAlpha must stay within 0..255, because << 24 puts it in the alpha byte of
        // paintFadeIn's black overlay; at 0, mode 0 resumes.
        overlayAlpha -= 8;
        if (overlayAlpha <= 0) {
            overlayAlpha = 0;
            setMode(0);
        }
    }

    /**
     * Paints the full play frame, then a black overlay with alpha overlayAlpha; from 255 it clears
     * in 32 updates.
     */
    private static void paintFadeIn(Graphics graphics) {
        DirectGraphics directGraphics;
        drawMapLayer(graphics);
        paintScene(graphics);
        paintSprites(graphics);
        paintParticles();
        drawHud(graphics);
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.setARGBColor(overlayAlpha << 24);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Paints the fade caption according to the fade phase.
     */
    private static void paintFadeCaption(Graphics graphics) {
        byte[] text = getText(captionTextId);
        short[] lines = bigFont.wrapText(text, 236);
        switch (fadeMode) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            // The caption fades in under a black overlay with alpha flashTimer * 16.
            case 1:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                bigFont.setPalette(0);
                bigFont.drawTextBlock(graphics, text, lines, 120, 160, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                // fadeTimer is zero while the caption shows, so phase 2 starts closed.
                fadeTimer = 0;
                if (flashTimer > 0) {
                    graphics.setClip(0, 0, 240, 320);
                    DirectUtils.getDirectGraphics(graphics).setARGBColor(flashTimer * 16 << 24 | 0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                // The soft keys appear only once fadeOutWait has run out, the same condition
                // updateFade waits for.
                if (fadeOutWait <= 0) {
                    paintSoftKeys(graphics, 37, 38);
                    return;
                }
                break;
            // Play frame under two black bands that shrink toward the top and bottom edges.
            case 2: {
                drawMapLayer(graphics);
                drawObjectiveMarker(graphics, true);
                paintScene(graphics);
                paintSprites(graphics);
                paintParticles();
                drawObjectiveMarker(graphics, false);
                drawHud(graphics);
                // fadeTimer 0 gives two 160-pixel bands that cover the screen; each step of 8
                // uncovers 8 more pixels above and below the middle.
                int band = 160 - fadeTimer;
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

    private static void showTextScreen(int textId, boolean save) {
        // The current state is pushed so that updateTextScreen can return to it; dirty = -1 makes
        // paintTextScreen render the text on the next paint.
        pushState();
        // Text id and whether to save on entry.
        sceneTextId = textId;
        saveAfterScene = save;
        setState(24);
        dirty = -1;
    }

    private static void paintTextScreen(Graphics graphics) {
        // The text is rendered into backBuffer once and then copied every frame. This overwrites
        // the tile buffer, and the dirty = -1 set when the scene ends makes paintCurrentMode force
        // a full rebuild of it.
        if (dirty != 0) {
            dirty = 0;
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            short[] lines = bigFont.wrapText(getText(sceneTextId), 236);
            bigFont.setPalette(0);
            bigFont.lineSpacing = 1;
            bigFont.drawTextBlock(bufferGraphics, getText(sceneTextId), lines, 120, 160, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            // The prompt appears from step 5, when updateTextScreen marks the image dirty.
            if (stage >= 5) {
                smallFont.setPalette(0);
                smallFont.drawText(getText(41), 120, 261, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Text screen steps: save at step 1, redraw with prompt at step 5, then any key or step 61
     * returns.
     */
    private static void updateTextScreen() {
        if (stage == 1 && saveAfterScene) {
            saveAfterScene = false;
            saveOrLoadRecord(true);
        }
        if (stage < 5) {
            return;
        }
        if (stage == 5) {
            dirty = -1;
        }
        if (pressedKeys != 0 || stage > 60) {
            dirty = -1;
            popState();
        }
    }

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
        // Within 16 pixels on both axes the target always counts as hit.
        boolean isInFireLine = false;
        int xDist = Math.abs(owner.x - target.x);
        int yDist = Math.abs(owner.y - target.y);
        int radMax = radius << 8;

        if (xDist < 4096 && yDist < 4096) {
            isInFireLine = true;
        } else {
            // Otherwise the target must lie ahead in the direction, with more distance along it
            // than across (a 45-degree cone), and within radius pixels on that axis.
            switch (direction) {
                case 0:
                    if (target.y < owner.y
                            && owner.y - target.y > xDist && yDist < radMax) {
                        isInFireLine = true;
                    }

                    break;
                case 1:
                    if (target.y > owner.y
                            && target.y - owner.y > xDist && yDist < radMax) {
                        isInFireLine = true;
                    }

                    break;
                case 2:
                    if (target.x < owner.x
                            && owner.x - target.x > yDist && xDist < radMax) {
                        isInFireLine = true;
                    }

                    break;
                case 3:
                    if (target.x > owner.x
                            && target.x - owner.x > yDist && xDist < radMax) {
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

        // Squared pixel distance; 14400 is 120 squared.
        int xDiff = player.x - actor.x >> 8;
        int yDiff = player.y - actor.y >> 8;

        // farther than 120 pixels
        if (xDiff * xDiff + yDiff * yDiff > 14400) {
            return false;
        }

        // Type 6 actors other than params[0] 13 or 15, and type 8 actors up to params[0] 3 not on
        // tile type 6, threaten while they have flag 1.
        if (actor.type == 6 && actor.params[0] != 15
                && actor.params[0] != 13 && actor.hasFlag(1)) {
            return true;
        }

        if (actor.type == 8 && actor.params[0] <= 3 && actor.hasFlag(1)
                && tileTypeAt(actor.x, actor.y) != 6) {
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
        // Tile coordinates of both ends.
        int x = a.x >> 8 >> 4;
        int y = a.y >> 8 >> 4;
        int oX = b.x >> 8 >> 4;
        int oY = b.y >> 8 >> 4;
        int xDiff = Math.abs(x - oX);
        int yDiff = Math.abs(y - oY);
        int steps = xDiff > yDiff ? xDiff : yDiff;

        if (steps == 0) {
            return true;
        } else {
            // Walks steps + 1 samples, one tile-sized step along the longer axis each. Example: a
            // 3-tile gap in x and 1 in y samples 4 points.
            int xInc = (b.x - a.x) / steps;
            int yInc = (b.y - a.y) / steps;
            int screenX = a.x;
            int screenY = a.y;

            for (int i = 0; i <= steps; i++) {
                int type = tileTypeAt(screenX, screenY);

                if (stopOnWall && type == 4) {
                    return false;
                }

                // Type 3 always blocks, type 4 only when stopOnWall is set.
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
                int xDist = player.x - actor.x;
                int yDist = player.y - actor.y;

                // Candidates must be threatening, within 240 by 246 pixels and reachable by a
                // clear line.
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

        // The target index changes only when the player has a slot for the actor.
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
      // Copies map row row, dropping the trailing cells equal to the map's first byte; at least
      // one byte is kept.
      byte[] data = null;
      int startIdx = row * mapWidth;
      int terminator = mapTiles[0] & 255;

      int endIdx;

      for (endIdx = startIdx + mapWidth - 1; endIdx > startIdx
          && (mapTiles[endIdx] & 255) == terminator; endIdx--) {}

      int rowWidth = endIdx - startIdx + 1;

      if (rowWidth > 0) {
        data = new byte[rowWidth];
        System.arraycopy(mapTiles, startIdx, data, 0, rowWidth);
      }

      return data;
    }

    /** Builds the tile variants of a bank from map rows 1 to 14. */
    private static void buildVariants(int bank) {
      // Row i + 1 becomes variant i, so row 0 is not a variant.
      for (int i = 0; i < 14; i++) {
        tileVariants[bank][i] = readRow(i + 1);
      }
    }

    /**
     * Places a random tile of the given variant at a map position.
     *
     * @param index the map index of the tile.
     * @param variant the variant to pick the tile from.
     */
    private static void placeTileVariant(int index, int variant) {
      // Picks a random tile of the variant, updates the cell type from tileTypes and redraws that
      // cell.
      byte[] choices = tileVariants[currentBank][variant];
      mapTiles[index] = choices[nextRandom(choices.length)];
      // The cell's type comes from tileTypes indexed by the unsigned tile id, and only this one
      // cell is marked for redraw.
      setTileType(index, tileTypes[mapTiles[index] & 255]);
      redrawTiles(index % mapWidth, index / mapWidth, 1, 1);
    }

    /**
     * Refreshes a wall tile from its neighbouring wall tiles.
     *
     * @param index the map index of the tile.
     */
    private static void refreshWall(int index) {
      // Only type-6 cells inside the map are refreshed.
      if (index < 0 || index >= mapSize) {
        return;
      }

      if (tileTypeOf(index) != 6) {
        return;
      }

      int variant = 0;

      // The neighbour mask uses 8 for above, 4 for left, 2 for right and 1 for below. For example,
      // walls above and to the right give 10, so wallVariants needs 16 entries, one per mask.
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

      // The cell below gets a floor-side variant by mask: 9 for masks 2 and 10, 11 for 4 and 12,
      // 10 for 0, 6, 8 and 14.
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

      // Example: walls above and to the right give mask 10, wall variant wallVariants[10] = 6.
      int newVariant = wallVariants[variant];

      // A tile already from the right variant is kept, so refreshing does not re-randomise it.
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
      byte current = mapTiles[index];
      byte[] choices = tileVariants[currentBank][variant];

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
      // Paints a terrain variant on a type-6 cell and on a type-7 cell below it, then refreshes
      // walls in the 3 by 5 block around it (rows up to two away).
      if (index < 0 || index >= mapSize) {
        return;
      }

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
        // records at 36 and parseSceneScripts data at 54. For example, room 2 reads entries 20, 2,
        // 38 and 56.
        int levelEntry = currentRoom + 18;
        // Tile size is read first so mapSize is known before cellTypes is allocated.
        byte[] mapDim = readEntry(levelEntry);
        mapWidth = mapDim[0] & 255;
        mapHeight = mapDim[1] & 255;
        // A 40 by 30 map gives mapSize 1200. cellTypes is allocated at this length and mapTiles
        // is indexed up to it.
        mapSize = mapWidth * mapHeight;
        System.gc();
        mapTiles = readEntry(currentRoom + 0);
        cellTypes = new byte[mapSize];
        roomObjects = readEntry(currentRoom + 36);
        roomScript = readEntry(currentRoom + 54);
    }

    /**
     * Initializes the game level.
     */
    private static void initLevel() {
        // Sets up a loaded room: resets the key sequence and particles, parses scripts, sets cell
        // types, spawns objects and stops the background pulse.
        cheatModeIndex = 0;
        cheatModeTimer = 0;
        mapDirty = true;
        resetParticleData();
        // Scripts are parsed before spawning, since a restored checkpoint may refer to them.
        parseSceneScripts(roomScript);

        // Runs after parseSceneScripts, setting every cell's type from its tile id.
        for (int i = 0; i < mapSize; i++) {
            setTileType(i, tileTypes[mapTiles[i] & 255]);
        }

        spawnRoomObjects();
        dispatchEvent(112, -1, -1);
    }

    /**
     * Sets a cell's type in the upper four bits.
     *
     * @param index the map index of the cell.
     * @param type the type of the cell.
     */
    public static void setTileType(int index, int type) {
        // Keeps the low nibble; cell 0x35 with type 6 becomes 0x65.
        cellTypes[index] = (byte) ((cellTypes[index] & 15) | ((type & 15) << 4));
    }

    /**
     * Starts a room.
     *
     * @param newRoom the room ID to load.
     * @param x the X position to place the player.
     * @param y the Y position to place the player.
     * @param dir the direction the player is facing.
     */
    public static void enterRoom(int newRoom, int x, int y, int dir) {
        // previousRoom keeps the room being left, and stage 14 of loadRoomStep compares it with the
        // new room.
        previousRoom = currentRoom;
        boolean isNew = false;

        // newChapterIndex survives only when leaving room 5, so the title panel appears only right after
        // new progress.
        if (previousRoom != 5) {
            newChapterIndex = -1;
        }

        // Entering any room listed in chapterRooms other than 5 refills energy. bestStage only
        // grows, and newChapterIndex records which entry raised it.
        for (int i = 0; i < chapterRooms.length; i++) {
            if (chapterRooms[i] == newRoom && newRoom != 5) {
                isNew = true;

                if (bestStage < i + 1) {
                    bestStage = i + 1;
                    newChapterIndex = i;
                }

                break;
            }
        }

        if (isNew) {
            Actor.health = 100;
            drawnHealth = Actor.health;
        }

        if (currentRoom != newRoom) {
            Actor.lockOn = false;
        }

        // Runs while currentRoom still holds the room being left.
        saveOrLoadRecord(true);

        // 1000 never becomes currentRoom. It clears the state stack and goes to state 100 instead
        // of loading a room.
        if (newRoom == 1000) {
            checkpointRoom = -1;
            clearStateStack();
            setState(100);
            redrawFlags = -1;
            dirty = -1;
        } else {
            currentRoom = newRoom;
            // Entry coordinates are snapped to the 16-pixel grid and turned into 8.8; x 37 becomes
            // 32, 8192.
            entryX = x / 16 * 16 << 8;
            entryY = y / 16 * 16 << 8;
            entryDirection = dir;
            loadTip();
            setState(10);
            snapshotPending = true;
            restoreCheckpoint = false;
            placeAtEntry = true;
            redrawFlags = -1;
        }
    }

    /**
     * Reset the game to start.
     */
    private static void resetGame() {
        // Starts a fresh game in room 0 with full health and no hint.
        resetProgress();
        // A previousRoom of -1 makes stage 14 treat the next load as a new region and a new room.
        previousRoom = -1;
        currentRoom = 0;
        Actor.lockOn = false;
        Actor.health = 100;
        drawnHealth = Actor.health;
        snapshotPending = true;
        restoreCheckpoint = false;
        hintText = null;
        hintTextId = -1;
        startRoomLoad();
    }

    /**
     * Resets the camera and the view, then starts loading the room.
     */
    private static void startRoomLoad() {
        // Resets the camera, clears any message box, picks a tip and enters room loading.
        redrawFlags = -1;
        dirty = -1;
        mapDirty = true;
        activeEntity = player;
        cameraMode = 0;
        smoothOffsetX = 0;
        smoothOffsetY = 0;
        messageBoxTimer = 0;
        loadTip();
        newChapterIndex = -1;
        setState(10);
        // Here placeAtEntry is cleared, whereas enterRoom sets it.
        placeAtEntry = false;
    }

    /**
     * Switches to the given scene.
     *
     * @param scene the scene's ID to switch to.
     */
    private static void startChapter(int room) {
        // Starts a chapter at room: room 6 gives slot 2, room 17 slot 1, -1 both.
        grantSlot2 = false;
        grantSlot1 = false;

        if (room == 6 || room == -1) {
            grantSlot2 = true;
        }

        if (room == -1 || room == 17) {
            grantSlot1 = true;
        }

        hintTextId = -1;

        // Pops back to at most one saved state, then saves the current one, so leaving the game
        // leads back through the menus.
        while (stackTop >= 1) {
            popState();
        }

        pushState();
        resetProgress();
        previousRoom = -1;
        currentRoom = room;
        snapshotPending = true;
        restoreCheckpoint = false;
        Actor.health = 100;
        drawnHealth = Actor.health;
        Actor.lockOn = false;
        startRoomLoad();
        hintText = null;
        hintTextId = -1;
    }

    /** Loads a random tip for the loading screen. */
    private static void loadTip() {
      // Tip pairs sit at texts 96 + 2k and 97 + 2k for k from 0 to 12.
      int sub = nextRandom(13);
      tipText = getText(96 + 2 * sub);
      tipSubText = getText(96 + 2 * sub + 1);
    }

    /** Paints the room's loading screen. */
    private static void paintRoomLoading(Graphics g) {
      // Paints the loading screen: optional chapter panel, tip, sub-tip, text 42 and a bar over 12
      // steps; it also lifts forceMessage.
      forceMessage = false;
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);

      smallFont.setPalette(0);
      smallFont.lineSpacing = 3;
      short[] sizes;
      int y = 106;

      // The progress panel shows text 77 followed by text 70 + newChapterIndex, and moves the title text
      // from y 106 down to 160.
      if (newChapterIndex != -1) {
        byte[] panel = concat(getText(77), getText(70 + newChapterIndex));
        bigFont.setPalette(0);
        bigFont.lineSpacing = 3;
        short[] panelSizes = bigFont.wrapText(panel, 232);
        bigFont.drawTextBlock(g, panel, panelSizes, 120, 10, 0, -1, Graphics.HCENTER | Graphics.TOP);
        y = 160;
      }

      sizes = smallFont.wrapText(tipText, 232);
      int lineH = sizes[0] * (Sprite.lineHeight() + smallFont.lineSpacing);
      smallFont.drawTextBlock(g, tipText, sizes, 120, y, 0, -1, Graphics.HCENTER | Graphics.VCENTER);

      if (tipSubText != null) {
        short[] pressSizes = smallFont.wrapText(tipSubText, 232);
        smallFont.drawTextBlock(g, tipSubText, pressSizes, 236, y + lineH / 2 + 16, 0, -1, Graphics.TOP | Graphics.RIGHT);
      }

      smallFont.setPalette(0);
      smallFont.drawText(getText(42), 120, 288, Graphics.HCENTER | Graphics.VCENTER);
      // The bar counts loading steps.
      drawProgressBar(g, 304, stage, 12);
    }

    /**
     * Runs the current step of loading a scene.
     */
    private static void loadRoomStep() {
        int dif;
        int index;

        // Room loading, one step per update: sprite needs, archives, level data, caches, then
        // initLevel and the wait into play.
        switch (stage) {
            case 0:
                loadStartTime = System.currentTimeMillis();
                stopPlayer();

                // spriteNeeded marks which of the 30 sprite slots this room needs. The fixed ones are
                // set here, and stage 3 adds those asked for by the room's object records.
                for (int i = 0; i < 30; i++) {
                    spriteNeeded[i] = false;
                }

                roomHasItems = false;
                spriteNeeded[1] = true;
                spriteNeeded[0] = true;
                spriteNeeded[5] = true;
                spriteNeeded[6] = true;

                if (currentRoom != 8 && currentRoom != 9) {
                    spriteNeeded[9] = true;
                    spriteNeeded[10] = true;
                }

                spriteNeeded[3] = true;
                spriteNeeded[4] = true;
                spriteNeeded[25] = true;
                spriteNeeded[12] = true;

                if (currentRoom == 5) {
                    spriteNeeded[26] = true;
                }

                // The tile sheet and tile types are reloaded when the bank changes or the sheet
                // was freed.
                if (roomBanks[currentRoom] != currentBank
                        || sprites[36] == null) {
                    loadArchive("/d10", true);
                    sprites[36] = new Sprite();
                    sprites[36].load(readEntry(roomBanks[currentRoom] * 2), 0);
                    tileTypes = readEntry(roomBanks[currentRoom] * 2 + 1);
                    clearArchive();
                }

                break;
            case 1:
                // /d13 is opened without loading its entries, so each readEntry reopens the
                // resource.
                loadArchive("/d13", false);
                break;
            case 2:
                loadLevel();
                break;
            case 3:
                clearArchive();
                dif = 0;
                final int[] buffer2 = new int[14];

                // Each record: size, type, 6 skipped bytes, parameters, then a count of 6-byte entries.
                while (dif < roomObjects.length) {
                    int size = roomObjects[dif++] & 255;
                    int type = (short) ((roomObjects[dif++] & 255)
                            + ((roomObjects[dif++] & 255) << 8));
                    dif += 6;

                    for (int ii = 0; ii < size - 4; ii++) {
                        buffer2[ii] = (short) ((roomObjects[dif++] & 255)
                                + ((roomObjects[dif++] & 255) << 8));
                    }

                    int skip = (short) ((roomObjects[dif++] & 255)
                            + ((roomObjects[dif++] & 255) << 8)) * 6;
                    dif += skip;

                    switch (type) {
                        case 0:
                            spriteNeeded[buffer2[1]] = true;
                            break;
                        case 1:
                            spriteNeeded[buffer2[1]] = true;
                            break;
                        case 2:
                            spriteNeeded[16] = true;
                            break;
                        case 3:
                            spriteNeeded[15] = true;
                            break;
                        case 4:
                            spriteNeeded[13] = true;
                            spriteNeeded[14] = true;
                            break;
                        case 5:
                            spriteNeeded[27] = true;
                            break;
                        case 7:
                            spriteNeeded[24] = true;
                            break;
                        case 15:
                            spriteNeeded[21] = true;
                            break;
                        case 22:
                            spriteNeeded[7] = true;
                            break;
                        case 23:
                            spriteNeeded[18] = true;
                            break;
                        case 24:
                            spriteNeeded[22] = true;
                            break;
                        case 25:
                            spriteNeeded[20] = true;
                            break;
                        case 27:
                            spriteNeeded[19] = true;
                            break;
                        case 38:
                            spriteNeeded[9] = true;
                            break;
                        case 39:
                            spriteNeeded[2] = true;
                            break;
                        case 50:
                            spriteNeeded[8] = true;
                            roomHasItems = true;
                            break;
                        case 51:
                            spriteNeeded[12] = true;
                            break;
                        case 70:
                            if (buffer2[4] != 0) {
                                spriteNeeded[18] = true;
                            }

                            spriteNeeded[11] = true;
                            break;
                        default:
                            break;
                    }
                }

                // Slots the room does not use are freed; 8 and 13 are always reloaded so their
                // caches match this room.
                for (int i = 0; i < 30; i++) {
                    if (!spriteNeeded[i]) {
                        sprites[i] = null;
                    }
                }

                sprites[8] = null;
                sprites[13] = null;
                System.gc();
                break;
            case 4:
                // Each stage fills the needed empty slots of one range: /d4 for 1 to 7, /d5 for 8
                // to 12, /d6 for 13 to 17, /d7 for 18 to 22, /d9 for 23 to 29.
                loadArchive("/d4", false);

                for (index = 0; index < 7; index++) {
                    if (spriteNeeded[1 + index] && sprites[1 + index] == null) {
                        sprites[1 + index] = new Sprite();
                        sprites[1 + index].load(readEntry(index), 0);
                    }
                }

                clearArchive();
                break;
            case 5:
                loadArchive("/d5", false);

                for (int i = 0; i < 5; i++) {
                    if (spriteNeeded[8 + i] && sprites[8 + i] == null) {
                        sprites[8 + i] = new Sprite();
                        sprites[8 + i].load(readEntry(i), 0);
                    }
                }

                // /d5 stays open for the palettes of sprite 12 in the next step.
                break;
            case 6:
                if (spriteNeeded[12]) {
                    byte[][] buffer = new byte[5][];

                    for (int i = 0; i < 5; i++) {
                        buffer[i] = readEntry(5 + i);
                    }

                    if (isAllowedId(12)) {
                        sprites[12].buildCache(0, 0, -1, -1);
                    }

                    sprites[12].loadPalette(0, null);

                    for (int i = 0; i < 5; i++) {
                        sprites[12].loadPalette(i + 1, buffer[i]);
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
                    if (spriteNeeded[13 + i] && sprites[13 + i] == null) {
                        sprites[13 + i] = new Sprite();
                        sprites[13 + i].load(readEntry(i), 0);
                    }
                }

                clearArchive();
                break;
            case 8:
                loadArchive("/d7", false);

                for (int i = 0; i < 5; i++) {
                    if (spriteNeeded[18 + i] && sprites[18 + i] == null) {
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
                    if (spriteNeeded[23 + i] && sprites[23 + i] == null) {
                        sprites[23 + i] = new Sprite();
                        sprites[23 + i].load(readEntry(i), 0);
                    }
                }

                clearArchive();
                break;
            // Builds caches of the loaded sprites and releases their data; sprite 3 keeps its
            // data.
            case 11:
                for (int i = 1; i < 30; i++) {
                    if (sprites[i] != null && sprites[i].modulePixels != null
                            && isAllowedId(i)) {
                        if (i == 8) {
                            sprites[i].buildCache(0, 0, -1, -1);

                            // With items present, the modules of sprite 8's animations 6 to 14 are
                            // drawn with drawMode 3 while moduleMarks exists, before cache 1 is
                            // built.
                            if (roomHasItems) {
                                sprites[i].moduleMarks = new byte[sprites[i].numModules];
                                Sprite.drawMode = 3;

                                for (int j = 6; j <= 14; j++) {
                                    int count = sprites[i].getFrameCount(j);

                                    for (int k = 0; k < count; k++) {
                                        sprites[i].drawAnimation(j, k, 0, 0, 0);
                                    }
                                }

                                Sprite.drawMode = 0;
                                sprites[i].buildCache(1, 0, -1, -1);
                                sprites[i].moduleMarks = null;
                                System.gc();
                            }
                        } else if (i == 13) {
                            // Sprite 13 draws frames 0 and 15 in room 0, 1 and 15 in room 1, and 2
                            // to 12 elsewhere, before its cache is built.
                            sprites[i].moduleMarks = new byte[sprites[i].numModules];
                            Sprite.drawMode = 3;

                            if (currentRoom == 0) {
                                sprites[i].drawFrame(0, 0, 0, 0);
                                sprites[i].drawFrame(15, 0, 0, 0);
                            } else if (currentRoom == 1) {
                                sprites[i].drawFrame(1, 0, 0, 0);
                                sprites[i].drawFrame(15, 0, 0, 0);
                            } else {
                                for (int j = 2; j <= 12; j++) {
                                    sprites[i].drawFrame(j, 0, 0, 0);
                                }
                            }

                            Sprite.drawMode = 0;
                            sprites[i].buildCache(0, 0, -1, -1);
                            sprites[i].moduleMarks = null;
                            System.gc();
                        } else if (i == 3) {
                            continue;
                        } else {
                            for (int j = 0; j < sprites[i].paletteCount; j++) {
                                sprites[i].buildCache(j, 0, -1, -1);
                            }
                        }

                        sprites[i].release();
                    }
                }

                System.gc();
                break;
            // The tile sheet is cached once per bank change.
            case 12:
                if (roomBanks[currentRoom] != currentBank) {
                    if (isAllowedId(36)) {
                        sprites[36].buildCache(0, 0, -1, -1);
                        sprites[36].release();
                    }

                    currentBank = roomBanks[currentRoom];
                }

                System.gc();
                break;
            case 13:
                initLevel();
                break;
            case 14:
                long elapsed = System.currentTimeMillis() - loadStartTime;

                // Holds the loading screen for at least 6 seconds while pressedKeys is zero. elapsed
                // must be positive, so a clock that moves backwards ends the wait. Stepping stage
                // back makes this case run again if the caller advances stage after each call.
                if (pressedKeys == 0 && elapsed > 0 && elapsed < 6000) {
                    stage--;
                    break;
                }

                stopPlayer();

                // Music restarts only when the bank region changes. A previousRoom of -1, set by
                // resetGame and startChapter, also counts as a change.
                if (previousRoom < 0 || roomBanks[previousRoom] != roomBanks[currentRoom]) {
                    playTrack(7);
                }

                // Enters play: input locked for four updates, mode 0 and one object update.
                resetInput(4);
                setState(4);
                setMode(0);
                updateObjects();

                // A cutscene started while spawning is advanced until its band is closed.
                if (playMode == 110) {
                    // updateCutscene must raise bandStep to 16, or this loop does not end.
                    while (bandStep < 16) {
                        updateCutscene();
                    }
                } else {
                    updateScripts();
                }

                // previousRoom still holds the previous room, so this runs once per entry into a
                // different room, including after a reset to -1.
                if (currentRoom != previousRoom) {
                    // Room 0 opens with caption 122 and room 15 with a fade-in.
                    if (currentRoom == 0) {
                        pendingMode = playMode;
                        setMode(10);
                        captionTextId = 122;
                        fadeOutWait = 40;
                        fadeMode = 0;
                        fadeTimer = 0;
                    } else if (currentRoom == 15) {
                        overlayAlpha = 255;
                        setMode(9);
                    }

                    previousRoom = currentRoom;
                }

                break;
        }
    }

    /**
     * Clears the room and builds it from roomObjects: actors, effects, props, solids and zones.
     * Then it restores a checkpoint, sets tile types, builds the prop grid and places the player.
     */
    private static void spawnRoomObjects()
    {
        resetInput(4);
        viewY     = 27;
        viewH      = 246;
        Actor.backgroundImage = null;
        Actor.targetActor = null;
        hudOffset  = 0;
        updatingObjects  = false;
        speakerId  = -1;
        chaserCount   = 0;
        otherGateCount = 0;
        variant34GateCount    = 0;
        Actor.alertActive = false;
        Actor.levelTimer  = 0;
        buttonEntity = null;
        
        int[] vars     = new int[14];
        int[] records  = new int[60];
        int  offset  = 0;        
        clearActors();
        Actor.zoneCount = 0;
        
        // each record: field count, type, id, x, y, parameters, then path points (three values each)
        while(offset < roomObjects.length)
        {
            // Each record: field count, type, id, x and y as shorts, field count - 4 parameter
            // shorts, then a point count with three shorts per point. Example: field count 7 gives
            // 3 parameters.
            int namelen = roomObjects[offset++] & 0xFF;
            short type = (short)((roomObjects[offset++] & 0xFF) + ((roomObjects[offset++] & 0xFF) << 8));
            short id = (short)((roomObjects[offset++] & 0xFF) + ((roomObjects[offset++] & 0xFF) << 8));
            short x = (short)((roomObjects[offset++] & 0xFF) + ((roomObjects[offset++] & 0xFF) << 8));
            short y = (short)((roomObjects[offset++] & 0xFF) + ((roomObjects[offset++] & 0xFF) << 8));            
            int k = 0;
            while (k < namelen - 4)
            {
                vars[k] = (short)((roomObjects[offset++] & 0xFF) + ((roomObjects[offset++] & 0xFF) << 8));
                k++;
            }
            // Unused parameters are zeroed so earlier records do not leak into this one.
            while(k < 14)
                vars[k++] = 0;            
            short reclen = (short)((roomObjects[offset++] & 0xFF) + ((roomObjects[offset++] & 0xFF) << 8));

            for (int j = 0; j < reclen * 3; j++)
            {
                records[j] = (short)((roomObjects[offset++] & 0xFF) + ((roomObjects[offset++] & 0xFF) << 8));
            }           

            switch (type)
            {      
                // Props need a frame of 0 or more in vars[2]; vars[0] is the list layer and
                // vars[1] the sheet.
                case 0:
                    if (vars[2] >= 0)
                    {
                        addProp(vars[0], vars[1], vars[2], x, y);
                    }
                    break;
                case 1:
                    addSolid(x, y, id, vars);
                    break;
                // Types 2 to 5 become actors of types 50, 51, 52 and 55 on layers 6, 2, 7 and 2.
                case 2:
                    addObject(new Actor((byte)50, vars, 16, x, y, id));
                    break;
                case 3:
                    insertObject(new Actor((byte)51, vars, 15, x, y, id), (byte)2);
                    break;
                case 4:
                    insertObject(new Actor((byte)52, vars, 13, x, y, id), (byte)7);
                    break;
                case 5:
                    insertObject(new Actor((byte)55, vars, 27, x, y, id), (byte)2);
                    break;                
                case 7:
                    addObject(new Actor((byte)4, vars, 24, x, y, id));
                    break;                
                // Types 9 to 19 and 45, 48 and 49 become effects, which are outside actorList.
                case 9:
                    addEffect(new Actor((byte)41, vars, -1, x, y, id));
                    break;
                case 10:
                    addEffect(new Actor((byte)30, vars, -1, x, y, id));
                    break;
                case 11:
                    addEffect(new Actor((byte)31, vars, -1, x, y, id));
                    break;
                case 12:
                    addEffect(new Actor((byte)32, vars, -1, x, y, id));
                    break;    
                case 13:
                    Actor actor = new Actor((byte)33, vars, 6, x, y, id);
                    buttonEntity = actor;
                    addEffect(actor);
                    break;
                case 14:
                    actor = new Actor((byte)34, vars, -1, x, y, id);
                    buttonEntity = actor;
                    addEffect(actor);
                    break;
                case 15:
                    addEffect(new Actor((byte)35, vars, -1, x, y, id));
                    break;
                case 16:
                    addEffect(new Actor((byte)36, vars, -1, x, y, id));
                    break;
                case 17:
                    addEffect(new Actor((byte)37, vars, -1, x, y, id));
                    break;                
                case 18:
                    addEffect(new Actor((byte)38, vars, -1, x, y, id));
                    break;                
                case 19:
                    addEffect(new Actor((byte)39, vars, -1, x, y, id));
                    break;                                    
                // Type 20 places the existing player and centres the camera on it.
                case 20:
                    player.x = x << 8;
                    player.y = y << 8;
                    player.subType  = 0;
                    Actor.facing  = vars[0];
                    player.setAction(0);
                    player.id = id;
                    addObject(player);
                    player.syncPosition();
                    centerCameraOn(player);
                    break;                                    
                // A type-4 actor on layer 6, or 2 when vars[1] is 10; vars[0] up to 21 is its
                // subType.
                case 21:
                    actor = new Actor((byte)4, vars, 0, x, y, id);
                    if (vars[0] <= 21)
                    {
                        actor.subType = (byte)vars[0];
                    }
                    int d = 6;
                    if (vars[1] == 10) d = 2;
                    insertObject(actor, (byte)d);
                    break;
                // A path with more than one point gives behaviour 5, no points behaviour 0.
                case 22:
                    actor = new Actor((byte)5, vars, 0, x, y, id);
                    if (reclen != 0)
                    {
                        actor.setPath(reclen, records);
                        if (reclen > 1)
                        {
                            actor.setBehaviour(5);
                        }
                    }
                    else
                    {
                        actor.setBehaviour(0);
                    }
                    addObject(actor);
                    break;
                case 23:
                    actor = new Actor((byte)6, vars, 18, x, y, id);
                    chaserActors[chaserCount++] = actor;
                    addObject(actor);
                    break;
                case 24:
                    addObject(new Actor((byte)7, vars, 22, x, y, id));
                    break;
                case 25:
                    addObject(new Actor((byte)8, vars, 20, x, y, id));
                    break;
                // vars[0] 0 gives behaviour 6 on layer 2.
                case 26:
                    actor = new Actor((byte)9, vars, 10, x, y, id);
                    if (vars[0] == 0)
                    {
                        actor.setBehaviour(6);
                        insertObject(actor, (byte)2);
                    }
                    else
                    {
                        addObject(actor);
                    }
                    break;
                case 27:
                    insertObject(new Actor((byte)10, vars, 19, x, y, id), (byte)2);
                    break; 
                case 28:
                    addObject(new Actor((byte)11, vars, 6, x, y, id));
                    break;                                   
                case 38:
                    addObject(new Actor((byte)89, vars, 9, x, y, id));
                    break;
                case 39:
                    addObject(new Actor((byte)4, vars, 2, x, y, id));
                    break;
                case 45:
                    addEffect(new Actor((byte)42, vars, -1, x, y, id));
                    break;    
                case 48:
                    addEffect(new Actor((byte)44, vars, -1, x, y, id));
                    break;  
                case 49:
                    addEffect(new Actor((byte)43, vars, -1, x, y, id));
                    break;                    
                case 50:
                    addObject(new Actor((byte)70, vars, 8, x, y, id));
                    break;               
                case 51:
                    actor = new Actor((byte)80, vars, 12, x, y, id);
                    insertObject(actor, actor.layer);
                  
                    // The actor is inserted on the layer its constructor chose. vars[0] of 3 or 4
                    // routes it to variant34Gates, and anything else to otherGates.
                    if (vars[0] == 3 || vars[0] == 4)
                    {
                        variant34Gates[variant34GateCount++] = actor;
                    }
                    else
                    {
                        otherGates[otherGateCount++] = actor;
                    }                  
                    break;
                case 60:
                    Actor.zoneIds[Actor.zoneCount] = id;
                    Actor.zoneLeft[Actor.zoneCount] = x << 8;
                    Actor.zoneTop[Actor.zoneCount] = y << 8;
                    Actor.zoneRight[Actor.zoneCount] = (x + vars[0]) << 8;
                    Actor.zoneBottom[Actor.zoneCount] = (y + vars[1]) << 8;
                    Actor.zoneCount++;
                    break;
                case 61:
                    insertObject(new Actor((byte)21, vars, 6, x, y, id), (byte)7);
                    break;    
                case 70:
                    insertObject(new Actor((byte)90, vars, 11, x, y, id), (byte)2);
                    break;    
                case 82:
                    addObject(new Actor((byte)60, vars, -1, x, y, id));
                    break;  
            }
        }
        // Restores the snapshot written by saveState after the records are loaded, so saved actor
        // data overrides the defaults. Clearing placeAtEntry here stops the saved entry position
        // below from overriding the restored state.
        if (restoreCheckpoint)
        {            
            applyActorData(checkpointActors);
            unpackItems(checkpointItems);
            unpackProgress(checkpointProgress);
            placeAtEntry = false;
        }

        // Every registered object finishes loading; type 80 with params[0] 9 sets its cell's type
        // to 0.
        for (int i = 0; i < 514; i++)
        {
            Actor obj;
            if ((obj = allObjects[i]) != null)
            {
                obj.postLoad();
                if (obj.type == 80 && obj.params[0] == 9)
                {
                    setTileType(tileIndexAt(obj.x, obj.y), 0);
                }
            }
        }
        // The cell grid is built after the object set is final. The checkpointTiles tile rules are
        // applied after it.
        buildCellGrid();

        if (restoreCheckpoint)
        {
            restoreTileTypes(checkpointTiles);
        }        
        restoreCheckpoint = false;
        player.refresh();
        centerCameraOn(player);
        markActor(findObjectiveActor(currentObjective), 0, 0);
        // Chapter items are granted after any restore, on top of it.
        if (grantSlot2)
        {
            gainItem(2, false);
            grantSlot2 = false;
        }
        if (grantSlot1)
        {
            gainItem(1, false);
            grantSlot1 = false;
        }
        if (placeAtEntry)
        {
            player.x = entryX;
            player.y = entryY;
            Actor.facing = entryDirection;
            placeAtEntry = false;
            player.syncPosition();
            centerCameraOn(player);
        }
        // Saved after the player is placed, so a retry starts from here.
        if (snapshotPending)
        {
            saveState();
            snapshotPending = false;
        }
        // The camera goes back to following the player.
        activeEntity = player;
        cameraMode     = 0;
        smoothOffsetX     = 0;
        smoothOffsetY     = 0;
    }

    private static void saveState()
    {
        // Each buffer pairs with a restore call in spawnRoomObjects: A with applyActorData, B with
        // unpackItems, C with unpackProgress, and D with restoreTileTypes.
        checkpointRoom = (byte)currentRoom;
        checkpointActors = serializeActors();
        checkpointTiles   = buildMapBytes();
        checkpointItems = packItems();
        checkpointProgress = packProgress();
    }

    /**
     * Shows the retry screen with banner textId over play.
     */
    public static void showRetryScreen(int textId)
    {
        // paintRetryScreen draws bannerTextId as the text of the
        // banner.
        bannerTextId = textId;
        setState(4);
        pendingMode = -1;
        setMode(11);
        modeTimer = 0;
        dirty = -1;
        redrawFlags = -1;
    }

    /**
     * Retry update: track 8 at tick 5, then any key reloads the room from the checkpoint.
     */
    private static void updateRetryScreen()
    {
        modeTimer++;

        if (modeTimer == 5)
        {
            stopPlayer();
            playTrack(8);
        }

        // A key is taken only after the sixth tick, so a key pressed during the first ticks does
        // not skip at once. Setting restoreCheckpoint makes the next spawnRoomObjects restore from the saved
        // buffers.
        if (modeTimer > 6 && pressedKeys != 0)
        {
            restoreCheckpoint = true;
            snapshotPending = false;
            loadTip();
            newChapterIndex = -1;
            setState(10);
            redrawFlags = -1;
            dirty = -1;
        }
    }

    /**
     * Builds a blurred, blue-tinted copy of the last frame with banner textId and shows it with a
     * blinking prompt.
     */
    private static void paintRetryScreen(Graphics graphics)
    {
        justShown = false;
        int w = 240;
        int h = 320;
        int blockH = 2;

        graphics.setClip(0, 0, w, h);

        // The blurred copy is built once per dirty cycle through bufferGraphics. Later frames only
        // blit backBuffer.
        if (dirty != 0)
        {
            dirty = 0;
            bufferGraphics.setClip(0, 0, w, h);

            int[] pixels = new int[w * blockH];
            DirectGraphics srcGraphics = DirectUtils.getDirectGraphics(graphics);
            DirectGraphics dstGraphics = DirectUtils.getDirectGraphics(bufferGraphics);

            // blur each pixel with its left neighbour and tint the result blue
            for (int row = 0; row < h; row += blockH)
            {
                // The last frame is read back from the screen two rows at a time.
                srcGraphics.getPixels(pixels, 0, w, 0, row, w, blockH, 8888);
                int i = 0;

                for (int py = 0; py < blockH; py++)
                {
                    for (int px = 0; px < w; px++)
                    {
                        int px1 = pixels[i];
                        int r1 = (px1 & 0xFF0000) >> 16;
                        int g1 = (px1 & 0xFF00) >> 8;
                        int b1 = px1 & 0xFF;
                        int px2 = (px != 0) ? pixels[i - 1] : 0;            
                        int r = (r1 + ((px2 & 0xFF0000) >> 16)) / 2;
                        int g = (g1 + ((px2 & 0xFF00) >> 8)) / 2;
                        int b = (b1 + (px2 & 0xFF)) / 2;

                        // Each pixel is averaged with its left neighbour (black at the edge).
                        // Example: grey 128 gives m 128, s 128 - 31 = 97 and blue 255, so (97, 97,
                        // 255).
                        int m = (r + g + b) / 3 & 0xFF;
                        int s = m - (255 - b) / 4;

                        if (s < 0)
                            s = 0;

                        int c2 = b + m;

                        if (c2 > 255)
                        {
                            c2 = 255;
                        }

                        pixels[i] = (c2 | s << 8 | s << 16);
                        i++;
                    }
                }
                dstGraphics.drawPixels(pixels, false, 0, w, 0, row, w, blockH, 0, 8888);
            }

            // A black strip from y 135 to 185 holds the banner.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 135, 240, 50);
            Sprite.setGraphics(bufferGraphics);
            bigFont.setPalette(0);
            bigFont.drawText(getText(bannerTextId), 93, 150, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (justShown)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            bigFont.setPalette(0);
            bigFont.drawText(getText(bannerTextId), 120, 150, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }

        Sprite.setGraphics(graphics);
        smallFont.setPalette((frameTick % 8 < 4) ? 0 : 1);
        smallFont.drawText(getText(41), 105, 170, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Paints text 43, and text 41 from tick 30.
     */
    private static void paintOutro(Graphics graphics)
    {
        if (dirty != 0)
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            byte[] text = getText(43);
            short[] sizes = bigFont.wrapText(text, 240);
            bigFont.setPalette(0);
            bigFont.drawTextBlock(bufferGraphics, text, sizes, 120, 160, 0, -1, Graphics.HCENTER | Graphics.VCENTER);

            if (modeTimer >= 30)
            {
                Sprite.setGraphics(bufferGraphics);
                smallFont.setPalette(0);
                smallFont.drawText(getText(41), 105, 261, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Outro: after 30 ticks any key returns to the main menu.
     */
    private static void updateOutro()
    {
        modeTimer++;

        if (modeTimer == 30)
        {
            dirty = -1;
        }

        if (modeTimer >= 30 && pressedKeys != 0)
        {
            loadMenu(mainMenuItems, 1);
            setState(2);
        }
    }

    /**
     * Index of the registered object with objId, or -1.
     */
    public static int findObjectIndex(int objId)
    {
        for (int i = 0; i < 514; i++)
        {
            if (allObjects[i] != null && allObjects[i].id == objId)
                return i;
        }
        return -1;
    }

    /**
     * Layer 6.
     */
    public static void addObject(Actor actor)
    {
        insertObject(actor, (byte)6);
    }

    /**
     * Sets the actor's layer and inserts it after every actor with a layer no higher than type, so
     * equal layers keep insertion order. Example: layers 2, 6, 6, 7 with a new 6 put it at index
     * 3.
     */
    private static void insertObject(Actor actor, byte type)
    {
        actor.layer = type;

        // Actors created during updateObjects wait and are inserted after its loop.
        if (updatingObjects)
        {
            if (deferredCount == 112)
            {
                return;
            }
            deferredObjects[deferredCount++] = actor;
            return;
        }

        if (actorCount == 450)
        {
            return;
        }

        for (int i = 0; i < 514; i++)
        {
            if (allObjects[i] == null)
            {
                allObjects[i] = actor;
                break;
            }
        }

        int insertAt;
        for (insertAt = actorCount; insertAt > 0 && actorList[insertAt - 1].layer > type; insertAt--) {}

        for (int shift = actorCount; shift > insertAt; shift--)
        {
            actorList[shift] = actorList[shift - 1];
        }

        actorList[insertAt] = actor;
        actorCount++;

        for (int i = 0; i < actorCount; i++)
        {
            drawOrder[i] = i;
        }

        // Kinds 4 and 5 are also tracked in personActors, which is capped at 64.
        if (actor.type == 5 || actor.type == 4)
        {
            addPerson(actor);
        }
    }

    /**
     * Registers an effect; effects are updated and drawn apart from actorList.
     */
    private static void addEffect(Actor actor)
    {
        if (effectCount == 64)
        {
            return;
        }

        for (int i = 0; i < 514; i++)
        {
            if (allObjects[i] == null)
            {
                allObjects[i] = actor;
                break;
            }
        }
        effectActors[effectCount] = actor;
        effectCount++;
    }

    private static void addPerson(Actor actor)
    {
        if (personCount == 64)
        {
            return;
        }
        personActors[personCount] = actor;
        personCount++;
    }

    /**
     * Updates every actor and removes type-0 ones, updates solids, the player and effects, checks
     * escorts, then inserts deferred actors.
     */
    private static void updateObjects()
    {
        int removed = 0;
        updatingObjects = true;

        for (int i = 0; i < actorCount; i++)
        {
            Actor actor;
            // A type of 0 marks an actor for removal; applyActorData sets it too.
            if ((actor = actorList[i]) != player && actor != null)
            {
                if (actor.type == 0)
                {
                    for (int j = 0; j < 514; j++)
                    {
                        if (allObjects[j] == actor)
                        {
                            allObjects[j] = null;
                            break;
                        }
                    }
                    actorList[i] = null;
                    removed++;
                }
                else
                {
                    actor.update();
                }
            }
        }

        for (int i = 0; i < solidCount; i++)
        {
            solidActors[i].update();
        }

        // The player's previous position is kept before its update.
        player.prevX = player.x;
        player.prevY = player.y;
        player.updatePlayer();

        if (chaserCount > 1)
        {
            Actor.spreadAlert();
        }

        // Compaction slides the remaining actors down in order, so the layer sorting stays.
        if (removed > 0)
        {
            int i = 0;

            for (int j = 0; j < actorCount; j++)
            {
                if (actorList[j] == null)
                {
                    if (i <= j)
                    {
                        i = j + 1;
                    }

                    for (; i < actorCount && actorList[i] == null; i++) {}

                    if (i == actorCount)
                    {
                        break;
                    }

                    actorList[j] = actorList[i];
                    actorList[i] = null;
                }
            }
            actorCount -= removed;

            for (int j = 0; j < actorCount; j++)
            {
                drawOrder[j] = j;
            }
        }

        for (int i = 0; i < effectCount; i++)
        {
            effectActors[i].update();
        }

        // A type-4 escort in state 2 more than 480 pixels away (230400 squared) fails the level.
        for (int i = 0; i < escortCount; ++i)
        {
            if (escortStates[i] == 2 && escortActors[i].type == 4)
            {
                int dx = player.x - escortActors[i].x >> 8;
                int dy = player.y - escortActors[i].y >> 8;
                int distSq = dx * dx + dy * dy;

                if (distSq > 230400)
                {
                    showRetryScreen(51);
                    return;
                }
            }
        }
        updatingObjects = false;

        for (int i = 0; i < deferredCount; i++)
        {
            insertObject(deferredObjects[i], deferredObjects[i].layer);
        }
        deferredCount = 0;
    }
    
    /**
     * Draws effects, shadows, solids and actors in draw-key order with overlay props interleaved,
     * then front props, late effects and the target marker.
     */
    private static void paintScene(Graphics graphics)
    {
        // Draw order starts from identity each frame and is sorted by key.
        for (int i = 0; i < actorCount; i++)
        {
            drawOrder[i] = i;
        }
        for (int i = 0; i < actorCount; i++)
        {
            // Key order: layer, then y, then x, then id. Example: layer 6, y 100, x 50, id 3 give
            // (6 << 28) + (100 << 18) + (50 << 8) + 3.
            sortKeys[i] = (actorList[i].layer << 28) + (actorList[i].y >> 8 << 18) + (actorList[i].x >> 8 << 8) + (actorList[i].id & 0xFF);
        }
        sortByKey(0, actorCount - 1);

        // Effects of type 30 are drawn later, over the props.
        for (int i = 0; i < effectCount; i++)
        {
            if (effectActors[i].type != 30)
            {
                effectActors[i].draw(graphics);
            }
        }

        for (int i = 0; i < actorCount; i++)
        {
            if (actorList[i] != null && actorList[i].type == 5 && actorList[i].isVisible(1) && (actorList[i].flags & 0x40000) == 0)
            {
                actorList[i].drawShadow(graphics);
            }
        }

        for (int i = 0; i < solidCount; i++)
        {
            if (solidActors[i].layer <= 2)
            {
                solidActors[i].draw(graphics);
            }
        }

        short[] overlay        = cellLists[0];
        int overlayCount      = cellCounts[0];
        int overlayIndex      = 0;

        for (int i = 0; i < actorCount; i++)
        {
            int slot = drawOrder[i];
            Actor actor = actorList[slot];

            // Overlay props from cellLists[0] are interleaved with layer-6 actors by Y. Each
            // prop is drawn just before the first layer-6 actor whose y is not less than the
            // prop's. The list is walked once in order, so it has to be ascending by propY.
            for (; overlayIndex < overlayCount && propY[overlay[overlayIndex]] << 8 <= actor.y && actor.layer == 6; overlayIndex++)
            {
                drawProp(graphics, overlay[overlayIndex]);
            }

            if (actor.isVisible(1))
            {
                try
                {
                    actor.draw(graphics);
                }
                catch (Exception e1) {}
            }
        }

        for (; overlayIndex < overlayCount; overlayIndex++)
        {
            drawProp(graphics, overlay[overlayIndex]);
        }

        int tailCount = cellCounts[1];

        for (int i = 0; i < tailCount; i++)
        {
            drawProp(graphics, frontProps[i]);
        }

        for (int i = 0; i < effectCount; i++)
        {
            if (effectActors[i].type == 30)
            {
                effectActors[i].draw(graphics);
            }
        }

        if (Actor.targetActor != null)
        {
            int[] box = Actor.targetActor.getBounds();
            int markerX = (camera.x + Actor.targetActor.x >> 8) + viewX;
            int markerY = (camera.y + (box[1] + box[3]) / 2 >> 8) + viewY;
            int markerColor = 0xFF0000;
            // Type 5 and 6 targets colour the marker by params[1]: 100 green, above 40 orange,
            // otherwise red.
            if (Actor.targetActor.type == 6 || Actor.targetActor.type == 5)
            {
                int hp;
                if ((hp = Actor.targetActor.params[1]) == 100)
                {
                    markerColor = 0xFF00;
                }
                else if (hp > 40)
                {
                    markerColor = 0xFF8000;
                }
            }
            Actor.drawMarker(graphics, markerX, markerY, markerColor, Actor.targetMode == 6);
        }
    }

    /**
     * Draws speech bubbles and indicators of type 4 and 5 actors, then the player's bubble.
     */
    private static void drawSpeechBubbles(Graphics graphics) {
        smallFont.lineSpacing = 2;
        for (int index = 0; index < actorCount; index++) {
            Actor ap;
            if ((ap = actorList[index]) != null) {
                if (ap.type == 4) {
                    if (ap.params[7] > 0) {
                        ap.drawBubble(graphics, ap.params[6], ap.params[8], ap.params[9]);
                    } else if (ap.params[10] == 1) {
                        ap.drawIndicator(graphics, -1);
                    }
                }
                if (ap.type == 5 && ap.params[8] > 0) {
                    ap.drawBubble(graphics, ap.params[7], ap.params[9], ap.params[10]);
                }
            }
        }
        if (Actor.bubbleTimer > 0) {
            player.drawBubble(graphics, Actor.bubbleText, Actor.bubbleOffsetX, Actor.bubbleOffsetY);
        }
    }

    /**
     * Empties every actor list and prop count before a room is built.
     */
    private static void clearActors() {
        for (int index = 0; index < actorCount; index++) {
            actorList[index] = null;
        }
        for (int index = 0; index < 450; index++) {
            drawOrder[index] = index;
        }
        for (int index = 0; index < effectCount; index++) {
            effectActors[index] = null;
        }
        for (int index = 0; index < escortCount; index++) {
            escortActors[index] = null;
        }
        for (int index = 0; index < personCount; index++) {
            personActors[index] = null;
        }
        for (int index = 0; index < 514; index++) {
            allObjects[index] = null;
        }
        for (int index = 0; index < solidCount; index++) {
            solidActors[index] = null;
        }
        for (int index = 0; index < deferredCount; index++) {
            deferredObjects[index] = null;
        }
        deferredCount = 0;
        actorCount = 0;
        effectCount = 0;
        escortCount = 0;
        personCount = 0;
        propCount = 0;
        solidCount = 0;
        for (int index = 0; index < 3; index++) {
            cellCounts[index] = 0;
        }
        markerShown = false;
    }

    /**
     * Points the marker at an actor; types 30 to 38 are offset to their centre. Example: bounds 32
     * pixels wide add 16.
     */
    public static void markActor(Actor ap, int x, int y) {
        if (ap == null) {
            return;
        }
        markerShown = true;
        markerActor = ap;
        if (ap.type >= 30 && ap.type <= 38) {
            int[] elements = markerActor.getBounds();
            x += elements[2] - elements[0] >> 9;
            y += elements[3] - elements[1] >> 9;
        }
        markerOffsetX = (short) x;
        markerOffsetY = (short) y;
    }

    /**
     * Marker at a fixed world pixel.
     */
    private static void markPoint(int x, int y) {
        markerShown = true;
        markerActor = null;
        markerOffsetX = (short) x;
        markerOffsetY = (short) y;
    }

    private static void hideMarker() {
        markerShown = false;
    }

    /**
     * The marker hides when its actor goes.
     */
    public static void onActorRemoved(Actor ap) {
        if (markerActor == ap) {
            markerShown = false;
        }
    }

    /**
     * Draws the marker: an animation when it is in view (draw true), or an arrow at the view edge
     * when it is not (draw false).
     */
    private static void drawObjectiveMarker(Graphics graphics, boolean draw) {
        if (!markerShown) {
            return;
        }
        int x = (camera.x >> 8) + markerOffsetX;
        int y = (camera.y >> 8) + markerOffsetY;
        if (markerActor != null) {
            x += markerActor.x >> 8;
            y += markerActor.y >> 8;
        }
        if (x >= 8 && y >= 8 && x <= viewW - 1 - 8 && y <= viewH - 1 - 8) {
            if (!draw) {
                return;
            }
            int drawX = x + viewX;
            int drawY = y + viewY;
            if (markerActor != null && markerActor.type == 33) {
                return;
            }
            int frame = frameTick % sprites[6].getFrameCount(29);
            sprites[6].drawAnimation(graphics, 29, frame, drawX, drawY, 0);
            return;
        }
        if (draw) {
            return;
        }
        // Edge arrows use animations 21 to 28: 0 top, 1 bottom, 2 left, 3 right, 4 to 7 the
        // corners within 16 pixels.
        int direction = 0;
        if (x < 8) {
            x = 8;
            direction = 2;
        }
        if (y < 8) {
            y = 8;
            direction = 0;
        }
        if (x > viewW - 1 - 8) {
            x = viewW - 1 - 8;
            direction = 3;
        }
        if (y > viewH - 1 - 8) {
            y = viewH - 1 - 8;
            direction = 1;
        }
        if (x < 16) {
            if (y < 16) {
                direction = 4;
            } else if (y > viewH - 1 - 16) {
                direction = 6;
            }
        } else if (x > viewW - 1 - 16) {
            if (y < 16) {
                direction = 5;
            } else if (y > viewH - 1 - 16) {
                direction = 7;
            }
        }
        int drawX = x + viewX;
        int drawY = y + viewY;
        int frame = frameTick % sprites[6].getFrameCount(21 + direction);
        sprites[6].drawAnimation(graphics, 21 + direction, frame, drawX, drawY, 0);
    }

    /**
     * Quicksort of drawOrder between the indexes by sortKeys.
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

    /**
     * Adds a prop. A layer-0 frame made of exactly two modules with bit 16, whose first id is 131
     * or more, is added as the frame named by its second module.
     */
    private static void addProp(int flags, int sheet, int index, int x, int y) {
        if (propCount == 368) {
            return;
        }
        if (flags == 0 && sprites[sheet].moduleCount(index) == 2) {
            int hitSlot = sprites[sheet].moduleStart[index];
            int firstHitFlags = sprites[sheet].moduleFlags[hitSlot] & 255;
            int firstHitType = sprites[sheet].moduleIds[hitSlot] & 255;
            int secondHitSlot = sprites[sheet].moduleStart[index] + 1;
            int secondHitFlags = sprites[sheet].moduleFlags[secondHitSlot] & 255;
            int secondHitType = sprites[sheet].moduleIds[secondHitSlot] & 255;
            if ((firstHitFlags & 16) != 0 && (secondHitFlags & 16) != 0 && firstHitType >= 131) {
                addProp(0, sheet, secondHitType, x, y);
                return;
            }
        }
        propSheet[propCount] = (byte) sheet;
        propFrame[propCount] = (byte) index;
        propX[propCount] = (short) x;
        propY[propCount] = (short) y;
        propLayer[propCount] = (byte) flags;
        propCount++;
    }

    private static void addSolid(int x, int y, int attr, int[] regionData) {
        // Both the shared prop table (368) and the solid table (50) must have room, or nothing is
        // added.
        if (propCount == 368 || solidCount == 50) {
            return;
        }
        solidActors[solidCount] = new Actor((byte) 1, new int[]{regionData[2]}, regionData[1], x, y, attr);
        solidActors[solidCount].flags |= 65536;
        solidActors[solidCount].setState(regionData[3]);
        if (regionData[4] == 0) {
            solidActors[solidCount].flags |= 262144;
        }
        // Sheet -1 marks the entry as an index into solidActors rather than a sprite frame.
        propSheet[propCount] = -1;
        propFrame[propCount] = (byte) solidCount;
        propX[propCount] = (short) x;
        propY[propCount] = (short) y;
        // regionData[0] picks the draw layer and the prop layer: kind 0 gives layer 6 and flags
        // 0, kind 1 gives 7 and 1, kind 2 gives 2 and 0.
        switch (regionData[0]) {
            case 0:
                solidActors[solidCount].layer = 6;
                propLayer[propCount] = 0;
                break;
            case 1:
                solidActors[solidCount].layer = 7;
                propLayer[propCount] = 1;
                break;
            case 2:
                solidActors[solidCount].layer = 2;
                propLayer[propCount] = 0;
                break;
        }
        solidCount++;
        propCount++;
    }

    /**
     * Quicksort of indexes by (y << 16) plus unsigned x, so y decides first.
     */
    private static void sortCellEntries(int startIndex, int endIndex, short[] indexes, short[] yArray, short[] xArray) {
        int leftIndex = startIndex;
        int rightIndex = endIndex;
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

    // Buckets every prop into 64-pixel grid cells; each cell's entries are sorted by y, then x.
    private static void buildCellGrid() {
        // -1 forces drawMapLayer to refill the lists.
        lastCellX = -1;
        lastCellY = -1;
        // A 40 by 30 map (640 by 480 pixels) gives 10 by 8 cells.
        cellCols = (mapWidth * 16 + 64 - 1) / 64;
        cellRows = (mapHeight * 16 + 64 - 1) / 64;
        cellStarts = new short[cellCols * cellRows + 1];
        if (propCount == 0) {
            return;
        }
        int cellEntryIndex = 0;
        short[] cellHeads = new short[cellCols * cellRows];
        int[] bounds = new int[4];
        int linkCount = 0;
        // The first pass counts links so the second pass needs one allocation.
        for (short flags = 0; flags < propCount; flags = (short) (flags + 1)) {
            if (propSheet[flags] >= 0) {
                sprites[propSheet[flags]].getFrameBounds(bounds, propFrame[flags], propX[flags], propY[flags], 0);
            } else {
                // Actor bounds are 8.8 fixed point, so they are shifted to pixels, as in the
                // second pass.
                int[] solidBounds = solidActors[propFrame[flags]].getBounds();
                for (int i = 0; i < 4; i++) {
                    bounds[i] = solidBounds[i] >> 8;
                }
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
            if (endX >= cellCols) {
                endX = cellCols - 1;
            }
            if (endY >= cellRows) {
                endY = cellRows - 1;
            }
            if (endX < startX) {
                if (propSheet[flags] >= 0) {
                }
            } else {
                linkCount += (endX - startX + 1) * (endY - startY + 1);
            }
        }
        // Each link takes two shorts, the prop index and the next link, and position 0 is
        // reserved as the end-of-list marker, which is why writing starts at 1.
        short[] cellLinks = new short[linkCount * 2 + 100];
        short linkWriter = 1;
        long p = System.currentTimeMillis();
        int entryTotal = 0;
        for (short flags = 0; flags < propCount; flags = (short) (flags + 1)) {
            int startX;
            int startY;
            int endX;
            int endY;
            if (propSheet[flags] >= 0) {
                sprites[propSheet[flags]].getFrameBounds(bounds, propFrame[flags], propX[flags], propY[flags], 0);
                startX = bounds[0] / 64;
                startY = bounds[1] / 64;
                endX = bounds[2] / 64;
                endY = bounds[3] / 64;
            } else {
                int[] solidBounds = solidActors[propFrame[flags]].getBounds();
                startX = solidBounds[0] >> 8;
                startY = solidBounds[1] >> 8;
                endX = solidBounds[2] >> 8;
                endY = solidBounds[3] >> 8;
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
            if (endX >= cellCols) {
                endX = cellCols - 1;
            }
            if (endY >= cellRows) {
                endY = cellRows - 1;
            }
            if (endX < startX) {
                if (propSheet[flags] >= 0) {
                }
            } else {
                // Links are pushed to the front of each cell's list; the order is fixed by the
                // sort below.
                for (int yIndex = startY; yIndex <= endY; yIndex++) {
                    short cellIndex = (short) (startX + yIndex * cellCols);
                    for (int xIndex = startX; xIndex <= endX; xIndex++) {
                        cellLinks[linkWriter] = flags;
                        cellLinks[linkWriter + 1] = cellHeads[cellIndex];
                        cellHeads[cellIndex] = linkWriter;
                        linkWriter = (short) (linkWriter + 2);
                        entryTotal++;
                        cellIndex = (short) (cellIndex + 1);
                    }
                }
            }
        }

        short entryCount = 0;
        short cellIndex = 0;
        cellEntries = new short[entryTotal];
        // Lists are flattened into cellEntries cell by cell, each sorted by y then x.
        for (int yIndex = 0; yIndex < cellRows; yIndex++) {
            for (int xIndex = 0; xIndex < cellCols; xIndex++) {
                cellStarts[cellIndex] = entryCount;
                for (short link = cellHeads[cellIndex]; link != 0; link = cellLinks[link + 1]) {
                    cellEntries[entryCount++] = cellLinks[link];
                }
                sortCellEntries(cellStarts[cellIndex], entryCount - 1, cellEntries, propY, propX);
                cellIndex++;
            }
        }
        cellStarts[cellIndex] = entryCount;
        for (int i = 0; i < 3; i++) {
            cellCounts[i] = 0;
        }
        // 368 matches the propCount cap in addProp and addSolid.
        for (int i = 0; i < 368; i++) {
            propListed[i] = false;
        }
    }

    /**
     * Fills list flags with the props of that layer in the cell block starting at startX, startY;
     * countX and countY are inclusive, so 4 scans 5 cells. The list is sorted by y then x.
     */
    private static void fillCellList(int flags, int startX, int startY, int countX, int countY) {
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        // Clamps the last column to cellCols - 1; with 25 columns, startX 20 and countX 10 it
        // becomes 4, scanning columns 20 to 24.
        if (startX + countX >= cellCols) {
            countX = cellCols - startX - 1;
        }
        if (startY + countY >= cellRows) {
            countY = cellRows - startY - 1;
        }
        short[] cells = cellLists[flags];
        // Marks from this layer's previous list are cleared first; propListed keeps a prop that
        // spans several cells from being listed twice. A prop has one layer value, so clearing
        // one layer never unmarks another layer's props.
        for (int index = 0; index < cellCounts[flags]; index++) {
            propListed[cells[index]] = false;
        }
        int cellCount = 0;
        for (int yIndex = 0; yIndex <= countY; yIndex++) {
            int xIndex = startX + (startY + yIndex) * cellCols;
            for (int index = 0; index <= countX; index++) {
                short start = cellStarts[xIndex];
                short end = cellStarts[xIndex + 1];
                for (int entry = start; entry < end; entry++) {
                    short prop = cellEntries[entry];
                    if (propLayer[prop] == flags && !propListed[prop]) {
                        propListed[prop] = true;
                        cells[cellCount++] = prop;
                    }
                }
                xIndex++;
            }
        }
        cellCounts[flags] = cellCount;
        sortCellEntries(0, cellCounts[flags] - 1, cells, propY, propX);
    }

    /**
     * Draws a prop at its screen position; solid props are drawn here only above layer 2, since
     * paintScene draws the rest.
     */
    private static void drawProp(Graphics graphics, int index) {
        int drawX = (camera.x >> 8) + propX[index] + viewX;
        int drawY = (camera.y >> 8) + propY[index] + viewY;
        if (propSheet[index] >= 0) {
            sprites[propSheet[index]].drawFrame(graphics, propFrame[index], drawX, drawY, 0);
        } else {
            Actor ap;
            if ((ap = solidActors[propFrame[index]]).layer > 2) {
                ap.draw(graphics);
            }
        }
        // Sheet 8 frame 60 near the player (within 32 by 24 pixels) shows animation 1 of sprite 6
        // 48 pixels above it, switching frames every 4 ticks.
        if (propSheet[index] == 8 && propFrame[index] == 60 && Math.abs(propX[index] - (player.x >> 8)) < 32 && Math.abs(propY[index] - (player.y >> 8)) < 24) {
            int frame = frameTick / 4 % 2;
            sprites[6].drawAnimation(graphics, 1, frame, drawX, drawY - 48, 0);
        }
    }

    /**
     * Little-endian short; returns the offset after it.
     */
    public static int writeShort(byte[] data, int offset, short value) {
        data[offset++] = (byte) (value & 255);
        data[offset++] = (byte) (value >>> 8 & 255);
        return offset;
    }

    /**
     * Little-endian int; returns the offset after it.
     */
    public static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 255);
        data[offset++] = (byte) (value >>> 8 & 255);
        data[offset++] = (byte) (value >>> 16 & 255);
        data[offset++] = (byte) (value >>> 24 & 255);
        return offset;
    }

    /**
     * A 2-byte length and the bytes. Null is written as length 0, which readBytes returns as null,
     * so empty and null both read back as null.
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
     * Signed little-endian short.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset++] & 255) | ((data[offset] & 255) << 8));
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset++] & 255) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 16) | ((data[offset] & 255) << 24);
    }

    /**
     * Reads a length-prefixed array written by writeBytes; the caller advances past the length and
     * the data.
     */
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
     * seenScenes, checkpointRoom, then only when checkpointRoom is not -1 the four frame buffers,
     * each as a 2-byte length followed by its bytes. Only the first record in the store is ever
     * read or overwritten, and any exception is swallowed.
     */
    private static void saveOrLoadRecord(boolean save) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (save) {
                // The 256 covers the 128 two-byte shorts and the 1 covers checkpointRoom; each
                // buffer below adds 2 for its length prefix even when it is null.
                int size = saveBaseSize + 256 + 1;
                if (checkpointRoom != -1) {
                    size += 2;
                    if (checkpointActors != null) {
                        size += checkpointActors.length;
                    }
                    size += 2;
                    if (checkpointItems != null) {
                        size += checkpointItems.length;
                    }
                    size += 2;
                    if (checkpointProgress != null) {
                        size += checkpointProgress.length;
                    }
                    size += 2;
                    if (checkpointTiles != null) {
                        size += checkpointTiles.length;
                    }
                }
                byte[] buf = new byte[size];
                int off = 0;
                buf[off++] = 2;
                buf[off++] = (byte) bestStage;
                for (int i = 0; i < 128; i++) {
                    off = writeShort(buf, off, seenScenes[i]);
                }
                buf[off++] = checkpointRoom;
                if (checkpointRoom != -1) {
                    off = writeBytes(buf, off, checkpointActors);
                    off = writeBytes(buf, off, checkpointItems);
                    off = writeBytes(buf, off, checkpointProgress);
                    writeBytes(buf, off, checkpointTiles);
                }
                // The first record is overwritten, or created when the store is empty.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), buf, 0, buf.length);
                } else {
                    rs.addRecord(buf, 0, buf.length);
                }
            } else {
                // saveWritable ends up true when there is no record or when parsing finishes; an
                // exception partway through a record leaves it false.
                saveWritable = true;
                if (re.hasNextElement()) {
                    saveWritable = false;
                    byte[] buf = rs.getRecord(re.nextRecordId());
                    int off = 0;
                    int version = buf[off++];
                    if (version == 2) {
                        bestStage = buf[off++];
                        for (int i = 0; i < 128; i++) {
                            seenScenes[i] = readShort(buf, off);
                            off += 2;
                        }
                        checkpointRoom = buf[off++];
                        if (checkpointRoom != -1) {
                            checkpointActors = readBytes(buf, off);
                            off += 2;
                            if (checkpointActors != null) {
                                off += checkpointActors.length;
                            }
                            checkpointItems = readBytes(buf, off);
                            off += 2;
                            if (checkpointItems != null) {
                                off += checkpointItems.length;
                            }
                            checkpointProgress = readBytes(buf, off);
                            off += 2;
                            if (checkpointProgress != null) {
                                off += checkpointProgress.length;
                            }
                            checkpointTiles = readBytes(buf, off);
                        }
                    }
                    saveWritable = true;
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

    /**
     * Empties slots, returns to group 0, reloads talk entries and clears objectives.
     */
    private static void resetProgress() {
        resetSlots();
        currentGroup = 0;
        loadTalkEntries();
        clearObjectives();
    }

    /**
     * Two passes: first measuring each actor's state into a 256-byte scratch buffer, then writing
     * into an exact-size buffer. Actors come before effects; applyActorData reads each record as a
     * 2-byte id and a type byte before the state.
     */
    private static byte[] serializeActors() {
        int totalSize = 0;
        byte[] tmpBuf = new byte[256];
        for (int i = 0; i < actorCount; i++) {
            totalSize += actorList[i].writeState(tmpBuf, 0);
        }
        for (int i = 0; i < effectCount; i++) {
            totalSize += effectActors[i].writeState(tmpBuf, 0);
        }
        byte[] buf = new byte[totalSize];
        int off = 0;
        for (int i = 0; i < actorCount; i++) {
            off += actorList[i].writeState(buf, off);
        }
        for (int i = 0; i < effectCount; i++) {
            off += effectActors[i].writeState(buf, off);
        }
        return buf;
    }

    /**
     * Applies saved actor states by id. Every actor is first marked by negating its type; matching
     * actors are unmarked and read. Records without a match are read into a scratch actor to skip
     * them, and actors left marked get type 0, which updateObjects removes.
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
            offset += 2;
            byte archetype = data[offset++];
            boolean found = false;
            for (int i = 0; i < actorCount; i++) {
                if (actorList[i].id == identifier) {
                    actorList[i].type = (byte) (-actorList[i].type);
                    offset += actorList[i].readState(data, offset);
                    found = true;
                    i = actorCount;
                }
            }
            if (!found) {
                for (int i = 0; i < effectCount; i++) {
                    if (effectActors[i].id == identifier) {
                        offset += effectActors[i].readState(data, offset);
                        found = true;
                        i = effectCount;
                    }
                }
            }
            if (!found) {
                Actor sp = new Actor(archetype, new int[10], 6, 0, 0, -1);
                offset += sp.readState(data, offset);
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if (actorList[i].type < 0) {
                actorList[i].type = 0;
            }
        }
    }

    /**
     * One type per map cell.
     */
    private static byte[] buildMapBytes() {
        byte[] dat = new byte[mapSize];
        for (int i = 0; i < mapSize; i++) {
            dat[i] = (byte) tileTypeOf(i);
        }
        return dat;
    }

    /**
     * Cells now of type 6 or 7 whose saved type is 0 or 7 get terrain variant 12; all others take
     * the saved type.
     */
    private static void restoreTileTypes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            int tileType;
            if (((tileType = tileTypeOf(i)) == 6 || tileType == 7)
                    && (data[i] == 0 || data[i] == 7)) {
                placeTerrain(i, 12);
            } else {
                setTileType(i, data[i]);
            }
        }
    }


    /**
     * Selected slot, then the six counts, one byte each.
     */
    private static byte[] packItems() {
        byte[] data = new byte[7];
        int pos = 0;
        data[pos++] = (byte) selectedSlot;
        for (int i = 0; i < 6; i++) {
            data[pos++] = (byte) itemCounts[i];
        }
        return data;
    }

    /**
     * Reverse of packItems; null leaves the slots as they are.
     */
    private static void unpackItems(byte[] data) {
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
    private static byte[] packProgress() {

        // The tail needs one byte per talk entry of the current objective's group.
        int size = 0;
        int i;
        if (currentObjective >= 0) {
            byte id = objectiveIds[currentObjective];
            if (talkEntries[id] != null) {

                for (i = 0; i < 25; i++) {
                    if (talkEntries[id][i] != null) {
                        size += talkEntries[id][i].length;
                    }
                }
            }
        }

        int pos = 0;
        // The fixed part written below takes 612 bytes: 12 header bytes and 50 records of 12.
        byte[] data = new byte[627 + size];
        pos = writeShort(data, pos, (short) hintTextId);
        if (markerShown) {
            data[pos++] = 1;
        } else {
            data[pos++] = 0;
        }

        if (markerActor == null) {
            pos = writeShort(data, pos, (short) 0);
        } else {
            pos = writeShort(data, pos, markerActor.id);
        }

        pos = writeShort(data, pos, markerOffsetX);
        pos = writeShort(data, pos, markerOffsetY);

        data[pos++] = (byte) objectiveCount;
        data[pos++] = (byte) currentObjective;
        data[pos++] = (byte) currentGroup;

        // Each record is 12 bytes and must stay in the same field order as unpackProgress reads it.
        for (i = 0; i < 50; i++) {
            data[pos++] = objectiveIds[i];
            data[pos++] = kindList[i];
            data[pos++] = objectiveStates[i];
            data[pos++] = objectiveKinds[i];
            pos = writeShort(data, pos, objectiveTiles[i]);
            data[pos++] = objectiveRooms[i];
            pos = writeShort(data, pos, objectiveTargetIds[i]);
            data[pos++] = objectiveLevels[i];
            pos = writeShort(data, pos, objectiveExtras[i]);
        }

        // Tail order is objectiveIds[currentObjective], groups 0 to 24, each flag in order; unpackProgress walks the same
        // order.
        if (currentObjective >= 0) {
            byte id = objectiveIds[currentObjective];
            if (talkEntries[id] != null) {

                for (i = 0; i < 25; i++) {
                    if (talkEntries[id][i] != null) {
                        for (int j = 0; j < talkEntries[id][i].length;
                                j++) {
                            if (talkEntries[id][i][j] == -1) {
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

    /**
     * Restores what packProgress wrote: the hint (shown again with no box), marker, objective
     * tables, then the used talk entries.
     */
    private static void unpackProgress(byte[] data) {

        if (data == null) {
            return;
        }
        int pos = 0;
        hintTextId = readShort(data, pos);
        pos += 2;
        if (hintTextId == -1) {
            hintText = null;
        } else {
            // Duration -1 keeps the box hidden while the hint is restored.
            loadMessage(hintTextId, -1, 64, false);
        }
        markerShown = data[pos++] == 1;

        short markerActorId = readShort(data, pos);
        pos += 2;

        markerOffsetX = readShort(data, pos);
        pos += 2;

        markerOffsetY = readShort(data, pos);
        pos += 2;

        int index;
        // The marker actor is looked up by id among the objects just spawned.
        if ((index = findObjectIndex(markerActorId)) != -1) {
            markerActor = allObjects[index];
        } else {
            markerActor = null;
        }

        // Bytes are read signed, so a currentObjective of -1 stored by packProgress reads back as -1 and skips
        // the tail.
        objectiveCount = data[pos++];
        currentObjective = data[pos++];
        currentGroup = data[pos++];
        int i;
        for (i = 0; i < 50; i++) {
            objectiveIds[i] = data[pos++];
            kindList[i] = data[pos++];
            objectiveStates[i] = data[pos++];
            objectiveKinds[i] = data[pos++];
            objectiveTiles[i] = readShort(data, pos);
            pos += 2;
            objectiveRooms[i] = data[pos++];
            objectiveTargetIds[i] = readShort(data, pos);
            pos += 2;
            objectiveLevels[i] = data[pos++];
            objectiveExtras[i] = readShort(data, pos);
            pos += 2;
        }


        if (currentObjective >= 0) {


            // Talk entries are reloaded fresh before the saved one-shot removals are reapplied.
            loadTalkEntries();

            byte id = objectiveIds[currentObjective];
            if (talkEntries[id] != null) {
                for (i = 0; i < 25; i++) {
                    if (talkEntries[id][i] != null) {

                        for (int j = 0; j < talkEntries[id][i].length; j++) {
                            if (data[pos] == 1) {
                                talkEntries[id][i][j] = (short) -1;
                            }
                            pos++;
                        }
                    }
                }


            }
        }
    }

    /**
     * Drops every particle array.
     */
    private static void resetParticleData() {
        particleState = 0;
        particleTick = 0;
        particleX = null;
        particleY = null;
        particleTextIds = null;
        particleAge = null;
    }

    /**
     * Scatters 20 particles around the origin, one per 18-degree sector, 50 pixels out with up to
     * 15 pixels of jitter, then shuffles them so their staggered start does not go around the
     * circle in order.
     */
    public static void spawnParticles() {
        particleX = new int[21];
        particleY = new int[21];
        particleTextIds = new int[21];
        particleAge = new int[21];


        for (int i = 0, offset = 0; i < 20; i++) {
            int index = nextRandom(18) + offset;
            offset += 18;
            particleX[i] = particleOriginX + ((cos(index) * 50) / 256 << 8)
                    + ((nextRandom(30) - 15) << 8);
            particleY[i] = particleOriginY + ((sin(index) * 50) / 256 << 8)
                    + ((nextRandom(30) - 15) << 8);

        }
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

    /**
     * Draws each particle as its text, fading in and out as it rises; particle i shows while its
     * age minus i is 1 to 20. Ageing happens only in play, and the arrays are dropped once all are
     * done.
     */
    private static void drawParticles() {
        if (particleState == 0) {
            return;
        }
        int alpha, x, y;
        String s;
        byte[] text;
        Font font;
        boolean allDone = true;

        paintGraphics.setClip(viewX, viewY, viewW, viewH);

        for (int i = 0; i < 21; i++) {
            if ((particleAge[i] - i) <= 0 || (particleAge[i] - i) > 20) {
                continue;
            }
            particleState = 2;
            allDone = false;
            x = (particleX[i] + camera.x >> 8) + viewX;
            y = (particleY[i] + camera.y >> 8) + viewY;
            if (i == 20) {
                // Alpha peaks at 255 at step 10 and falls after it; step 15 gives 512 - 382 = 130.
                alpha = 255 * (particleAge[i] - i) / 10;
                if (alpha > 255) {
                    alpha = 512 - alpha;
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(paintGraphics);
                dg.setARGBColor(alpha << 24 | 0xffff);
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            } else {
                alpha = 255 * (particleAge[i] - i) / 10;
                if (alpha > 255) {
                    alpha = 512 - alpha;
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(paintGraphics);
                dg.setARGBColor(alpha << 24 | 0xffffff);
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
            paintGraphics.setFont(font);
            s = decodeUtf8(text = getText(particleTextIds[i]));
            paintGraphics.drawString(s, x, y - (particleAge[i] - i), 0);
        }
        paintGraphics.setClip(0, 0, 240, 320);
        if (screenState != 4) {
            return;
        }
        particleTick++;
        for (int i = 0; i < 21; i++) {
            // Integer division runs left to right: with particleTick at 10, particle i ages when
            // 10 > (i*20/10)*2, i.e. for i 0 to 2, so later particles start later.
            if (particleTick > i * 20 / particleTick * 2) {
                particleAge[i]++;
            }
        }
        if (allDone && particleState == 2) {
            particleTick = 0;
            particleState = 0;
            particleX = null;
            particleY = null;
            particleTextIds = null;
            particleAge = null;
        }
    }

    /**
     * A value from 0 to bound - 1.
     */
    public static final int nextRandom(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Angles wrap into 0 to 359; above 180 the entry at 360 minus the angle is read, so 270 reads
     * entry 90.
     */
    public static int sin(int angle) {
        int index;
        if ((index = angle % 360) < 0) {
            index += 360;
        }

        if (index <= 180) {
            return sinTable[index];
        }
        return sinTable[360 - index];
    }

    /**
     * Uses the sine table shifted by 90 degrees.
     */
    public static int cos(int angle) {
        return sin(90 - angle);
    }

    // Integer square root, computed one bit at a time
    public static long isqrt(long a) {
        long R = 0;
        long q = 1 << 15;
        long savedPos = 15, pos;
        do {
            pos = savedPos;
            savedPos--;
            long t = (R << 1) + q;
            if (a >= (t << (int) pos)) {
                a -= t << (int) pos;
                R += q;
            }

        } while ((q >>= 1) != 0);
        return R;
    }

    /**
     * Loads the 18 sounds as in-memory streams and their priorities; a failing entry leaves its
     * stream null.
     */
    private static void loadSounds() {
        trackPriorities = new byte[18];
        loadArchive("/snd", true);
        soundStreams = new ByteArrayInputStream[18];
        for (int i = 0, j; i < 18; i++) {
            // Each sound's priority comes from its pair in soundPriorities; ids not listed keep 0 and a
            // later duplicate wins.
            for (j = 0; j < soundPriorities.length; j += 2) {
                if (soundPriorities[j] == i) {
                    trackPriorities[i] = soundPriorities[j + 1];
                }
            }

            try {
                byte[] data = readEntry(i);
                soundStreams[i] = new ByteArrayInputStream(data);
            } catch (final Exception ex) {

            }
            System.gc();
        }
        clearArchive();
    }

    /**
     * Whether trackId started less than 22 seconds ago and has not been stopped.
     */
    private static boolean isTrackPlaying(int trackId) {
        if (musicPlayer != null && trackId == currentTrack) {
            try {
                if (System.currentTimeMillis() - lastSoundTime <= 22000
                        && lastSoundTime != -1) {
                    return true;
                }
            } catch (final Exception ex) {

            }
        }
        return false;
    }

    /**
     * Whether a player exists and has been started.
     */
    private static boolean isPlayerStarted() {
        if (musicPlayer != null) {
            try {
                // This compares references, so it is true only when playerStatus holds the same
                // interned literal.
                if (playerStatus == "started") {
                    return true;
                }
            } catch (final Exception ex) {

            }
        }
        return false;
    }

    /**
     * The started track, or -2.
     */
    private static int getCurrentTrack() {
        if (isPlayerStarted()) {
            return currentTrack;
        }
        return -2;
    }

    /**
     * Plays once.
     */
    public static void playTrack(int trackId) {
        requestTrack(trackId, 1);
    }

    private static void requestTrack(int trackId, int loops) {



        // While isNokia5300 is set only tracks 6, 8, 9 and 10 pass, and only once 1500 ms have passed
        // since idleTime.
        if (isNokia5300) {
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
        if (soundOn && trackId >= 0 && soundStreams != null) {
            if (isPlayerStarted()) {
                if (trackId == currentTrack) {
                    return;
                }
                // A lower priority value keeps the current track playing
                if (currentTrack >= 0 && trackPriorities[currentTrack] <= trackPriorities[trackId]) {
                    return;
                }
            }
            // Only the request is recorded here; restartRequested is set when the same track is asked
            // for again while a player exists.
            if (isNokia5300 || trackId != currentTrack || musicPlayer == null) {
                restartRequested = false;
            } else {
                restartRequested = true;
            }
            trackLoops = loops;
            currentTrack = trackId;
            trackPending = true;
        }
    }

    /**
     * Closes the player once sound control is allowed; lastSoundTime -1 makes isTrackPlaying
     * false.
     */
    public static void stopPlayer() {
        lastSoundTime = -1;
        if (!idleRequested || musicPlayer == null) {
            return;
        }
        try {
            if (isNokia5300) {
                Thread.sleep(500);
                Thread.yield();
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
            musicPlayer = null;
        } catch (final Exception e) {

        }
    }

    // Serves the request that requestTrack recorded: the old player is closed as stopPlayer does,
    // and the requested sound plays from the start of its stream. Requests wait, like stopPlayer,
    // until idleRequested allows sound to stop and start, and none is served while sound is off.
    private static void startRequestedTrack() {
        // Opens a player on the requested stream, with the type picked from its first byte.
        if (!trackPending || !idleRequested || !soundOn) {
            return;
        }
        trackPending = false;
        stopPlayer();
        try {
            ByteArrayInputStream stream = soundStreams[currentTrack];
            stream.reset();
            // A standard MIDI file starts with "MThd", an AMR file with "#!AMR"; other data is a
            // tone sequence.
            int first = stream.read();
            stream.reset();
            musicPlayer = Manager.createPlayer(stream, mimeTypes[first == 'M' ? 2 : first == '#' ? 1 : 0]);
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(trackLoops);
            musicPlayer.start();
            playerStatus = "started";
            lastSoundTime = System.currentTimeMillis();
        } catch (final Exception e) {
            // Without an audio device the player fails; the game goes on silent.
        }
    }

    /**
     * Clears all key state and ignores presses for lockCount updates.
     */
    public static void resetInput(int lockCount) {
        keyLockCount = lockCount;
        heldKeys = 0;
        pressedKeys = 0;
        keysPrevious = 0;
        pendingPresses = 0;
        pendingReleases = 0;
        keyHead = 0;
        keyBufferCount = 0;
        doubleTapTimer = -1;
        doubleTap = false;
    }

    /**
     * Runs on the event thread; presses are collected until the next updateInput.
     */
    public final void keyPressed(int keyCode) {
        if (keyLockCount > 0) {
            return;
        }
        final int mask = keyToMask(keyCode);
        pendingPresses |= mask;
        // keyBuffer is a 32-entry ring; keyBufferCount caps at 32, after which the oldest entries are
        // overwritten.
        keyBuffer[keyHead] = mask;
        keyHead = keyHead + 1 & 31;
        if (keyBufferCount < 32) {
            keyBufferCount++;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (keyLockCount > 0) {
            return;
        }
        pendingPresses |= keyToMask(keyCode);
    }

    /**
     * Releases are taken even while input is locked, so no key stays stuck down.
     */
    public final void keyReleased(int keyCode) {
        pendingReleases |= keyToMask(keyCode);
        keyRepeatCount = 0;
    }

    // Maps a key code to its bit in the key masks
    private static int keyToMask(int keyCode) {
        // Negative codes other than -8 and -11 are folded to positive, so a code and its negation
        // map to the same bit; unknown codes give 0.
        if (keyCode < 0 && keyCode != -8 && keyCode != -11) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            // The digit keys 0 to 9 take bits 0 to 9.
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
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
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case -8:
                return 8388608;
            case -11:
                return 4194304;
        }
        return 0;
    }

    /**
     * Turns collected events into held and newly pressed keys, once per frame.
     */
    private static void updateInput() {
        if (keyLockCount > 0) {
            keyLockCount--;
        }
        heldKeys &= ~pendingReleases;
        heldKeys |= pendingPresses;
        // A release that came in the same frame as its press is kept for the next frame, so a
        // quick tap counts as pressed for one frame.
        pendingReleases &= pendingPresses;
        pendingPresses = 0;
        // pressedKeys holds only keys that went down since the previous update, not keys still held.
        pressedKeys = heldKeys & ~keysPrevious;
        keysPrevious = heldKeys;
        if (heldKeys != 0) {
            keyRepeatCount++;
        }
        // After a fresh press, doubleTapTimer gives a window of five updates; pressing the same key set
        // again inside it sets doubleTap until the window runs out.
        if (doubleTapTimer >= 0) {
            doubleTapTimer--;
            if (pressedKeys == doubleTapKeys) {
                doubleTap = true;
                return;
            }
        } else {
            doubleTap = false;
            if (pressedKeys != 0) {
                doubleTapTimer = 4;
                doubleTapKeys = pressedKeys;
            }
        }
    }

    /**
     * Stores a text segment with its end offsets, read from indexData or found by scanning.
     */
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
        // Example: "AB\0C\0" gives end offsets 3 and 5, so text 0 is "AB" and text 1 is "C".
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
                segmentIndex[index][count++] = (short) (j + 1);
            }
        }
    }

    /**
     * Joins two arrays; null counts as empty.
     */
    private static byte[] concat(byte[] a, byte[] b) {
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

    /**
     * Decodes as UTF-8, cuts characters from to to inclusive and encodes the result; "hello" from
     * 0 to 2 gives "hel".
     */
    private static byte[] utf8Slice(byte[] data, int from, int to) {
        String str = "";

        if (from < 0) {
            from = 0;
        }

        try {
            str = new String(data, "utf-8");
        } catch (Exception err) {
            err.printStackTrace();
        }

        char[] chars = str.toCharArray();
        if (to >= chars.length) {
            to = chars.length - 1;
        }
        String slice = new String(chars, from, to - from + 1);

        try {
            return slice.getBytes("utf-8");
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new byte[to - from + 1];
    }

    /**
     * Text index of segment 0. A missing segment or id gives a single space and an empty text
     * gives null; callers such as loadPageRows rely on that null.
     */
    public static byte[] getText(int index) {
        if (segments[0] == null || index < 0 || index >= segmentIndex[0].length) {
            byte[] space = new byte[1];
            space[0] = ' ';
            return space;
        }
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
     * UTF-8 decode, empty on failure.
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
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(name));

            System.gc();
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
                for (int i = 0, size; i < archiveCount - 1; i++) {
                    if ((size = archiveOffsets[i + 1] - archiveOffsets[i]) > 0) {
                        archiveEntries[i] = new byte[size];
                        stream.readFully(archiveEntries[i]);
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
        if (index < 0 || index >= archiveCount - 1) {
            return null;
        }
        byte[] data = null;
        int size;
        if ((size = archiveOffsets[index + 1] - archiveOffsets[index]) == 0) {
            return null;
        }

        if (archiveEntries != null) {
            data = archiveEntries[index];
        } else {
            try {
                DataInputStream stream = null;
                stream = new DataInputStream("a".getClass().getResourceAsStream(archiveName));
                stream.skip(2 + 4 * archiveCount + archiveOffsets[index]);
                data = new byte[size];
                stream.readFully(data);
                stream.close();
            } catch (Exception e) {

            }
            System.gc();
        }
        return data;
    }
}
