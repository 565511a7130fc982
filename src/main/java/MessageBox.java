/*
 * Shows a modal box of Renderer blocks centred over the parent screen and hands control back to
 * the parent on a confirm key. render paints the parent, calls layout once without a Graphics only
 * to measure the rows, sizes and centres the frame from that height, then calls layout again to
 * paint. The closed flag, cleared by activate, lets one confirm key call EventBus.show(parent),
 * and later keys are ignored until activate runs again.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lines in a box over the parent screen, which is still drawn (but not updated) beneath. The lines
 * flow left to right and wrap at the box width. FIRE, 5 or a soft key shows the parent again.
 */
public final class MessageBox extends BaseCanvas {
    private Renderer[] lines;
    private int width;
    private BaseCanvas parent;
    private String button;
    private boolean closed;

    public MessageBox(Renderer[] lines, int width, BaseCanvas parent, String buttonLabel) {
        this.lines = lines;
        // The cap leaves room for the frame drawn 4 pixels outside each side; on a 176-pixel
        // screen the box is at most 160 wide and its frame 168.
        this.width = Math.min(width, screenWidth - 16);
        this.parent = parent;
        button = buttonLabel;
    }

    public void activate() {
        closed = false;
    }

    public void onKeyPressed(int key) {
        // Once closed is set, further presses skip the show call until activate clears the flag.
        if (!closed && (key == 7 || key == 15 || key == 5 || key == 6)) {
            closed = true;
            EventBus.show(parent);
        }
    }

    public void render(Graphics g) {
        if (parent != null) {
            parent.render(g);
            // Resets the clip to the whole screen after the parent's render, so the box and button
            // are not cut by any clip the parent left behind.
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Passing null makes layout only measure; a button row of font height plus 6 is added
        // below the text rows.
        int height = layout(null, 0, 0) + font.getHeight() + 6;
        int x = (screenWidth - width) / 2;
        // Centred on the Menu's middle when the parent is a Menu, otherwise on the screen's
        // vertical centre.
        int y = (parent instanceof Menu ? ((Menu)parent).middle : screenHeight / 2) - height / 2;
        g.setColor(0x1E190D);
        g.fillRect(x - 4, y - 4, width + 8, height + 8);
        g.setColor(0xBF9134);
        g.drawRect(x - 4, y - 4, width + 8, height + 8);
        g.setColor(0xFFFFFF);
        layout(g, x, y);
        int buttonWidth = font.stringWidth(button) + 8;
        g.setColor(0xBF9134);
        g.fillRect((screenWidth - buttonWidth) / 2, y + height - font.getHeight() - 2, buttonWidth, font.getHeight() + 2);
        g.setColor(0);
        g.setFont(font);
        g.drawString(button, screenWidth / 2, y + height - font.getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
    }

    /** Places the lines in rows; paints them when g is given. Returns the height of the rows. */
    private int layout(Graphics g, int x, int y) {
        int top = 0;
        int i = 0;
        while (i < lines.length) {
            int rowWidth = 0;
            int rowHeight = 0;
            int first = i;
            // The do-while puts at least one block in every row, even one wider than the box, so i
            // always advances; later blocks join while the row stays within width. Width 100 with
            // blocks 40, 50, 30 gives rows 40+50 and 30.
            do {
                rowWidth += lines[i].width;
                rowHeight = Math.max(rowHeight, lines[i].height);
                i++;
            } while (i < lines.length && rowWidth + lines[i].width <= width);

            // Rows are centred horizontally; a block wider than the box gets a negative offset and
            // overhangs both sides.
            int left = x + (width - rowWidth) / 2;
            for (int j = first; g != null && j < i; j++) {
                // Each block is centred vertically within the tallest block of its row.
                lines[j].paint(g, left, y + top + (rowHeight - lines[j].height) / 2);
                left += lines[j].width;
            }
            // A 2-pixel gap follows every row, the last one included, so the returned height ends
            // with that gap.
            top += rowHeight + 2;
        }
        return top;
    }
}
