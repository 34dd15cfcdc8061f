import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it shows the one WarChessCanvas, and exitGame ends it.
 */
public final class Main extends MIDlet {
    private static Main instance;
    private WarChessCanvas canvas;

    public Main() {
        instance = this;
    }

    protected void startApp() {
        // A resume shows the same canvas again rather than starting a new game.
        if (canvas == null) {
            canvas = new WarChessCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    /**
     * Called by WarChessCanvas.setState(8) once its loop has been told to stop.
     */
    public static void exitGame() {
        instance.notifyDestroyed();
    }
}
