import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The main menu's Exit asks first; yes ends the game loop and the MIDlet.
public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() {
        Emulator.toMainMenu(false);
        Emulator.choose(5);
        Emulator.waitState(5);
        Emulator.press(-7);
        Emulator.waitState(2);
        Emulator.choose(5);
        Emulator.waitState(5);
        Emulator.press(-6);
        assertTrue((Boolean) Emulator.get("quitRequested"));
        Emulator.waitFor("the MIDlet is destroyed", () -> Emulator.current() == null || !Emulator.current().getClass().getName().equals("GameCanvas"), 10000);
    }
}
