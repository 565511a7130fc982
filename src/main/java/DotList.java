/*
 * Keeps a fixed-capacity pool of moving particles in parallel arrays, with the live ones always
 * packed in slots 0..last. The spawn methods fill free slots through add, which turns pixel speeds
 * and hundredths of a second into the fixed-point per-ms units that advance integrates every
 * frame. advance also ages the particles and removes the dead ones by moving the last entry into
 * the gap. One Random is shared by all instances.
 */
import java.util.Random;

/**
 * Particles at world points. GameLevel draws entries 0..last itself from xs/ys, which are world
 * pixels in 18.14 fixed point; the spawn methods only add particles.
 */
public final class DotList {
    private static Random random = new Random();

    public int last = -1;
    public int[] xs;
    public int[] ys;
    /** Velocities in 18.14 pixels per ms; remaining life in ms. */
    private int[] vxs;
    private int[] vys;
    private int[] lives;
    private int drag;
    private int jitter;

    /**
     * capacity: most live particles; drag: percent of the speed lost per 10 ms; jitter: random
     * wobble per 10 ms in tenths of a pixel. Every caller passes 0 for gravityX, gravityY and
     * extraLife and false for wrap, which are not implemented.
     */
    public DotList(int capacity, int gravityX, int drag, int gravityY, int extraLife, int jitter, boolean wrap) {
        xs = new int[capacity];
        ys = new int[capacity];
        vxs = new int[capacity];
        vys = new int[capacity];
        lives = new int[capacity];
        this.drag = drag;
        this.jitter = jitter;
    }

    /** Moves and ages the particles, in steps of at most 10 ms; dead ones are removed. */
    public void advance(int ms) {
        // Walking backwards means the entry moved into slot i from last has already been advanced
        // in this call, so no particle moves twice or is skipped.
        for (int i = last; i >= 0; i--) {
            for (int left = ms; left > 0; left -= 10) {
                int step = left < 10 ? left : 10;
                xs[i] += vxs[i] * step;
                ys[i] += vys[i] * step;
                // Drag 5 over a full 10 ms step takes v * 5 * 10 / 1000, which is v / 20, or 5% of
                // the speed.
                vxs[i] -= vxs[i] * drag * step / 1000;
                vys[i] -= vys[i] * drag * step / 1000;
                if (jitter > 0) {
                    // 1638 is about a tenth of a pixel in 18.14 (16384 / 10). nextInt() % jitter
                    // lies in -(jitter - 1)..jitter - 1, so jitter 3 moves a particle up to 0.2
                    // pixel either way per 10 ms.
                    xs[i] += random.nextInt() % jitter * 1638 * step / 10;
                    ys[i] += random.nextInt() % jitter * 1638 * step / 10;
                }
            }
            lives[i] -= ms;
            if (lives[i] <= 0) {
                // The last entry fills the gap, so live entries stay packed at 0..last.
                xs[i] = xs[last];
                ys[i] = ys[last];
                vxs[i] = vxs[last];
                vys[i] = vys[last];
                lives[i] = lives[last];
                last--;
            }
        }
    }

    /**
     * Adds count particles at world pixel (x, y) heading angle degrees (0 down, 90 right, 180 up,
     * 270 left) within a cone spread degrees wide. Each lives life + 0..lifeRange hundredths of a
     * second and starts at speed + 0..speedRange pixels per second.
     */
    public void spawnDirected(int count, int x, int y, int life, int lifeRange, int angle, int spread, int speed, int speedRange) {
        // Clamps count to the free slots: capacity 10 with last 6 leaves 3, and the extra
        // particles are dropped without notice.
        count = Math.min(count, xs.length - 1 - last);
        for (int i = 0; i < count; i++) {
            // A spread of 60 gives an offset of -30..29 degrees around angle.
            int a = angle + (spread > 0 ? random.nextInt(spread) - (spread >> 1) : 0);
            add(x, y, life, lifeRange, a, speed, speedRange);
        }
    }

    /** Adds count particles flying in all directions, with the same life and speed as spawnDirected. */
    public void spawn(int count, int x, int y, int life, int lifeRange, int speed, int speedRange) {
        count = Math.min(count, xs.length - 1 - last);
        for (int i = 0; i < count; i++) {
            add(x, y, life, lifeRange, random.nextInt(360), speed, speedRange);
        }
    }

    private void add(int x, int y, int life, int lifeRange, int angle, int speed, int speedRange) {
        int i = ++last;
        double rad = Math.toRadians(angle);
        // Pixels per second to 18.14 pixels per ms.
        int v = ((speed + (speedRange > 0 ? random.nextInt(speedRange + 1) : 0)) << 14) / 1000;
        xs[i] = x << 14;
        ys[i] = y << 14;
        // Angle 0 gives sin 0 and cos 1, so all of the speed goes to y and the particle moves
        // down; at 90 it moves right.
        vxs[i] = (int)(Math.sin(rad) * v);
        vys[i] = (int)(Math.cos(rad) * v);
        // Hundredths of a second become ms: life 50 with no range lives 500 ms.
        lives[i] = (life + (lifeRange > 0 ? random.nextInt(lifeRange + 1) : 0)) * 10;
    }
}
