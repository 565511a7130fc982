/*
 * Exercises the enemy movement and sight code on stage 0 (the docks) with no emulator: the A*
 * search and stored paths, line costs through blocking tiles, turning, sight cones and the radar
 * drawing. Each test reloads and restarts the stage, so changes such as opening the gate or moving
 * unit 0 never reach the next test. Private methods are called, and private arrays read or
 * changed, through the Game reflection helpers. The helpers free and assertSteps check every
 * stored step against the collision table.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A* paths, line costs, sight cones, turns and the radar on stage 0 (the docks), without the emulator. */
public class PathRulesTest {
    @BeforeClass
    public static void screen() {
        Game.withoutEmulator();
    }

    @Before
    public void docks() {
        // Runs before each test and restores the stage, so a gate opened or a unit moved in one
        // test does not affect the next.
        GameLevel.loadLevel(0);
        GameLevel.startLevel(0);
        GameLevel.startStage((byte)0);
    }

    @Test
    public void searchPathGoesAroundTheCratesStepByStep() throws Exception {
        // Unit 0 stands at (15,3); crates block (12,2) and (12,3) on the straight row.
        assertTrue((Boolean)Game.call("searchPath", 0, (byte)10, (byte)3));
        // searchPath only reports whether a path exists; storePath writes it into unit 0's pathX,
        // pathY and pathLength.
        assertTrue((Boolean)Game.call("storePath", 0, (byte)10, (byte)3));
        int n = ((byte[])Game.get("pathLength"))[0];
        byte[] xs = ((byte[][])Game.get("pathX"))[0], ys = ((byte[][])Game.get("pathY"))[0];
        assertEquals(15, xs[0]);
        assertEquals(3, ys[0]);
        assertEquals(10, xs[n - 1]);
        assertEquals(3, ys[n - 1]);
        for (int i = 1; i < n; i++) {
            assertSteps(xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
    }

    @Test
    public void noPathIntoTheClosedRoomUntilItsGateOpens() throws Exception {
        // Until item 1 opens the gate, the closed room at (4,6) cannot be reached at all.
        assertFalse((Boolean)Game.call("searchPath", 0, (byte)4, (byte)6));
        GameLevel.activateItem(1); // the gate: 54 -> 47
        assertTrue((Boolean)Game.call("searchPath", 0, (byte)4, (byte)6));
    }

    @Test
    public void storePathKeepsTheStartEndOfALongPath() throws Exception {
        GameLevel.activateItem(1);
        ((byte[])Game.get("enemyX"))[0] = 18;
        ((byte[])Game.get("enemyY"))[0] = 1;
        assertTrue((Boolean)Game.call("searchPath", 0, (byte)1, (byte)10));
        // The search finds more than 17 steps, but only 15 are stored, beginning at the unit's own
        // cell (18,1).
        assertTrue(GameLevel.pathLength() > 17);
        assertTrue((Boolean)Game.call("storePath", 0, (byte)1, (byte)10));
        byte[] xs = ((byte[][])Game.get("pathX"))[0], ys = ((byte[][])Game.get("pathY"))[0];
        assertEquals(15, ((byte[])Game.get("pathLength"))[0]);
        assertEquals(18, xs[0]);
        assertEquals(1, ys[0]);
        for (int i = 1; i < 15; i++) {
            assertSteps(xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
    }

    @Test
    public void coverSearchAroundAPlayerOnTheTopRow() throws Exception {
        // Unit 0 as a charger in contact; facing 4 puts the cell it checks above the map.
        ((byte[][])Game.get("unitStats"))[0][0] = 2;
        ((byte[])Game.get("engaged"))[0] = 1;
        // Puts the player on row 0. The cell checked with facing 4 is then off the map, and the
        // search is expected to handle that and still return a path.
        Game.place(5, 0);
        Game.set("playerFacing", (byte)4);
        assertTrue((Boolean)Game.call("searchPath", 0, (byte)10, (byte)3));
    }

    @Test
    public void aTurningUnitTurnsAQuarterPastNorth() throws Exception {
        // Unit 0 at (15,3) faces north and turns counterclockwise; west of it is free.
        ((byte[][])Game.get("unitStats"))[0][0] = 1;
        ((boolean[])Game.get("clockwise"))[0] = false;
        ((byte[])Game.get("facing"))[0] = 0;
        ((int[])Game.get("waitTimer"))[0] = 1500;
        Game.call("updateEnemies", 1);
        // A quarter turn counterclockwise from facing 0 goes to facing 6. The eight facings run
        // clockwise from north: 0 is north, 2 east, 4 south, 6 west.
        assertEquals(6, ((byte[])Game.get("facing"))[0]);
    }

    @Test
    public void radarDrawsTheTopRowAndFirstColumnInPlace() throws Exception {
        byte[] tiles = (byte[])Game.get("tileIndex");
        // The map is 20 columns wide, so index 0 is (0,0) and index 20 is (0,1).
        tiles[0] = 0; // (0,0) and (0,1) become floor
        tiles[20] = 0;
        Game.set("activeAbility", (byte)2);
        Game.set("pulseScale", 0); // the sweep's start hides no cell
        final List<String> free = new ArrayList<>();
        // A Graphics stub that records the position of every rectangle filled in 0x00CC00 and
        // ignores lines and arcs.
        Graphics g = new Graphics() {
            int color;

            public int getColor() {
                return color;
            }

            public void setColor(int rgb) {
                color = rgb;
            }

            public void fillRect(int x, int y, int w, int h) {
                if (color == 0x00CC00) {
                    free.add(x + "," + y);
                }
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawArc(int x, int y, int w, int h, int start, int arc) {
            }

            public void fillArc(int x, int y, int w, int h, int start, int arc) {
            }
        };
        Game.call("paintRadar", g);
        int cell = Game.num("radarCellSize");
        // The radar centres the 20 by 12 map on the screen and shifts it by the player's distance
        // from the map's centre cell (10,6). With cell 4 and the player at column 4, for example,
        // x = halfWidth - 40 + 24.
        int x = GameLevel.halfWidth - (20 * cell >> 1) + (10 - Game.num("playerTileX")) * cell;
        int y = GameLevel.halfHeight - (12 * cell >> 1) + (6 - Game.num("playerTileY")) * cell;
        assertTrue(free.contains(x + "," + y));
        assertTrue(free.contains(x + "," + (y + cell)));
    }

    @Test
    public void pathCostIsBlockedByCategoryOneTilesAndLimitedToMaxStep() throws Exception {
        assertEquals(2, cost(5, 4, 7, 4));
        assertEquals(3, cost(4, 5, 4, 8));
        // A diagonal of 3 by 3 costs its longer side plus 40% of it, 3 + 1 = 4. The results are
        // compared with maxStep 3 and turned into -1 above it.
        assertEquals(4, cost(4, 1, 7, 4)); // 3 + 40% of 3
        assertEquals(-1, cost(1, 4, 5, 4)); // 4 > maxStep 3
        assertEquals(-1, cost(6, 4, 9, 4)); // through the closed gate
        // The blocked tile counts as the end of a line but not as its start, so the same line read
        // in reverse costs 2.
        assertEquals(-1, cost(6, 4, 8, 4)); // the end tile counts
        assertEquals(2, cost(8, 4, 6, 4)); // the start tile does not
        assertEquals(-1, cost(2, 2, 2, 4)); // through the wall switch
    }

    @Test
    public void sightConesOfAllEightFacings() throws Exception {
        // dirs[f] is the unit step for facing f, running clockwise from north.
        int[][] dirs = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        for (int f = 0; f < 8; f++) {
            Game.set("playerFacing", (byte)f);
            int ux = dirs[f][0], uy = dirs[f][1];
            assertEquals("ahead of facing " + f, 1, sight(f, 3 * ux, 3 * uy, false));
            assertTrue("behind facing " + f, sight(f, -3 * ux, -3 * uy, true) < 1);
            // Beside the viewer only the cone without the direction test sees.
            assertEquals("beside facing " + f, -1, sight(f, -uy, ux, false));
            assertEquals("beside facing " + f, 1, sight(f, -uy, ux, true));
        }
    }

    private static int sight(int f, int dx, int dy, boolean ignoreFacing) throws Exception {
        return (Byte)Game.call("sightAt", (byte)10, (byte)5, (byte)(10 + dx), (byte)(5 + dy), (byte)f, ignoreFacing);
    }

    private static int cost(int x1, int y1, int x2, int y2) throws Exception {
        return (Byte)Game.call("pathCost", (byte)x1, (byte)y1, (byte)x2, (byte)y2);
    }

    /** One king's move onto a free cell, cutting no blocked corner. */
    private static void assertSteps(int x0, int y0, int x, int y) throws Exception {
        // A king's move: exactly one cell along x, y or both. Both orthogonal neighbours must also
        // be free, so a diagonal never cuts past a blocked corner.
        assertTrue("step " + x0 + "," + y0 + " -> " + x + "," + y, Math.max(Math.abs(x - x0), Math.abs(y - y0)) == 1);
        assertTrue(free(x, y) && free(x0, y) && free(x, y0));
    }

    /** Categories 1 (walls), 4 (crates) and 5 (barrels) block walking. */
    private static boolean free(int x, int y) throws Exception {
        // tileIndex is row-major with 20 columns, and the tile id indexes collisionTable to get
        // the category.
        int category = ((byte[])Game.get("collisionTable"))[((byte[])Game.get("tileIndex"))[y * 20 + x]];
        return category != 1 && category != 4 && category != 5;
    }
}
