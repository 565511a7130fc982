/*
 * Base type for the screens EventBus drives. Every hook does nothing by default, so a subclass
 * overrides only the ones it needs. The shared screen size is read during layout and construction,
 * so it must be set before any screen is built.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A screen: GameLevel, Menu, FadeScreen and MessageBox. EventBus makes one current at a time,
 * updates and renders it every frame and hands it the abstract key codes.
 */
public abstract class BaseCanvas {
    /** Size of the full-screen drawing area, set by the MIDlet before anything reads it. */
    public static int screenWidth;
    public static int screenHeight;

    /** Called every frame while current, with the ms since the previous update. */
    public void update(int ms) {
    }

    /** Draws the screen into the persistent buffer. */
    public void render(Graphics g) {
    }

    /** Codes: 1-4 arrows, 5 left soft key, 6 right soft key, 7 FIRE, 10-19 digits 0-9, 20 * and #. */
    public void onKeyPressed(int key) {
    }

    /**
     * Gets the same code as onKeyPressed for the key that was let go.
     */
    public void onKeyReleased(int key) {
    }

    /** Called each time the screen becomes current. */
    public void activate() {
    }
}
