package com.renronia.flipsheet;

import danger.app.Event;
import danger.app.EventType;
import danger.audio.Meta;
import danger.ui.Container;
import danger.ui.Font;
import danger.ui.Pen;
import danger.ui.Point;
import danger.ui.Rect;
import danger.ui.Scrollbar;
import danger.ui.View;

//-----------------------------------------------------------------------------

// Container that scrolls its children vertically, moves the focus between
//	them and draws a scrollbar.

public class MyScrollView extends Container implements EventType
{
   /**
    * Pixels kept between a rect and the top or bottom edge by keepRectInView. The horizontal
    * margin is 0 by default.
    */
   int mScrollContext = 20;
   int mHorizontalScrollContext = 0;
   int mScrollDelta;
   /**
    * Scratch objects reused to avoid allocation. A caller must read a result before making another
    * call that fills the same object.
    */
   Rect mWorkRect1, mWorkRect2;
   Point mWorkPoint;

   // bottom of the lowest child

   int mScrollBottom;
/**
 * Keeps the previous bottom when there are no children.
 */
public void calcBottom()
{
   View v = getBottomChild();
   if (v != null)
      mScrollBottom = getBottomChild().getFrame().bottom;
}
   public void addChild(View v, int autoLayout)
   {
      super.addChild(v, autoLayout);
      mScrollBottom = getBottomChild().getFrame().bottom;
   }
/**
 * Ignored so that outside layout cannot resize the view; use setActualSize and its helpers
 * instead.
 */
public void setSize(int s, int s2) { }
public void setActualSize(int s, int s2) { super.setSize(s, s2); }
public void setActualWidth(int s) { setActualSize(s, getHeight()); }
public void setActualHeight(int s) { setActualSize(getWidth(), s); }

/**
 * mScrollBottom is cleared before setOrigin(0), so the origin clamps to 0 for empty content.
 */
public void removeAllChildren()
{
   super.removeAllChildren();
   mScrollBottom = 0;
	setOrigin(0);
}
   /**
    * Called after a child grows by delta pixels (negative when it shrinks). It recomputes the
    * content bottom, then either pulls the content down so no empty space shows below the last
    * child, or scrolls so the focused child's interesting rect stays in view.
    */
   public void reflowChildren(View child, int delta)
   {
      super.reflowChildren(child, delta);

      View lastChild = getBottomChild();
      if (lastChild == null)
      {
	 return;
      }
      mScrollBottom = lastChild.getFrame(mWorkRect1).bottom;

      Rect bounds;
      Rect childFrame;

      // undo unnecessary scroll!
      Point p;
      if (delta < 0)
      {
	 bounds = getBounds(mWorkRect1);
	 childFrame = lastChild.getFrame(mWorkRect2);
	 p = getOrigin(mWorkPoint);
	 if (childFrame.bottom + p.v < bounds.bottom)
	    setOrigin(bounds.bottom - childFrame.bottom);
      }

      else if (getFocusedChild() == child)
      {
	 // if the focused child is partially off the top, scroll it down until it is in view,
	 //	else if it is off the bottom, scroll it up until it is in view.

	 Rect r = child.getInterestingRect();

	 // The "InterestingRect" is a rect in child coordinates.
	 //	change it so it is in our coordinates

	 p = getOrigin(mWorkPoint);
	 // Converts from child to this view's coordinates: add the scroll origin, then the child's
	 // top.
	 r.translate(p);
	 r.top += child.getTop();
	 r.bottom += child.getTop();
	 Rect rr = getBounds(mWorkRect2);
	 if (r.top <= rr.top)
	    setOrigin(rr.top - r.top);
	 else if (r.bottom > rr.bottom)
	 {
	    		setOrigin(rr.bottom - (r.bottom+delta));
	 }
      }

      getParent().invalidate();
   }
/**
 * The focused child sees the event first. Only when it declines does this view move the focus or
 * scroll.
 */
public boolean eventWidgetDown(int kEvent, Event event)
{
   if (getFocusedChild() != null)
   {
      if (getFocusedChild().eventWidgetDown(kEvent, event))
	 return true;
   }
    boolean handled = false;
	switch (kEvent)
	{
	case -12:
		handled = pageDown();
		break;

	case -10:
		handled = advanceFocusOrScroll(event.getWheelCount());
		break;

	case -8:
	case -7:
	case -1:
		handled = advanceFocusOrScroll(event.getWheelCount());
		break;

	case -6:
	case -5:
		handled = reverseFocusOrScroll(event.getWheelCount());
		break;
	}

	return handled;
}



/**
 * Code -10 reverses here, while it advances in eventWidgetDown.
 */
public boolean eventWidgetUp(int kEvent, Event event)
{
   if (getFocusedChild() != null)
   {
      if (getFocusedChild().eventWidgetUp(kEvent, event))
	 return true;
   }

    boolean handled = false;
	switch (kEvent)
	{
	case -11:
		handled = pageUp();
				break;

	case -10:
		handled = reverseFocusOrScroll(event.getWheelCount());
		break;

	case -1:
		handled = reverseFocusOrScroll(event.getWheelCount());
		break;
	}


	return handled;
}
   // moves the focus to newFocus if it can take focus within the visible area

