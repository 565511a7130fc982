import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Sprites, groups and texts of MathUtil, read from the classpath without the emulator. */
public class MathUtilTest {
    @Test
    public void metricsOfKnownAndUnknownIds() {
        assertEquals(12, MathUtil.scale(615, 2));
        assertEquals(16, MathUtil.scale(615, 3));
        assertEquals(6, MathUtil.scale(615, 4));
        assertEquals(8, MathUtil.scale(615, 5));
        assertEquals(0, MathUtil.scale(615, 1));
        assertEquals(0, MathUtil.scale(615, 6));
        assertEquals(0, MathUtil.scale(162, 3)); // a gap in the table
        assertEquals(0, MathUtil.scale(999, 3));
        assertEquals(0, MathUtil.scale(-1, 3));
        assertEquals(0, MathUtil.scale(70000, 3));
    }

    @Test
    public void drawSpriteDrawsOnlyKnownSpritesOfEnabledGroups() {
        final int[] rect = new int[5];
        Graphics g = new Graphics() {
            public int getColor() {
                return 0;
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int w, int h) {
                rect[0]++;
                rect[1] = x;
                rect[2] = y;
                rect[3] = w;
                rect[4] = h;
            }
        };
        MathUtil.enableGroup(11);
        MathUtil.drawSprite(50, 60, 615, g);
        assertArrayEquals(new int[]{1, 44, 52, 12, 16}, rect);
        MathUtil.drawSprite(50, 60, -1, g);
        MathUtil.drawSprite(50, 60, 162, g);
        MathUtil.drawSprite(50, 60, 999, g);
        MathUtil.drawSprite(50, 60, 70000, g);
        MathUtil.releaseGroup(11);
        MathUtil.drawSprite(50, 60, 615, g);
        assertEquals(1, rect[0]);
    }

    @Test
    public void everyTextHasBothLanguagesAndOutlivesGroupZero() {
        MathUtil.enableGroup(0);
        MathUtil.setLanguage(0);
        String[] english = new String[200];
        for (int id = 0; id < english.length; id++) {
            english[id] = MathUtil.text(id);
        }
        assertEquals("Buy", english[4]);
        MathUtil.setLanguage(1);
        assertEquals("Kaufen", MathUtil.text(4));
        for (int id = 0; id < english.length; id++) {
            assertEquals("text " + id, english[id].isEmpty(), MathUtil.text(id).isEmpty());
        }
        MathUtil.releaseGroup(0);
        MathUtil.setLanguage(0);
        assertEquals("Buy", MathUtil.text(4));
        assertEquals("", MathUtil.text(9999));
    }

    @Test
    public void formatFillsArgumentsAndTakesNullAsEmpty() {
        MathUtil.setLanguage(0);
        assertEquals("+10 health capacity for 20 credits.", MathUtil.format(27, new String[]{"20"}));
        assertEquals("Version ", MathUtil.format(18, new String[]{null}));
        assertEquals("Version {0}", MathUtil.format(18, null));
    }
}
