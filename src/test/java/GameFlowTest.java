/*
 * Runs the menu flow in one emulator session, with tests ordered by name so each continues from
 * the state the previous one left. It covers starting a new game, leaving a stage with the soft
 * key and continuing it, pausing and resuming the MIDlet both in play and in a menu, confirming a
 * new game over saved progress, and exiting. toStage1 and stopped are shared steps; stopped reads
 * EventBus's private running flag by reflection.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** New game, leaving and resuming play, pause and resume, confirming a new game, exit: one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    private static GameController game() {
        return GameController.instance;
    }

    /** Cheat A ends stage 0 towards stage 1; the first time, the interlude (screen 2) comes first. */
    static void toStage1() {
        Game.keys("256631");
        // The interlude menu 2 must be confirmed before play resumes.
        Game.waitMenu(2);
        Game.press(Game.FIRE);
        Game.play();
    }

    /** Whether EventBus's frame loop and worker have been told to stop. */
    static boolean stopped() {
        try {
            java.lang.reflect.Field running = EventBus.class.getDeclaredField("running");
            running.setAccessible(true);
            return !running.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void a_newGameWithoutProgressGoesToIntroThenStage0() {
        Game.toTitle(false);
        Game.choose(1);
        Game.waitMenu(1);
        Game.press(Game.FIRE);
        Game.play();
        assertEquals(0, GameLevel.currentLevel);
    }

    @Test
    public void b_softKeyLeavesPlayAndContinueResumesTheStage() throws Exception {
        toStage1();
        assertEquals(1, GameLevel.currentLevel);
        // Reaching stage 1 already stored 1 as the first byte of the "game" record.
        assertEquals(1, EventBus.loadRecord("game")[0]);
        Game.press(Game.SOFT1);
        Game.waitMenu(0);
        // Leaving play puts the title cursor on entry 0, the Continue entry.
        assertEquals(0, ((Menu)EventBus.current()).cursor);
        Game.choose(0);
        Game.play();
        assertEquals(1, GameLevel.currentLevel);
    }

    @Test
    public void c_pauseInPlayReturnsToTitleAndInAMenuKeepsTheMenu() throws Exception {
        // Pausing in play clears the screen; resuming shows the title with the level still in
        // progress.
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.waitFor("no screen", () -> EventBus.current() == null);
        MIDletBridge.getMIDletAccess().startApp();
        Game.waitMenu(0);
        assertTrue(game().inProgress);
        assertEquals(1, game().activeLevel);
        assertEquals(0, ((Menu)EventBus.current()).cursor);

        Game.choose(2);
        Game.waitMenu(3);
        // The same menu object, not just a menu 3, must come back after the pause.
        Menu options = (Menu)EventBus.current();
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.waitFor("no screen", () -> EventBus.current() == null);
        MIDletBridge.getMIDletAccess().startApp();
        Game.waitFor("options again", () -> EventBus.current() == options);
        Game.press(Game.SOFT1);
        Game.waitMenu(0);
    }

    @Test
    public void d_newGameWithProgressAsksFirst() throws Exception {
        Game.waitMenu(0);
        Game.choose(1);
        Game.waitMenu(4);
        // SOFT1 on confirm menu 4 cancels and keeps stage 1 as the active level.
        Game.press(Game.SOFT1);
        Game.waitMenu(0);
        assertEquals(1, game().activeLevel);
        Game.choose(1);
        Game.waitMenu(4);
        // Entry 1 of menu 4 confirms, resetting progress and the saved record before the intro
        // shows.
        Game.choose(1);
        Game.waitMenu(1);
        assertEquals(0, game().activeLevel);
        assertFalse(game().inProgress);
        assertEquals(0, EventBus.loadRecord("game")[0]);
    }

    @Test
    public void e_exitSavesTheGameAndEndsTheMidlet() throws Exception {
        // SOFT1 leaves intro menu 1 for the title.
        Game.press(Game.SOFT1);
        Game.waitMenu(0);
        // A one-byte record {9} is written first, so the 18-byte record with first byte 0 read
        // afterwards can only come from the exit.
        EventBus.saveRecord(new byte[]{9}, "game");
        Game.choose(5);
        Game.waitFor("frame loop stopped", GameFlowTest::stopped);
        // Done once the bridge no longer holds a GameMIDlet.
        Game.waitFor("MIDlet ended", () -> !(MIDletBridge.getMIDletAccess().midlet instanceof GameMIDlet));
        byte[] record = EventBus.loadRecord("game");
        assertEquals(18, record.length);
        assertEquals(0, record[0]);
    }
}
