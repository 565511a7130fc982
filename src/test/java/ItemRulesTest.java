/*
 * Checks what activating an item does on a loaded stage, and how removing a unit rearranges the
 * per-unit arrays, with no emulator running. Each test calls stage() to get a fresh stage, then
 * calls GameLevel.activateItem or the private killUnit. It reads the resulting private state
 * through the Game reflection helpers and asserts on it. Tile values, item flags, unit states and
 * the message queue are compared with exact numbers taken from the stage data.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Item activation and unit removal on loaded stages, without the emulator. */
public class ItemRulesTest {
    /**
     * Runs once for the class: stage() writes to GameController.instance, so a controller is built
     * before any test runs.
     */
    @BeforeClass
    public static void screen() {
        Game.withoutEmulator();
        new GameController();
    }

    /**
     * Loads stage n in full, in the order loadLevel, startLevel, startStage, initStage. It then
     * empties both message counters so that actionQueue[0] holds the first message queued by the
     * test itself.
     */
    private static void stage(int n) {
        GameController.instance.activeLevel = (byte)n;
        GameLevel.loadLevel(n);
        GameLevel.startLevel(n);
        GameLevel.startStage((byte)n);
        GameLevel.initStage();
        GameLevel.actionCount = 0;
        GameLevel.portraitCount = 0;
    }

    @Test
    public void aStiffLeverActsOnItsSecondPullAndIsThenUsedUp() throws Exception {
        stage(5); // item 3: lever at (6,6), delay 2, one use, opens door item 2 at (2,4)-(3,4)
        GameLevel.activateItem(3);
        assertEquals(92, Game.tile(2, 4));
        assertEquals(72, Game.tile(6, 6));
        // After the first pull the door tiles and the lever tile keep their values and the item
        // stays active. Only the second pull, two rows down, changes them.
        assertTrue(((boolean[])Game.get("itemActive"))[3]);
        GameLevel.activateItem(3);
        assertEquals(16, Game.tile(2, 4));
        assertEquals(16, Game.tile(3, 4));
        assertEquals(73, Game.tile(6, 6));
        assertFalse(((boolean[])Game.get("itemActive"))[3]);
        // The lever used up its single use and went inactive, but the door item it opened is still
        // active because it has no use count.
        assertTrue("a door without uses stays", ((boolean[])Game.get("itemActive"))[2]);
    }

    @Test
    public void aRefillKeepsItsUseWhileBombsAreFull() throws Exception {
        stage(0); // item 4: kind-9 refill, one use
        // With bombCount equal to maxBombs (60 of 60), the refill has nothing to add. It is
        // expected to keep its single use, so the item stays active.
        GameLevel.maxBombs = 60;
        GameLevel.bombCount = 60;
        GameLevel.activateItem(4);
        assertTrue(((boolean[])Game.get("itemActive"))[4]);
        // Once the count drops to 10, the same activation tops it back up to 60 and only then uses
        // the item up.
        GameLevel.bombCount = 10;
        GameLevel.activateItem(4);
        assertEquals(60, GameLevel.bombCount);
        assertFalse(((boolean[])Game.get("itemActive"))[4]);
    }

    @Test
    public void scriptListsFollowTheMessagesAndSwitchUnitsAndArmItems() throws Exception {
        stage(2); // item 3: message 59, unit 1 on, unit 2 off
        // Removing slot 0 moves the last unit (id 2) into it. The item's on and off lists must
        // therefore reach units by id, not by slot: unit 2 in slot 0 goes to 0 and unit 1 in slot
        // 1 goes to 1.
        Game.call("killUnit", 0); // unit 2 moves into slot 0
        byte[] state = (byte[])Game.get("unitState");
        assertEquals(1, state[0]);
        GameLevel.activateItem(3);
        assertEquals(59, GameLevel.actionQueue[0]);
        assertEquals(0, state[0]);
        assertEquals(1, state[1]);
        stage(3); // item 5: message 69, arms items 6 and 8
        // Items 6 and 8 must start unarmed, so the assertion after activateItem(5) shows that this
        // item's list armed them.
        boolean[] armed = (boolean[])Game.get("itemEnabled");
        assertFalse(armed[6] || armed[8]);
        GameLevel.activateItem(5);
        assertTrue(armed[6] && armed[8]);
    }

