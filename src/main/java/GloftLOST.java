import javax.microedition.midlet.MIDlet;

// The MIDlet that the suite starts: it creates the one GameCanvas, which makes itself current
// and runs its own thread, and hands pause and exit on to it.
public final class GloftLOST extends MIDlet {

    private static GloftLOST instance;

    private static GameCanvas canvas;

    public GloftLOST() {
        instance = this;
    }

    public static GloftLOST getInstance() {
        return instance;
    }

    public final void startApp() {
        if (canvas == null)
            canvas = new GameCanvas();
    }

    public final void pauseApp() {
        GameCanvas.pauseGame();
    }

    // Called by the game loop when it ends, and by the phone to close the MIDlet.
    public final void destroyApp(boolean unconditional) {
        GameCanvas.resumeGame2();
        notifyDestroyed();
    }
}
