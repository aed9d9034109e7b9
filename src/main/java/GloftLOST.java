import javax.microedition.lcdui.Display;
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

    // Started again after a pause, the game goes on as when its canvas is shown. A canvas that is
    // still current gets no showNotify from the phone, and making it current again would hide it.
    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        } else if (Display.getDisplay(this).getCurrent() != canvas) {
            canvas.refreshDisplay();
        } else {
            canvas.showNotify();
        }
    }

    public final void pauseApp() {
        GameCanvas.pauseGame();
    }

    // Called by the game loop when it ends, and by the phone to close the MIDlet.
    public final void destroyApp(boolean unconditional) {
        GameCanvas.shutdownGame();
        notifyDestroyed();
    }
}
