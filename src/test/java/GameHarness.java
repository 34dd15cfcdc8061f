import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays WarChessCanvas as a player does: key codes as the device profile sends them, and one
 * paint a game tick. The emulator's device runs a MIDlet that does nothing; it is started again
 * when a test has ended the MIDlet, so that the emulator finds the images through a MIDlet again.
 */
public abstract class GameHarness {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;

    protected WarChessCanvas game;
    private Graphics screen;

    /** Every randomInt(1, 7) then gives 3, so damage is known. */
    static void fixDice() {
        WarChessCanvas.random = new Random() {
            public int nextInt() {
                return 2;
            }
        };
    }

    @Before
    public void startGame() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "IdleMidlet"});
        }
        fixDice();
        // The cursors a fresh start of the program has.
        set(WarChessCanvas.class, "menuCursor", new Integer(0));
        BattleScreen.resetMenuCursor();
        BattleScreen.resetSkillCursor();
        game = new WarChessCanvas();
        screen = Image.createImage(176, 208).getGraphics();
    }

    void tick(final int n) {
        for (int i = 0; i < n; ++i) {
            game.paint(screen);
        }
    }

    void press(final int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Ticks until the battle shows sub-state s, and returns the ticks it took. */
    int tickUntil(final int s) {
        for (int i = 1; i <= 3000; ++i) {
            tick(1);
            if (state() == 3 && subState() == s) {
                return i;
            }
        }
        throw new AssertionError("sub-state " + s + " not reached, at " + state() + "/" + subState());
    }

    /** Logo, main menu, FIRE on "new game", then on until the player controls the map. */
    void startNewGame() {
        tick(30);
        press(FIRE);
        tickUntil(3);
    }

    /**
     * From map control: the command menu, "move", the cursor held on key for the given ticks,
     * FIRE, and the walk until the after-move menu.
     */
    void moveLead(final int key, final int ticks) {
        press(FIRE);
        press(FIRE);
        game.keyPressed(key);
        tick(ticks);
        game.keyReleased(key);
        press(FIRE);
        tickUntil(20);
    }

    /** Opens the pause menu and continues, which enters map control (3) again. */
    void pauseAndContinue() {
        press(LEFT_SOFT);
        press(FIRE);
    }

    /** Lets each enemy die in turn, which brings up the victory banner. */
    void winChapter() {
        final Vector enemies = (Vector) enemies().clone();
        for (int i = 0; i < enemies.size(); ++i) {
            ((EnemyUnit) enemies.elementAt(i)).isDead = true;
            pauseAndContinue();
        }
        if (subState() != 43) {
            throw new AssertionError("no victory banner: " + subState());
        }
    }

    static Unit lead() {
        return WarChessCanvas.getPlayerUnit(0);
    }

    static Vector enemies() {
        return WarChessCanvas.getEnemyUnits();
    }

    static EnemyUnit enemyAt(final int row, final int col) {
        return WarChessCanvas.findEnemyAt(row, col);
    }

    static int state() {
        return ((Byte) get(WarChessCanvas.class, "state")).intValue();
    }

    static int subState() {
        return ((Byte) get(WarChessCanvas.class, "subState")).intValue();
    }

    static int chapter() {
        return ((Integer) get(WarChessCanvas.class, "chapter")).intValue();
    }

    static Object get(final Class type, final String name) {
        try {
            final Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(final Class type, final String name, final Object value) throws Exception {
        final Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
