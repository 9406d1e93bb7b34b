// Part of the stand-in for the hiptop: fixed-width fonts, one character cell of the text screen
// (6 pixels wide) a character.
package danger.ui;

public class Font
{
    public static final int CHAR_WIDTH = 6;

    static final Font SYSTEM = new Font();
    static final Font BOLD = new Font();

    public static Font findSystemFont() { return SYSTEM; }

    public static Font findBoldSystemFont() { return BOLD; }

    public int getAscent() { return 10; }

    public int getDescent() { return 3; }

    public int getWidth(String s) { return s == null ? 0 : CHAR_WIDTH * s.length(); }
}
