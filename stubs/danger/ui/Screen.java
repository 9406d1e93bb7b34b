// Part of the stand-in for the hiptop: the screen, a colour one of 240 by 160 pixels.
package danger.ui;

public class Screen
{
    public static final int WIDTH = 240;
    public static final int HEIGHT = 160;

    public static boolean isColor() { return true; }
}
