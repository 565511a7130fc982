import static org.junit.Assert.*;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 0's exit into the hub, the hub's shop, cheat A into stage 2 and its way back to the hub, stage 7's exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageFlowTest {
    @Test
    public void a_type2ExitSavesAndLoadsTheHub() throws Exception {
        Game.toTitle(false);
        Game.newGame();
        // Setup: the gate and the yard are crossed at once, two cells above the exit (13,10).
        Game.place(13, 8);
        // Held until the exit opens menu 2; saveData[0] already reads 1 at that point.
        Game.hold(Game.DOWN, () -> Game.isMenu(2));
        assertEquals(1, GameController.saveData[0]);
        Game.press(Game.FIRE);
        // FIRE on that menu loads the hub. The record then holds level 1 in byte 0 and 1 in byte
        // 3, the first saveData byte.
        Game.play();
        assertEquals(1, GameLevel.currentLevel);
        // A map 28 columns wide with 7 items identifies the hub.
        assertEquals(28, Game.num("mapCols"));
        assertEquals(7, Game.num("itemCount"));
        byte[] record = EventBus.loadRecord("game");
        assertEquals(1, record[0]);
        assertEquals(1, record[3]);
    }

    @Test
    public void b_shopSellsLeavesAndRefusesTooLittleScore() {
        // Setup: the player stands above the first counter (4,11) with 50 score.
        Game.place(4, 10);
        GameLevel.score = 50;
        // Walking onto the counter opens offer 26, which costs 100, so with 50 score the purchase
        // is refused with a message and the score stays 50.
        Game.hold(Game.DOWN, () -> Game.isMenu(-1));
        Menu shop = (Menu)EventBus.current();
        assertEquals(26, GameLevel.offerId);
        Game.press(Game.FIRE);
        Game.waitFor("not enough money", () -> EventBus.current() instanceof MessageBox);
        assertEquals(50, GameLevel.score);
        Game.press(Game.FIRE);
        Game.waitFor("shop again", () -> EventBus.current() == shop);
        // SOFT1 moves to offer 27, which at capacity 50 costs 5: buying it leaves 45 and sets both
        // energy values to 60.
        Game.press(Game.SOFT1);
        Game.waitFor("offer 27", () -> Game.isMenu(-1) && EventBus.current() != shop && GameLevel.offerId == 27);
        Game.press(Game.FIRE);
        Game.waitFor("bought", () -> GameLevel.maxEnergy == 60);
        assertEquals(45, GameLevel.score);
        assertEquals(60, GameLevel.energy);
        // The next offer, 28, follows the sale; SOFT1 leaves it unbought, so bomb capacity stays
        // 50.
        Game.waitFor("offer 28", () -> Game.isMenu(-1) && GameLevel.offerId == 28);
        Game.press(Game.SOFT1);
        Game.play();
        assertEquals(50, GameLevel.maxBombs);
        assertEquals(45, GameLevel.score);
    }

    @Test
    public void c_cheatAToStage2AndType3ExitBackToTheHubRevisit() {
        // The cheat is typed as key presses; stage 2 is recognised by its 20-column map.
        Game.keys("256632");
        Game.waitFor("stage 2", () -> Game.num("mapCols") == 20 && EventBus.current() instanceof GameLevel);
        Game.play();
        assertEquals(2, GameLevel.currentLevel);
        // From the start (3,10) down and left onto the back exit (1..2,11).
        Game.hold(Game.DOWN, () -> Game.num("playerTileY") == 11);
        Game.hold(Game.LEFT, () -> Game.num("itemCount") == 18);
        Game.play();
        assertEquals(1, GameLevel.currentLevel);
        // The return places the player at (3,5) in the hub.
        assertEquals(3, Game.num("playerTileX"));
        assertEquals(5, Game.num("playerTileY"));
        // Progress 2 opens the west door only.
        assertEquals(16, Game.tile(2, 5));
        assertEquals(16, Game.tile(2, 6));
        assertEquals(92, Game.tile(5, 2));
    }

    @Test
    public void d_stage7ExitWithADirectionHeldLoadsStage8() {
        Game.keys("256637");
        Game.waitFor("stage 7", () -> Game.num("mapCols") == 24 && EventBus.current() instanceof GameLevel);
        Game.play();
        // Setup: the tunnels are skipped, two cells above the exit (20..21,14).
        Game.place(20, 12);
        // The exit is reached while DOWN is still held, and the stage must still change to 8.
        Game.hold(Game.DOWN, () -> Game.num("itemCount") == 14);
        assertEquals(8, GameLevel.currentLevel);
    }
}
