/*
 * Checks where the cursor lands when the title menu is built, depending on whether a game can be
 * continued and which entry was chosen last. The private helper title sets the controller state
 * and the stored last cursor by reflection, then builds screen 0 and reads its cursor. The MIDlet
 * is started once for the whole class.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's cursor (GameController.onMenuOpen, screen 0), in the started MIDlet. */
public class MenuRulesTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void continueIsSkippedWhileNothingCanBeContinued() throws Exception {
        assertEquals("New game", 1, title(false, 0, 0));
        // Setting suppressAdvance makes the next title built put the cursor on entry 0. The title
        // built after that puts it back on 1, so the flag acts only once.
        Game.field(GameController.class, "suppressAdvance").set(GameController.instance, true);
        assertEquals("just after a reset", 0, title(false, 0, 0));
        assertEquals("only once", 1, title(false, 0, 0));
    }

    @Test
    public void continueIsPreferredWhenAGameExists() throws Exception {
        // With stage 3 active, or with a game in progress, a last cursor of 1 becomes 0. A last
        // cursor of 2 is kept.
        assertEquals(0, title(false, 3, 1));
        assertEquals(0, title(true, 0, 1));
        assertEquals("Options stays", 2, title(false, 3, 2));
    }

    /** The cursor of a newly built title menu when it was last left at entry last. */
    private static int title(boolean inProgress, int level, int last) throws Exception {
        GameController.instance.inProgress = inProgress;
        GameController.instance.activeLevel = (byte)level;
        Field f = Menu.class.getDeclaredField("lastCursor");
        f.setAccessible(true);
        ((int[])f.get(null))[0] = last;
        return Menu.createScreen(0).cursor;
    }
}
