// Part of the stand-in for the hiptop: a view that holds child views in order, one of them
// focused, and scrolls them by its origin (mOriginX, mOriginY: how far the contents are moved).
package danger.ui;

import danger.app.Event;

public class Container extends View
{
    View firstChild;
    View focused;
    protected int mOriginX;
    protected int mOriginY;

    public Container() { }

    public Container(int left, int top, int right, int bottom) { super(left, top, right, bottom); }

    public void addChild(View v) { addChild(v, 0); }

    public void addChild(View v, int autoLayout)
    {
        v.parent = this;
        v.sibling = null;
        if (firstChild == null) firstChild = v;
        else {
            View last = firstChild;
            while (last.sibling != null) last = last.sibling;
            last.sibling = v;
        }
    }

    public void removeAllChildren()
    {
        for (View v = firstChild; v != null; v = v.sibling) v.parent = null;
        firstChild = null;
        focused = null;
    }

    public View getFirstChild() { return firstChild; }

    /** The child whose frame reaches lowest. */
    public View getBottomChild()
    {
        View bottom = null;
        for (View v = firstChild; v != null; v = v.sibling) {
            if (bottom == null || v.top + v.height >= bottom.top + bottom.height) bottom = v;
        }
        return bottom;
    }

    public View getFocusedChild() { return focused; }

    public void setFocusedChild(View v)
    {
        if (focused == v) return;
        View old = focused;
        focused = v;
        if (old != null) old.loseFocus();
    }

    public void setFocusedChild(View v, boolean fromTop) { setFocusedChild(v); }

    public View getNextFocusableChild() { return getNextFocusableChild(focused); }

    /** The first focusable child after v (after none: the first one). */
    public View getNextFocusableChild(View v)
    {
        for (View f = v == null ? firstChild : v.sibling; f != null; f = f.sibling) {
            if (f.isFocusable()) return f;
        }
        return null;
    }

    public View getPrevFocusableChild() { return getPrevFocusableChild(focused); }

    /** The last focusable child before v (before none: the last one). */
    public View getPrevFocusableChild(View v)
    {
        View prev = null;
        for (View f = firstChild; f != null && f != v; f = f.sibling) {
            if (f.isFocusable()) prev = f;
        }
        return prev;
    }

    /** Whether the child's frame, moved by the origin, meets the bounds. */
    public boolean childIsOnScreen(View child)
    {
        int t = child.top + mOriginY;
        return t < height && t + child.height > 0;
    }

    /** The focusable child nearest the top (or the bottom) that is on screen, or null. */
    public View getFocusableChildInWindow(boolean top)
    {
        View found = null;
        for (View f = firstChild; f != null; f = f.sibling) {
            if (f.isFocusable() && childIsOnScreen(f)) {
                if (top) return f;
                found = f;
            }
        }
        return found;
    }

    /** Moves the children below child by delta after child's height changed by delta. */
    public void reflowChildren(View child, int delta)
    {
        for (View f = child.sibling; f != null; f = f.sibling) {
            if (f.top >= child.top) f.top += delta;
        }
    }

    public Point getOrigin(Point p)
    {
        p.h = mOriginX;
        p.v = mOriginY;
        return p;
    }

    public void setOrigin(int y) { setOrigin(mOriginX, y); }

    public void setOrigin(int x, int y)
    {
        mOriginX = x;
        mOriginY = y;
    }

    public void offsetOrigin(int dy) { offsetOrigin(0, dy); }

    public void offsetOrigin(int dx, int dy) { setOrigin(mOriginX + dx, mOriginY + dy); }

    public View getDescendantWithID(int id)
    {
        for (View f = firstChild; f != null; f = f.sibling) {
            if (f.id == id) return f;
            if (f instanceof Container) {
                View d = ((Container)f).getDescendantWithID(id);
                if (d != null) return d;
            }
        }
        return null;
    }

    /** Paints the shown children, each clipped to its frame and moved by its origin. */
    public void paint(Pen pen)
    {
        for (View v = firstChild; v != null; v = v.sibling) {
            if (!v.visible) continue;
            pen.push();
            pen.setClip(v.left, v.top, v.left + v.width, v.top + v.height);
            pen.offset(v.left, v.top);
            if (v instanceof Container) pen.offset(((Container)v).mOriginX, ((Container)v).mOriginY);
            v.paint(pen);
            pen.pop();
        }
    }

    public boolean eventKeyDown(char c, Event e) { return focused != null && focused.eventKeyDown(c, e); }

    public boolean eventKeyUp(char c, Event e) { return focused != null && focused.eventKeyUp(c, e); }

    public boolean eventWidgetDown(int widget, Event e)
    {
        return focused != null && focused.eventWidgetDown(widget, e);
    }

    public boolean eventWidgetUp(int widget, Event e)
    {
        return focused != null && focused.eventWidgetUp(widget, e);
    }
}
