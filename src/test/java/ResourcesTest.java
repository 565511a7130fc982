/*
 * Checks the static Resources facade without the emulator: sprites drawn only while their group is
 * enabled, per-language texts that stay readable after group 0 is released, and placeholder
 * formatting. The tests share Resources' static state, so each one sets the language or group it
 * needs instead of relying on test order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Sprites, groups and texts of Resources, read from the classpath without the emulator. */
public class ResourcesTest {
    @Test
    public void drawSpriteDrawsOnlySpritesOfEnabledGroups() {
        // A one-element array lets the anonymous Graphics below count calls, because a captured
        // local cannot be reassigned from inside it.
        final int[] drawn = new int[1];
        // Stub Graphics in which fillRect only counts and the colour calls do nothing, so the
        // count is the only visible effect of drawing.
        Graphics g = new Graphics() {
            public int getColor() {
                return 0;
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int w, int h) {
                drawn[0]++;
            }
        };
        Resources.enableGroup(11);
        Resources.drawSprite(50, 60, 615, g);
        Resources.drawSprite(50, 60, 999, g); // 999 marks an absent layer
        Resources.releaseGroup(11);
        Resources.drawSprite(50, 60, 615, g);
        // Exactly one fill is expected, from the first call alone: the absent layer draws nothing,
        // and neither does sprite 615 once group 11 is released.
        assertEquals(1, drawn[0]);
    }

    @Test
    public void everyTextHasBothLanguagesAndOutlivesGroupZero() {
        Resources.enableGroup(0);
        Resources.setLanguage(0);
        String[] english = new String[200];
        for (int id = 0; id < english.length; id++) {
            english[id] = Resources.text(id);
        }
        assertEquals("Buy", english[4]);
        Resources.setLanguage(1);
        assertEquals("Kaufen", Resources.text(4));
        for (int id = 0; id < english.length; id++) {
            // An id that is empty in English must be empty in German too, and the reverse, so both
            // languages cover the same ids.
            assertEquals("text " + id, english[id].isEmpty(), Resources.text(id).isEmpty());
        }
        Resources.releaseGroup(0);
        Resources.setLanguage(0);
        assertEquals("Buy", Resources.text(4));
        // An unknown id yields an empty string rather than an exception.
        assertEquals("", Resources.text(9999));
    }

    @Test
    public void formatFillsArgumentsAndTakesNullAsEmpty() {
        Resources.setLanguage(0);
        assertEquals("+10 health capacity for 20 credits.", Resources.format(27, new String[]{"20"}));
        // A null element becomes an empty argument, while a null array leaves the {0} placeholder
        // untouched.
        assertEquals("Version ", Resources.format(18, new String[]{null}));
        assertEquals("Version {0}", Resources.format(18, null));
    }
}
