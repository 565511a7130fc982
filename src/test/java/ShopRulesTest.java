/*
 * Tests GameLevel's shop offers directly. buy sets offerId and sends menu action 21 to
 * GameController. offer queues one id and calls the private processQueue, then reports which offer
 * dialog it opened. Class setup starts the MIDlet and builds stage 1 with levelState 1, so the
 * game loop leaves the fields the tests set alone. Each test resets the capacities, score,
 * inventory and weapon it relies on before buying.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shop offers: the dialogs processQueue opens and the purchases of action 21, in the started MIDlet. */
public class ShopRulesTest {
    @BeforeClass
    public static void hub() {
        Game.start();
        GameController.gameplayScreen = new GameLevel();
        GameLevel.loadLevel(1);
        GameLevel.startLevel(1);
        GameLevel.startStage((byte)1);
        GameLevel.initStage();
        GameLevel.levelState = 1; // shown, but not updated
    }

    @Test
    public void capacityPricesDoubleFrom5To80AndStopAt100() {
        // One price per capacity step above 50: 50 costs 5, 60 costs 10, and so on up to 90, which
        // costs 80. At 100 nothing is sold, shown here as 0.
        int[] prices = {5, 10, 20, 40, 80, 0};
        for (int offer = 27; offer <= 28; offer++) {
            for (int i = 0; i < 6; i++) {
                // Capacities run 50, 60, …, 100 for i from 0 to 5.
                byte capacity = (byte)(50 + 10 * i);
                GameLevel.maxEnergy = GameLevel.maxBombs = capacity;
                GameLevel.energy = GameLevel.bombCount = 1;
                int left = i < 5 ? 0 : 7; // exactly the price, or some score where nothing is sold
                GameLevel.score = (short)(prices[i] + left);
                buy(offer);
                // A sale raises the capacity by 10 and fills the matching current value to it.
                // Offer 27 at 70, for example, takes a score of 20 to 0 and sets maxEnergy and
                // energy to 80. At 100 the score stays at 7 and nothing changes.
                int raised = i < 5 ? capacity + 10 : capacity;
                String what = "offer " + offer + " at " + capacity;
                assertEquals(what, left, GameLevel.score);
                assertEquals(what, offer == 27 ? raised : capacity, GameLevel.maxEnergy);
                assertEquals(what, offer == 28 ? raised : capacity, GameLevel.maxBombs);
                assertEquals(what, offer == 27 && i < 5 ? raised : 1, GameLevel.energy);
                assertEquals(what, offer == 28 && i < 5 ? raised : 1, GameLevel.bombCount);
            }
        }
    }

    @Test
    public void otherOffersChargeTheirPriceAndDeliver() {
        // Each pair is an offer id and its price. The score is set to exactly the price, so a sale
        // leaves 0.
        int[][] offers = {{26, 100}, {29, 3}, {30, 5}, {31, 100}, {32, 100}, {33, 70}, {34, 100}, {35, 30}};
        for (int[] offer : offers) {
            GameLevel.inventory = new byte[]{0, 99, 2, 99, 99, 99, 99, 99};
            GameLevel.weaponType = 0;
            GameLevel.score = (short)offer[1];
            buy(offer[0]);
            assertEquals("offer " + offer[0], 0, GameLevel.score);
            // A completed sale clears offerId to -1.
            assertEquals(-1, GameLevel.offerId);
            // Offers 31 to 35 map to inventory slots 3 to 7, and each sale sets its slot to its
            // own index; lower ids touch no checked slot.
            int slot = offer[0] - 28;
            if (slot >= 3) {
                assertEquals(slot, GameLevel.inventory[slot]);
            }
            // Only offer 26 changes the weapon, and it sets it to 1.
            assertEquals(offer[0] == 26 ? 1 : 0, GameLevel.weaponType);
        }
    }

    @Test
    public void dialogsQuoteThePriceAndReplaceUnavailableOffers() throws Exception {
        // With slot 3 already at 3, weapon 2 and bomb capacity full at 100, offers 31, 26 and 28
        // cannot be sold, while 27 can at capacity 70.
        GameLevel.inventory = new byte[]{0, 99, 2, 3, 99, 99, 99, 99};
        GameLevel.weaponType = 2;
        GameLevel.maxEnergy = 70;
        GameLevel.maxBombs = 100;
        assertEquals(27, offer(27));
        // At energy capacity 70 the dialog quotes 20 credits, matching the price table above.
        assertTrue(shown().contains("for 20 credits"));
        assertEquals(32, offer(32));
        for (int unavailable : new int[]{28, 31, 26}) {
            int shown = offer(unavailable);
            // An offer that cannot be sold is replaced by 29 or 30.
            assertTrue("offer " + unavailable + " became " + shown, shown == 29 || shown == 30);
        }
        GameLevel.weaponType = 0;
        assertEquals(26, offer(26));
    }

    private static void buy(int offer) {
        GameLevel.offerId = offer;
        GameController.instance.handleMenuAction(21, null);
    }

    private static int offer(int id) throws Exception {
        // One queued action with shopMode on makes processQueue treat id as a shop offer; the
        // offerId it leaves names the dialog it opened.
        GameLevel.actionCount = 1;
        GameLevel.actionQueue[0] = id;
        GameLevel.shopMode = true;
        Method m = GameLevel.class.getDeclaredMethod("processQueue");
        m.setAccessible(true);
        m.invoke(null);
        return GameLevel.offerId;
    }

    /** The texts of the dialog processQueue opened. */
    private static String shown() throws Exception {
        StringBuilder text = new StringBuilder();
        // Reads private fields: the open Menu's lines and, for each non-null line, the Renderer's
        // text lines, joined with spaces and ended with |.
        for (Object line : (Object[])Game.field(Menu.class, "lines").get(GameLevel.currentScreen)) {
            if (line != null) {
                text.append(String.join(" ", (String[])Game.field(Renderer.class, "lines").get(line))).append('|');
            }
        }
        return text.toString();
    }
}
