/*
 * Drives the title's Help and About screens, the options' sound switch and the language choice
 * through key presses on one running MIDlet. The methods run in name order, and each one starts
 * where the previous one left the screens, so they must not be reordered or run alone. The run
 * answers No to sound at the title, which is why sound starts off in the second test.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title's Help and About, the options' sound switch and language: one run, sound answered No. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest {
    /** Title entry n opens screen id, whose Back returns to the title. */
    private static void openAndBack(int entry, int id) {
        // Entry and screen ids are menu numbers: 0 is the title, 3 is options, and Help and About
        // open 6 and 7.
        Game.choose(entry);
        Game.waitMenu(id);
        Game.press(Game.SOFT1);
        Game.waitMenu(0);
    }

    @Test
    public void a_helpAndAboutOpenFromTitleAndGoBack() {
        Game.toTitle(false);
        openAndBack(3, 6);
        openAndBack(4, 7);
    }

    @Test
    public void b_soundAnsweredNoStaysOffAndTheOptionsSwitchTurnsItOnAndOff() {
        Game.waitMenu(0);
        assertFalse(MusicPlayer.isSoundOn());
        Game.choose(2);
        Game.waitMenu(3);
        Menu options = (Menu)EventBus.current();
        Game.press(Game.FIRE);
        Game.waitFor("sound on", MusicPlayer::isSoundOn);
        // Turning it on reloads the sounds behind a curtain, then shows the same menu again.
        Game.sleep(300);
        Game.waitFor("options again", () -> EventBus.current() == options);
        Game.press(Game.FIRE);
        Game.waitFor("sound off", () -> !MusicPlayer.isSoundOn());
        Game.press(Game.SOFT1);
        Game.waitMenu(0);
    }

    @Test
    public void c_languageChosenInOptionsIsAppliedAndKept() throws Exception {
        Game.waitMenu(0);
        Game.choose(2);
        Game.waitMenu(3);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // The language list opens as screen -1 with its cursor on the first entry. Picking the
        // second entry returns to options, switches the text resources and stores 1 in the lang
        // record.
        Game.waitMenu(-1);
        assertEquals(0, ((Menu)EventBus.current()).cursor);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitMenu(3);
        assertEquals("Neues Spiel", Resources.text(6));
        assertEquals(1, EventBus.loadRecord("lang")[0]);
    }
}
