/*
 * Checks the 18-byte "game" record by calling GameController's private loadSave, saveGame and
 * resetSave, through reflection, on the MIDlet that Game.start launched. The record holds the
 * active level byte, the score in two bytes with the high byte first, and the 15 saveData bytes.
 * Stage setup must turn the defaults into inventory and stats. All tests share the static
 * GameController fields and the one record store.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 18-byte "game" record and its defaults, in the started MIDlet's record store. */
public class SaveRulesTest {
    /**
     * Fallback saveData: bytes 5 to 12 reappear as the stage inventory, and the 50s reappear as
     * energy, bomb count and both maxima.
     */
    private static final byte[] DEFAULTS = {0, 50, 50, 50, 50, 0, 99, 2, 99, 99, 99, 99, 99, 0, 0};

    @BeforeClass
    public static void start() {
        Game.start();
        // The MIDlet's own loadSave found no record and took the defaults.
        Game.waitFor("startup defaults", () -> GameController.saveData[1] == 50);
        new GameLevel();
    }

    @Test
    public void withoutARecordTheDefaultsReachTheStage() throws Exception {
        // Deleting the record sends loadSave down its no-record path; the exception thrown when no
        // store exists yet is ignored.
        try {
            RecordStore.deleteRecordStore("game");
        } catch (Exception e) {
            // none yet
        }
        // Zeroed first, so the assertion sees only what loadSave wrote.
        GameController.saveData = new byte[15];
        run("loadSave");
        assertArrayEquals(DEFAULTS, GameController.saveData);
        GameLevel.loadLevel(0);
        GameLevel.startLevel(0);
        GameLevel.startStage((byte)0);
        assertArrayEquals(new byte[]{0, 99, 2, 99, 99, 99, 99, 99}, GameLevel.inventory);
        assertEquals(50, GameLevel.energy);
        assertEquals(50, GameLevel.bombCount);
        assertEquals(50, GameLevel.maxEnergy);
        assertEquals(50, GameLevel.maxBombs);
        assertEquals(0, GameLevel.weaponType);
        assertFalse(GameLevel.offerAccepted);
        GameLevel.loadLevel(2);
        GameLevel.startLevel(2);
        GameLevel.startStage((byte)2);
        // On stage 2, slot 1 holds 1 instead of the default 99, because startStage changes that
        // slot from stage 1 on.
        assertEquals("item 1 from stage 1 on", 1, GameLevel.inventory[1]);
    }

    @Test
    public void saveGameWritesTheRecordLoadSaveReads() throws Exception {
        GameController c = GameController.instance;
        c.activeLevel = 6;
        GameController.savedScore = 456; // 0x01C8: the low byte is negative as a byte
        for (int i = 0; i < 15; i++) {
            GameController.saveData[i] = (byte)(i + 1);
        }
        c.saveGame();
        // The record holds level 6, then score bytes 1 and 0xC8 (1 * 256 + 200 = 456), then
        // saveData as written. Reading it back must rebuild 456 from the signed low byte.
        assertArrayEquals(new byte[]{6, 1, (byte)0xC8, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, EventBus.loadRecord("game"));
        c.activeLevel = 0;
        GameController.savedScore = 0;
        // These fields are cleared so that every value checked afterwards must come back from the
        // record.
        GameController.saveData = new byte[15];
        run("loadSave");
        assertEquals(6, c.activeLevel);
        assertEquals(456, GameController.savedScore);
        assertEquals(15, GameController.saveData[14]);
    }

    @Test
    public void resetSaveClearsProgressAndWritesTheDefaults() throws Exception {
        GameController c = GameController.instance;
        c.activeLevel = 4;
        c.inProgress = true;
        GameController.savedScore = 900;
        for (int i = 0; i < 15; i++) {
            GameController.saveData[i] = 7;
        }
        run("resetSave");
        assertArrayEquals(DEFAULTS, GameController.saveData);
        assertEquals(0, c.activeLevel);
        assertEquals(0, GameController.savedScore);
        assertFalse(c.inProgress);
        // resetSave stores level 0 and score 0 in the first three bytes, then the defaults from
        // offset 3.
        byte[] record = new byte[18];
        System.arraycopy(DEFAULTS, 0, record, 3, 15);
        assertArrayEquals(record, EventBus.loadRecord("game"));
    }

    /**
     * Reflection reaches GameController's non-public methods and calls them on the running
     * instance.
     */
    private static void run(String name) throws Exception {
        Method m = GameController.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(GameController.instance);
    }
}
