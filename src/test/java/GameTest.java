/*
 * Plays one game from the main menu using key presses and reflective reads of GameCanvas fields.
 * The methods run in name order, so the two a-tests start a new game and enter room 0. The b-
 * through d-tests each begin from play in that room, and the e-test quits and starts room 0
 * loading again. Every piece of state passes between tests through the single emulator and its
 * static fields, so renaming a test changes the order the others depend on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// New game, the room loading screen and the pause menu, played with keys from the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Answers the sound question with the right soft key (sound off) and waits for the idle main
     * menu that the first test reads.
     */
    @BeforeClass
    public static void mainMenu() {
        Emulator.toMainMenu(false);
    }

    /**
     * Waits for screen state 4 and then for the game's isIdleState to return true; waitFor counts
     * a call that throws as false, so polling continues for up to 30 s.
     */
    static void waitPlay() {
        Emulator.waitState(4);
        Emulator.waitFor("play", () -> (Boolean) Emulator.call("isIdleState"), 30000);
    }

    /**
     * Opens the pause menu from play with the left soft key. waitMenu compares currentMenu with
     * pauseMenuItems by identity and also waits out selectDelay, so a following choose starts on
     * the idle pause menu.
     */
    static void pauseMenu() {
        waitPlay();
        Emulator.press(LEFT_SOFT);
        Emulator.waitState(6);
        Emulator.waitMenu(Emulator.get("pauseMenuItems"));
    }

    // Leaves the story text that opens room 0 with the key it asks for.
    static void skipStoryText() {
        // Waits until the room is in state 4 with playMode 10 and fadeOutWait counted down to 0,
        // then sends the right soft key.
        Emulator.waitFor("story text", () -> Emulator.getInt("screenState") == 4 && Emulator.getInt("playMode") == 10
                && Emulator.getInt("fadeOutWait") == 0, 30000);
        Emulator.press(RIGHT_SOFT);
    }

    @Test
    public void aNewGameLoadsTheFirstRoomAfterItsLoadingScreen() {
        // Memory RMS starts with no save, so checkpointRoom is -1 until the new game (opcode 1)
        // takes its checkpoint on entering room 0.
        Emulator.waitMenu(Emulator.get("mainMenuItems"));
        assertEquals(-1, Emulator.getInt("checkpointRoom"));
        Emulator.choose(1);
        Emulator.waitState(10);
        assertEquals(0, Emulator.getInt("currentRoom"));
        Emulator.loadRoom();
        skipStoryText();
        waitPlay();
        assertEquals("checkpoint taken on entry", 0, Emulator.getInt("checkpointRoom"));
    }

    @Test
    public void aSolidsAreLinkedInEveryCellTheyCover() {
        // Holding the GameCanvas class monitor keeps the game loop out while the counts and the
        // cell grid are rebuilt in the running room.
        waitPlay();
        // Each solid shows the 200x83 title band (sprites[33]) from the room's top-left corner: 4 x 2 cells.
        synchronized (Emulator.cls("GameCanvas")) {
            // Zeroing both counts leaves the eight solids as the only entries, which the exact
            // total checked below depends on.
            Emulator.set("propCount", 0);
            Emulator.set("solidCount", 0);
            for (int i = 0; i < 8; i++)
                Emulator.call("addSolid", 100, 0, 100 + i, new int[] {0, 33, 0, 0, 0});
            Emulator.call("buildCellGrid");
        }
        short[] starts = (short[]) Emulator.get("cellStarts");
        // The last cellStarts entry is the total number of links: 8 solids times 4 x 2 = 8 cells
        // each gives 64.
        assertEquals(8 * 8, starts[starts.length - 1]);
    }

    @Test
    public void bPauseMenuResumesAndOpensHelp() {
        // Opcode 9 opens help (state 23), and its right soft key returns to the pause menu (state
        // 6). Opcode 20 then resumes play with playMode 0.
        pauseMenu();
        Emulator.choose(9);
        Emulator.waitState(23);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitState(6);
        Emulator.choose(20);
        Emulator.waitState(4);
        assertEquals(0, Emulator.getInt("playMode"));
    }

    @Test
    public void bInGameKeySequenceTogglesTheActorFlag() {
        // Typing * 7 9 3 1 * in play flips Actor.cheatMode, and typing it again flips it back.
        // press waits a few frames after each key, so the game reads the keys one at a time.
        waitPlay();
        boolean before = (Boolean) Emulator.getOf("Actor", "cheatMode");
        for (int k : new int[] {'*', '7', '9', '3', '1', '*'})
            Emulator.press(k);
        assertEquals(!before, Emulator.getOf("Actor", "cheatMode"));
        for (int k : new int[] {'*', '7', '9', '3', '1', '*'})
            Emulator.press(k);
        assertEquals(before, Emulator.getOf("Actor", "cheatMode"));
    }

    @Test
    public void cHiddenCanvasPausesAndOpensThePauseMenuOnReturn() throws Exception {
        // Making a Form current hides the canvas. The game then sets suspended, and frameTick must
        // not move during the 300 ms sleep.
        waitPlay();
        final Display display = Emulator.display().getDisplay();
        final Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Emulator.waitFor("justShown", () -> (Boolean) Emulator.get("suspended"), 5000);
        int tick = Emulator.getInt("frameTick");
        Thread.sleep(300);
        assertEquals("the loop is frozen", tick, Emulator.getInt("frameTick"));
        // Showing the canvas again lands on the pause menu (state 6) rather than on play; opcode
        // 20 resumes.
        display.setCurrent(canvas);
        Emulator.waitState(6);
        Emulator.choose(20);
        Emulator.waitState(4);
    }

    @Test
    public void cPausedMidletStartedAgainOpensThePauseMenu() throws Exception {
        // Covers the same freeze through the MIDlet life cycle: pauseApp stops frameTick, and
        // startApp brings up the pause menu.
        waitPlay();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        int tick = Emulator.getInt("frameTick");
        Thread.sleep(300);
        assertEquals("the loop is frozen", tick, Emulator.getInt("frameTick"));
        midlet.startApp();
        Emulator.waitState(6);
        Emulator.choose(20);
        Emulator.waitState(4);
    }

    @Test
    public void dRestartFromCheckpointAsksThenReloadsTheRoom() {
        // Opcode 30 asks first (state 5). The right soft key answers no and returns to the pause
        // menu; the left soft key answers yes and reloads the room through state 10 with
        // restoreCheckpoint set.
        pauseMenu();
        Emulator.choose(30);
        Emulator.waitState(5);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitState(6);
        Emulator.choose(30);
        Emulator.waitState(5);
        Emulator.press(LEFT_SOFT);
        Emulator.waitState(10);
        assertTrue("restores the checkpoint", (Boolean) Emulator.get("restoreCheckpoint"));
        waitPlay();
        assertEquals(0, Emulator.getInt("currentRoom"));
    }

    @Test
    public void eQuitToMainMenuThenNewGameAsksBeforeOverwritingTheSave() {
        // Quitting with opcode 0 and yes keeps the room 0 checkpoint, so the main menu now offers
        // Continue (opcode 2) with the cursor on it.
        pauseMenu();
        Emulator.choose(0);
        Emulator.waitState(5);
        Emulator.press(LEFT_SOFT);
        Emulator.waitState(2);
        Emulator.waitMenu(Emulator.get("mainMenuItems"));
        assertEquals("Continue is offered and the cursor starts on it", 2, Emulator.item());
        // UP moves the cursor from Continue to New game, so choose(1) finds it already under the
        // cursor and only presses FIRE.
        Emulator.press(-1);
        Emulator.choose(1);
        // With a save present, New game asks first. No (right soft) keeps checkpointRoom at 0; yes
        // (left soft) starts room 0 through state 10 without restoring the checkpoint.
        Emulator.waitState(5);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitState(2);
        assertEquals(0, Emulator.getInt("checkpointRoom"));
        Emulator.choose(1);
        Emulator.waitState(5);
        Emulator.press(LEFT_SOFT);
        Emulator.waitState(10);
        assertFalse("a new game does not restore", (Boolean) Emulator.get("restoreCheckpoint"));
        assertEquals(0, Emulator.getInt("currentRoom"));
    }
}
