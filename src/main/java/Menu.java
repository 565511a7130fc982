/*
 * Builds and drives one menu screen. createScreen assembles a data screen from rows parsed once
 * out of /menus.txt, then lets the controller adjust it. Each frame, render lays the lines out
 * into the tops table, which key handling then uses to keep the cursor in view. Choosing an entry
 * ends in run, which stores the cursor for the screen, blocks input through waiting and either
 * shows a new Menu or posts the action; activate opens input again when the menu is shown.
 * Switches flip and post without blocking.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu screen: an optional title, a list of lines (text, selectable entries, on/off options)
 * in a box, and up to two soft-key commands (slot 0 on the right soft key, slot 1 on the left).
 * Screens 0-10 come from /menus.txt (see there); the language and shop menus are built in code.
 *
 * An action 1 opens a screen (the entry's target, or a command's kind) through createScreen;
 * every other action is posted through EventBus, and input then waits until the menu is shown
 * again. An entry whose action is -1 - s runs the command in slot s.
 */
public final class Menu extends BaseCanvas {
    /**
     * Sprite ids of the confirm and back icons drawn beside soft-key labels; -1 until they are
     * set.
     */
    public static int confirmId = -1;
    public static int backId = -1;
    private static GameController controller;
    /**
     * Rows parsed from /menus.txt, filled once by screens() and shared by all menus.
     */
    private static int[][] screens;
    /** The cursor each data screen starts with, kept from when it was last left. */
    private static int[] lastCursor = new int[11];
    private static final int LINE = 0;
    private static final int ENTRY = 1;
    private static final int SWITCH = 2;
    /**
     * A menu holds at most MAX lines, and add ignores any more.
     */
    private static final int MAX = 24;
    /**
     * Height of the soft-key bar at the bottom of the screen.
     */
    private static final int BAR = 16;

    public int width;
    public int cursor;
    public int scroll;
    public int menuId;
    private String title;
    private int titleIcon = -1;
    private int count;
    private Renderer[] lines = new Renderer[MAX];
    private String[] labels = new String[MAX];
    private int[] kinds = new int[MAX];
    private int[] actions = new int[MAX];
    private int[] targets = new int[MAX];
    private int[] values = new int[MAX];
    private String[] keyLabels = new String[2];
    private int[] keyActions = new int[2];
    private int[] keyKinds = new int[2];
    /**
     * tops[i] is the offset of line i from the top of the list, and tops[count] is the total
     * height. render refills it every frame, so key handling works on the last drawn layout.
     */
    private int[] tops = new int[MAX + 1];
    private int viewHeight;
    /** Middle of the box last drawn; a MessageBox over this menu is centred there. */
    int middle;
    /**
     * -1 means run saves the current cursor instead.
     */
    private int keptCursor = -1;
    /**
     * Set when an action leaves this menu and cleared by activate, so keys are ignored until the
     * menu is shown again.
     */
    private boolean waiting;
    /**
     * Set on activation of data screens (menuId >= 0), so that their first render blanks the
     * persistent buffer.
     */
    private boolean clear;

    public Menu(String title, int menuId) {
        this.title = title == null ? "" : title;
        this.menuId = menuId;
        // Leaves 12 pixels of margin on each side of the box.
        width = screenWidth - 24;
    }

    /** Registers the controller that gets onMenuOpen and paintScreen. */
    public static void setController(GameController c) {
        controller = c;
    }

    private static GameController controller() {
        return controller != null ? controller : GameController.instance;
    }

    /** Builds data screen n from /menus.txt, then lets the controller add to it. */
    public static Menu createScreen(int n) {
        Menu menu = new Menu("", n);
        int[][] rows = screens();
        // Rows are taken in file order, so the order in the file is the order on screen.
        for (int i = 0; i < rows.length; i++) {
            int[] row = rows[i];
            if (row[0] != n) {
                continue;
            }

            String text = Resources.text(row[2]);
            if (row[1] == LINE) {
                menu.addItem(new Renderer(text, menu.width, 2));
            } else if (row[1] == ENTRY) {
                menu.add(ENTRY, new Renderer(text, menu.width, 3), text, row[3], row[4]);
            } else if (row[1] == SWITCH) {
                menu.add(SWITCH, null, text, row[3], -1);
                // Switches start at 0; the controller may change them in onMenuOpen.
                menu.setItemValue(menu.count - 1, 0);
            } else if (row[1] > SWITCH) {
                // key0 and key1 (kinds 3 and 4) become soft-key slots 0 and 1. A kind word that is
                // not in the list parses to -1, and the row is skipped.
                menu.addItem(row[1] - 3, text, row[3], row[4]);
            }
        }

        // select leaves the cursor unchanged when nothing selectable lies at or after the stored
        // index, which can leave it on a line; the second select then moves to the first entry.
        // For example, a stored 5 with entries only at 1 and 2 ends on 1.
        menu.select(lastCursor[n]);
        if (menu.kinds[menu.cursor] == LINE) {
            menu.select(0);
        }

        // The controller is called after the cursor is set, so it can still move the cursor with
        // setDefault.
        controller().onMenuOpen(menu, n);
        return menu;
    }

