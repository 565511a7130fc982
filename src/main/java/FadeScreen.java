/*
 * A timed transition screen. update adds up the elapsed time and posts doneAction once, when the
 * fade and any hold are over, while render draws whatever the current time calls for. A fade-out
 * lays translucent layers of the colour over whatever the persistent buffer already holds. After
 * the fade, each frame draws the colour and the centred sprite in full.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen colour with an optional centred picture. fadeOut fades what is on screen to the
 * colour and then shows the picture; fadeIn fades the picture in from the colour. When the fade
 * (and, with holdVisible, the delay) is over, the screen posts doneAction once, unless doneAction is -1;
 * a key press ends it early. blank is a plain black curtain that never posts.
 */
public final class FadeScreen extends BaseCanvas {
    private static final int FADE_MS = 600;
    public int doneAction = 8;
    public boolean holdVisible;
    private int sprite;
    private int color;
    private boolean fadingIn;
    private int delay;
    private int time;
    private int faded;
    private boolean done;
    private int[] row;

    private FadeScreen(int spriteId, int rgb, boolean in) {
        sprite = spriteId;
        color = rgb;
        fadingIn = in;
    }

    public static FadeScreen blank(int spriteId) {
        FadeScreen screen = new FadeScreen(spriteId, 0, true);
        screen.doneAction = -1;
        // Starting at FADE_MS skips both fade paths, so render draws the black fill and the sprite
        // at once.
        screen.time = FADE_MS;
        return screen;
    }

    public static FadeScreen fadeIn(int spriteId, int rgb) {
        return new FadeScreen(spriteId, rgb, true);
    }

    public static FadeScreen fadeOut(int spriteId, int rgb) {
        return new FadeScreen(spriteId, rgb, false);
    }

    /** How long the full picture is held when holdVisible is set. */
    public void setDelay(int ms) {
        delay = ms;
    }

    public void update(int ms) {
        time += ms;
        if (!done && time >= FADE_MS + (holdVisible ? delay : 0)) {
            done = true;
            if (doneAction >= 0) {
                EventBus.post(doneAction, this);
            }
        }
    }

    public void onKeyPressed(int key) {
        // Moves the clock past the fade and the delay, so the next update finishes the screen.
        // Once done is set, further keys have no effect.
        time = FADE_MS + delay;
    }

    public void render(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;
        if (!fadingIn && time < FADE_MS) {
            // Each frame blends the colour over the buffer by the share of the remaining fade that
            // this frame covers, so the screen reaches the colour exactly at the end.
            int alpha = 255 - 255 * (FADE_MS - time) / (FADE_MS - faded);
            // With 40 ms frames, time 0 gives alpha 0 and time 40 gives 255 - 255 * 560 / 600 =
            // 17. Time 80, after faded 40, gives 255 - 255 * 520 / 560 = 19. The divisor stays
            // positive because faded is always an earlier time below FADE_MS.
            faded = time;
            overlay(g, alpha);
            return;
        }

        g.setColor(color);
        g.fillRect(0, 0, w, h);
        if (sprite >= 0) {
            // Centres the sprite using spriteInfo fields 2 and 3 as its size, then adds fields 4
            // and 5 as offsets.
            Resources.drawSprite((w - Resources.spriteInfo(sprite, 2)) / 2 + Resources.spriteInfo(sprite, 4),
                    (h - Resources.spriteInfo(sprite, 3)) / 2 + Resources.spriteInfo(sprite, 5), sprite, g);
        }

        if (fadingIn && time < FADE_MS) {
            // Half way, at time 300, the colour covers the picture at alpha 255 - 127 = 128.
            overlay(g, 255 - 255 * time / FADE_MS);
        }
    }

    /** Draws the colour over the whole screen with the given opacity (0-255). */
    private void overlay(Graphics g, int alpha) {
        // One row array is made on first use and reused. Drawing it line by line avoids a
        // full-screen pixel array.
        if (row == null) {
            row = new int[screenWidth];
        }

        for (int x = 0; x < row.length; x++) {
            // & binds tighter than |, so each pixel is the alpha byte over the 24-bit colour.
            row[x] = alpha << 24 | color & 0xFFFFFF;
        }

        for (int y = 0; y < screenHeight; y++) {
            g.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
        }
    }
}
