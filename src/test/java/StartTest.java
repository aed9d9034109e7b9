import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The MIDlet, started in MicroEmulator from its jar, runs the game loop and paints.
public class StartTest {

    @Test
    public void gameLoopRunsAndStartupStatePaints() {
        Emulator.start();
        final int first = Emulator.getInt("frameTick");
        Emulator.waitFor("frame counter to advance", () -> Emulator.getInt("frameTick") > first + 5, 20000);
        assertTrue(Emulator.getInt("gameState2") == 0 || Emulator.getInt("gameState2") == 101);
        Emulator.waitFor("the start-up state to paint", () -> Emulator.screenshot() != null, 20000);
    }
}
