import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the actions of an AnimationData, read as follows: modules holds five values per module
 * (image index, x, y, width, height of the region cut from that image); each frameData row holds
 * four values per part (module, x offset, y offset, Sprite transform); each actionData row holds
 * two values per step (frame index, ticks the frame stays). Every draw call shows the current
 * frame at (x, y) and, unless told to hold, advances one tick. finished turns true once the last
 * step of the action has run its ticks; the action then starts over and finished stays set until
 * the next setAction.
 */
public final class Animation {
    private final AnimationData data;
    private final Image[] single = new Image[1];
    private int action;
    private int step;
    private int tick;
    public boolean finished;

    public Animation(final AnimationData data) {
        this.data = data;
    }

    public void setAction(final int action) {
        this.action = action;
        this.step = 0;
        this.tick = 0;
        this.finished = false;
    }

    public void draw(final Graphics g, final Image image, final int x, final int y, final boolean hold) {
        single[0] = image;
        draw(g, single, x, y, hold);
    }

    /**
     * A single image stands for every image index of the modules; with several, the module's
     * index picks one.
     */
    public void draw(final Graphics g, final Image[] images, final int x, final int y, final boolean hold) {
        final short[] steps = data.actionData[action];
        final short[] parts = data.frameData[steps[step * 2]];
        for (int p = 0; p < parts.length; p += 4) {
            final int m = parts[p] * 5;
            final Image image = images[images.length == 1 ? 0 : data.modules[m]];
            g.drawRegion(image, data.modules[m + 1], data.modules[m + 2], data.modules[m + 3], data.modules[m + 4],
                    parts[p + 3], x + parts[p + 1], y + parts[p + 2], Graphics.TOP | Graphics.LEFT);
        }
        if (hold) {
            return;
        }
        if (++tick >= steps[step * 2 + 1]) {
            tick = 0;
            if (++step == steps.length / 2) {
                step = 0;
                finished = true;
            }
        }
    }
}
