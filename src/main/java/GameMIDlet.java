/*
 * Passes the MIDlet lifecycle on to the controller. The first startApp builds everything, a later
 * startApp after a pause resumes, and pauseApp pauses. destroyApp saves and stops both EventBus
 * threads.
 */
import javax.microedition.midlet.MIDlet;

/** Creates the controller and the framework and passes the lifecycle events on as onEvent(1-4). */
public final class GameMIDlet extends MIDlet implements Runnable {
    private boolean started;
    private boolean paused;

    protected void startApp() {
        // Only the first start builds the controller and the framework; a repeat call without a
        // pause does nothing.
        if (!started) {
            started = true;
            new GameController();
            EventBus.start(this);
            // onEvent(1) waits for the sound answer and the splash, so it gets a thread of its own.
            new Thread(this).start();
        } else if (paused) {
            paused = false;
            GameController.instance.onEvent(3);
        }
    }

    protected void pauseApp() {
        paused = true;
        GameController.instance.onEvent(2);
    }

    protected void destroyApp(boolean unconditional) {
        GameController.instance.onEvent(4);
        EventBus.stop();
    }

    public void run() {
        GameController.instance.onEvent(1);
    }
}
