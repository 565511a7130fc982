/*
 * Loads game data from classpath text files and serves it through static lookups. Every reader
 * goes through lines, which decodes a resource as UTF-8 and splits it at newlines, and most
 * through words, which drops '#' comments and splits at whitespace. The sprite table is parsed
 * once when the class loads; drawSprite paints a sprite only while its group bits meet the mask
 * set by enableGroup and releaseGroup. Texts load per language on first use or on setLanguage, raw
 * resources are cached by id until released, and sound ranges are read again on each call.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Sprites, texts, resource groups and raw resources, all read from the classpath.
 * A sprite is a filled rectangle from /sprites.txt, drawn only while one of its groups is enabled.
 * Texts come from /texts/xx.txt, the languages from /texts/languages.txt, the sound ids of each
 * group from /sounds.txt and raw resource N from /res/N.txt (one decimal number per byte).
 */
public final class Resources {
    // per sprite id: colour, group bits, width, height, anchor x, anchor y (null = unknown id)
    private static final int[][] SPRITES = loadSprites();
    /**
     * Bit g is set while group g is enabled; volatile, so drawSprite reads it without taking the
     * class lock.
     */
    private static volatile int enabled;
    /**
     * Raw resource bytes by Integer id, kept until releaseResource.
     */
    private static final Hashtable resources = new Hashtable();
    private static Hashtable texts;
    private static String[] languages;

    private Resources() {
    }

    /** Field 2 width, 3 height, 4 anchor x, 5 anchor y; 0 for unknown ids and fields. */
    public static int spriteInfo(int id, int field) {
        // Fields 0 and 1, the colour and group mask, are not exposed and also give 0.
        if (id < 0 || id >= SPRITES.length || SPRITES[id] == null || field < 2 || field > 5) {
            return 0;
        }
        return SPRITES[id][field];
    }

    /** Draws sprite id with its anchor at (x, y); unknown ids and sprites of disabled groups draw nothing. */
    public static void drawSprite(int x, int y, int id, Graphics g) {
        // A sprite in several groups draws while any one of them is enabled.
        if (id < 0 || id >= SPRITES.length || SPRITES[id] == null || (SPRITES[id][1] & enabled) == 0) {
            return;
        }
        int[] s = SPRITES[id];
        // The caller's colour is restored afterwards, since Renderer draws its text in whatever
        // colour is current.
        int color = g.getColor();
        g.setColor(s[0]);
        g.fillRect(x - s[4], y - s[5], s[2], s[3]);
        g.setColor(color);
    }

    public static synchronized void enableGroup(int group) {
        // Java takes the shift count modulo 32, so group 32 sets the same bit as group 0.
        enabled |= 1 << group;
    }

    public static synchronized void releaseGroup(int group) {
        enabled &= ~(1 << group);
    }