    /**
     * Reads /menus.txt once: rows of screen, kind, text id, action, target. The kinds line, item,
     * switch, key0 and key1 become 0 to 4.
     */
    private static synchronized int[][] screens() {
        // The class lock makes the first call parse the file only once, even when two threads
        // build menus.
        if (screens != null) {
            return screens;
        }

        Vector rows = new Vector();
        try {
            InputStream in = Menu.class.getResourceAsStream("/menus.txt");
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                // Each byte becomes one char, so the file is read as single-byte text.
                text.append((char)c);
            }
            in.close();

            String[] kinds = {"line", "item", "switch", "key0", "key1"};
            int[] row = {0, 0, 0, -1, -1};
            int field = 0;
            boolean comment = false;
            StringBuffer word = new StringBuffer();
            // The added newline flushes the last word and row when the file does not end in one.
            text.append('\n');
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // # starts a comment that runs to the end of the line.
                if (ch == '#') {
                    comment = true;
                }

                if (!comment && ch > ' ') {
                    word.append(ch);
                    continue;
                }

                // Words past the fifth are ignored. A non-number in a numeric field throws, and
                // the rows read so far are kept.
                if (word.length() > 0 && field < 5) {
                    String w = word.toString();
                    // The kind field starts at -1 and becomes the index of the matching kind word.
                    row[field] = field == 1 ? -1 : Integer.parseInt(w);
                    for (int k = 0; field == 1 && k < kinds.length; k++) {
                        if (kinds[k].equals(w)) {
                            row[1] = k;
                        }
                    }
                    field++;
                }
                word.setLength(0);

                if (ch == '\n') {
                    comment = false;
                    // Blank and comment-only lines leave field at 0 and add no row. Missing action
                    // and target fields keep -1.
                    if (field > 0) {
                        rows.addElement(row);
                        row = new int[]{0, 0, 0, -1, -1};
                        field = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        screens = new int[rows.size()][];
        rows.copyInto(screens);
        return screens;
    }

    /** A soft-key command in slot 0 or 1. kind: the screen action 1 opens; -1 confirm, else back. */
    public void addItem(int slot, String label, int action, int kind) {
        keyLabels[slot] = label;
        keyActions[slot] = action;
        keyKinds[slot] = kind;
    }

    /** A selectable entry; -1 runs the slot 0 command. */
    public void addItem(Renderer r, int action) {
        add(ENTRY, r, null, action, -1);
    }

    /** A line that cannot be selected. */
    public void addItem(Renderer r) {
        add(LINE, r, null, -1, -1);
    }

    /** A selectable entry that runs the command in the given slot. */
    public void addOption(String label, int slot) {
        add(ENTRY, new Renderer(label, width, 3), label, -1 - slot, -1);
    }

    private void add(int kind, Renderer r, String label, int action, int target) {
        if (count < MAX) {
            kinds[count] = kind;
            lines[count] = r;
            labels[count] = label;
            actions[count] = action;
            targets[count] = target;
            count++;
        }
    }

    /** Highlights entry index, or the next selectable entry after it. */
    public void select(int index) {
        // A negative index starts at 0; if no selectable entry is found, the cursor is unchanged.
        for (int i = Math.max(index, 0); i < count; i++) {
            if (kinds[i] != LINE) {
                cursor = i;
                return;
            }
        }
    }

    /** The cursor this screen starts with the next time it is built. */
    public void setCursor(int index) {
        keptCursor = index;
    }

    public void setDefault(int index) {
        select(index);
    }

    public int itemValue(int index) {
        return values[index];
    }

    public void setItemValue(int index, int value) {
        values[index] = value;
        if (kinds[index] == SWITCH) {
            // A switch's text is rebuilt as its label plus text 19 when the value is 1, and text
            // 20 otherwise.
            lines[index] = new Renderer(labels[index] + ": " + Resources.text(value == 1 ? 19 : 20), width, 3);
        }
    }

    public void setItemText(int index, String text) {
        labels[index] = text;
        // Lines are built with style 2 and entries with style 3, as in createScreen.
        lines[index] = new Renderer(text, width, kinds[index] == LINE ? 2 : 3);
    }

    /** The title and an optional icon before it (-1 for none). */
    public void setTitle(String text, int iconId) {
        title = text == null ? "" : text;
        titleIcon = iconId;
    }

    public void activate() {
        waiting = false;
        clear = menuId >= 0;
    }

    public void onKeyPressed(int key) {
        if (waiting) {
            return;
        }

        // With count 0 the kinds check is skipped, so FIRE falls through to the slot 0 command.
        boolean selectable = count > 0 && kinds[cursor] != LINE;
        switch (key) {
            // Digits 2 and 8 (codes 12 and 18) work like up and down, 4 and 6 (14 and 16) like
            // left and right, and 5 (15) like FIRE.
            case 1:
            case 12:
                move(-1);
                return;
            case 2:
            case 18:
                move(1);
                return;
            case 3:
            case 14:
            case 4:
            case 16:
                if (selectable && kinds[cursor] == SWITCH) {
                    choose(cursor);
                }
                return;
            case 7:
            case 15:
                if (!selectable) {
                    command(0);
                } else if (tops[cursor] < scroll || tops[cursor + 1] > scroll + viewHeight) {
                    // An entry partly outside the view is first scrolled to its top, and a second
                    // FIRE then chooses it.
                    scroll = tops[cursor];
                } else {
                    choose(cursor);
                }
                return;
            // The left soft key runs slot 1, and the right soft key runs slot 0.
            case 5:
                command(1);
                return;
            case 6:
                command(0);
                return;
            default:
        }
    }

    /** Moves to the next selectable entry if it is in view, otherwise scrolls towards it. */
    private void move(int step) {
        int i = cursor + step;
        // Lines are skipped, and i may run off either end of the list.
        while (i >= 0 && i < count && kinds[i] == LINE) {
            i += step;
        }

        // tops[i + 1] is in range because i < count <= MAX. Only an entry fully in view takes the
        // cursor.
        if (i >= 0 && i < count && tops[i] >= scroll && tops[i + 1] <= scroll + viewHeight) {
            cursor = i;
        } else {
            // With viewHeight 90, one press scrolls 31 pixels. render clamps the result, so at
            // either end of the list this only pulls the view to its limit.
            scroll += step * (viewHeight / 3 + 1);
        }
    }

    /** Runs the command in slot, or in the other slot if that one is empty. */
    private void command(int slot) {
        // An empty slot hands over to the other one, so a single command serves both soft keys.
        if (keyLabels[slot] == null) {
            slot = 1 - slot;
        }

        if (keyLabels[slot] == null) {
            return;
        }

        if (keyActions[slot] == -1) {
            // A confirm command chooses the highlighted entry only when that entry's action is not
            // negative. An entry that points at a command would otherwise bounce between command
            // and choose.
            if (count > 0 && kinds[cursor] != LINE && actions[cursor] >= 0) {
                choose(cursor);
            }
        } else {
            run(keyActions[slot], keyKinds[slot]);
        }
    }

    private void choose(int index) {
        if (kinds[index] == SWITCH) {
            // A switch flips between 0 and 1 and posts its action without setting waiting, so the
            // menu stays usable.
            setItemValue(index, 1 - values[index]);
            EventBus.post(actions[index], this);
        } else if (actions[index] < 0) {
            // Action -1 runs slot 0, and -2 runs slot 1.
            command(-1 - actions[index]);
        } else {
            run(actions[index], targets[index]);
        }
    }

    private void run(int action, int target) {
        if (menuId >= 0) {
            // The cursor is stored only for data screens, and a value from setCursor overrides the
            // current one.
            lastCursor[menuId] = keptCursor >= 0 ? keptCursor : cursor;
        }

        waiting = true;
        if (action == 1) {
            // The next menu is built here, on the frame thread, and becomes current at the next
            // frame. A negative target opens screen 0.
            EventBus.show(createScreen(Math.max(target, 0)));
        } else {
            EventBus.post(action, this);
        }
    }

    public void render(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;
        if (clear) {
            clear = false;
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }

        controller().paintScreen(g, menuId);
        // Resets the clip after paintScreen, whatever clip that left.
        g.setClip(0, 0, w, h);

        // Room for the art paintScreen draws: at the top of screens 0-9 and of the code-built
        // menus, at the bottom of screen 10. The soft keys take the bottom bar.
        int top = Resources.spriteInfo(menuId == 8 ? 658 : menuId == 9 ? 659 : 134, 3);
        int bottom = h - BAR;
        if (menuId == 10) {
            top = 0;
            bottom = h - Math.max(BAR, Resources.spriteInfo(660, 3));
        }

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int titleHeight = title.length() > 0 ? font.getHeight() + 4 : 0;
        tops[0] = 0;
        for (int i = 0; i < count; i++) {
            // Each line takes its height plus a 3-pixel gap, so three 12-pixel lines give tops of
            // 0, 15, 30 and 45.
            tops[i + 1] = tops[i] + lines[i].height + 3;
        }

        // The box fits the title, the lines and 6 pixels of padding, but never more than the room
        // between top and bottom less 4.
        int boxHeight = Math.min(titleHeight + tops[count] + 6, bottom - top - 4);
        // When there is too little room below the art for the title and 20 pixels of lines, the
        // top margin is dropped and the box may cover the art.
        if (boxHeight < titleHeight + 20) {
            top = 0;
            boxHeight = Math.min(titleHeight + tops[count] + 6, bottom - 4);
        }

        viewHeight = boxHeight - titleHeight - 6;
        // Clamps scroll so the last line ends at the bottom of the view. For example, 45 pixels of
        // lines in a 30-pixel view allow scroll 0..15, and when all lines fit, scroll is 0.
        scroll = Math.max(0, Math.min(scroll, tops[count] - viewHeight));
        int x = (w - width) / 2;
        // The box is centred vertically between top and bottom.
        int y = top + (bottom - top - boxHeight) / 2;
        middle = y + boxHeight / 2;
        g.setColor(0x1E190D);
        g.fillRect(x - 6, y, width + 12, boxHeight);
        g.setColor(0xBF9134);
        g.drawRect(x - 6, y, width + 12, boxHeight);
        if (titleHeight > 0) {
            g.setFont(font);
            g.drawString(title, w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
            Resources.drawSprite(x + Resources.spriteInfo(titleIcon, 4), y + 3 + Resources.spriteInfo(titleIcon, 5), titleIcon, g);
            g.setColor(0xBF9134);
            g.drawLine(x, y + titleHeight, x + width, y + titleHeight);
        }

        y += titleHeight + 3;
        // Lines are clipped to the view, so scrolled-off parts do not draw over the title or the
        // frame.
        g.setClip(x - 5, y, width + 10, viewHeight);
        for (int i = 0; i < count; i++) {
            int lineY = y + tops[i] - scroll;
            if (i == cursor && kinds[i] != LINE) {
                g.setColor(0x5A4418);
                g.fillRect(x - 4, lineY - 1, width + 8, lines[i].height + 2);
                g.setColor(0xFFE080);
            } else {
                g.setColor(kinds[i] == LINE ? 0xE0E0E0 : 0xFFFFFF);
            }
            // Each line is centred horizontally using the width it reports.
            lines[i].paint(g, x + (width - lines[i].width) / 2, lineY);
        }

        g.setClip(0, 0, w, h);
        // Slot 1 is drawn at the left edge and slot 0 at the right, matching the soft keys.
        paintKey(g, 1, 2, h - BAR, Graphics.LEFT);
        paintKey(g, 0, w - 2, h - BAR, Graphics.RIGHT);
    }

    /** A soft-key label with the back icon (kind >= 0) or the confirm icon beside it. */
    private void paintKey(Graphics g, int slot, int x, int y, int anchor) {
        String label = keyLabels[slot];
        if (label == null) {
            return;
        }

        int icon = keyKinds[slot] >= 0 ? backId : confirmId;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int iconWidth = Resources.spriteInfo(icon, 2);
        // The label box holds the icon, the text and 6 pixels of padding.
        int labelWidth = font.stringWidth(label) + iconWidth + 6;
        int left = anchor == Graphics.LEFT ? x : x - labelWidth;
        g.setColor(0x1E190D);
        g.fillRect(left, y, labelWidth, BAR - 1);
        // The icon sits at the outer edge, centred vertically in the bar, using spriteInfo fields
        // 2 and 3 as its size and fields 4 and 5 as offsets.
        Resources.drawSprite((anchor == Graphics.LEFT ? left + 2 : x - 2 - iconWidth) + Resources.spriteInfo(icon, 4),
                y + (BAR - 1 - Resources.spriteInfo(icon, 3)) / 2 + Resources.spriteInfo(icon, 5), icon, g);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        // The text starts after the icon on the left key and ends before it on the right key.
        g.drawString(label, anchor == Graphics.LEFT ? left + iconWidth + 4 : x - iconWidth - 4,
                y + (BAR - 1 - font.getHeight()) / 2, Graphics.TOP | anchor);
    }
}
