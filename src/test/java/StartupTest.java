/*
 * Starts the MIDlet and steps through language menu -1, then FIRE to menu 5, then FIRE to the
 * splash and title, then checks that sound is on and language 0 is stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startupShowsLanguageMenuSoundQuestionSplashAndTitle() throws Exception {
        Game.start();
        Menu languages = (Menu)EventBus.current();
        assertEquals(-1, languages.menuId);
        Game.press(Game.FIRE);
        Game.waitMenu(5);
        Game.press(Game.FIRE);
        Game.waitFor("splash", () -> EventBus.current() instanceof FadeScreen);
        Game.waitMenu(0);
        assertTrue(MusicPlayer.isSoundOn());
        assertEquals(0, EventBus.loadRecord("lang")[0]);
    }
}
