import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stage-data loaders loadLevel and startLevel on the real stage files, without the emulator. */
public class LevelDataTest {
    @BeforeClass
    public static void screen() {
        BaseCanvas.screenWidth = 176;
        BaseCanvas.screenHeight = 220;
        new GameLevel();
    }

    @After
    public void clear() {
        GameLevel.dirty = false;
        GameLevel.forceFinish = false;
    }

    @Test
    public void loadLevelBuildsTheDocksFromChunksOverridesAndCategories() throws Exception {
        GameLevel.loadLevel(0);
        assertEquals(20, (byte)get("mapCols"));
        assertEquals(12, (byte)get("mapRows"));
        assertEquals(10, tile(0, 0)); // chunk (0,0): wall frame 7
        assertEquals(10, tile(9, 9)); // chunk (2,2): wall frame 7
        assertEquals(0, tile(14, 10)); // chunk (3,2): floor frame 0
        assertEquals(10, tile(16, 10)); // chunk (4,2): wall frame 7
        assertEquals(30, tile(1, 1)); // overrides
        assertEquals(72, tile(2, 3));
        assertEquals(54, tile(8, 4));
        assertEquals(20, tile(17, 2)); // a platform tile stays in the map
        byte[] category = (byte[])get("collisionTable");
        int[] ids = {0, 47, 10, 54, 72, 21, 20, 30, 106, 40, 48};
        int[] expected = {0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 5};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("tile " + ids[i], expected[i], category[ids[i]]);
        }
        // Platforms in row-major order: 20 at (17,2), 76 at (15,5), 77 at (17,7).
        assertArrayEquals(new byte[]{2, 0, 1}, (byte[])get("platformStates"));
        assertArrayEquals(new byte[]{17, 15, 17}, (byte[])get("moveDx"));
        assertArrayEquals(new byte[]{2, 5, 7}, (byte[])get("moveDy"));
        assertFalse((Boolean)get("hasOverlay"));
        assertEquals(0, get("buildingCount"));
    }

    @Test
    public void loadLevelReadsTheHubOverlayAndBuildings() throws Exception {
        GameLevel.loadLevel(1);
        assertTrue((Boolean)get("hasOverlay"));
        byte[] overlay = (byte[])get("boardFlags");
        assertEquals(30, overlay[10 * 28 + 3]);
        assertEquals(-1, overlay[10 * 28 + 13]);
        assertEquals(2, get("buildingCount"));
        // (2,2)-(3,2) set 0 kind 0; (6,1)-(6,2) set 1 kind 1 in a single column
        assertArrayEquals(new short[]{123, 124}, (short[])get("buildingTypes"));
        assertArrayEquals(new byte[]{2, 6}, (byte[])get("buildingMinX"));
        assertArrayEquals(new byte[]{2, 2}, (byte[])get("buildingEndY"));
    }

    @Test
    public void replaysSilenceTheStageButKeepItsExits() throws Exception {
        stage(3, 3); // first play of stage 3
        byte[] alive = (byte[])get("spriteAlive"), state = (byte[])get("unitState");
        boolean[] on = (boolean[])get("blockedTiles2");
        assertTrue((Boolean)get("paused"));
        assertEquals(5, alive[0]); // the courier's death fires item 5
        assertEquals(1, state[1]); // the kind-4 turret
        assertTrue(on[0] && on[3] && on[7] && !on[8]);
        stage(3, 4); // replay
        alive = (byte[])get("spriteAlive");
        state = (byte[])get("unitState");
        on = (boolean[])get("blockedTiles2");
        boolean[] active = (boolean[])get("itemActive");
        assertFalse((Boolean)get("paused"));
        assertArrayEquals(new byte[]{-1, -1, -1}, alive);
        assertEquals(0, state[1]);
        assertFalse("script", on[0]);
        assertFalse("switch", on[3]);
        assertFalse("pickup", on[7]);
        assertTrue("exit forced on", on[8]);
        assertTrue("terminal", on[4]);
        assertTrue("stage 3 keeps its door", active[2] && on[2]);
        stage(2, 4);
        assertFalse("path order", ((boolean[])get("blockedTiles2"))[2]);
        stage(4, 5); // other stages open their doors on a replay
        assertFalse(((boolean[])get("itemActive"))[2]);
        assertEquals(16, tile(3, 6));
        stage(6, 8); // stages 6, 7 and 9 are always played as new
        assertTrue((Boolean)get("paused"));
    }

    @Test
    public void hubDoorsOpenWithProgress() throws Exception {
        stage(1, 1);
        assertEquals("first visit", 7, get("itemCount"));
        int[][] doors = {{2, 5}, {5, 2}, {11, 2}, {20, 2}};
        for (int p = 2; p <= 5; p++) {
            stage(1, p);
            assertEquals(18, get("itemCount"));
            for (int d = 0; d < 4; d++) {
                boolean open = p >= d + 2;
                assertEquals("P " + p + " door " + d, !open, ((boolean[])get("itemActive"))[d]);
                assertEquals("P " + p + " door " + d, open ? 16 : 92, tile(doors[d][0], doors[d][1]));
            }
        }
        GameLevel.dirty = true; // resource 45: the hall script opens the doors itself
        stage(1, 5);
        for (int d = 0; d < 4; d++) {
            assertEquals(92, tile(doors[d][0], doors[d][1]));
        }
        GameLevel.activateItem(4);
        for (int d = 0; d < 4; d++) {
            assertEquals(16, tile(doors[d][0], doors[d][1]));
        }
    }

    @Test
    public void hubEntryPointsAndTerminalNeedForceFinish() throws Exception {
        GameLevel.selectedIndex = 3;
        stage(1, 5);
        assertEquals(13, (byte)get("baseX"));
        assertEquals(6, (byte)get("baseY"));
        assertFalse(((boolean[])get("itemActive"))[13]);
        GameLevel.forceFinish = true;
        stage(1, 5);
        assertEquals(5, (byte)get("baseX"));
        assertEquals(3, (byte)get("baseY"));
        assertTrue(((boolean[])get("itemActive"))[13]);
    }

    private static void stage(int n, int progress) {
        GameController.saveData[0] = (byte)progress;
        GameLevel.loadLevel(n);
        GameLevel.startLevel(n);
    }

    private static int tile(int x, int y) throws Exception {
        return ((byte[])get("tileIndex"))[y * (Byte)get("mapCols") + x];
    }

    private static Object get(String name) throws Exception {
        Field f = GameLevel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
