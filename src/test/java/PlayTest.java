/*
 * Plays stage 0 through the MIDlet's key input: walking and the camera, item slots, a fight with
 * the guard, the switch and pickups, a platform blast, two cheats and game over. The methods run
 * in name order on one session, each continuing from the state the previous one left, so b runs
 * before c and none of them can run alone. Where waiting for the game would take too long, tests
 * move the player or a unit directly, marked as setup.
 */
import static org.junit.Assert.*;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 0 played through the MIDlet's keys: walking, items, switch, pickups, a fight, a blast, cheats, game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @Test
    public void a_walkingStopsAtWallsCameraFollowsItemsCycleAndUse() {
        Game.toTitle(false);
        Game.newGame();
        assertEquals(0, GameLevel.currentLevel);
        // Row 6 is free from the start (4,6) to the wall at column 8.
        Game.hold(Game.RIGHT, () -> Game.num("playerPixelX") >= 150);
        Game.display().keyPressed(Game.RIGHT);
        Game.sleep(500);
        Game.display().keyReleased(Game.RIGHT);
        assertEquals(7, Game.num("playerTileX"));
        // The body's right edge (8 px) stays left of the wall's column.
        assertTrue(Game.num("playerPixelX") < 8 * 20 - 8);
        assertEquals(Game.num("playerPixelX"), ((int[])Game.get("cameraOffset"))[0]);
        // New game: item 0 in slot 0, item 2 in slot 2, the others empty.
        assertEquals(0, Game.num("currentSlot"));
        // '*' cycles only through filled slots, so it goes from slot 0 to slot 2 and back to 0.
        Game.press('*');
        Game.waitFor("slot 2", () -> Game.num("currentSlot") == 2);
        Game.press('*');
        Game.waitFor("slot 0", () -> Game.num("currentSlot") == 0);
        Game.press('0');
        Game.waitFor("item 0 used", () -> Game.num("activeAbility") == 0);
        assertEquals(30, GameLevel.bombCount);
    }

    @Test
    public void c_switchOpensGateAndBothPickupsPay() {
        Game.hold(Game.LEFT, () -> Game.num("playerTileX") == 2);
        // Standing at column 2 and holding UP works the wall switch. It turns (2,3) to 73 and
        // opens the gate cells (8,4) and (8,5) to 47.
        Game.hold(Game.UP, () -> Game.tile(8, 4) == 47);
        assertEquals(47, Game.tile(8, 5));
        assertEquals(73, Game.tile(2, 3));
        // Setup: the yard is entered at once instead of walking through the gate.
        Game.place(10, 5);
        int score = GameLevel.score;
        // Item 7 goes inactive when its pickup is collected, and that pickup must add at least 2
        // to the score.
        Game.hold(Game.DOWN, () -> !((boolean[])Game.get("itemActive"))[7]);
        assertTrue("money", GameLevel.score >= score + 2);
        score = GameLevel.score;
        // Unit 1 lies as loot (state 5) at (10,8).
        Game.hold(Game.DOWN, () -> unit1State() != 5);
        assertEquals(0, unit1State());
        assertEquals(score + 2, GameLevel.score);
    }

    @Test
    public void b_guardSeesFollowsAndShootsWhilePlayerHitsAndMisses() {
        // Setup: the guard (unit 0), still wandering the walled yard, is brought into the player's
        // room three cells to his left, facing him.
        int g = 0;
        ((byte[])Game.get("enemyX"))[g] = 4;
        ((byte[])Game.get("enemyY"))[g] = 6;
        ((int[])Game.get("pixelX"))[g] = 90;
        ((int[])Game.get("pixelY"))[g] = 130;
        ((int[])Game.get("unitFixedX"))[g] = 90 << 16;
        ((int[])Game.get("unitFixedY"))[g] = 130 << 16;
        ((byte[])Game.get("facing"))[g] = 2;
        Game.set("sightDirty", true);
        // Seen: the guard engages and its message 43 shows in the view.
        Game.waitFor("sight message", () -> Game.get("renderer") != null && ((byte[])Game.get("engaged"))[g] == 1);
        assertEquals(-1, ((byte[])Game.get("sightMessage"))[g]);
        // The player turns to the guard; the drawn weapon then fires by itself.
        Game.press(Game.LEFT);
        int energy = GameLevel.energy, hits = 0, misses = 0;
        byte[] health = ((byte[][])Game.get("unitStats"))[g];
        int h = health[2], ft = Game.num("fireTimer");
        long end = System.currentTimeMillis() + 20000;
        // The loop runs until at least one hit and one miss were seen, the player lost energy, and
        // the guard has left column 4. It fails after 20 seconds.
        while (hits == 0 || misses == 0 || GameLevel.energy == energy || ((byte[])Game.get("enemyX"))[g] == 4) {
            assertTrue("hits " + hits + " misses " + misses + " energy " + GameLevel.energy, System.currentTimeMillis() < end);
            int h2 = health[2], ft2 = Game.num("fireTimer");
            // A rise of fireTimer marks a new shot. After 15 ms the guard's health shows whether
            // it hit, then health is set back to 10, and h with it, so the next shot is judged
            // from that baseline.
            if (ft2 > ft) {
                Game.sleep(15);
                if (health[2] < h) {
                    hits++;
                } else {
                    misses++;
                }
                // Setup: the guard is kept alive until both outcomes were seen.
                health[2] = 10;
                h2 = 10;
            }
            h = h2;
            ft = ft2;
            Game.sleep(5);
        }
        int last = ((byte[])Game.get("pathLength"))[g] - 1;
        // Chasing the player, the guard's stored path ends on the player's current tile.
        assertEquals(Game.num("playerTileX"), ((byte[][])Game.get("pathX"))[g][last]);
        assertEquals(Game.num("playerTileY"), ((byte[][])Game.get("pathY"))[g][last]);
    }

    @Test
    public void d_firedPlatformBurns() {
        // Setup: two cells left of platform 77 at (17,7), its nearest; a tap up faces it.
        Game.place(15, 8);
        Game.press(Game.UP);
        // Fire is pressed here only when no weapon is armed, so that the tap up leaves platform 2,
        // the one at (17,7), targeted.
        if (!GameLevel.armed) {
            Game.press(Game.FIRE);
        }
        Game.waitFor("platform 2 in sight", () -> Game.num("targetPlatform") == 2);
        Game.press(Game.FIRE);
        Game.waitFor("blast", () -> Game.tile(17, 7) == 106);
    }

    @Test
    public void e_cheatsBAndC() {
        Game.play();
        // The keys are typed during play; each code is followed by a wait for its effect.
        Game.keys("44835");
        Game.waitFor("cheat B", () -> GameLevel.score == 9000);
        assertEquals(2, GameLevel.weaponType);
        for (int i = 0; i < 8; i++) {
            assertEquals(i, GameLevel.inventory[i]);
        }
        Game.play();
        Game.keys("667825");
        Game.waitFor("cheat C", () -> GameLevel.maxEnergy == 100);
        assertEquals(100, GameLevel.maxBombs);
        assertEquals(100, GameLevel.bombCount);
    }

    @Test
    public void f_gameOverRetryRestartsStageAndQuitShowsTitle() {
        starve();
        Game.choose(2);
        // Retry, entry 2 on the game over screen, restarts stage 0 from its start: the player at
        // (4,6), 50 energy and the gate closed again (54). Quit, entry 3, returns to the title.
        Game.play();
        assertEquals(0, GameLevel.currentLevel);
        assertEquals(4, Game.num("playerTileX"));
        assertEquals(6, Game.num("playerTileY"));
        assertEquals(50, GameLevel.energy);
        assertEquals(54, Game.tile(8, 4));
        starve();
        Game.choose(3);
        Game.waitMenu(0);
    }

    /** Walks onto the hazard floor at (11,1) with one energy left (setup) until screen 10 shows. */
    private static void starve() {
        // With one energy left, the walk from (10,1) onto (11,1) ends the game, and screen 10 must
        // appear.
        Game.play();
        GameLevel.energy = 1;
        Game.place(10, 1);
        Game.hold(Game.RIGHT, () -> Game.isMenu(10));
    }




    /** State of unit 1, wherever a kill has moved it in the unit arrays. */
    private static int unit1State() {
        byte[] ids = (byte[])Game.get("unitIds");
        // If unit 0 was removed, unit 1 was moved into slot 0; otherwise it is still in slot 1.
        int u = ids[0] == 1 ? 0 : 1;
        return ((byte[])Game.get("unitState"))[u];
    }
}
