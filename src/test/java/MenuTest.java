/*
 * Checks main menu behaviour by pressing keys in the emulator and reading GameCanvas fields. Each
 * test expects the idle main menu and leaves it there again. progress writes the chapter and save
 * fields directly, then walks through Options and back so that the main menu is rebuilt from them.
 * A menu entry is an int whose low 16 bits hold the opcode and whose 0x20000 bit marks the item
 * hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The main menu's items, each reached with keys from the main menu and left back on it.
public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Answers the sound question with sound off (right soft key) and waits for the main menu.
     */
    @BeforeClass
    public static void mainMenu() {
        Emulator.toMainMenu(false);
    }

    // Sets the progress a test starts from and reloads the main menu (through Options and Back) so
    // that its items follow it.
    static void progress(int chapters, int savedRoom) {
        // Sets the fields only while the main menu is idle. Opcode 3 opens Options, and the right
        // soft key returns to a freshly built main menu.
        Emulator.waitMenu(Emulator.get("mainMenuItems"));
        Emulator.set("bestStage", chapters);
        Emulator.set("checkpointRoom", savedRoom);
        Emulator.choose(3);
        Emulator.waitMenu(Emulator.get("optionsMenuItems"));
        Emulator.press(RIGHT_SOFT);
        Emulator.waitMenu(Emulator.get("mainMenuItems"));
    }

    /**
     * Sends the keys in order; press waits a few frames after each one, so the game reads a
     * sequence key by key.
     */
    static void typeKeys(int... keys) {
        for (int k : keys)
            Emulator.press(k);
    }

    @Test
    public void menuKeysMoveWithWrapAndSkipHiddenAndGreyedItems() {
        // progress(1, -1) means one chapter reached and no save.
        progress(1, -1);
        // No save: Continue (2) is hidden and Chapters (69) greyed; Back left the cursor on Options.
        assertEquals(3, Emulator.item());
        // UP from Options (3) reaches New game (1); UP again wraps to the last item, opcode 5;
        // DOWN from there wraps back to New game, and DOWN again returns to Options.
        Emulator.press(UP);
        assertEquals(1, Emulator.item());
        Emulator.press(UP);
        assertEquals("wraps to the last item", 5, Emulator.item());
        Emulator.press(DOWN);
        assertEquals(1, Emulator.item());
        Emulator.press(DOWN);
        assertEquals(3, Emulator.item());
    }

    @Test
    public void helpPagesFlipWithWrapAndBackReturns() {
        // Opcode 9 opens the help pages (infoMode 0). With nine pages, LEFT on page 0 wraps to
        // page 8 and RIGHT on page 8 wraps to page 0; each page change is polled for up to 5 s.
        Emulator.choose(9);
        Emulator.waitState(23);
        assertEquals(0, Emulator.getInt("infoMode"));
        int pages = Emulator.getInt("pageCount");
        assertEquals(9, pages);
        Emulator.press(LEFT);
        Emulator.waitFor("last page", () -> Emulator.getInt("infoPage") == 8, 5000);
        Emulator.press(RIGHT);
        Emulator.waitFor("wraps to the first page", () -> Emulator.getInt("infoPage") == 0, 5000);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitState(2);
    }

    @Test
    public void aboutPagesShowTheMidletVersion() {
        // Opcode 4 shows the about pages (infoMode 1). versionText must be 1.0.0, and the about
        // text must split into more than one page.
        Emulator.choose(4);
        Emulator.waitState(23);
        assertEquals(1, Emulator.getInt("infoMode"));
        assertEquals("1.0.0", Emulator.get("versionText"));
        assertTrue("about text splits into pages at '*'", Emulator.getInt("pageCount") > 1);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitState(2);
    }

    @Test
    public void menuKeySequenceUnlocksChaptersAndChapterSelectStartsTheRoom() {
        // Typing * 1 3 9 7 * on the main menu raises bestStage to 10. This makes Chapters (69)
        // selectable and clears the hidden bit of levelMenuItems entries 1 to 7.
        progress(1, -1);
        // * 1 3 9 7 *
        typeKeys('*', '1', '3', '9', '7', '*');
        Emulator.waitFor("all chapters unlocked", () -> Emulator.getInt("bestStage") == 10, 5000);
        Emulator.choose(69);
        Emulator.waitMenu(Emulator.get("levelMenuItems"));
        int[] menu = (int[]) Emulator.get("currentMenu");
        for (int i = 1; i <= 7; i++)
            assertEquals("chapter shown", 0, menu[i] & 0x20000);
        // The third chapter is room 4.
        Emulator.choose(72);
        Emulator.waitState(10);
        // Opcode 72 loads room 4 through state 10. The test then returns to the main menu through
        // pause, opcode 0 and yes.
        assertEquals(4, Emulator.getInt("currentRoom"));
        Emulator.waitState(4);
        // Back to the main menu through the pause menu's "main menu" item and its yes.
        Emulator.waitFor("idle in the room", () -> (Boolean) Emulator.call("isIdleState"), 20000);
        Emulator.press(LEFT_SOFT);
        Emulator.waitState(6);
        Emulator.choose(0);
        Emulator.waitState(5);
        Emulator.press(LEFT_SOFT);
        Emulator.waitState(2);
    }

    @Test
    public void lockedChaptersAreHidden() {
        // With bestStage 2, the entry at index 2 is shown and the entry at index 3 carries the
        // hidden bit. The right soft key leaves the chapter list for the main menu.
        progress(2, -1);
        Emulator.choose(69);
        Emulator.waitMenu(Emulator.get("levelMenuItems"));
        int[] menu = (int[]) Emulator.get("currentMenu");
        assertEquals(0, menu[2] & 0x20000);
        assertTrue("chapter 3 hidden", (menu[3] & 0x20000) != 0);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitState(2);
    }

    @Test
    public void resetProgressAsksThenClearsChaptersAndSave() {
        // Starts from bestStage 5 and a save in room 3; opcode 8 in Options asks before resetting.
        progress(5, 3);
        Emulator.choose(3);
        Emulator.waitMenu(Emulator.get("optionsMenuItems"));
        Emulator.choose(8);
        Emulator.waitState(5);
        // Right soft key: no, back to the options.
        Emulator.press(RIGHT_SOFT);
        Emulator.waitMenu(Emulator.get("optionsMenuItems"));
        assertEquals(5, Emulator.getInt("bestStage"));
        Emulator.choose(8);
        Emulator.waitState(5);
        Emulator.press(LEFT_SOFT);
        // Yes resets bestStage to 1 and checkpointRoom to -1 and shows state 24. Once stage passes
        // 5, a key returns to state 2, and the right soft key then leads to a main menu with
        // Continue hidden.
        Emulator.waitState(24);
        assertEquals(1, Emulator.getInt("bestStage"));
        assertEquals(-1, Emulator.getInt("checkpointRoom"));
        Emulator.waitFor("press a key", () -> Emulator.getInt("stage") > 5, 5000);
        Emulator.press('5');
        Emulator.waitState(2);
        Emulator.press(RIGHT_SOFT);
        Emulator.waitMenu(Emulator.get("mainMenuItems"));
        assertEquals("Continue hidden again", 0x20000, ((int[]) Emulator.get("currentMenu"))[2] & 0x20000);
    }
}
