// Part of the stand-in for the hiptop: colours as 0xrrggbb ints, read from names or #rrggbb.
package danger.ui;

public class Color
{
    static final String[] NAMES = {
        "black", "blue", "green", "cyan", "gray1", "gray2", "gray3", "gray4", "gray5", "gray6",
        "gray7", "gray8", "gray9", "purple", "gray10", "gray11", "gray12", "gray13", "gray14",
        "violet", "red", "magenta", "orange", "pink", "yellow", "white"
    };
    static final int[] VALUES = {
        0x000000, 0x0000ff, 0x00ff00, 0x00ffff, 0x111111, 0x222222, 0x333333, 0x444444, 0x555555,
        0x666666, 0x777777, 0x888888, 0x999999, 0xa520f0, 0xaaaaaa, 0xbbbbbb, 0xcccccc, 0xdddddd,
        0xeeeeee, 0xf082f0, 0xff0000, 0xff00ff, 0xffa500, 0xffc0cb, 0xffff00, 0xffffff
    };

    /** The colour named (see NAMES) or written #rrggbb; 0 (black) for anything else. */
    public static int fromString(String s)
    {
        s = s.trim();
        if (s.startsWith("#")) {
            try {
                return Integer.parseInt(s.substring(1), 16) & 0xffffff;
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(s)) return VALUES[i];
        }
        return 0;
    }

    /** The colour as six hex digits, rrggbb. */
    public static String toString(int color) { return String.format("%06x", color & 0xffffff); }

    public static boolean colorsEqual(int a, int b) { return (a & 0xffffff) == (b & 0xffffff); }
}