   protected boolean focusChangedTo(View newFocus, boolean bFromTop)
   {
      if (canChangeFocusTo(newFocus, bFromTop))
      {
	 // all of the canChange work has been done, now just move the box.

	 setFocusedChild(newFocus, bFromTop);
	 return true;
      }
      return false;
   }
   //
   // true if newFocus can take focus within the visible bounds
   //

   protected boolean canChangeFocusTo(View newFocus, boolean bFromTop)
   {
         if (newFocus == null)
		 return false;

      Point p = getOrigin(mWorkPoint);
      Rect r = getBounds(mWorkRect1);
      r.translate(-p.h, -p.v);
      if(!newFocus.willFocusWithin(r, bFromTop))
         return false;
	 return true;
   }

   /**
    * Moving the focus wins over scrolling. Scrolling stops when the content is shorter than the
    * view, or when the origin already equals height minus content bottom, the lowest allowed
    * value. A 200-pixel view over 500 pixels of content stops at -300.
    */
   protected boolean advanceFocusOrScroll(int wheelCount)
   {
	 	//if we can't focus to the next item, then scroll
	 	if (tryToAdvanceFocus())
	 		return true;
		//we can't scroll any more
		if (((getHeight() > mScrollBottom) || (getHeight()-mScrollBottom == mOriginY)))
		{
		    playLimitSound(true);
		    return false;			// already at the end, or focus did not move
		}
	  	offsetOrigin(-mScrollDelta*wheelCount);
		getParent().invalidate();
		return true;
   }

private final boolean tryToAdvanceFocus()
{

   View f;
   f = getNextFocusableChild();
   if(canChangeFocusTo(f, true))
		  {
			focusChangedTo(f, true);
			return true;
		  }

   // focus move to the next sibling
   for ( ; f != null; f = getNextFocusableChild(f))
   {
		 if(canChangeFocusTo(f, true))
		 {
				focusChangedTo(f, true);
				return true;
		 }
   }
   return false;
}
public void offsetOriginAndSelect(int delta)
{
	// move, then in three passes look for the focused child:
	//	entirely visible, at all visible, or anywhere.

        int startOriginY = mOriginY;

	offsetOrigin(delta);

        // check movement: if we moved the whole delta, search from the other end
        boolean forward;

        if(delta > 0)
            if((mOriginY - startOriginY) >= delta)
                forward = false; // we moved for the delta, or maybe more, search from the end down
            else
                forward = true; // we didn't move as fast, search from the top back
        else
            if((mOriginY - startOriginY) <= delta)
                forward = true; // we moved for the delta, or maybe more, search from the top down
            else
                forward = false; // we didn't move as fast, search from the bottom back

	View f;
        for (int i = 0; i < 3; i++)
        {
            for (f = (forward ? MYgetFirstFocusableChild(this) : MYgetLastFocusableChild(this)); f != null; f = (forward ? getNextFocusableChild(f) : getPrevFocusableChild(f)))
            {
                // Pass 0 accepts any partly visible child, pass 1 only fully visible ones, and
                // pass 2 any child. Only containers are given the focus here.
                if ((i != 0 && entirelyVisible(f)) || (i != 1 && atAllVisible(f)) || (i == 2))
		{
		    if (f == getFocusedChild())
		    {
                        if (f instanceof Container)
                        {
                            if (tryToFocusWithin((Container)f, forward))
				return ;
                        }
		    }
			// if it can take the focus and is a container
			if (canChangeFocusTo(f, forward) && f instanceof Container)
			{
				    if (i == 2 && !tryToFocusWithin((Container)f, forward) && focusChangedTo(f, forward))
					return;
				    else if (focusChangedTo(f, forward))
					return;
			}
		}
	    }
       }
}
private final boolean tryToFocusWithin(Container container, boolean forward)
{
    	Point t = this.getOrigin(mWorkPoint);
    	Rect visible = this.getBounds(mWorkRect1);
    	visible.translate(-t.h, -t.v);
    	return tryToFocusWithin(container, forward,  visible.left, visible.top, visible.right , visible.bottom);
}
/**
 * Returns true once a child of container is focused, and also when container has no focusable
 * child. The visible rect is given in this view's content coordinates.
 */
private final boolean tryToFocusWithin(Container container, boolean forward, int visibleLeft, int visibleTop, int visibleRight , int visibleBottom)
{
    Rect visible;
    Point origin;

    View f;
    
    for (int i = 0; i < 3; i++)
    {
	//pick a starting child
	f = (forward ? MYgetFirstFocusableChild(container) :
		     MYgetLastFocusableChild(container));
	if (f == null)
	    return true;	// nothing to focus on
	for (; f != null; f = (forward ? container.getNextFocusableChild(f) :
				 container.getPrevFocusableChild(f)))
	{
	    // The recursive call below overwrites mWorkRect1. The rect is therefore rebuilt from the
	    // parameters on every step, and its corners are copied before recursing.
	    visible = mWorkRect1;		// use a work rect for this.
	    /* reset the work rect */
	    visible.left = visibleLeft;
	    visible.top = visibleTop;
	    visible.right = visibleRight;
	    visible.bottom = visibleBottom;
	    origin = container.getOrigin(mWorkPoint);
    	    visible.translate(-origin.h, -origin.v);
    	    // Shift into the container's own content coordinates.
    	    visible.translate(-container.getLeft(), -container.getTop());
            int dleft = visible.left;
            int dtop = visible.top;
            int dright = visible.right;
            int dbottom = visible.bottom;

	    if (((i != 0 && entirelyVisible(f, visible)) || (i != 1 && atAllVisible(f, visible)) || i == 2)
		    && f.willFocusWithin(visible, forward) && f instanceof Container)
	    {
		if (i != 2 && !tryToFocusWithin((Container)f, forward, dleft, dtop, dright , dbottom))
		{
		    container.setFocusedChild(f);
		    return true;
		}
                container.setFocusedChild(f);
                return true;
	    }
	}
    }
    return false;
}

/**
 * At the top, this focuses the chain of first focusable children that are on screen, and plays the
 * limit sound only if none changed. Otherwise it scrolls by the view height less three quarters of
 * a scroll step: 200 - (16*3>>2) = 188 pixels for a 200-pixel view and a 16-pixel step.
 */
public boolean pageUp()
{
    
	if (mOriginY == 0)
	{
           // walk down the first focusable children and focus them
           boolean moved = false;
           for (Container c = this; c != null; )
           {
               View f = MYgetFirstFocusableChild(c);
               if (f == null)
                   break;

               // to the top!
                if ((this == c || canChangeFocusTo(f, false)) && c.childIsOnScreen(f))
                {
                    if (c.getFocusedChild() != f)
                    {
                        // don't set focus to items that are already focused.
                        c.setFocusedChild(f);
                        moved = true;
                    }

                    if (f instanceof Container)
                        c = (Container)f;
                    else
                        c = null;
                }
                else
                    break;
            }
            if (moved)
                return true;
	    playLimitSound(false);
	    return false; // already at the end, or focus did not move
	}

	int delta = (getHeight()-(mScrollDelta*3>>2));
	offsetOriginAndSelect(delta);
	
	getParent().invalidate();
	return true;
	
}

// returns true if it scrolled or moved the focus
public boolean pageDown()
{
	// Mirror of pageUp. It scrolls while the content is taller than the view and not at its lowest
	// origin; otherwise it walks down the last focusable children.
	if ((getHeight() <= mScrollBottom) &&
	   (getHeight()-mScrollBottom != mOriginY))
	{
		//the content is taller than the view and not scrolled to the end
		int delta = -getHeight()+(mScrollDelta*3>>2);
		offsetOriginAndSelect(delta);
		
		getParent().invalidate();
		return true;
	}
	else
    {
       // walk down the last focusable children and focus them
       boolean moved = false;
		for (Container c = this; c != null; )
        {
           View f = MYgetLastFocusableChild(c);
           if (f == null)
               break;

           // to the bottom!
           if ((this == c || canChangeFocusTo(f, true)) && c.childIsOnScreen(f))
           {
               if (c.getFocusedChild() != f)
               {
                   // don't set focus to items that are already focused.
                   c.setFocusedChild(f);
                   moved = true;
               }

               if (f instanceof Container)
                   c = (Container)f;
               else
                   c = null;
           }
           else
               break;
        }
        if (moved)
            return true;
		playLimitSound(true);
		return false; // already at the end, or focus did not move
	}
}









/**
 * Returns the first child that starts at or below the visible top,
 * or reaches at least one scroll step below it.
 */
protected View getFirstChildBelowTop()
{
	View f = getFirstChild();
	int top = -mOriginY;

	for (;f != null; f = f.getSibling())
		if (f.getTop() >= top)
			return f;
		else if (((f.getTop()  + f.getHeight()) - mScrollDelta) >= top)
			return f;

	return null;
}
protected View getFirstVisibleChild()
{
	View f = getFirstChild();
	for (;f != null; f = f.getSibling())
		if (atAllVisible(f))
			return f;

	return null;
}
private final boolean entirelyVisible(View v)
    {

	// -mOriginY is the content y shown at the top edge of the view.
	int scrollBlock = -mOriginY;
	int bottom = scrollBlock+getHeight();

	return ((v.getTop() >= scrollBlock) &&
		(v.getTop() + v.getHeight() <= bottom));
    }
private final boolean entirelyVisible(View v, Rect r)
    {
	return ((v.getTop() >= r.top) &&
		(v.getTop() + v.getHeight() <= r.bottom));
    }
private final boolean atAllVisible(View v)
    {

	int scrollBlock = -mOriginY;
	int bottom = scrollBlock+getHeight();

	return ((v.getTop() < bottom) &&
		(v.getTop() + v.getHeight() > scrollBlock));
    }
private final boolean atAllVisible(View v, Rect r)
    {
	return ((v.getTop() < r.bottom) &&
		(v.getTop() + v.getHeight() > r.top));
    }

protected View getLastChildAboveBottom()
{
	View f = getFirstChild();
    View last = null;
    int top = 0, lastTop = 0;
	int bottom = -mOriginY+getHeight();

	for (;f != null; f = f.getSibling())
		if (((top = f.getTop() + f.getHeight()) < lastTop && top <= bottom) ||
			(f.getTop() + mScrollDelta < bottom))
		{
			last = f;
		}

	return last;
}
protected boolean reverseFocusOrScroll(int wheelCount)
	{
	//if we can't focus to the previous item, then scroll
	if (tryToReverseFocus())
		return true;
	//we can't scroll any more
	if (mOriginY == 0)
	{
	    playLimitSound(false);
	    return false;
	}

	offsetOrigin(mScrollDelta * wheelCount);
	getParent().invalidate();
	return true;
	}
private final boolean tryToReverseFocus()
{
	 View f;
    // focus move to the previous sibling
	f = getPrevFocusableChild();
	if(canChangeFocusTo(f, false))
	{
		focusChangedTo(f, false);
		return true;
	}
   for ( ; f != null; f = getPrevFocusableChild(f))
   {
      if(canChangeFocusTo(f, false))
		  {
			focusChangedTo(f, false);
			return true;
		  }
   }
	return false;
}


/**
 * Clamps y to the range height - mScrollBottom through 0. A 200-pixel view over 500 pixels allows
 * -300 to 0, and content shorter than the view always sits at 0.
 */
public void setOrigin(int x, int y)
{
	// maximum origin is zero; the bottom child should not be able to come higher than
	//	the bottom of the bounds.

	int bottom = getHeight();
	if (mScrollBottom + y < bottom)
		y = bottom - mScrollBottom;
	if (y > 0)
		y = 0;
	super.setOrigin(x, y);
}

/**
 * Scrolls the content of this scrollview so that the rect specified
 * by the "r" argument is contained in the content's visible bounds.
 *
 * @param child The view whose content needs to be moved
 * @param r The rect to be made visible in the child's bounds
 * @return true if the content of this ScrollView was actually 
 *	        moved/scrolled to make the rect "r" visible.
 */
public boolean keepRectInView(View child, Rect r)
	{
	boolean bInvalidate = false;
	Rect lr = mWorkRect1;
	lr.left = r.left;
	lr.top = r.top;
	lr.right = r.right;
	lr.bottom = r.bottom;
	// r is in child coordinates; this converts it to content coordinates, and bounds below is the
	// visible area in the same system. With a margin of 20 and visible 0 to 200, a rect ending at
	// 190 scrolls the content up by 10.
	lr.translate(child.getLeft(), child.getTop());
	Rect bounds = getBounds(mWorkRect2);
	bounds.translate(-mOriginX, -mOriginY);
	if (lr.left < bounds.left+mHorizontalScrollContext)
		{
		offsetOrigin((bounds.left+mHorizontalScrollContext) - lr.left, 0);
		bInvalidate = true;
		}
	else if (lr.right > bounds.right-mHorizontalScrollContext)
		{
		offsetOrigin((bounds.right-mHorizontalScrollContext) - lr.right, 0);
		bInvalidate = true;
		}
	if (lr.top < bounds.top+mScrollContext)
		{
		offsetOrigin(0, (bounds.top+mScrollContext) - lr.top);
		bInvalidate = true;
		}
	else if (lr.bottom > bounds.bottom-mScrollContext)
		{
		offsetOrigin(0, (bounds.bottom-mScrollContext) - lr.bottom);
		bInvalidate = true;
		}
	if (bInvalidate)
		getParent().invalidate();
	return bInvalidate;
	}
/**
 * Specifies the amount of scolling for a press on the up and down keys.
 *
 * @param n Scroll amount in pixels
 */
public void setScrollDelta(int n)
	{
	mScrollDelta = n;
	}
/**
 * Specifies the size of the scroll "buffer" area above and
 * below the area specified by the client of the keepRectInView method.
 *
 * @param n Context height in pixels
 */
public void setScrollContext(int n)
	{
	mScrollContext = n;
	}
/**
 * Specifies the size of the scroll "buffer" area to the left and
 * right of the area specified by the client of the keepRectInView method.
 *
 * @param n Context width in pixels
 */
public void setHorizontalScrollContext(int n)
	{
	mHorizontalScrollContext = n;
	}
public void setHasScrollbar(boolean flag)
	{
	mHasScrollbar = flag;
	}
public boolean getHasScrollbar()
	{
	return mHasScrollbar;
	}
public void paint(Pen pen)
	{
	super.paint(pen);
	if (mHasScrollbar)
		{
		// Offsets the pen by the scroll origin so the scrollbar is drawn at the view's right edge
		// whatever the scroll position.
		pen.offset(getWidth()-mScrollbar.getWidth()-mOriginX, -mOriginY);
		updateScrollbar();
		mScrollbar.paint(pen);
		}
	}

protected void updateScrollbar()
	{
	Rect rect = getBounds();
	mScrollbar.setSize(0, rect.getHeight()-1);
	// Position is the scrolled distance, the page is the view height, and the total is the content
	// bottom.
	mScrollbar.setData(-mOriginY, rect.getHeight(), mScrollBottom);
	}
protected void playLimitSound(boolean top)
{
	// The sound plays only when there is no parent, or the parent has no focusable child for that
	// direction.
	Container parentContainer = (Container)this.getParent();
	if(parentContainer != null)
	{
		if(parentContainer.getFocusableChildInWindow(top) == null)
			Meta.play(1879048202);
	}
	else
		Meta.play(1879048202);
}
public int getContentWidth()
	{
	int width = 0;
	if (mHasScrollbar)
		width += mScrollbar.getWidth();
	return getWidth() - width;
	}
//-----------------------------------------------------------------------------
// constructor methods
//-----------------------------------------------------------------------------

public MyScrollView()
	{
	this(0, 0, 0, 0);
	}
public MyScrollView(Rect rect)
	{
	this(rect.left, rect.top, rect.right, rect.bottom);
	}
public MyScrollView(int left, int top, int right, int bottom)
	{
	super(left, top, right, bottom);
	setAcceptFocus(true);
	mWorkRect1 = new Rect();
	mWorkRect2 = new Rect();
	mWorkPoint = new Point();

	//scroll by one line of the system font
	Font f = Font.findSystemFont();
	// One scroll step is one line of the system font.
	mScrollDelta = f.getAscent() + f.getDescent();
	// mScrollbar must exist before paint or getContentWidth runs, since both read it once the
	// scrollbar is on.
	mScrollbar = new Scrollbar(true);
	setHasScrollbar(true);
	}

//------------------------------------------------------------------------------
// private data
//------------------------------------------------------------------------------

private boolean mHasScrollbar;
private Scrollbar mScrollbar;

/** return First Focusable Child
 *
 * @return The first focusable child, or null if there is none
 */
    
protected View MYgetFirstFocusableChild(Container container)
    {
        // Returns null when container has no focusable child.
        for (View f = container.getFirstChild(); f != null; f = f.getSibling())
            if(f.isFocusable())
                return f;

        return null;
    }

/** return Last Focusable  Child
 *
 * @return The last focusable child, or null if there is none
 */
    
protected View MYgetLastFocusableChild(Container container)
    {
        // Walks the whole sibling list and keeps the last match.
        View f = container.getFirstChild(), last = null;
        for (; f != null; f = f.getSibling())
            if(f.isFocusable())
		last = f;

        return last;
    }

}
//-----------------------------------------------------------------------------
