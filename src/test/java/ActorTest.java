/*
 * Plays the game in a shared emulator by pressing keys, then checks the result by reading named
 * game fields and actor objects through reflection, and by scanning screen pixels. Each test calls
 * newGame first. newGame returns to the main menu with mainMenu, starts a new game, answers any
 * question screen, waits out loading with arrive and closes the room's title card, so every test
 * begins at 160,192 in room 0. Input goes through press, hold and walk. These wait a counted
 * number of game ticks on frameTick, so each assertion reads state only after the game has handled
 * the keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.Test;

// Play in the rooms, driven by keys through the game's own loop in the world of tools/MakeResources.java:
// room 0 (player at 160,192; guide id 2 at 136,144 before a wall; a band x 112..176 y 168..176 that starts
// scene 1 and the goal; item id 3 at 104,192; items 2, 3, 3, 4 at x 32, y 160..64; checkpoint band y 208..224;
// threat id 5 at 160,316; door id 6 east to room 8), room 8 (doors east to room 5, north-west to room 10 and its
// three pieces), room 5 (radio band, then the way to the ending). The tests share one emulator; each starts a
// new game from the main menu, which it reaches by keys from wherever the previous test left the game, so they
// run in any order.
public class ActorTest {
    /**
     * Key codes as the emulator takes them: negative numbers for the arrows, fire and soft left.
     * Digit and symbol keys are passed as their characters, such as '5', '0' and '*'.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;
    /**
     * Timeout in milliseconds for every wait, both through Emulator.waitFor and in the loops of
     * mainMenu, arrive and tuneRadio.
     */
    private static final long LONG = 60000;

    /**
     * Runs once before all tests to bring the shared emulator to the main menu; each test still
     * reaches the menu again by keys through newGame.
     */
    @BeforeClass
    public static void toMainMenu() {
        Emulator.toMainMenu(false);
    }

    @Test
    public void movingWalksWithTheKeysAndStopsAtWalls() {
        newGame();
        int camX = camera("x");
        hold(RIGHT, 10);
        // At 2 px a tick, 10 ticks take the player from 160 to 180; the delta of 2 allows one tick
        // of slack at either end of the hold.
        assertEquals("2 px a tick to the right", 180, px(), 2);
        assertEquals(192, py());
        assertEquals("facing right", 3, Emulator.getIntOf("Actor", "facing"));
        // The camera field holds the negated view offset (px plus camera x is about 120 when
        // centred), so a view moving right makes it smaller.
        assertTrue("the camera follows", camera("x") < camX);
        hold(UP, 60); // 74 px to the wall north of the start, and on against it
        // Sixty ticks at 2 px would cover 120 px, so stopping at 118 rather than 72 shows the wall
        // ended the walk, not the end of the hold.
        assertEquals("stopped by the wall tiles (rows y 96..112) at its foot box", 118, py());
        assertEquals("facing up", 0, Emulator.getIntOf("Actor", "facing"));
    }

    @Test
    public void talkingToTheGuidePlaysTheTalkTableLinesThenItsScene() {
        newGame();
        press(FIRE);
        // playMode 0 is plain walking; the fire press must leave it there.
        assertEquals("too far from the guide: no talk", 0, Emulator.getInt("playMode"));
        // walk returns as soon as playMode leaves 0, so it stops when the band starts scene 1
        // (mode 110), and waitMode(0) then waits the scene out.
        walk(UP, () -> Emulator.getInt("playMode") == 110); // the band before the guide plays scene 1
        waitMode(0);
        walk(UP, () -> py() < 168); // within 32 x 24 px of the guide
        press(FIRE);
        waitMode(112);
        assertEquals("the guide's portrait", 0, Emulator.getInt("speakerPortrait"));
        List<Integer> lines = new ArrayList<>(), speakers = new ArrayList<>();
        // Each fire press moves the talk on, but a line can stay over several presses, so a text
        // id is recorded only when it differs from the last one kept, with the speaker at that
        // moment; -1 means no line is shown.
        while (Emulator.getInt("playMode") == 112) {
            int line = Emulator.getInt("currentTextId");
            if (line != -1 && (lines.isEmpty() || lines.get(lines.size() - 1) != line)) {
                lines.add(line);
                speakers.add(Emulator.getInt("speakerId"));
            }
            press(FIRE);
        }
        assertEquals("/d11 group 0 slot 0", Arrays.asList(124, 125, 126), lines);
        assertEquals("guide, player, guide", Arrays.asList(2, 1, 2), speakers);
        assertEquals("op 3 starts scene 1 after the talk", 110, Emulator.getInt("playMode"));
    }

    @Test
    public void theScenePansToTheDoorShowsTheGoalAndCanBeSkippedOnceSeen() {
        newGame();
        walk(UP, () -> Emulator.getInt("playMode") == 110);
        // markerActor holds an actor object; its record id 6 is the door.
        assertEquals("the goal marker is on the door", 6, idOf(Emulator.get("markerActor")));
        assertEquals(true, Emulator.get("markerShown"));
        waitFor("the bars pulse red", () -> Emulator.getInt("bgColor") > 0);
        waitFor("the guide walks east", () -> field(actor(2), "x") >> 8 > 150 && field(actor(2), "action") == 7);
        waitFor("and back", () -> field(actor(2), "action") == 6);
        // A camera x of -80 is view x 80 in the negated form.
        waitFor("the camera pans to the door (view x 80)", () -> camera("x") == -80);
        waitFor("the goal message", () -> Emulator.getInt("messageBoxTimer") > 0);
        assertEquals("text 129 is the goal", 129, Emulator.getInt("hintTextId"));
        waitMode(0);
        assertEquals("the guide stands where it began", 136, field(actor(2), "x") >> 8);
        assertEquals("standing, facing left", 2, field(actor(2), "action"));
        assertEquals("the pulse ends", 0, Emulator.getInt("bgColor"));
        waitFor("the screen shakes", () -> Emulator.getInt("shakeTimer") > 0);
        waitFor("the floating text shows", () -> Emulator.getInt("particleState") == 2);
        waitFor("the shake ends", () -> Emulator.getInt("shakeTimer") == 0);
        // Within 8 px of 120, half of the 240 px screen width, means the view is centred on the
        // player again.
        assertEquals("the view is back on the player", 120, px() + camera("x"), 8);
        walk(UP, () -> py() < 168);
        talkToGuide(); // seen: '0' skips
        assertEquals(true, Emulator.get("sceneSeen"));
        // frameTick is read before the '0' press; reaching mode 0 in fewer than 10 ticks means the
        // scene was cut rather than played through.
        int tick = Emulator.getInt("frameTick");
        press('0');
        waitMode(0);
        assertTrue("skipped at once", Emulator.getInt("frameTick") - tick < 10);
        // screenState 10 is the loading screen, which the east door starts.
        walk(RIGHT, () -> Emulator.getInt("screenState") == 10);
        assertEquals("the goal is done on reaching the door", false, Emulator.get("markerShown"));
    }

    @Test
    public void steppingOnTheItemPicksItUp() {
        newGame();
        walk(LEFT, () -> itemCount(1) > 0);
        // Walking left from 160, the pick-up must come between x 116 and 104, that is, within 12
        // px of the item at x 104.
        assertTrue("picked up on reaching the item's 12 px box around x 104", px() < 116 && px() > 104);
        assertEquals("the item's slot is selected", 1, Emulator.getInt("selectedSlot"));
        // Both sides are byte arrays turned into Strings with the default charset; getText
        // supplies the expected bytes for id 60.
        assertEquals("the pick-up message (text 60)", new String(text(60)), new String((byte[]) Emulator.get("messageText")));
        assertNull("the item is gone from the room", actor(3));
    }

    @Test
    public void theThreatIsTargetedInRangeAndTheItemFiresAtIt() {
        newGame();
        // The threat at y 316 is 124 px below the player at y 192, so it is beyond the 120 px
        // range.
        assertNull("the threat 124 px away is out of range", Emulator.getOf("Actor", "targetActor"));
        walk(DOWN, () -> Emulator.getOf("Actor", "targetActor") != null);
        assertEquals("targeted within 120 px", 5, idOf(Emulator.getOf("Actor", "targetActor")));
        assertEquals("facing it: in the fire line", 6, Emulator.getIntOf("Actor", "targetMode"));
        press(FIRE);
        // hp reads params[1] of the actor, which is 100 at full health.
        assertEquals("no item: no shot", 100, hp(actor(5)));
        // Goes back up, collects item 1 on the left, and returns to x 160, in line with the threat
        // below.
        walk(UP, () -> py() <= 192);
        walk(LEFT, () -> itemCount(1) > 0);
        walk(RIGHT, () -> px() >= 160);
        walk(DOWN, () -> Emulator.getIntOf("Actor", "targetMode") == 6);
        hold(DOWN, 2); // well in range: 116 px
        // One tick of left turns the player with little movement, which is enough to leave the
        // fire line (targetMode 0).
        hold(LEFT, 1);
        assertEquals("facing away: out of the fire line", 0, Emulator.getIntOf("Actor", "targetMode"));
        press(FIRE);
        assertEquals("a shot facing away misses", 100, hp(actor(5)));
        // shows scans the whole 240 x 320 screen for the marker's colour.
        assertTrue("the marker is green at full health", shows(0x00FF00, 0, 0, 240, 320));
        hold(DOWN, 1);
        press(FIRE);
        // One hit takes 25 of the 100.
        assertEquals("hit", 75, hp(actor(5)));
        // Two ticks let the screen redraw before the screenshot.
        ticks(2);
        assertTrue("the marker turns orange", shows(0xFF8000, 0, 0, 240, 320));
        while (actor(5) != null) press(FIRE);
        assertNull("the threat is gone", Emulator.getOf("Actor", "targetActor"));
    }

    @Test
    public void starSwitchesTheItemsSlot3StacksAndTheThirdPieceStartsRoom10sScene() {
        newGame();
        // Walking left passes item 1 at x 104 and stops near the wall column at x 32, under the
        // stacked items.
        walk(LEFT, () -> px() <= 40); // past item 1 to the west wall
        // Walking up meets item 2 first, then both item 3s, then item 4 at the top.
        walk(UP, () -> itemCount(2) > 0);
        assertEquals("item 2's pick-up message", new String(text(62)), new String((byte[]) Emulator.get("messageText")));
        walk(UP, () -> itemCount(4) > 0);
        assertEquals("items 1, 2, 3 twice, 4", Arrays.asList(1, 1, 2, 1), Arrays.asList(itemCount(1), itemCount(2), itemCount(3), itemCount(4)));
        // Only the end of the message is compared, because the message can carry more text before
        // item 4's text.
        assertTrue("item 4's message (text 59)", new String((byte[]) Emulator.get("messageText")).endsWith(new String(text(59))));
        assertEquals("slot 3 is selected, slot 4 is not", 3, Emulator.getInt("selectedSlot"));
        waitFor("the message closes", () -> Emulator.getInt("messageBoxTimer") <= 0);
        ticks(2);
        // White pixels in the box 190..216 x 278..296 are the count drawn over the selected item.
        assertTrue("x2 over the item", shows(0xFFFFFF, 190, 278, 216, 296));
        walk(DOWN, () -> py() >= 192);
        walk(RIGHT, () -> px() >= 160);
        walk(DOWN, () -> Emulator.getOf("Actor", "targetActor") != null);
        press(FIRE);
        // The shot spends the selected slot's item, so item 3 drops from 2 to 1.
        assertEquals("a shot spends one of item 3", 1, itemCount(3));
        ticks(2);
        // With one left no count is drawn, so the same box has no white.
        assertTrue("no count for one", !shows(0xFFFFFF, 190, 278, 216, 296));
        // Room 0's east door leads to room 8, and from there the north-west door leads to room 10.
        walk(RIGHT, () -> Emulator.getInt("screenState") == 10);
        arrive();
        walk(UP, () -> Emulator.getInt("screenState") == 10); // room 8's door to room 10
        arrive();
        assertEquals(10, Emulator.getInt("currentRoom"));
        walk(UP, () -> itemCount(5) > 0);
        // The piece message is text 57 followed by the count of pieces out of 3.
        assertEquals(new String(text(57)) + " 1/3", new String((byte[]) Emulator.get("messageText")));
        waitFor("the message closes", () -> Emulator.getInt("messageBoxTimer") <= 0);
        List<Integer> picked = new ArrayList<>();
        // Starting from slot 3, four '*' presses give 1, 2, 3, 1, wrapping past slots 4 and 5.
        for (int i = 0; i < 4; i++) {
            press('*');
            picked.add(Emulator.getInt("selectedSlot"));
        }
        assertEquals("'*' cycles 1, 2, 3 and passes slots 4 and 5", Arrays.asList(1, 2, 3, 1), picked);
        walk(UP, () -> itemCount(5) == 3);
        assertEquals(new String(text(57)) + " 3/3", new String((byte[]) Emulator.get("messageText")));
        assertEquals("the third piece starts scene 0", 110, Emulator.getInt("playMode"));
        waitMode(0);
        // Walking down takes the door back out of room 10.
        walk(DOWN, () -> Emulator.getInt("screenState") == 10);
        arrive();
        assertEquals("the door back", 8, Emulator.getInt("currentRoom"));
    }

    @Test
    public void theDoorLeadsToRoom8() {
        newGame();
        walk(RIGHT, () -> Emulator.getInt("screenState") == 10);
        arrive();
        assertEquals(8, Emulator.getInt("currentRoom"));
        assertEquals("the exit's arrival point", 48, px());
        assertEquals(192, py());
        assertEquals("facing right", 3, Emulator.getIntOf("Actor", "facing"));
        assertTrue("chapter 2 unlocked", Emulator.getInt("bestStage") >= 2);
        assertEquals("room entry is the checkpoint", 8, Emulator.getInt("checkpointRoom"));
    }

    @Test
    public void continueLoadsTheCheckpointRoomWithWhatWasSavedThere() {
        newGame();
        walk(RIGHT, () -> Emulator.getInt("screenState") == 10);
        arrive();
        // Moves away from the arrival point, so Continue must restore the position saved on entry,
        // not the current one.
        hold(RIGHT, 10);
        mainMenu();
        // currentMenu holds one int per entry; a clear 0x20000 bit on entry 2 is read here as
        // Continue being shown.
        assertEquals("Continue is shown", 0, ((int[]) Emulator.get("currentMenu"))[2] & 0x20000);
        assertEquals("with the cursor on it", 2, Emulator.getInt("menuCursor"));
        // Fire picks Continue, which goes straight to loading the checkpoint room.
        press(FIRE);
        arrive();
        assertEquals(8, Emulator.getInt("currentRoom"));
        assertEquals("the player where room 8 was entered", 48, px());
        assertEquals(192, py());
    }

    @Test
    public void failingReloadsFromTheCheckpoint() {
        newGame();
        // Picks up item 1 before reaching the checkpoint, so the checkpoint saves it.
        walk(LEFT, () -> itemCount(1) > 0);
        walk(RIGHT, () -> px() >= 160);
        // The checkpoint band at y 208..224 shows a text box when entered; walk stops there.
        walk(DOWN, () -> Emulator.get("textBoxText") != null);
        assertEquals("checkpoint event 200 shows text 44", new String(text(44)), new String((byte[]) Emulator.get("textBoxText")));
        // The spot where the text box appeared lies inside the band; the reload is checked against
        // it.
        int entryX = px(), entryY = py();
        // Keeps walking down until the threat's reach has taken health.
        walk(DOWN, () -> Emulator.getIntOf("Actor", "health") < 100); // into the threat's reach
        waitMode(11);
        assertEquals("failure banner text", 52, Emulator.getInt("bannerTextId"));
        assertEquals(0, Emulator.getIntOf("Actor", "health"));
        // The banner ignores keys until modeTimer passes 6.
        waitFor("the banner takes keys", () -> Emulator.getInt("modeTimer") > 6);
        // '5' on the failure banner reloads from the checkpoint.
        press('5');
        arrive();
        assertEquals(0, Emulator.getInt("currentRoom"));
        assertEquals("back at the checkpoint", entryX, px());
        // The saved y lies between the band's top at 208 and the y where the text box showed.
        assertTrue("where it was saved", py() >= 208 && py() <= entryY);
        assertEquals("full health", 100, Emulator.getIntOf("Actor", "health"));
        assertEquals("the item picked before the checkpoint is kept", 1, itemCount(1));
        assertNull("and stays picked", actor(3));
    }

    @Test
    public void theWayToTheEndingGoesThroughTheRadioRoom() {
        newGame();
        walk(RIGHT, () -> Emulator.getInt("screenState") == 10);
        arrive();
        // Room 8's east door leads to room 5.
        walk(RIGHT, () -> Emulator.getInt("screenState") == 10); // past the "goal done" band, to the door
        arrive();
        assertEquals(5, Emulator.getInt("currentRoom"));
        // bestStage stays at the 2 reached in room 8.
        assertEquals("room 5 does not unlock a chapter", 2, Emulator.getInt("bestStage"));
        // The radio band switches playMode to 2, the tuning mode.
        walk(DOWN, () -> Emulator.getInt("playMode") == 2);
        tuneRadio();
        waitMode(10);
        assertEquals("the radio's last text", 123, Emulator.getInt("captionTextId"));
        assertEquals("finishing the radio unlocks chapter 4", 4, Emulator.getInt("bestStage"));
        closeTitleCard();
        // screenState 100 is the ending.
        walk(DOWN, () -> Emulator.getInt("screenState") == 100);
        assertEquals("the ending clears the checkpoint", -1, Emulator.getInt("checkpointRoom"));
        waitFor("the ending takes keys", () -> Emulator.getInt("modeTimer") >= 30);
        ticks(2);
        // White pixels in the lower strip, y 240..320, are the ending's prompt.
        assertTrue("with its prompt", shows(0xFFFFFF, 0, 240, 240, 320));
        press('5');
        // '5' leaves the ending for screen state 2, the main menu.
        Emulator.waitState(2);
    }

    // ---- keys

    // One key, read by the game. Emulator.press may return in the tick that reads the key, before the
    // release is read; one more tick keeps the next press of the same key from looking held.
    private static void press(int key) {
        Emulator.press(key);
        ticks(1);
    }

    /**
     * Keeps the key down for n game ticks; release then waits two more.
     */
    private static void hold(int key, int n) {
        Emulator.keyDown(key);
        ticks(n);
        release(key);
    }

    // Holds the key until cond, or until play stops (a room change, a banner).
    private static void walk(int key, Callable<Boolean> cond) {
        Emulator.keyDown(key);
        // Play stops when screenState leaves 4 or playMode leaves 0, so a walk that starts a room
        // change or a scene ends early. That is why callers can use a mode or a screen state as
        // the condition.
        waitFor("walking", () -> cond.call() || Emulator.getInt("screenState") != 4 || Emulator.getInt("playMode") != 0);
        release(key);
        // cond is checked again after the release, so it must still hold two ticks later, or the
        // walk counts as failed.
        assertTrue("walked until the condition held", call(cond));
    }

    // A release and a new press of one key within a tick leave it held for one tick only, so wait after it.
    private static void release(int key) {
        Emulator.keyUp(key);
        ticks(2);
    }

    private static void ticks(int n) {
        // Counts game frames rather than wall time, so n ticks are n frames however fast the
        // emulator runs.
        int t = Emulator.getInt("frameTick");
        waitFor(n + " ticks", () -> Emulator.getInt("frameTick") >= t + n);
    }

    // ---- game flow

    private static void newGame() {
        mainMenu();
        while (Emulator.getInt("menuCursor") != 1) press(UP); // Continue is preselected while there is a checkpoint
        press(FIRE);
        // New game goes either straight to loading (10) or first to a question screen (5), which
        // soft left answers.
        waitFor("new game or its question", () -> Emulator.getInt("screenState") == 10 || Emulator.getInt("screenState") == 5);
        if (Emulator.getInt("screenState") == 5) press(SOFT_LEFT);
        arrive();
        assertEquals(0, Emulator.getInt("currentRoom"));
        closeTitleCard(); // room 0's title card, text 122
        assertEquals(160, px());
        assertEquals(192, py());
    }

    // From wherever the game is, by keys: the pause menu's "Main menu" and its dialog, or a key on screens that wait for one.
    private static void mainMenu() {
        long end = System.currentTimeMillis() + LONG;
        // The loop ends only on screen 2 showing the main menu's own items, not a sub-menu of it.
        while (Emulator.getInt("screenState") != 2 || Emulator.get("currentMenu") != Emulator.get("mainMenuItems")) {
            assertTrue("back to the main menu", System.currentTimeMillis() < end);
            int st = Emulator.getInt("screenState"), mode = Emulator.getInt("playMode");
            // Screen 6 shows a menu: fire on an entry whose low 16 bits are zero, otherwise move
            // the cursor down one.
            if (st == 6) {
                int[] menu = (int[]) Emulator.get("currentMenu");
                press((menu[Emulator.getInt("menuCursor")] & 0xFFFF) == 0 ? FIRE : DOWN);
            } else if (st == 5) {
                press(SOFT_LEFT);
            } else if (st == 4 && (mode == 0 || mode == 2)) {
                if (Emulator.getInt("messageBoxTimer") <= 0 && Emulator.getInt("keyLockCount") == 0) press(SOFT_LEFT);
                else ticks(1);
            } else if (st == 2) {
                press(-7); // a sub-menu: back
            } else {
                // Any other screen, such as a banner, loading or the ending, gets '5'.
                press('5');
            }
        }
    }

    // Skips the loading screen with a key and waits for play with the keys unlocked.
    private static void arrive() {
        long end = System.currentTimeMillis() + LONG;
        while (Emulator.getInt("screenState") == 10) {
            assertTrue("room loaded", System.currentTimeMillis() < end);
            // Presses '5' directly every 50 ms of wall time rather than once per tick, until
            // loading ends.
            Emulator.press('5');
            sleep(50);
        }
        // keyLockCount 0 means input is accepted again.
        waitFor("play", () -> Emulator.getInt("screenState") == 4 && Emulator.getInt("keyLockCount") == 0);
    }

    private static void closeTitleCard() {
        // The card takes keys only in mode 10, with fadeMode 1 and no fade-out wait left.
        waitFor("the title card takes keys", () -> Emulator.getInt("playMode") == 10 && Emulator.getInt("fadeMode") == 1 && Emulator.getInt("fadeOutWait") == 0);
        press('5');
        waitMode(0);
    }

    private static void talkToGuide() {
        press(FIRE);
        waitMode(112);
        while (Emulator.getInt("playMode") == 112) press(FIRE);
        assertEquals(110, Emulator.getInt("playMode"));
    }

    // Needle (needleX) to the station (stationX): hold toward it, brake with a fresh press the other way, end with taps.
    private static void tuneRadio() {
        long end = System.currentTimeMillis() + LONG;
        while (Emulator.getInt("playMode") == 2) {
            assertTrue("radio tuned", System.currentTimeMillis() < end);
            int needle = Emulator.getInt("needleX"), station = Emulator.getInt("stationX");
            // While the needle is still moving, or already on the station, the loop waits a tick
            // for it to settle or for mode 2 to end.
            if (Emulator.getInt("needleSpeed") != 0 || needle == station) {
                ticks(1);
                continue;
            }
            int toward = station > needle ? RIGHT : LEFT;
            // When far off, the key is held until the gap is within the current speed (at least
            // 2). A press the other way then brakes. For example, needle 40 and station 60 hold
            // right until the gap is at most max(2, speed).
            if (Math.abs(station - needle) > 6) {
                Emulator.keyDown(toward);
                waitFor("near", () -> Math.abs(Emulator.getInt("stationX") - Emulator.getInt("needleX")) <= Math.max(2, Math.abs(Emulator.getInt("needleSpeed"))));
                Emulator.keyUp(toward);
                Emulator.press(toward == RIGHT ? LEFT : RIGHT);
            } else {
                // Within 6 px, single taps close the gap.
                Emulator.press(toward);
            }
        }
    }

    private static void waitMode(int mode) {
        waitFor("in-game mode " + mode, () -> Emulator.getInt("screenState") == 4 && Emulator.getInt("playMode") == mode);
    }

    private static void waitFor(String what, Callable<Boolean> cond) {
        Emulator.waitFor(what, cond, LONG);
    }

    // ---- state

    private static int px() { return field(Emulator.get("player"), "x") >> 8; }
    /**
     * Positions are 8-bit fixed point: the raw field shifted right by 8 gives pixels, so 40960
     * reads as 160.
     */
    private static int py() { return field(Emulator.get("player"), "y") >> 8; }
    private static int camera(String axis) { return field(Emulator.get("camera"), axis) >> 8; }
    /**
     * itemCounts is indexed by slot number, so slot 1 is item 1.
     */
    private static int itemCount(int slot) { return ((int[]) Emulator.get("itemCounts"))[slot]; }
    private static byte[] text(int id) { return (byte[]) Emulator.call("getText", id); }
    private static int idOf(Object actor) { return field(actor, "id"); }
    /**
     * params[1] of an actor is its health.
     */
    private static int hp(Object actor) { return ((int[]) get(actor, "params"))[1]; }

    // The live actor with this record id, or null.
    private static Object actor(int id) {
        Object[] list = (Object[]) Emulator.get("actorList");
        // Scans only the first actorCount entries; an entry with type 0 counts as gone, so a
        // picked-up or destroyed actor reads as null.
        for (int i = 0; i < Emulator.getInt("actorCount"); i++) {
            if (list[i] != null && idOf(list[i]) == id && field(list[i], "type") != 0) return list[i];
        }
        return null;
    }

    // Whether a pixel of this colour is on screen in the box x0..x1, y0..y1.
    private static boolean shows(int rgb, int x0, int y0, int x1, int y1) {
        java.awt.image.BufferedImage shot = Emulator.screenshot();
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Masks off the alpha byte so only the 24-bit colour is compared.
                if ((shot.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
            }
        }
        return false;
    }

    private static int field(Object o, String name) { return ((Number) get(o, name)).intValue(); }

    private static Object get(Object o, String name) {
        // A null object fails here, with the field's name in the message.
        assertNotNull(name + " of null", o);
        try {
            // Reads a public field by name through reflection; a failed lookup becomes an
            // AssertionError, so the test fails with its cause.
            return o.getClass().getField(name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean call(Callable<Boolean> c) {
        try {
            // Turns the checked exception of Callable into an AssertionError, for use inside
            // assertions.
            return c.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            // An interrupt during the wait fails the test instead of being ignored.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
