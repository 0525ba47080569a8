import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen transition: steps slats that close over the area in speed ticks, showing the given
 * image, and stay closed; a transition to nextScreen 0 opens them again.
 */
public final class MenuState {

    public int nextScreen;
    public int speed;

    // Area, slat count and ticks run of the current transition
    private int x, y, w, h, steps, tick;
    private boolean running;

    public void start(int x, int y, int w, int h, int steps, int nextScreen, int speed, int mode) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.steps = steps;
        this.nextScreen = nextScreen;
        this.speed = speed;
        tick = 0;
        running = true;
    }

    /**
     * Returns 1 on the tick on which the transition completes, otherwise 0.
     */
    public int update() {
        if (!running || ++tick < speed) {
            return 0;
        }
        running = false;
        return 1;
    }

    public void draw(Graphics g, Image image) {
        // Ticks of closing shown: counts up while closing and down while opening
        int shut = running ? tick : speed;
        if (nextScreen == 0) {
            shut = speed - shut;
        }
        if (shut <= 0 || steps == 0) {
            return;
        }
        int slat = (h + steps - 1) / steps;
        for (int i = 0; i < steps; i++) {
            g.setClip(x, y + i * slat, w, slat * shut / speed);
            if (image != null) {
                g.drawImage(image, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0, 0, 0);
                g.fillRect(x, y, w, h);
            }
        }
        g.setClip(0, 0, 176, 208);
    }
}
