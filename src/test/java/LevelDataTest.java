/*
 * Runs the stage loaders on the real stage files with no emulator, then checks the tile map, the
 * collision categories, the platforms, the hub's overlay and buildings, and how the save progress
 * in saveData[0] changes what startLevel enables. The local stage helper writes the progress
 * before loading, so one test can compare a first play with a replay. The static flags
 * offerAccepted and forceFinish outlive a test, so they are cleared after each one.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stage-data loaders loadLevel and startLevel on the real stage files, without the emulator. */
public class LevelDataTest {
    @BeforeClass
    public static void screen() {
        Game.withoutEmulator();
    }

    @After
    public void clear() {
        GameLevel.offerAccepted = false;
        GameLevel.forceFinish = false;
    }

    @Test
    public void loadLevelBuildsTheDocksFromChunksOverridesAndCategories() throws Exception {
        GameLevel.loadLevel(0);
        // Stage 0 is 20 columns by 12 rows. Tiles are addressed as (column, row) throughout.
        assertEquals(20, (byte)Game.get("mapCols"));
        assertEquals(12, (byte)Game.get("mapRows"));
        assertEquals(10, Game.tile(0, 0)); // chunk (0,0): wall frame 7
        assertEquals(10, Game.tile(9, 9)); // chunk (2,2): wall frame 7
        assertEquals(0, Game.tile(14, 10)); // chunk (3,2): floor frame 0
        assertEquals(10, Game.tile(16, 10)); // chunk (4,2): wall frame 7
        assertEquals(30, Game.tile(1, 1)); // overrides
        assertEquals(72, Game.tile(2, 3));
        assertEquals(54, Game.tile(8, 4));
        assertEquals(20, Game.tile(17, 2)); // a platform tile stays in the map
        byte[] category = (byte[])Game.get("collisionTable");
        // Each tile id in ids is paired by position with its expected collision category. For
        // example, tile 10 maps to category 1 and tile 48 maps to category 5.
        int[] ids = {0, 47, 10, 54, 72, 21, 20, 30, 106, 40, 48};
        int[] expected = {0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 5};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("tile " + ids[i], expected[i], category[ids[i]]);
        }
        // Platforms in row-major order: 20 at (17,2), 76 at (15,5), 77 at (17,7).
        assertArrayEquals(new byte[]{2, 0, 1}, (byte[])Game.get("platformKinds"));
        assertArrayEquals(new byte[]{17, 15, 17}, (byte[])Game.get("platformX"));
        assertArrayEquals(new byte[]{2, 5, 7}, (byte[])Game.get("platformY"));
        // Stage 0 has neither an overlay nor buildings; stage 1, the hub in the next test, has
        // both.
        assertFalse((Boolean)Game.get("hasOverlay"));
        assertEquals(0, Game.get("buildingCount"));
    }

    @Test
    public void loadLevelReleasesTheMapResource() throws Exception {
        GameLevel.loadLevel(0);
        // Reads the private static resource table of Resources, to show that loadLevel no longer
        // holds stage 0's map resource once it returns.
        Hashtable<?, ?> held = (Hashtable<?, ?>)Game.field(Resources.class, "resources").get(null);
        assertFalse(held.containsKey(Integer.valueOf(GameController.MAP_RESOURCE_IDS[0])));
    }

    @Test
    public void loadLevelReadsTheHubOverlayAndBuildings() throws Exception {
        GameLevel.loadLevel(1);
        assertTrue((Boolean)Game.get("hasOverlay"));
        byte[] overlay = (byte[])Game.get("overlayTiles");
        // The overlay is stored row by row, 28 cells wide, so index 10 * 28 + 3 is cell (3,10).
        assertEquals(30, overlay[10 * 28 + 3]);
        assertEquals(-1, overlay[10 * 28 + 13]);
        assertEquals(2, Game.get("buildingCount"));
        // (2,2)-(3,2) set 0 kind 0; (6,1)-(6,2) set 1 kind 1 in a single column
        assertArrayEquals(new short[]{123, 124}, (short[])Game.get("buildingTypes"));
        assertArrayEquals(new byte[]{2, 6}, (byte[])Game.get("buildingMinX"));
        assertArrayEquals(new byte[]{2, 2}, (byte[])Game.get("buildingEndY"));
    }

    @Test
    public void replaysSilenceTheStageButKeepItsExits() throws Exception {
        // The second argument is the saved progress. Progress 3 on stage 3 is a first play;
        // progress 4 makes the same stage a replay.
        stage(3, 3); // first play of stage 3
        byte[] alive = (byte[])Game.get("deathItem"), state = (byte[])Game.get("unitState");
        boolean[] on = (boolean[])Game.get("itemEnabled");
        assertTrue((Boolean)Game.get("firstPlay"));
        assertEquals(5, alive[0]); // the courier's death fires item 5
        assertEquals(1, state[1]); // the kind-4 turret
        assertTrue(on[0] && on[3] && on[7] && !on[8]);
        stage(3, 4); // replay
        alive = (byte[])Game.get("deathItem");
        state = (byte[])Game.get("unitState");
        on = (boolean[])Game.get("itemEnabled");
        boolean[] active = (boolean[])Game.get("itemActive");
        assertFalse((Boolean)Game.get("firstPlay"));
        // On a replay every unit's deathItem becomes -1 and the turret in slot 1 starts in state
        // 0.
        assertArrayEquals(new byte[]{-1, -1, -1}, alive);
        assertEquals(0, state[1]);
        assertFalse("script", on[0]);
        assertFalse("switch", on[3]);
        assertFalse("pickup", on[7]);
        assertTrue("exit forced on", on[8]);
        assertTrue("terminal", on[4]);
        assertTrue("stage 3 keeps its door", active[2] && on[2]);
        stage(2, 4);
        // Stage 2 at progress 4 is also a replay and is expected to leave item 2 disabled.
        assertFalse("path order", ((boolean[])Game.get("itemEnabled"))[2]);
        stage(4, 5); // other stages open their doors on a replay
        assertFalse(((boolean[])Game.get("itemActive"))[2]);
        // On stage 4, item 2 is inactive on a replay and its tile at (3,6) reads 16.
        assertEquals(16, Game.tile(3, 6));
        stage(6, 8); // stages 6, 7 and 9 are always played as new
        assertTrue((Boolean)Game.get("firstPlay"));
    }

    @Test
    public void hubDoorsOpenWithProgress() throws Exception {
        stage(1, 1);
        assertEquals("first visit", 7, Game.get("itemCount"));
        int[][] doors = {{2, 5}, {5, 2}, {11, 2}, {20, 2}};
        // Door d is open once progress reaches d + 2. Progress 3, for example, opens doors 0 and 1
        // (tile 16) and leaves doors 2 and 3 closed (tile 92).
        for (int p = 2; p <= 5; p++) {
            stage(1, p);
            assertEquals(18, Game.get("itemCount"));
            for (int d = 0; d < 4; d++) {
                boolean open = p >= d + 2;
                assertEquals("P " + p + " door " + d, !open, ((boolean[])Game.get("itemActive"))[d]);
                assertEquals("P " + p + " door " + d, open ? 16 : 92, Game.tile(doors[d][0], doors[d][1]));
            }
        }
        // With the offer accepted, all four doors stay 92 at full progress until item 4 is
        // activated.
        GameLevel.offerAccepted = true; // resource 45: the hall script opens the doors itself
        stage(1, 5);
        for (int d = 0; d < 4; d++) {
            assertEquals(92, Game.tile(doors[d][0], doors[d][1]));
        }
        GameLevel.activateItem(4);
        for (int d = 0; d < 4; d++) {
            assertEquals(16, Game.tile(doors[d][0], doors[d][1]));
        }
    }

    @Test
    public void hubEntryPointsAndTerminalNeedForceFinish() throws Exception {
        // Coming from stage 3, the player starts at (13,6) with item 13 inactive. With forceFinish
        // set, the player starts at (5,3) instead and item 13 is active.
        GameLevel.previousLevel = 3;
        stage(1, 5);
        assertEquals(13, (byte)Game.get("playerTileX"));
        assertEquals(6, (byte)Game.get("playerTileY"));
        assertFalse(((boolean[])Game.get("itemActive"))[13]);
        GameLevel.forceFinish = true;
        stage(1, 5);
        assertEquals(5, (byte)Game.get("playerTileX"));
        assertEquals(3, (byte)Game.get("playerTileY"));
        assertTrue(((boolean[])Game.get("itemActive"))[13]);
    }

    /**
     * Unlike the helpers in the other tests, this one stops after startLevel. The checks here only
     * need the loaded and started level data.
     */
    private static void stage(int n, int progress) {
        GameController.saveData[0] = (byte)progress;
        GameLevel.loadLevel(n);
        GameLevel.startLevel(n);
    }
}
