package com.renronia.flipsheet;

import danger.ui.Font;
import danger.ui.Pen;
import danger.ui.Rect;
import danger.ui.TableCell;

public class MyTableCell extends TableCell {
    
    protected SheetTable sheetTable;

    /* Don't let the text bleed into the surrounding cells. */
    static final boolean clip = true;

    MyTableCell() {
    }
    
    MyTableCell(SheetTable sheetTable) {
	super(sheetTable);
	this.sheetTable = sheetTable;
    }

    public void paint(Pen pen, Rect area) {
	int w = getWidth();
	// r and l are the right and bottom edges of the cell, not a width and height.
	int r = area.left + w;
	int l = area.top + getHeight();

	/* -1 means no background color is set. */
	if ( getBackgroundColor() != -1 ) {
	    pen.setColor(getBackgroundColor());
	    pen.fillRect(area.left, area.top, r, l);
	}
	
	pen.setColor(getForegroundColor());
	Font font = sheetTable.valueFont;
	int a = font.getAscent();
	
	/* Maybe should cache the element string since it can be hard
	 * to build for some kinds of element. */
	String s = getElementAsString();
	if ( s != null ) {
	    int align = getAlignment();
	    int sw = font.getWidth(s);
	    boolean oflow = sw > w;

	    /* Right-aligned text that doesn't fit is shown as ###
	     * like Excel does. */
	    if ( oflow && align == 1 ) {
		s = "###";
		sw = font.getWidth(s);
		// Recomputed so that clipping is used only when even ### is wider than the cell.
		oflow = sw > w;
	    }

	    int x;
	    // Overflowing centered text starts left of the cell; with w=40 and sw=60 it starts 10
	    // pixels to the left.
	    if ( align == 0 ) /* left */
		x = area.left + 1;
	    else if ( align == 1 ) /* right */
		x = area.left + w - sw - 1;
	    else /* centered */
		x = area.left + ((w - sw) / 2);

	    pen.setFont(font);

	    if ( clip && oflow ) {
		// Pushing first lets pop restore the previous clip, and the finally block pops even if
		// drawText throws.
		pen.push();
		pen.setClip(area.left, area.top, r, l);
	    }

	    try {
		// The y coordinate is the text baseline, one ascent below the cell top.
		pen.drawText(x, area.top + a, s);
	    } finally {
		if ( clip && oflow )
		    pen.pop();
	    }
	}
    }
}
