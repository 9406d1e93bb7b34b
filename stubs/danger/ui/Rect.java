// Part of the stand-in for the hiptop: a rectangle, right and bottom exclusive.
package danger.ui;

public class Rect
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() { }

    public Rect(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void translate(int dh, int dv)
    {
        left += dh;
        right += dh;
        top += dv;
        bottom += dv;
    }

    public void translate(Point p) { translate(p.h, p.v); }

    public int getHeight() { return bottom - top; }
}
