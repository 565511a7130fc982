/*
 * Checks the message queue: the order of texts, the portrait that goes with each text, capacity
 * and duplicate refusal, and what processQueue shows. Stages are loaded into the started MIDlet
 * with a GameLevel set as the gameplay screen. The texts and portraits come from items on stages 0
 * and 1. Each test starts from empty queues, because the counts and arrays are static and would
 * otherwise carry entries over.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The message queue (enqueueAction, queuePortrait, processQueue) with its portraits, in the started MIDlet. */
public class MessageQueueTest {
    @BeforeClass
    public static void start() {
        Game.start();
        // GameController.gameplayScreen is set to a new GameLevel before any queue is processed.
        GameController.gameplayScreen = new GameLevel();
    }

    @Before
    public void empty() {
        GameLevel.actionCount = 0;
        GameLevel.portraitCount = 0;
        Arrays.fill(GameLevel.actionQueue, 0);
        Arrays.fill(GameLevel.portraitQueue, 0);
    }

    private static void stage(int n) {
        GameLevel.loadLevel(n);
        GameLevel.startLevel(n);
        GameLevel.startStage((byte)n);
        GameLevel.initStage();
        // Sets levelState to 1 after the stage is set up, before any test reads the queues.
        GameLevel.levelState = 1;
    }

    @Test
    public void scriptMessagesShowInOrderWithAlternatingPortraits() throws Exception {
        stage(0);
        GameLevel.activateItem(0); // the intro: Mara (portrait 2) and Wren (3) take turns
        int[] texts = {39, 41, 40, 42, 49, 44};
        int[] faces = {626, 617, 626, 617, 626, 617};
        assertEquals(6, GameLevel.actionCount);
        assertArrayEquals(texts, Arrays.copyOf(GameLevel.actionQueue, 6));
        assertArrayEquals(faces, Arrays.copyOf(GameLevel.portraitQueue, 6));
        for (int i = 0; i < 6; i++) {
            // Each call shows the message at the head of the queue and lowers actionCount by one,
            // from 5 after the first call down to 0 after the sixth. The first line of the message
            // box must carry the same text, joined by spaces, and the same portrait sprite.
            Game.call("processQueue");
            Object line = ((Object[])Game.field(MessageBox.class, "lines").get(GameLevel.currentScreen))[0];
            assertEquals(Resources.text(texts[i]), String.join(" ", (String[])Game.field(Renderer.class, "lines").get(line)));
            assertEquals(faces[i], Game.field(Renderer.class, "sprite").get(line));
            assertEquals(5 - i, GameLevel.actionCount);
        }
    }

    @Test
    public void talkAlternatesTheSpeakerWithThePlayer() throws Exception {
        stage(1);
        GameLevel.activateItem(3); // the second counter, kind 8: offers 31-35
        assertArrayEquals(new int[]{31, 32, 33, 34, 35}, Arrays.copyOf(GameLevel.actionQueue, 5));
        assertArrayEquals(new int[]{618, 617, 618, 617, 618}, Arrays.copyOf(GameLevel.portraitQueue, 5));
        assertTrue("kind 8 offers", GameLevel.shopMode);
    }

    @Test
    public void fullQueuesAndDuplicatesAreRefused() throws Exception {
        // A portrait of -1 is not queued.
        Game.call("queuePortrait", -1);
        assertEquals("no portrait", 0, GameLevel.portraitCount);
        // Twelve messages with portraits fill both queues. The thirteenth message is refused and
        // the portrait count stays at 12 as well.
        for (int i = 0; i < 12; i++) {
            assertTrue((Boolean)Game.call("enqueueAction", 100 + i));
            Game.call("queuePortrait", 2);
        }
        assertFalse((Boolean)Game.call("enqueueAction", 150));
        assertEquals(12, GameLevel.actionCount);
        Game.call("queuePortrait", 3);
        assertEquals(12, GameLevel.portraitCount);
        // Lowering actionCount to 3 leaves 100, 101 and 102 as the live entries. Queuing 101 again
        // is refused because it is among them.
        GameLevel.actionCount = 3;
        assertFalse("already queued", (Boolean)Game.call("enqueueAction", 101));
    }
}
