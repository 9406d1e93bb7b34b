// Part of the stand-in for the hiptop: a view, with its frame in its parent's coordinates,
// its parent and next sibling, shown or hidden, and whether it takes the focus.
package danger.ui;

import danger.app.Event;
import danger.app.Listener;

public class View implements Listener
{
    int left;
    int top;
    int width;
    int height;
    Container parent;
    View sibling;
    boolean visible = true;
    boolean acceptFocus;
    int id;

    public View() { }

    public View(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.width = right - left;
        this.height = bottom - top;
    }

    public void setID(int id) { this.id = id; }

    public int getLeft() { return left; }

    public int getTop() { return top; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setPosition(int left, int top)
    {
        this.left = left;
        this.top = top;
    }

    public void setLeft(int left) { this.left = left; }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /** The frame, in the parent's coordinates. */
    public Rect getFrame() { return getFrame(new Rect()); }

    public Rect getFrame(Rect r)
    {
        r.left = left;
        r.top = top;
        r.right = left + width;
        r.bottom = top + height;
        return r;
    }

    /** The bounds, in the view's own coordinates. */
    public Rect getBounds() { return getBounds(new Rect()); }

    public Rect getBounds(Rect r)
    {
        r.left = 0;
        r.top = 0;
        r.right = width;
        r.bottom = height;
        return r;
    }

    public Container getParent() { return parent; }

    public View getSibling() { return sibling; }

    public void show() { visible = true; }

    public void hide() { visible = false; }

    /** Painting happens when the start prints the screen, so there is nothing to mark. */
    public void invalidate() { }

    public void invalidate(Rect r) { }

    public void setAcceptFocus(boolean accept) { acceptFocus = accept; }

    public boolean isFocusable() { return acceptFocus && visible; }

    /** Whether the view can take the focus with its interesting part inside r. */
    public boolean willFocusWithin(Rect r, boolean fromTop)
    {
        if (!isFocusable()) return false;
        Rect i = getInterestingRect();
        i.translate(left, top);
        return i.top >= r.top && i.bottom <= r.bottom;
    }

    /** The part of the view that should be in sight, in its own coordinates. */
    public Rect getInterestingRect() { return getInterestingRect(new Rect()); }

    public Rect getInterestingRect(Rect r) { return getBounds(r); }

    public void loseFocus() { }

    public void paint(Pen pen) { }

    public boolean receiveEvent(Event e) { return false; }

    public boolean eventKeyDown(char c, Event e) { return false; }

    public boolean eventKeyUp(char c, Event e) { return false; }

    public boolean eventWidgetDown(int widget, Event e) { return false; }

    public boolean eventWidgetUp(int widget, Event e) { return false; }
}
