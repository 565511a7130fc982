/*
 * Plays one MIDI track at a time through a worker thread driven by shared state. request records
 * the wanted track and loop count under lock, then either wakes the running worker or starts one.
 * The worker compares wanted with current, stops the previous player, then reuses or creates the
 * cached Player for the new id, sets its loop count and starts it. When nothing is wanted and
 * nothing plays, the worker clears its own reference and returns, so a thread exists only while
 * music is wanted or changing.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player: one looping MIDI track at a time. Players are created, started and stopped
 * on a worker thread, so callers never wait for the sound device, and every failure is ignored.
 */
public final class MusicPlayer implements Runnable {
    private static boolean soundOn;
    /**
     * Track data by Integer id, filled by register and read when a player is first created.
     */
    private static Hashtable tracks = new Hashtable();
    /**
     * Players by track, made on first play and kept, even one that failed to open (no sound
     * device): each MicroEmulator MIDI player opens a synthesizer that closing does not release.
     */
    private static Hashtable players = new Hashtable();
    /** Track the callers want (0 none) and track the worker last switched to; guarded by lock. */
    private static Object lock = new Object();
    private static int wanted;
    private static int current;
    /**
     * Loop count handed to the worker with the next switch; -1 loops forever.
     */
    private static int loopCount = -1;
    private static Thread worker;

    /** The user's sound choice; turning it off stops the music. */
    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stop();
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    /**
     * Null data is ignored; registering an id again replaces its data, but a player already cached
     * for that id is reused as it is.
     */
    public static void register(byte[] data, short id) {
        if (data != null) {
            tracks.put(new Integer(id), data);
        }
    }

    /** Plays track id loops times (-1 forever) instead of the current one; nothing if sound is off. */
    public static void play(int id, int loops) {
        // Ids without registered data never reach the worker, so createPlayer always gets a byte
        // array.
        if (soundOn && tracks.containsKey(new Integer(id))) {
            request(id, loops);
        }
    }

    public static void stop() {
        request(0, -1);
    }

    /** Stops the music for an interruption; the callers restart it afterwards. */
    public static void stopForPause() {
        request(0, -1);
    }

    private static void request(int id, int loops) {
        synchronized (lock) {
            wanted = id;
            loopCount = loops;
            // A live worker is only woken. Otherwise a worker is started only for an id other than
            // current; since a worker returns only when current is 0, a stop with no worker starts
            // nothing.
            if (worker != null) {
                lock.notify();
            } else if (id != current) {
                worker = new Thread(new MusicPlayer());
                worker.start();
            }
        }
    }

    public void run() {
        Player playing = null;
        while (true) {
            int id;
            int loops;
            synchronized (lock) {
                // The loop also absorbs wake-ups that change nothing, such as a request for the
                // track already playing.
                while (wanted == current && current != 0) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Reached here only with both at 0: nothing wanted, nothing playing.
                if (wanted == current) {
                    // Nothing plays: the worker ends and the next request starts a new one.
                    worker = null;
                    return;
                }
                // current is set under the lock before the slow device calls, so requests made
                // meanwhile are compared with the new track.
                id = current = wanted;
                loops = loopCount;
            }
            try {
                if (playing != null) {
                    // The previous player is only stopped, never closed, and stays in players for
                    // reuse.
                    playing.stop();
                }
            } catch (Throwable t) {
            }
            playing = null;
            if (id != 0) {
                try {
                    Integer key = new Integer(id);
                    playing = (Player)players.get(key);
                    if (playing == null) {
                        playing = Manager.createPlayer(new ByteArrayInputStream((byte[])tracks.get(key)), "audio/midi");
                        players.put(key, playing);
                    }
                    // A failure in setLoopCount or start is swallowed, leaving playing set; the
                    // next switch stops it.
                    playing.setLoopCount(loops);
                    playing.start();
                } catch (Throwable t) {
                }
            }
        }
    }
}
