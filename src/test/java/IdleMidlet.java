import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that does nothing, so that the tests can start MicroEmulator's device without the game.
 */
public final class IdleMidlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
