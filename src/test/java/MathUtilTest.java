import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Sprites, groups and texts of MathUtil, read from the classpath without the emulator. */
public class MathUtilTest {
    @Test
    public void drawSpriteDrawsOnlySpritesOfEnabledGroups() {
        final int[] drawn = new int[1];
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
        MathUtil.enableGroup(11);
        MathUtil.drawSprite(50, 60, 615, g);
        MathUtil.drawSprite(50, 60, 999, g); // 999 marks an absent layer
        MathUtil.releaseGroup(11);
        MathUtil.drawSprite(50, 60, 615, g);
        assertEquals(1, drawn[0]);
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
