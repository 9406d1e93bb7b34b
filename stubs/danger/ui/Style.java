// Part of the stand-in for the hiptop: the system style's colours (58: header background,
// 60: header text).
package danger.ui;

public class Style
{
    static final Style SYSTEM = new Style();

    public static Style getSystemStyle() { return SYSTEM; }

    public int getColor(int which) { return which == 58 ? 0xcccccc : 0x000000; }
}
