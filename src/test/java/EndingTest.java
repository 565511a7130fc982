/*
 * Drives the game to both endings in one emulator run, with JUnit's name order making each test
 * start where the previous one stopped. Test a starts a new game, enters stage 8 by a key
 * sequence, accepts offer 98 and checks the save data and ending menu 9; test b replays stage 8
 * from that menu, declines and checks menu 8; test c confirms the credits back to the title. offer
 * and exitStage9 hold the shared waiting and walking steps.
 */
import static org.junit.Assert.*;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Offer 98 in stage 8 accepted and declined, both endings from stage 9's exit, the credits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
    @Test
    public void a_acceptedOfferLeadsToTheStoryEnding() {
        Game.toTitle(false);
        Game.newGame();
        Game.keys("256638");
        offer();
        Game.press(Game.FIRE);
        // Mode 4 lasts 5 seconds from the answer.
        Game.waitFor("mode 4", () -> Game.num("activeAbility") == 4);
        Game.play();
        assertTrue(GameLevel.offerAccepted);
        // Slot 14 of the save data records the answer: 1 here, 0 after declining.
        assertEquals(1, GameController.saveData[14]);
        assertEquals(9, exitStage9());
    }

    @Test
    public void b_playStageAgainRestartsStage8WhereDecliningTakesTheWeapon() {
        // Relies on test a leaving ending menu 9 on screen.
        assertTrue(Game.isMenu(9));
        Game.choose(1);
        offer();
        assertEquals(8, GameLevel.currentLevel);
        // SOFT1 answers the offer the other way from FIRE in test a.
        Game.press(Game.SOFT1);
        Game.waitFor("mode 6", () -> Game.num("activeAbility") == 6);
        Game.play();
        assertFalse(GameLevel.offerAccepted);
        assertEquals(0, GameController.saveData[14]);
        assertEquals(99, GameLevel.weaponType);
        assertEquals(8, exitStage9());
    }

    @Test
    public void c_creditsReturnToTheTitle() {
        Game.press(Game.FIRE);
        Game.waitMenu(7);
        Game.press(Game.FIRE);
        Game.waitMenu(0);
    }

    /** Cheat A to stage 9, then its type-3 exit; returns the ending screen shown. */
    private static int exitStage9() {
        Game.keys("256639");
        // Stage 9 counts as loaded once unitCount is 19 while a GameLevel is current.
        Game.waitFor("stage 9", () -> Game.num("unitCount") == 19 && EventBus.current() instanceof GameLevel);
        Game.play();
        // Setup: the guarded halls are skipped, one cell below the exit (11..12,21).
        Game.place(11, 22);
        // Walks up from below the exit until either ending menu appears; hold confirms message
        // boxes met on the way.
        Game.hold(Game.UP, () -> Game.isMenu(8) || Game.isMenu(9));
        return ((Menu)EventBus.current()).menuId;
    }

    /** Confirms the stage 8 start messages up to offer 98. */
    private static void offer() {
        long end = System.currentTimeMillis() + 20000;
        // Loops until menu -1 is current with offer 98, confirming message boxes meanwhile; the
        // assertion fails the test 20 seconds after the call.
        while (!Game.isMenu(-1) || GameLevel.offerId != 98) {
            if (EventBus.current() instanceof MessageBox) {
                Game.press(Game.FIRE);
            }
            assertTrue("no offer: " + EventBus.current(), System.currentTimeMillis() < end);
            Game.sleep(50);
        }
    }
}
