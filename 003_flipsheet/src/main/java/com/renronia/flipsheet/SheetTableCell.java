/*
 * A spreadsheet cell holds either literal text or a formula that starts with '=', and it tracks
 * both the cells its formula reads and the cells that read it. setCellContents compares the old
 * and new reference lists. When they differ, it unregisters this cell from the old referenced
 * cells, registers it with the new ones, and tells the table to invalidate its master
 * dependencies. calculate evaluates the stored formula through the table and writes the result
 * text into the cell. Highlighting either swaps the background color or draws an outline in paint,
 * depending on the table's useOutline flag.
 */
package com.renronia.flipsheet;

import com.renronia.flipsheet.parser.EvaluatorResult;
import com.renronia.flipsheet.parser.Pratt;

import danger.ui.Pen;
import danger.ui.Rect;
import danger.util.DEBUG;
import danger.util.LinkedList;
import danger.util.ListIterator;

public final class SheetTableCell extends MyTableCell
{
	String formula;
    int row;
    int col;	
    LinkedList dependents;	//!!! do we need to keep this around all the time?
	public int backgroundColor = 0xffffff, foregroundColor = 0;
	private boolean highlighted = false;
	int flags = 0;
	
	final static int CELL_LOCKED = 1;
	
	SheetTableCell(SheetTable sheetTable, int row, int col)
	{
		super(sheetTable);
		this.row = row;
		this.col = col;
		flags = 0;
	}
	
    String getFormula()
	{
		return formula;
	}
	
    String getContents()
	{
		if (formula != null)
			return formula;
		else
			return getElementAsString();
	}
	
    void setCellContents(String newValue)
	{
		LinkedList oldDependencies;
		LinkedList newDependencies;
		
		oldDependencies = getDependencies();
		newDependencies = getDependencies(newValue);
		if (!equalDependencies(oldDependencies, newDependencies))
		{
			removeDependencies(oldDependencies);
			addDependencies(newDependencies);
			sheetTable.invalidateMasterDependencies();
		}

		if (newValue != null && newValue.length() > 0 && newValue.charAt(0) == '=')
		{
			// Switching from literal text to a formula still forces invalidation when no
			// references are found, because the comparison above treats two null lists as
			// unchanged.
			if (formula == null && (newDependencies == null || newDependencies.size() == 0))
				sheetTable.invalidateMasterDependencies();
			formula = newValue;
			setElementToString("");
		}
		else
		{
			formula = null;
			setElementToString(newValue);
			// Alignment is 1 when the table's parser reports a number and 0 otherwise.
			setAlignment(isNumber(newValue)	? 1 : 0);
		}
	}
	
    LinkedList getDependencies()
	{
		return getDependencies(formula);
	}
	
	/**
	 * Only strings starting with '=' yield references, so literal text gives null, the same as
	 * having no formula.
	 */
	LinkedList getDependencies(String f)
	{
		if (f == null)
			return null;
			
		if (f.startsWith("=") == false)
			return null;
		
		return sheetTable.calculateDependencies(f);
	}
	
	private void removeDependencies(LinkedList dependencies)
	{
		Pratt.CellRef c;
        
		if (dependencies == null)
            return;
            
		for (ListIterator it = dependencies.listIterator(); it.hasNext();)
		{
			SheetTableCell other;
			
			c = (Pratt.CellRef) it.next();
			// Referenced cells that the table returns as null are skipped without a message here,
			// unlike in addDependencies.
			other = (SheetTableCell) sheetTable.getTableCell(c.getRow(), c.getColumn());
			if (other != null)
				other.removeDependent(this);
		}
	}
	
	private void addDependencies(LinkedList dependencies)
	{
		Pratt.CellRef c;
        
		if (dependencies == null)
            return;
            
		for (ListIterator it = dependencies.listIterator(); it.hasNext();)
		{
			SheetTableCell other;
			
			c = (Pratt.CellRef) it.next();
			other = (SheetTableCell) sheetTable.getTableCell(c.getRow(), c.getColumn());
            if (other == null)
            {
    			// Columns are 1-based, so column 3 of row 5 prints as C5.
    			DEBUG.p("!!! " + (char)('A'+c.getColumn()-1) + c.getRow() + " was null");
    			continue;
            }
			other.addDependent(this);
		}
	}
	
    private void addDependent(SheetTableCell cell)
	{
		if (dependents == null)
			dependents = new LinkedList();
			
		// Nothing checks for duplicates, so each list entry naming this cell adds one more entry.
		dependents.add(cell);
	}
    
    private void removeDependent(SheetTableCell cell)
	{
		if (dependents != null)
			dependents.remove(cell);
	}
	
    LinkedList getDependents()
	{
		return dependents;
	}
    
    /**
     * Entries are compared by identity and position, so matching references in a different order
     * count as a change.
     */
    boolean equalDependencies(LinkedList a, LinkedList b)
	{
		if (a == null)
			return b == null;
			
		if (b == null)
			return false;
		
		if (a.size() != b.size())
			return false;
		
		ListIterator ai = a.listIterator(), bi = b.listIterator();
		while (ai.hasNext())
			if (ai.next() != bi.next())
				return false;
		
		return true;
	}
	
	void calculate()
	{
		if (formula != null)
		{
			Object result;
			String newValue;
			
			result = evaluateToObject();
			newValue = result.toString();
			if (newValue == null)
			{
				newValue = "";
				DEBUG.p("formula " + formula + " evaluated to null");
			}
			if (newValue.equals(getElementAsString()) == false)
				setElementToString(newValue);
			// Alignment 1 is used only for an EvaluatorResult that reports a number, and any other
			// result gets 0.
			if (result instanceof EvaluatorResult == false || ((EvaluatorResult) result).isNumber() == false)
				setAlignment(0);
			else
				setAlignment(1);
		}
	}
	
    private Object evaluateToObject()
	{
        // An empty formula is returned unchanged rather than sent to the evaluator.
        if (formula.length() == 0)
            return formula;
		if (formula.charAt(0) == '=')
			return sheetTable.evaluateToObject(formula);
		else
			return formula;
	}
	
	private boolean isNumber(String string)
	{
		return sheetTable.getParser().isNumber(string);
	}

	public String getName()
	{
		return (char)('A' + col - 1) + "" + row;
	}
	
	public String toString()
	{
		return getName();
	}
    
	boolean isHighlighted()
	{
		return highlighted;
	}
    
	void setHighlighted(boolean t)
	{
		// In outline mode the background is left alone and paint draws the frame, while the
		// backgroundColor field keeps the color to restore.
		if (sheetTable.useOutline == false)
		{
			if (t)
				setBackgroundColor(SheetTable.highlightBackgroundColor);
			else
				setBackgroundColor(backgroundColor);
		}
        highlighted = t;
	}
	
	boolean isLocked()
	{
		return (flags & CELL_LOCKED) != 0;
	}
    
	void setLocked(boolean locked)
	{
		// The lock is one bit in flags, so other bits are preserved.
		if (locked)
			flags |= CELL_LOCKED;
		else
			flags &= ~CELL_LOCKED;
	}	
	
	public final boolean isCurrentCell()
	{
		return sheetTable.rowCursor == row && sheetTable.colCursor == col;
	}

	public void paint(Pen pen, Rect rect)
	{
		super.paint(pen, rect);
		if (highlighted && sheetTable.useOutline)
		{
			// The frame is grown by one pixel on every side, running from left-1 to
			// left-1+width+2.
			int left = rect.left - 1, top = rect.top - 1;
			pen.drawRect(left, top, left + getWidth() + 2, top + getHeight() + 2);
		}
	}
}
