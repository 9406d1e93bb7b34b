// Part of the stand-in for the hiptop: a point, h across and v down.
package danger.ui;

public class Point
{
    public int h;
    public int v;

    public Point() { }

    public Point(int h, int v)
    {
        this.h = h;
        this.v = v;
    }
}
