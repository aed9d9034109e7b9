import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

// Music: the title track gets a Player, and the Options sound item stops and restarts it.
public class MusicTest {
    private static final int DOWN = -2, FIRE = -5;

    /** Waits for the game loop to serve a pending request for the title track with a Player other than {@code old}. */
    private static Player titlePlayer(Player old) {
        Emulator.waitFor("a Player for track 6", () -> Emulator.get("musicPlayer") != null && Emulator.get("musicPlayer") != old
                && Emulator.getInt("currentTrack") == 6 && Emulator.get("trackPending").equals(false), 20000);
        Player p = (Player) Emulator.get("musicPlayer");
        if (!(Boolean) Emulator.call("isPlayerStarted")) {
            // Where realize/prefetch/start throw (no MIDI device), the player exists and the game must go on silent. MicroEmulator
            // 2.0.4 without an audio line instead prints the MidiUnavailableException in createPlayer and reports STARTED.
            System.out.println("MusicTest: the Player for track 6 did not start (no audio device?), state " + p.getState());
        } else {
            assertTrue("started player has a start time", ((Number) Emulator.get("lastSoundTime")).longValue() > 0);
        }
        final int tick = Emulator.getInt("frameTick");
        Emulator.waitFor("the game loop to go on", () -> Emulator.getInt("frameTick") > tick + 3, 10000);
        return p;
    }

    @Test
    public void soundOnPlaysTheTitleTrackAndTheOptionsSoundItemStopsAndRestartsIt() {
        Emulator.toMainMenu(true);
        Player first = titlePlayer(null);

        Emulator.press(DOWN); // New game -> Options (Continue hidden, Chapters greyed)
        Emulator.waitFor("cursor on Options", () -> (((int[]) Emulator.get("mainMenuItems"))[Emulator.getInt("menuCursor")] & 0xffff) == 3, 10000);
        Emulator.press(FIRE);
        Emulator.waitFor("the Options menu", () -> Emulator.get("currentMenu") == Emulator.get("optionsMenuItems"), 10000);
        assertEquals("cursor on Sound", 1, Emulator.getInt("menuCursor"));

        Emulator.press(FIRE); // sound off
        Emulator.waitFor("sound off", () -> Emulator.get("soundOn").equals(false), 10000);
        assertNull("player released", Emulator.get("musicPlayer"));
        assertEquals(-1L, Emulator.get("lastSoundTime"));
        assertEquals("player closed", Player.CLOSED, first.getState());

        Emulator.press('5'); // sound on again
        Emulator.waitFor("sound on", () -> Emulator.get("soundOn").equals(true), 10000);
        assertNotSame(first, titlePlayer(first));
        assertSame("still in Options", Emulator.get("optionsMenuItems"), Emulator.get("currentMenu"));
    }
}
