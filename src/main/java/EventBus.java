/*
 * Owns the single full-screen Canvas and the game's two threads, the frame loop in run and the
 * worker in work. Key events arrive on the system thread and are queued as signed codes, positive
 * for press and negative for release, for the frame loop to hand on. Switches requested through
 * show are applied by the frame loop between frames, and actions queued through post are run in
 * order by the worker. Screens therefore get their keys, updates and renders on one thread, while
 * actions are handled on the other.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The framework: the one full-screen Canvas, the frame loop and the action worker.
 *
 * The frame loop (about 25 fps) makes a requested screen current between frames (calling its
 * activate()), hands it the queued keys, updates it and renders it into a buffer that is never
 * cleared, then shows the buffer. The worker runs the posted actions one at a time through
 * GameController.handleMenuAction, which may wait there for screens to change.
 */
public final class EventBus extends Canvas implements Runnable {
    private static EventBus host;
    private static MIDlet midlet;
    /**
     * Both loops test this flag; stop clears it, and each loop ends after its current pass.
     */
    private static volatile boolean running;
    private static volatile BaseCanvas screen;
    /**
     * requested and switchPending are guarded by lock. switchPending tells a request for no screen
     * (null) apart from no request at all.
     */
    private static BaseCanvas requested;
    private static boolean switchPending;
    private static Object lock = new Object();
    /**
     * Holds pairs, an Integer action followed by its source. It is also the monitor the worker
     * waits on.
     */
    private static Vector actions = new Vector();
    /**
     * Key codes waiting for the next frame, guarded by the array itself; at most 32 fit per frame,
     * and more are dropped.
     */
    private static int[] keys = new int[32];
    private static int keyCount;
    private Image buffer;

