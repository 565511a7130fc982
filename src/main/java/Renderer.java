/*
 * Lays out a text block once at construction and paints it later. The constructor picks the font
 * from the style, reserves room for an optional sprite and a 4-pixel gap, splits the text at '|'
 * and word-wraps each piece into lines, then fixes width and height. paint draws the sprite
 * centred vertically at the left and the lines centred as a group within the height. MessageBox
 * reads width and height to arrange blocks in rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width, with an optional picture to its left. '|' in the text
 * starts a new line. Style 3 (menu entries) is bold and medium, every other style plain and small.
 */
public final class Renderer {
    /** The laid-out size: widest line plus the picture, and the taller of text and picture. */
    public int width;
    public int height;
    private Font font;
    private String[] lines;
    private int sprite;
    private int spriteWidth;
    private int spriteHeight;
    private int gap;

    public Renderer(String text, int maxWidth, int style) {
        this(text, maxWidth, style, -1);
    }

    public Renderer(String text, int maxWidth, int style, int spriteId) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style == 3 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                style == 3 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        // Empty text yields no lines, so the height is the sprite's alone.
        if (text == null) {
            text = "";
        }

        sprite = spriteId;
        // A negative id means no sprite; spriteWidth and spriteHeight stay 0.
        if (spriteId >= 0) {
            spriteWidth = Resources.spriteInfo(spriteId, 2);
            spriteHeight = Resources.spriteInfo(spriteId, 3);
        }

        // The gap only separates a sprite from text; either alone gets none.
        if (spriteWidth > 0 && text.length() > 0) {
            gap = 4;
        }

        Vector out = new Vector();
        int from = 0;
        // Each '|' ends a segment that is wrapped on its own; "a||b" gives three lines "a", "" and
        // "b".
        while (text.length() > 0) {
            int bar = text.indexOf('|', from);
            // Text gets what remains beside the sprite: maxWidth 100 with a 16-pixel sprite leaves
            // 100 - 16 - 4 = 80.
            wrap(bar < 0 ? text.substring(from) : text.substring(from, bar), maxWidth - spriteWidth - gap, out);
            if (bar < 0) {
                break;
            }
            from = bar + 1;
        }

        lines = new String[out.size()];
        out.copyInto(lines);
        int textWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            textWidth = Math.max(textWidth, font.stringWidth(lines[i]));
        }

        width = spriteWidth + gap + textWidth;
        height = Math.max(spriteHeight, lines.length * font.getHeight());
    }

    /** Breaks one paragraph at spaces, or inside a word that is wider than the line. */
    private void wrap(String text, int maxWidth, Vector out) {
        // A one-character remainder is never split, so a character wider than the line still ends
        // the loop.
        while (text.length() > 1 && font.stringWidth(text) > maxWidth) {
            int fit = 1;
            // fit counts the leading characters that fit, at least one, so each pass shortens the
            // text.
            while (fit < text.length() && font.substringWidth(text, 0, fit + 1) <= maxWidth) {
                fit++;
            }

            // The search starts at index fit, so a space just past the fitting prefix counts; "ab
            // cd" with fit 2 breaks into "ab" and "cd", the space dropped. A space at index 0 is
            // ignored and the word is cut at fit instead.
            int space = text.lastIndexOf(' ', fit);
            if (space > 0) {
                out.addElement(text.substring(0, space));
                text = text.substring(space + 1);
            } else {
                out.addElement(text.substring(0, fit));
                text = text.substring(fit);
            }
        }
        out.addElement(text);
    }

    /** Draws with the top-left corner at (x, y); the text takes the current colour. */
    public void paint(Graphics g, int x, int y) {
        if (sprite >= 0) {
            // drawSprite subtracts the anchor, so adding it here puts the sprite's top-left at x,
            // centred vertically in the block.
            Resources.drawSprite(x + Resources.spriteInfo(sprite, 4), y + (height - spriteHeight) / 2 + Resources.spriteInfo(sprite, 5), sprite, g);
        }

        g.setFont(font);
        // When the sprite is taller than the text, the lines are centred vertically beside it.
        int top = y + (height - lines.length * font.getHeight()) / 2;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + spriteWidth + gap, top + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