    /** The text in the current language (the first language until one is set); "" if unknown. */
    public static synchronized String text(int id) {
        if (texts == null) {
            // The first lookup loads language 0 when no language has been set.
            setLanguage(0);
        }
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    /** The text with "{i}" replaced by args[i]; a null entry counts as "". */
    public static String format(int id, String[] args) {
        String s = text(id);
        for (int i = 0; args != null && i < args.length; i++) {
            String key = "{" + i + "}";
            String arg = args[i] == null ? "" : args[i];
            // The search resumes after the inserted argument, so "{i}" inside an argument is not
            // replaced again; "{0} and {0}" with "x" gives "x and x".
            for (int p = s.indexOf(key); p >= 0; p = s.indexOf(key, p + arg.length())) {
                s = s.substring(0, p) + arg + s.substring(p + key.length());
            }
        }
        return s;
    }

    /** Entries "name;localePrefix". */
    public static synchronized String[] languages() {
        // Read once and cached; blank lines and '#' lines are skipped.
        if (languages == null) {
            Vector v = new Vector();
            String[] lines = lines("/texts/languages.txt");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    v.addElement(line);
                }
            }
            languages = new String[v.size()];
            v.copyInto(languages);
        }
        return languages;
    }

    /** Selects a language and loads its texts; they stay loaded whatever happens to group 0. */
    public static synchronized void setLanguage(int index) {
        String[] names = languages();
        // texts is replaced even when no language exists, so text() does not retry and returns ""
        // for every id.
        texts = new Hashtable();
        if (names.length == 0) {
            return;
        }
        // An out-of-range index falls back to the first language.
        String name = names[index >= 0 && index < names.length ? index : 0];
        // The file name is the part after ';', trimmed: an entry "English;en" reads /texts/en.txt.
        String[] lines = lines("/texts/" + name.substring(name.indexOf(';') + 1).trim() + ".txt");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // eq > 0 requires a key before '='; the value is everything after the first '=',
            // untrimmed.
            if (eq > 0 && lines[i].charAt(0) != '#') {
                try {
                    texts.put(new Integer(Integer.parseInt(lines[i].substring(0, eq).trim())), lines[i].substring(eq + 1));
                } catch (NumberFormatException e) {
                    // not a text line
                }
            }
        }
    }

    public static synchronized void loadResource(int id) {
        Integer key = new Integer(id);
        // A missing resource is not cached, so each call reads the file again.
        if (resources.get(key) == null) {
            byte[] data = readBytes(id);
            if (data != null) {
                resources.put(key, data);
            }
        }
    }

    /** The bytes of resource id (a byte[]), loading it if needed; null if it does not exist. */
    public static synchronized byte[] getResource(int id) {
        loadResource(id);
        return (byte[]) resources.get(new Integer(id));
    }

    public static synchronized void releaseResource(int id) {
        resources.remove(new Integer(id));
    }

    /** The sound resource ids of a group, from lines "group first last" in /sounds.txt. */
    public static short[] sounds(int group) {
        Vector v = new Vector();
        String[] lines = lines("/sounds.txt");
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            try {
                if (w.length >= 3 && Integer.parseInt(w[0]) == group) {
                    // The range is inclusive: the line "3 10 12" adds 10, 11 and 12 for group 3;
                    // lines with fewer than three words are skipped.
                    for (int id = Integer.parseInt(w[1]); id <= Integer.parseInt(w[2]); id++) {
                        v.addElement(new Integer(id));
                    }
                }
            } catch (NumberFormatException e) {
                // skip the line
            }
        }
        short[] ids = new short[v.size()];
        for (int i = 0; i < ids.length; i++) {
            // The cast keeps the low 16 bits, so ids above 32767 change value.
            ids[i] = (short) ((Integer) v.elementAt(i)).intValue();
        }
        return ids;
    }

    /** The bytes of resource id as a new byte[]; null if it does not exist. */
    public static byte[] loadBytes(int id) {
        // Bypasses the cache: every call reads the file and returns a new array.
        return readBytes(id);
    }

    // /res/id.txt: whitespace-separated decimal numbers, one per byte, '#' comments
    private static byte[] readBytes(int id) {
        if (id < 0) {
            return null;
        }
        String[] lines = lines("/res/" + id + ".txt");
        // A missing or empty file gives null; a file holding only comments gives an empty array.
        if (lines.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            for (int j = 0; j < w.length; j++) {
                try {
                    // write keeps the low 8 bits: 255 becomes byte -1 and 256 becomes 0.
                    out.write(Integer.parseInt(w[j]));
                } catch (NumberFormatException e) {
                    // not a number
                }
            }
        }
        return out.toByteArray();
    }

    // lines "first last width height anchorX anchorY rrggbb g1,g2,.."; a later line overrides an earlier one
    private static int[][] loadSprites() {
        Vector rows = new Vector();
        int max = -1;
        String[] lines = lines("/sprites.txt");
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            // Lines with fewer than eight words are skipped.
            if (w.length < 8) {
                continue;
            }
            try {
                // r[0..5] are decimal, r[6] the hexadecimal colour and r[7] the group mask built
                // below.
                int[] r = new int[9];
                for (int j = 0; j < 6; j++) {
                    r[j] = Integer.parseInt(w[j]);
                }
                r[6] = Integer.parseInt(w[6], 16);
                // Each comma-separated group sets one bit: "12,13" gives 0x3000. An empty piece
                // makes parseInt throw and the whole line is skipped.
                for (int p = 0, q; p < w[7].length(); p = q + 1) {
                    q = w[7].indexOf(',', p);
                    if (q < 0) {
                        q = w[7].length();
                    }
                    r[7] |= 1 << Integer.parseInt(w[7].substring(p, q));
                }
                // Ranges with a negative first id or a last id below the first are dropped.
                if (r[0] >= 0 && r[1] >= r[0]) {
                    rows.addElement(r);
                    max = Math.max(max, r[1]);
                }
            } catch (NumberFormatException e) {
                // skip the line
            }
        }
        // Sized by the largest id seen; ids no row covers stay null, and with no valid rows the
        // table is empty.
        int[][] table = new int[max + 1][];
        for (int i = 0; i < rows.size(); i++) {
            int[] r = (int[]) rows.elementAt(i);
            // Reorders to colour, groups, width, height, anchor x, anchor y, the layout drawSprite
            // and spriteInfo index; all ids of a range share this one array.
            int[] s = new int[]{r[6], r[7], r[2], r[3], r[4], r[5]};
            // Rows are applied in file order, so a later row overwrites the ids it shares with an
            // earlier one.
            for (int id = r[0]; id <= r[1]; id++) {
                table[id] = s;
            }
        }
        return table;
    }

    // the words of a line, without its '#' comment
    private static String[] words(String line) {
        int c = line.indexOf('#');
        if (c >= 0) {
            line = line.substring(0, c);
        }
        Vector v = new Vector();
        int n = line.length();
        for (int i = 0, j; i < n; i = j) {
            // Every character up to ' ', such as tab or '\r', counts as whitespace.
            while (i < n && line.charAt(i) <= ' ') {
                i++;
            }
            for (j = i; j < n && line.charAt(j) > ' '; j++) {
            }
            if (j > i) {
                v.addElement(line.substring(i, j));
            }
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }

    // the UTF-8 lines of a classpath resource; none if it is missing
    private static String[] lines(String name) {
        Vector v = new Vector();
        try {
            InputStream in = Resources.class.getResourceAsStream(name);
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // Reading stops when read returns 0 or -1.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                // UnsupportedEncodingException is an IOException, so an unknown charset also lands
                // in the catch below.
                String s = new String(out.toByteArray(), "UTF-8");
                // A final '\n' adds no empty line, since start then equals the length; a '\r'
                // before '\n' stays in the line.
                for (int start = 0, end; start < s.length(); start = end + 1) {
                    end = s.indexOf('\n', start);
                    if (end < 0) {
                        end = s.length();
                    }
                    v.addElement(s.substring(start, end));
                }
            }
        } catch (IOException e) {
            // treated as missing
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }
}