    /** Makes the host current, sets the screen size and starts the frame loop and the worker. */
    public static void start(MIDlet owner) {
        midlet = owner;
        host = new EventBus();
        host.setFullScreenMode(true);
        Display.getDisplay(owner).setCurrent(host);
        // The size is read after the canvas is full-screen and current, so it covers the whole
        // display.
        BaseCanvas.screenWidth = host.getWidth();
        BaseCanvas.screenHeight = host.getHeight();
        host.buffer = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        Graphics g = host.buffer.getGraphics();
        // The buffer is filled black only here; after that each frame draws over what the previous
        // frame left.
        g.setColor(0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        running = true;
        new Thread(host).start();
        new Thread() {
            public void run() {
                work();
            }
        }.start();
    }

    /** Stops both threads. */
    public static void stop() {
        running = false;
        // Wakes a worker blocked in wait so that it sees running is false.
        synchronized (actions) {
            actions.notify();
        }
    }

    /** Asks for screen (null: none) to become current before the next frame; the latest wins. */
    public static void show(BaseCanvas next) {
        synchronized (lock) {
            requested = next;
            switchPending = true;
        }
    }

    public static BaseCanvas current() {
        return screen;
    }

    /** Queues an action for GameController.handleMenuAction on the worker thread. */
    public static void post(int action, Object source) {
        synchronized (actions) {
            actions.addElement(new Integer(action));
            actions.addElement(source);
            actions.notify();
        }
    }

    /** The Exit action: saves as destroyApp does and ends the MIDlet. */
    public static void exit() {
        GameController.instance.onEvent(4);
        stop();
        midlet.notifyDestroyed();
    }

    /** Record 1 of the record store called name; throws if there is none. */
    public static synchronized byte[] loadRecord(String name) throws Exception {
        // Loading and saving are synchronized on the class, so the store is never opened by both
        // at once.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Replaces record 1 (or adds it), so a failed write leaves the old record. */
    public static synchronized void saveRecord(byte[] data, String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // setRecord needs an existing record, so a store without records gets one through
            // addRecord.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    private static void work() {
        while (running) {
            int action;
            Object source;
            synchronized (actions) {
                if (actions.isEmpty()) {
                    try {
                        // After each wake-up the loop checks running and the queue again, so stop
                        // and spurious wake-ups are handled the same way.
                        actions.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                action = ((Integer)actions.elementAt(0)).intValue();
                source = actions.elementAt(1);
                // Index 1 goes first, so that removing index 0 afterwards does not shift the
                // second half of the pair.
                actions.removeElementAt(1);
                actions.removeElementAt(0);
            }

            try {
                // Runs outside the lock, so post can queue more actions while a handler waits for
                // a screen change. A handler that throws is logged, and the worker goes on.
                GameController.instance.handleMenuAction(action, source);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** The frame loop. */
    public void run() {
        Graphics g = buffer.getGraphics();
        // A private copy, so the lock on keys is held only for the arraycopy and not while the
        // screen handles the keys.
        int[] pressed = new int[keys.length];
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            try {
                BaseCanvas next;
                boolean change;
                synchronized (lock) {
                    // The flag and the request are read and cleared together under lock, so a show
                    // call made during this frame is applied on the next one.
                    change = switchPending;
                    next = requested;
                    switchPending = false;
                }
                if (change) {
                    if (next != null) {
                        // activate runs on this thread before the screen is published through the
                        // volatile field, so current() never returns a screen that has not been
                        // activated.
                        next.activate();
                    }
                    // A null request leaves no screen, and nothing is updated, rendered or
                    // repainted until another show.
                    screen = next;
                }

                int n;
                synchronized (keys) {
                    n = keyCount;
                    System.arraycopy(keys, 0, pressed, 0, n);
                    keyCount = 0;
                }

                BaseCanvas current = screen;
                if (current != null) {
                    for (int i = 0; i < n; i++) {
                        // Releases were queued negated, so a released digit 2 arrives as -12 and
                        // reaches onKeyReleased as 12.
                        if (pressed[i] > 0) {
                            current.onKeyPressed(pressed[i]);
                        } else {
                            current.onKeyReleased(-pressed[i]);
                        }
                    }

                    // A screen that has just become current is drawn before its first update, so
                    // that a worker waiting for the switch sees it before the screen acts.
                    if (!change) {
                        // The interval is capped at 100 ms, so after a 500 ms stall the screen
                        // gets update(100). On a switch frame last still advances, so the next
                        // update counts only from this frame.
                        current.update((int)Math.min(now - last, 100));
                    }
                    // Undoes any translation and clip the previous render left on the shared
                    // Graphics.
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                    current.render(g);
                    repaint();
                    // serviceRepaints blocks until paint has copied the buffer, so the next render
                    // never draws into it during the copy.
                    serviceRepaints();
                }
            } catch (Throwable t) {
                // A screen that throws is logged, and the loop keeps running.
                t.printStackTrace();
            }

            last = now;
            // Aims at 40 ms per frame: a 30 ms frame sleeps 10 ms, and a frame of 35 ms or more
            // still sleeps 5 ms so that other threads get time.
            long rest = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        queue(code(keyCode));
    }

    protected void keyReleased(int keyCode) {
        queue(-code(keyCode));
    }

    private static void queue(int key) {
        synchronized (keys) {
            // Unmapped keys give 0 and are dropped, as are keys beyond the 32 slots.
            if (key != 0 && keyCount < keys.length) {
                keys[keyCount++] = key;
            }
        }
    }

    /** 1-4 arrows, 5/6 left/right soft key, 7 FIRE, 10-19 digits, 20 * and #; 0 for others. */
    private int code(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0..KEY_NUM9 map to 10..19, so KEY_NUM5 gives 15.
            return keyCode - KEY_NUM0 + 10;
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return 20;
        }
        // Raw codes -6 and -7 are taken as the left and right soft keys, before any game-action
        // mapping.
        if (keyCode == -6) {
            return 5;
        }
        if (keyCode == -7) {
            return 6;
        }

        // getGameAction throws IllegalArgumentException for a code that is not a valid key, and
        // such a code then maps to 0.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 7;
                default:
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }
}