    @Test
    public void pickupListsFindUnitsByTheirOriginalIdAfterAKill() throws Exception {
        stage(9);
        Game.call("killUnit", 0); // unit 18, the last, moves into slot 0
        byte[] ids = (byte[])Game.get("unitIds"), state = (byte[])Game.get("unitState");
        assertEquals(18, ids[0]);
        int score = GameLevel.score;
        GameLevel.activateItem(5); // the data core: units 17 and 18 on, item 13 off, item 6 fired
        for (int g = 0; g < ids.length; g++) {
            // Only the removed unit's id 0, the dormant units and the guardians are checked; ids
            // 17 and 18 must end in state 1 and every other checked id must not.
            if (ids[g] == 0 || ids[g] >= 10) { // the dead unit, the dormant ones and the guardians
                assertEquals("unit " + ids[g], ids[g] >= 17, state[g] == 1);
            }
        }
        assertTrue((Boolean)Game.get("unit18Triggered"));
        assertFalse(((boolean[])Game.get("itemEnabled"))[13]);
        assertEquals(124, GameLevel.actionQueue[0]); // item 6's messages
        // Uses at least, not equals, because more than one item fires during this activation and
        // each may add to the score.
        assertTrue(GameLevel.score >= score + 2);
    }

    @Test
    public void resetUnitSwapsTheLastUnitIntoTheDeadSlot() throws Exception {
        stage(2); // units 0..2
        // Fields in swapped are expected to trade entries between slots 0 and 2. Fields in moved
        // only need slot 0 to receive slot 2's entry.
        String[] swapped = {"unitIds", "enemyX", "enemyY", "pixelX", "pixelY", "unitFixedX", "unitFixedY", "unitStats",
            "engaged", "routeDone", "needsPath", "spottedTimer", "coverFailed"};
        String[] moved = {"facing", "pathIndex", "sightMessage", "attacking", "waitTimer", "attackCooldown", "visibility",
            "walking", "clockwise", "dying", "modeEffect", "pathX", "pathY", "pathLength", "distance",
            "unitAnimTimer", "frame", "dyingTimer", "dyingStep", "minX", "minY", "rangeX", "rangeY"};
        for (String[] names : new String[][]{swapped, moved}) {
            for (String name : names) {
                Object a = Game.get(name);
                // Writes a distinct marker into slots 0 and 2 of every listed array, so the test
                // can see after killUnit which marker ended where.
                Array.set(a, 0, mark(a, 1));
                Array.set(a, 2, mark(a, 2));
            }
        }
        byte[] kind = (byte[])Game.get("enemyKind"), state = (byte[])Game.get("unitState"), alive = (byte[])Game.get("deathItem");
        // The removed unit's kind 4 ends in slot 2, whose state becomes 3. Slot 0 takes kind 1,
        // state 1 and deathItem 7 from slot 2.
        kind[0] = 4; // ends in state 3
        kind[2] = 1;
        state[2] = 1;
        alive[2] = 7;
        Game.call("killUnit", 0);
        // With three units (0..2), removing one lowers lastEnemy from 2 to 1.
        assertEquals(1, (byte)Game.get("lastEnemy"));
        assertEquals(1, kind[0]);
        assertEquals(4, kind[2]);
        assertEquals(1, state[0]);
        assertEquals(3, state[2]);
        assertEquals(7, alive[0]);
        for (String name : swapped) {
            assertTrue(name, same(Array.get(Game.get(name), 0), mark(Game.get(name), 2)));
            assertTrue(name, same(Array.get(Game.get(name), 2), mark(Game.get(name), 1)));
        }
        for (String name : moved) {
            assertTrue(name, same(Array.get(Game.get(name), 0), mark(Game.get(name), 2)));
        }
    }

    /** A marker value v of the array's element type. */
    private static Object mark(Object array, int v) {
        // Builds a marker of the array's element type. For boolean arrays, v 1 gives false and v 2
        // gives true. For byte arrays the markers are 41 and 42, for int arrays 4001 and 4002. Any
        // other element type, such as the rows of a byte[][], gets a new five-byte array filled
        // with v.
        Class<?> c = array.getClass().getComponentType();
        return c == boolean.class ? v == 2 : c == byte.class ? (Object)(byte)(40 + v) : c == int.class
            ? (Object)(4000 + v) : new byte[]{(byte)v, (byte)v, (byte)v, (byte)v, (byte)v};
    }

    private static boolean same(Object a, Object b) {
        // Byte-array rows are compared by content with Arrays.equals, since mark returns a new
        // array on each call. Boxed values are compared with equals.
        return a instanceof byte[] ? Arrays.equals((byte[])a, (byte[])b) : a.equals(b);
    }
}
