/*
 * Gives the tests one emulator session and scripted input. start launches the headless host on its
 * own thread once per JVM and blocks until a Menu is current; the other helpers read
 * EventBus.current() to see the shown screen and feed keys through the display's keyPressed and
 * keyReleased with short pauses. waitFor polls a condition every 20 ms for up to 20 s and fails
 * naming the current screen, and most helpers are built on it. Reflection helpers read, write and
 * call GameLevel's private statics so tests can set up positions directly.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless host, as the README's start
 * command does in a window, and presses the host's keys.
 */
public final class Game {
    /**
     * Negative codes for the non-character keys; digits are sent as their positive char values.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private static boolean started;

    /** Starts the MIDlet once per JVM and waits for its first menu. */
    public static synchronized void start() {
        if (!started) {
            // Set before the host thread runs, and the method is synchronized, so a second call
            // never starts another host.
            started = true;
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
                }
            }).start();
            waitFor("first menu", () -> EventBus.current() instanceof Menu);
        }
    }

    /** For rule tests that run the game's static code alone: the emulator's screen size and a level. */
    public static void withoutEmulator() {
        // Fixed sizes stand where the emulator would otherwise report the screen size.
        BaseCanvas.screenWidth = 176;
        BaseCanvas.screenHeight = 220;
        new GameLevel();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases one MIDP key code; digits and '*' are passed as characters. */
    public static void press(int key) {
        display().keyPressed(key);
        // Each press takes about 160 ms, with a pause after the press and after the release.
        sleep(80);
        display().keyReleased(key);
        sleep(80);
    }

    public static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code: '2' is sent as 50.
            press(digits.charAt(i));
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is checked before each sleep, so a condition that is already true returns
        // at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", current " + EventBus.current());
            }
            sleep(20);
        }
    }

    public static boolean isMenu(int id) {
        BaseCanvas current = EventBus.current();
        return current instanceof Menu && ((Menu)current).menuId == id;
    }

    public static void waitMenu(int id) {
        waitFor("menu " + id, () -> isMenu(id));
    }

    /** From a fresh start: English, the given sound answer, the splash, up to the title menu. */
    public static void toTitle(boolean sound) {
        start();
        waitMenu(-1);
        press(FIRE);
        waitMenu(5);
        if (!sound) {
            // DOWN moves the sound question's cursor to the other answer before FIRE confirms it.
            press(DOWN);
        }
        press(FIRE);
        waitFor("splash", () -> EventBus.current() instanceof FadeScreen);
        // FIRE every 300 ms steps through the splash until title menu 0 is current.
        while (!isMenu(0)) {
            // A key ends a splash step early.
            press(FIRE);
            sleep(300);
        }
    }

    /** Entry n of the current menu (on the title 0 Continue ... 5 Exit): moves the cursor there and fires. */
    public static void choose(int entry) {
        Menu menu = (Menu)EventBus.current();
        // One key press per step toward entry; after 20 presses without reaching it the helper
        // fails, which also covers a cursor that does not move.
        for (int tries = 0; menu.cursor != entry; tries++) {
            if (tries == 20) {
                throw new AssertionError("menu " + menu.menuId + " has no entry " + entry);
            }
            press(menu.cursor > entry ? UP : DOWN);
        }
        press(FIRE);
    }

    /** From the title with no game saved: New game, the intro's Start, and stage 0 running. */
    public static void newGame() {
        // Title entry 1 opens intro menu 1, whose FIRE starts stage 0.
        choose(1);
        waitMenu(1);
        press(FIRE);
        play();
    }

    /** Confirms message boxes until gameplay has been current, with no message queued, for a while. */
    public static GameLevel play() {
        // A one-element array, so the lambda can keep a counter between polls.
        int[] calm = {0};
        waitFor("gameplay", () -> {
            if (EventBus.current() instanceof MessageBox) {
                press(FIRE);
            }
            // Any poll that is not calm resets the count; 26 calm polls in a row, at least half a
            // second, are needed.
            calm[0] = EventBus.current() instanceof GameLevel && GameLevel.actionCount == 0 ? calm[0] + 1 : 0;
            return calm[0] > 25;
        });
        return (GameLevel)EventBus.current();
    }

    /** A private field of class c, made accessible. */
    public static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** GameLevel's static field name. */
    public static Object get(String name) {
        try {
            return field(GameLevel.class, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static int num(String name) {
        return ((Number)get(name)).intValue();
    }

    public static void set(String name, Object value) {
        try {
            field(GameLevel.class, name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls GameLevel's static method name. */
    public static Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count; the order
        // getDeclaredMethods returns is unspecified, so overloads of equal arity are ambiguous.
        for (Method m : GameLevel.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The tile at map cell (x, y) of the loaded stage. */
    public static int tile(int x, int y) {
        // Row-major index y * mapCols + x; the signed byte widens, so ids above 127 come back
        // negative.
        return ((byte[])get("tileIndex"))[y * num("mapCols") + x];
    }

    /** Puts the player on cell (x, y), for a test that would otherwise walk there first. */
    public static void place(int x, int y) {
        set("playerTileX", (byte)x);
        set("playerTileY", (byte)y);
        set("playerPixelX", x * 20 + 10);
        set("playerPixelY", y * 20 + 10);
        set("fixedX", (x * 20 + 10) << 16);
        set("fixedY", (y * 20 + 10) << 16);
        set("sightDirty", true);
        // The pixel position is the centre of a 20-pixel cell, cell 11 giving 230, and the fixed
        // values are that shifted left 16; updateCamera then recentres the view on it.
        GameLevel.updateCamera();
    }

    /** Holds key until done, confirming the message boxes that stop the walk. */
    public static void hold(int key, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // The key stays down between checks; around each message box it is released so play can
        // confirm, then pressed again.
        display().keyPressed(key);
        while (!done.getAsBoolean()) {
            if (EventBus.current() instanceof MessageBox) {
                display().keyReleased(key);
                play();
                display().keyPressed(key);
            }
            if (System.currentTimeMillis() > end) {
                // The key is released before failing, so a later test does not start with it held.
                display().keyReleased(key);
                throw new AssertionError("timed out, at " + num("playerTileX") + "," + num("playerTileY") + " " + EventBus.current());
            }
            sleep(10);
        }
        display().keyReleased(key);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
