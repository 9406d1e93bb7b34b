/*
 * Models one spreadsheet cell whose contents are either a formula starting with '=' or literal
 * text shown as-is. Setting contents works out which cells the new formula references, registers
 * this cell in their dependents lists, and tells the table to rebuild its master dependency data
 * when the set of references changes. calculate later evaluates the formula through the table and
 * stores the result as the displayed string. Highlighting either swaps the background colour or
 * draws an outline in paint, depending on the table's useOutline flag.
 */
package com.renronia.flipsheet;

import com.renronia.flipsheet.parser.EvaluatorResult;
import com.renronia.flipsheet.parser.Pratt;

import danger.ui.Pen;
import danger.ui.Rect;
import danger.util.DEBUG;
import danger.util.LinkedList;
import danger.util.ListIterator;

//    An extension of TableCell that provides additional operations
//    specific to the spreadsheet.
public final class SheetTableCell extends MyTableCell {

    /**
     * Non-null only for text starting with '='; for literal text this is null and the text itself
     * is the element string.
     */
    String formula;
    int row;
    int col;
    /**
     * The reverse edges of the dependency graph: cells whose formulas reference this cell. This
     * list is created on the first addDependent call, so it can be null.
     */
    LinkedList dependents;

    /**
     * The cell's own background colour, restored by setHighlighted(false).
     */
    public int backgroundColor = 0xffffff;
    public int foregroundColor = 0;

    private boolean highlighted = false;

    int flags = 0;
    static final int CELL_LOCKED = 1;

    SheetTableCell(SheetTable sheetTable, int row, int col) {
	super(sheetTable);
	this.row = row;
	this.col = col;
	this.flags = 0;
    }

    // accessor; FORMULA
    String getFormula() {
	return formula;
    }

    String getContents() {
	if(formula != null)
	    return formula;
	return getElementAsString();
    }

    void setCellContents(String formula) {
        // The old references have to be read before this.formula is overwritten, because
        // getDependencies() reads that field.
        LinkedList ld = getDependencies();
	LinkedList le = getDependencies(formula);
	// If the references differ, this cell is removed from the dependents of the old cells and
	// added to those of the new ones.
	if (!equalDependencies(ld, le)) {
	    removeDependencies(ld);
	    addDependencies(le);
	    sheetTable.invalidateMasterDependencies();
	}

	if (formula != null && formula.length() > 0 && formula.charAt(0) == '=') {
	    // A literal cell that becomes a formula with no references still makes the table
	    // invalidate its master dependencies.
	    if (this.formula == null && (le == null || le.size() == 0)) {
		sheetTable.invalidateMasterDependencies();
	    }
	    this.formula = formula;
	    // The display is cleared here; the value appears after calculate runs.
	    setElementToString("");
	} else {
	    this.formula = null;
	    setElementToString(formula);
	    // 1 = right aligned, 0 = left aligned
	    if(isNumber(formula)) {
		setAlignment(1);
	    } else {
		setAlignment(0);
	    }
	}
    }

    LinkedList getDependencies() {
	return getDependencies(formula);
    }

    LinkedList getDependencies(String formula) {
	if(formula == null)
	    return null;
	if(!formula.startsWith("="))
	    return null;
	return sheetTable.calculateDependencies(formula);
    }

    private void removeDependencies(LinkedList ld) {
	if (ld == null)
	    return;
	for (ListIterator i = ld.listIterator(); i.hasNext();) {
	    Pratt.CellRef c = (Pratt.CellRef) i.next();
	    // References to positions where the table has no cell are skipped.
	    SheetTableCell c_d = (SheetTableCell) sheetTable.getTableCell(c.getRow(), c.getColumn());
	    if (c_d != null)
		c_d.removeDependent(this);
	}
    }

    private void addDependencies(LinkedList ld) {
	if (ld == null)
	    return;
	for (ListIterator i = ld.listIterator(); i.hasNext();) {
	    Pratt.CellRef c = (Pratt.CellRef) i.next();
	    SheetTableCell c_d = (SheetTableCell) sheetTable.getTableCell(c.getRow(), c.getColumn());
	    if (c_d == null) {
		DEBUG.p(
			"!!! " + (char) ('A' + c.getColumn() - 1) + c.getRow() + " was null"
			);
		continue;
	    }
	    c_d.addDependent(this);
	}
    }

    private void addDependent(SheetTableCell cell) {
	if (dependents == null)
	    dependents = new LinkedList();
	dependents.add(cell);
    }

    private void removeDependent(SheetTableCell cell) {
	if (dependents != null) {
	    dependents.remove(cell);
	}
    }

    LinkedList getDependents() {
	return dependents;
    }

    /**
     * The lists are compared element by element, by identity and in order. Two null lists count as
     * equal; a null list and a non-null list do not.
     */
    boolean equalDependencies(
	    LinkedList le,
	    LinkedList ld) {
	if (le == null)
	    return (ld == null);
	if (ld == null)
	    return false;
	if (le.size() != ld.size())
	    return false;
	ListIterator ie = le.listIterator();
	ListIterator id = ld.listIterator();
	for (; ie.hasNext();) {
	    if (ie.next() != id.next())
		return false;
	}
	return true;
    }

    void calculate() {
	if (formula != null) { 
	    // formula starts with '=' here, so the table evaluates it.
	    Object o = evaluateToObject();
	    String c = o.toString();
	    if(c == null)  {
		c = "";
		DEBUG.p("formula " + formula + " evaluated to null");
	    }
	    // The element is only updated when the displayed text actually changes.
	    if (!c.equals(getElementAsString())) {
		setElementToString(c);
	    }
	    // 1 = right aligned, 0 = left aligned
	    if(o instanceof EvaluatorResult && ((EvaluatorResult) o).isNumber()) {
		setAlignment(1);
	    } else {
		setAlignment(0);
	    }
	}
    }

    private Object evaluateToObject() {
	if (formula.length() == 0)
	    return formula;
	if (formula.charAt(0) == '=')
	    return sheetTable.evaluateToObject(formula);
	return formula;
    }

    private boolean isNumber(String p) {
	int l = p.length();
	if(l > 0 && Character.isDigit(p.charAt(0))) {
	    return true;
	} else if(l > 1 && p.charAt(0) == '.' && Character.isDigit(p.charAt(1))) {
	    return true;
	} else {
	    return false;
	}
    }

    public String getName() {
	// Columns count from 1, so col 2 and row 3 give "B3".
	return "" + (char) ('A' + col - 1) + "" + row;
    }

    public String toString() {
	return getName();
    }

    boolean isHighlighted() {
	return highlighted;
    }

    void setHighlighted(boolean how) {
	// In outline mode the background is left as it is, and paint draws the highlight instead.
	if (!sheetTable.useOutline) {
	    if(how) {
		setBackgroundColor(SheetTable.highlightBackgroundColor);
	    } else {
		setBackgroundColor(backgroundColor);
	    }
	}
	highlighted = how;
    }

    boolean isLocked() {
	return ((flags & CELL_LOCKED) != 0);
    }

    void setLocked(boolean how) {
	// Only the CELL_LOCKED bit changes; any other bits in flags are kept.
	if(how)
	    flags |= CELL_LOCKED;
	else
	    flags &= ~CELL_LOCKED;
		
    }


    /*
     * Draws an outline around the cell when it is highlighted and the
     * sheet uses outlines for highlighting.
     */
    public void paint(Pen pen, Rect area) {
	super.paint(pen, area);

	if(highlighted && sheetTable.useOutline)
	    pen.drawRect(area.left-1, area.top-1, area.left+getWidth()+2, area.top+getHeight()+2);
    }
}
