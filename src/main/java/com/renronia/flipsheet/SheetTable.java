/*
 * A spreadsheet grid built on the platform Table, where row 0 and column 0 hold plain header
 * TableCells and every other position holds a SheetTableCell. initialize reads CSV text through
 * CSVParser to size the grid, fills the cells, replays the onLoad expressions, restores the saved
 * cursor and wheel axis, and then runs calculate. The cursor pair rowCursor/colCursor is shared
 * state that drives highlighting, editing, column resizing and the insert/delete points used by
 * toCSV. Formulas go through one lazily created Pratt parser. calculate evaluates cells in a
 * topologically sorted order that is cached in masterDependencies until
 * invalidateMasterDependencies clears it.
 */
package com.renronia.flipsheet;

import com.renronia.flipsheet.parser.ParserException;
import com.renronia.flipsheet.parser.Pratt;

import danger.app.Application;
import danger.ui.Font;
import danger.ui.Rect;
import danger.ui.Style;
import danger.ui.Table;
import danger.ui.TableCell;
import danger.util.DEBUG;
import danger.util.LinkedList;
import danger.util.ListIterator;
import danger.util.StringTokenizer;
import danger.util.format.StringFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SheetTable extends Table implements Resources,Events {

    static final int MAX_ROWS = 128;
    static final int MAX_COLS = 26;

    // This is what we start with.
    static final int DEFAULT_ROWS = 64;

    // for border calculation of where a cell really is.
    static final int SCREEN_WIDTH = 240; // magic number!
    static final int SCROLL_BAR_WIDTH = 3; // magic number!
    // table width taking the (right) scrollbar into consideration.
    static final int TABLE_WIDTH = SCREEN_WIDTH - SCROLL_BAR_WIDTH;

    // This is what we use for now.
    static final int DEFAULT_CELL_WIDTHS[] = { 12, 55, 55, 55, 60 };
    
    /**
     * Read from the system style once, when the class loads, and applied to every header cell that
     * initialize builds.
     */
    private static int HEADER_BACKGROUND_COLOR =
	Style.getSystemStyle().getColor(58);
    private static int HEADER_FOREGROUND_COLOR =
	Style.getSystemStyle().getColor(60);

    static int defaultBackgroundColor = 0xffffff;
    /**
     * Static, so setHighlightBackgroundColor changes this value for every sheet, not just one.
     */
    static int highlightBackgroundColor = 0xffff00;

    /**
     * Counts header row 0, so data rows run from 1 to nRows-1; initialize replaces this with the
     * row count from the CSV metadata.
     */
    int nRows = DEFAULT_ROWS; 

    /**
     * Index 0 is the row-header column. The array starts as the shared DEFAULT_CELL_WIDTHS, and
     * adjustColumnWidth clones it before writing. outputCellWidths tests it by identity against
     * that array to decide whether to write a widths line. With the defaults nCols is 5: the
     * header column plus data columns A to D.
     */
    int cellWidths[] = DEFAULT_CELL_WIDTHS;
    int nCols = cellWidths.length;

    /**
     * Set by calculateCellHeight: the value font's ascent, plus its descent when descenders are
     * shown.
     */
    int cellHeight;
    
    Font valueFont;
    Font labelFont;

    String sheetName;

    // Keep track of the cursor.
    int rowCursor = 1;
    /**
     * The cursor is 1-based because row 0 and column 0 are headers; the setters keep it inside
     * 1..getRows()-1 and 1..getColumns()-1.
     */
    int colCursor = 1;

    // The axis currently represented by the scrollbar.
    boolean wheelAxisHorizontal = true;

    /**
     * Created on first use by getParser; it also holds the numeric precision.
     */
    Pratt parser;
    
    /**
     * Cells in evaluation order; null means the order must be recomputed, and it stays null after
     * a circular reference is found.
     */
    LinkedList masterDependencies;

    /**
     * Expression strings, in insertion order; null rather than empty when there are none.
     */
    LinkedList onLoad = null;

    /**
     * Scratch rectangle shared by the bounds and repaint helpers, so its contents are only valid
     * until the next such call.
     */
    Rect tmpRect = new Rect();
    boolean showDescenders = false;
    boolean useOutline = false;

    public SheetTable(String csv) {
	// The default name is built from the running application's current sheet number.
	this(csv, getDefaultSheetName(getFlipsheet().getSheetNumber()));
    }

    public SheetTable(String csv, String sheetName) {
	initialize(csv, sheetName);
    }

    int getRowCursor() { return rowCursor; }
    int getColCursor() { return colCursor; }

    static String getDefaultSheetName(int i) {
	return StringFormat.fromRsrc(kStrSheetFormat, String.valueOf(i));
    }

    String getSheetName() { return sheetName; }
    void setSheetName(String sheetName) {
	this.sheetName = sheetName;
    }

    String getCellName() {
	// colCursor 1 maps to 'A'; for example row 3, column 2 gives "B3".
	return (""+ ((char)('A' + (colCursor-1)))) + ""+rowCursor;
    }

    /**
     * Returns one expression per line, each followed by a newline, or "" when there are none.
     */
    String getOnLoadText() {
	if (onLoad == null) {
	    return "";
	}
	StringBuffer sb = new StringBuffer();
	ListIterator it = onLoad.listIterator();
	while (it.hasNext()) {
	    sb.append(it.next());
	    sb.append("\n");
	}
	return sb.toString();
    }

    void setOnLoadText(String text) {
	// Clearing the list first makes the new text replace the old expressions instead of adding to
	// them.
	onLoad = null;
	addOnLoadText(text);
    }

    void addOnLoadText(String text) {
	// Both CR and LF act as separators, so CRLF line ends work and each line becomes its own
	// expression.
	StringTokenizer st = new StringTokenizer(text, "\r\n");
	while (st.hasMoreTokens()) {
	    addOnLoadExpression(st.nextToken());
	}
    }

    void addOnLoadExpression(String expr) {
	try {
	    // The expression is evaluated right away and is recorded only if that succeeds. Calling
	    // toString on the result also means a null result throws and is treated as a failure.
	    getParser().toplevelParse(expr).eval().toString();
	    if (onLoad == null) {
		onLoad = new LinkedList();
	    }
	    onLoad.addLast(expr);
	} catch (Exception e) {
	    SheetWindow.errorprint(e,
				   "onLoad expr "+expr+
				   " got error ");
	}
    }

    void nextRow() { setRowCursor(rowCursor + 1); }
    void nextCol() { setColCursor(colCursor + 1); }
    void previousRow() { setRowCursor(rowCursor - 1); }
    void previousCol() { setColCursor(colCursor - 1); }
    /**
     * On the last data column this wraps to column 1 of the next row and returns true to report
     * the row change. For example, with nCols 5 and the cursor at (2,4), it moves to (3,1).
     * setCursor ignores the wrap when the next row does not exist.
     */
    boolean forwardCell() {
	if (colCursor == nCols - 1) {
	    setCursor(rowCursor+1, 1);
	    return true;
	}
	nextCol();
	return false;
    }
    /**
     * The mirror of forwardCell: from column 1 it wraps to the last data column of the previous
     * row and returns true.
     */
    boolean backCell() {
	if (colCursor == 1) {
	    setCursor(rowCursor-1, nCols-1);
	    return true;
	}
	previousCol();
	return false;
    }


    void setCursor(int row, int col) {
	// don't allow column 0 to be current
	if (row < 1 || col < 1) return;
	// The whole move is refused if either coordinate is outside the data area, so the cursor never
	// ends up half-moved.
	if (row >= getRows() || col >= getColumns()) return;
	// The old cell must be un-highlighted before the fields change, or it would keep its highlight
	// after the cursor leaves.
	clearHighlighted(rowCursor, colCursor);
	rowCursor = row;
	colCursor = col;
	setHighlighted(rowCursor, colCursor);
    }

    void setRowCursor(int i) {
	// don't allow row 0 to be current
	if (i < 1) return;
	// Prevent setCursor/setHighlighted beyond edges
	if (i >= getRows()) return;
	clearHighlighted(rowCursor, colCursor);
	rowCursor = i;
	setHighlighted(rowCursor, colCursor);
    }

    void setColCursor(int i) {
	// don't allow column 0 to be current
	if (i < 1) return;
	// Prevent setCursor/setHighlighted beyond edges
	if (i >= getColumns()) return;
	clearHighlighted(rowCursor, colCursor);
	colCursor = i;
	setHighlighted(rowCursor, colCursor);
    }

    void clearHighlighted(int row, int col) {
	// Repaints only this cell's area; in outline mode the area is grown so the border drawn around
	// the cell is also repainted.
	SheetTableCell td = (SheetTableCell)getTableCell(row, col);
	if (td != null) {
	    td.setHighlighted(false);
	    getCellBounds(row, col, tmpRect);
	    if (useOutline)
		includeCellBorder(tmpRect);
	    invalidate(tmpRect);
	}
    }

    void setHighlighted(int row, int col) {
	SheetTableCell td = (SheetTableCell)getTableCell(row, col);
	if (td != null) {
	    td.setHighlighted(true);
	    getCellBounds(row, col, tmpRect);
	    if (useOutline)
		includeCellBorder(tmpRect);
	    invalidate(tmpRect);
	}
    }

    /**
     * Stores the colour both in the cell's own field and through the TableCell setter, then
     * repaints the cell.
     */
    public void setCellBackgroundColor(final int row, final int col, final int color) {
	SheetTableCell td = (SheetTableCell)getTableCell(row, col);
	if (td != null) {
	    td.backgroundColor = color;  //REMIND - get rid of backgroundColor
	    td.setBackgroundColor(color);
	    getCellBounds(row, col, tmpRect);
	    invalidate(tmpRect);
	}
    }

    public void setCellForegroundColor(final int row, final int col, final int color) {
	SheetTableCell td = (SheetTableCell)getTableCell(row, col);
	if (td != null) {
	    td.foregroundColor = color;  //REMIND - get rid of foregroundColor
	    td.setForegroundColor(color);
	    getCellBounds(row, col, tmpRect);
	    invalidate(tmpRect);
	}
    }

    // we lie in getFastCellBounds because it *may* be an overestimate;
    // only the vertical extent of the row is computed.
    Rect getFastCellBounds(Rect rect) {
	// Only top and bottom are computed; left and right stay as the table's full bounds from
	// getBounds, so the result can be wider than the cell.
	return getFastCellBounds(rowCursor, colCursor, rect);
    }
    Rect getFastCellBounds(int row, int col, Rect rect) {
	getBounds(rect);
	int borderWidth = getBorderWidth();
	int prevBot = borderWidth;
	for (int j = 0; j <= row; j++) {
	    // kluge around that the header cells are fake!
	    int height = getTableCell(j, 0).getHeight();
	    rect.top = prevBot;
	    rect.bottom = rect.top + height;
	    prevBot += height + borderWidth;
	}

	return rect;
    }

    Rect getCellBounds(int row, int col, Rect rect) {
	// Starts from getBounds, then replaces top and bottom with a walk down the rows and left and
	// right with a walk across the columns, each step adding one border width.
	getBounds(rect);
	int borderWidth = getBorderWidth();
	int prevBot = borderWidth;
	for (int j = 0; j <= row; j++) {
	    // kluge around that the header cells are fake!
	    int height = getTableCell(j, 0).getHeight();
	    rect.top = prevBot;
	    rect.bottom = rect.top + height;
	    prevBot += height + borderWidth;
	}
	int prevLeft = borderWidth;
	// Widths come from the cells of the target row. With border 1 and widths 12 and 55, column 1
	// spans 14 to 69 (1+12+1 = 14, then 14+55).
	for (int i = 0; i <= col; i++) {
	    int width = getTableCell(row, i).getWidth();
	    rect.left = prevLeft;
	    rect.right = rect.left + width;
	    prevLeft += width + borderWidth;
	}
	return rect;
    }

    Rect getCellBounds(Rect rect) {
	return getCellBounds(rowCursor, colCursor, rect);
    }

    Rect includeCellBorder(Rect rect) {
	// Grows the rectangle by one pixel on the top and left and by two on the right and bottom, so
	// the outline drawn around a highlighted cell falls inside the repainted area.
	rect.top--;
	rect.left--;
	rect.right += 2;
	rect.bottom += 2;
	return rect;
    }

    public Rect getInterestingRect(Rect rect) {
	// When the cursor is on the first data column, the row-header cell's bounds are returned
	// instead of the cursor cell's.
	if (colCursor == 1) {
	    return getCellBounds(rowCursor, 0, rect);
	} else {
	    return getCellBounds(rect);
	}
    }

    void setHighlightBackgroundColor(int color) {
	highlightBackgroundColor = color;
    }

    boolean isWheelAxisHorizontal() { return wheelAxisHorizontal; }
    void setWheelAxisHorizontal(boolean w) {
	// Shows the axis mark in the top-left header cell and repaints only that cell; toCSV writes
	// the same mark in the title line.
	wheelAxisHorizontal = w;
	// the top-left header cell shows the current wheel axis
	setCellContents(0, 0, wheelAxisHorizontal ? "-" : "|");
	getCellBounds(0, 0, tmpRect);
	invalidate(tmpRect);
    }	

    public boolean addRow(Vector v) {
	// After the base class adds the row, the cursor cell gets the highlight colour only when the
	// row count equals rowCursor-1.
	boolean value = super.addRow(v);
	if (getRows() == rowCursor-1) {
	    setCellBackgroundColor(getRowCursor(), getColCursor(),
				   highlightBackgroundColor);
	}
	return value;
    }

    TableCell getCell() {
	return getTableCell(getRowCursor(), getColCursor());
    }

    String getCellContents() {
	return getCellContents(getRowCursor(), getColCursor());
    }

    // the cursor cell's shown text
    String getCellAsString() {
	return getCell().getElementAsString();
    }

    int getCellStringWidth() {
	return valueFont.getWidth(getCell().getElementAsString());
    }

    String getCellContents(int row, int col) {
	// For a SheetTableCell this returns its stored contents, such as formula source; for a header
	// cell it returns the shown text; it returns null when there is no cell.
	TableCell td = getTableCell(row, col);
	if (td == null) return null;
	if (td instanceof SheetTableCell) {
	    return ((SheetTableCell)td).getContents();
	} else {
	    return td.getElementAsString();
	}
    }

    void setCellContents(String value) {
	setCellContents(getRowCursor(), getColCursor(), value);
    }

    void setCellContents(int row, int col, String newValue) {
	// Header cells have no SheetTableCell contents, so they take plain text.
	// setWheelAxisHorizontal relies on this to write into cell (0,0).
	TableCell td = getTableCell(row, col);
	if (td instanceof SheetTableCell) {
	    ((SheetTableCell)td).setCellContents(newValue);
	} else {
	    td.setElementToString(newValue);
	}
    }

    boolean isCellLocked() {
	// The cast assumes the cursor is on a data cell, which the cursor setters keep true.
	return ((SheetTableCell)getCell()).isLocked();
    }

    boolean isCellLocked(int row, int col) {
	TableCell td = getTableCell(row, col);
	// Only header cells are not SheetTableCells.
	if (td instanceof SheetTableCell) {
	    return ((SheetTableCell)td).isLocked();
	} else {
	    // all non-SheetTableCells are locked so one can't edit
	    // them.
	    return true;
	}
    }

    public void setLocked(boolean locked) {
	((SheetTableCell)getCell()).setLocked(locked);
    }

    public void setLocked(int row, int col, boolean locked) {
	SheetTableCell td = (SheetTableCell)getTableCell(row, col);
	if (td != null) {
	    td.setLocked(locked);
	}
    }

    void setShowDescenders(boolean showDescenders) {
	// Returns early when nothing changes. Otherwise it recomputes the height, resizes every cell
	// including the headers to its column width and the new height, then lets autoSize and a full
	// repaint lay the table out again.
	if (this.showDescenders == showDescenders) return;
	this.showDescenders = showDescenders;
	calculateCellHeight();
	for (int row = 0; row < nRows; row++) {
	    for (int col = 0; col < nCols; col++) {
		getTableCell(row, col).setSize(cellWidths[col], cellHeight);
	    }
	}
	autoSize();
	invalidate();
    }    

    boolean getShowDescenders() { return showDescenders; }

    void setUseOutline(boolean useOutline) {
	// The old highlight is cleared with the old outline setting so the larger outlined area is
	// repainted, then it is redrawn with the new setting.
	if (this.useOutline == useOutline) return;
	clearHighlighted(rowCursor, colCursor);
	this.useOutline = useOutline;
	setHighlighted(rowCursor,colCursor);
    }
    boolean getUseOutline() { return useOutline; }

    void calculate() {

	// The evaluation order is rebuilt only when it has been invalidated; if it is still null
	// afterwards, a cycle was found and nothing is evaluated.
	if (masterDependencies == null) {
	    long t = System.currentTimeMillis();
	    masterDependencies = calculateMasterDependencies();
	    DEBUG.p("Calculating masterDependencies took "+
		    (System.currentTimeMillis() - t)+" ms");
	}
	if (masterDependencies == null) {
	    DEBUG.p("Skipping calculations because of circular dependencies");
	    return;
	}

	long t = System.currentTimeMillis();
	ListIterator it = masterDependencies.listIterator();
	// Cells are calculated in topological order, so every cell a formula refers to is already up
	// to date when that formula runs.
	while (it.hasNext()) {
	    SheetTableCell td = (SheetTableCell)it.next();
	    td.calculate();
	}
	DEBUG.p("Calculating only required values took "
		+ (System.currentTimeMillis() - t)+" ms");
    }

    void invalidateMasterDependencies() {
	masterDependencies = null;
    }

    /**
     * Kahn's algorithm. Vertices are data cells that have a formula or dependents, and a cell's
     * in-degree is its number of dependencies. For example, with A1=1, B1=A1*2 and C1=B1+A1, A1
     * starts in the queue. Processing A1 takes B1 from 1 to 0 and C1 from 2 to 1; processing B1
     * takes C1 to 0. The order is A1, B1, C1. Cells left with a nonzero degree are in a cycle.
     */
    LinkedList calculateMasterDependencies() {
	// Topological sort.
	LinkedList q = new LinkedList();
	LinkedList master = new LinkedList();
	Hashtable degrees = new Hashtable();

	int num_vertex = 0;

	// Calculate the in-degrees of all the vertices, and
	// initialize the queue with
	// the vertices that have an in-degree of 0.  Also keep track
	// of the number of vertices for later.
	for (int i = 1; i < nRows; i++) {
	    for (int j = 1; j < nCols; j++) {
		SheetTableCell v = (SheetTableCell)getTableCell(i, j);

		// It's a vertex if it depends on other cells
		// or if other cells depend on it.
		if (v.getFormula() != null || v.getDependents() != null) {
		    num_vertex++;
		    
		    LinkedList dependencies = v.getDependencies();
		    if (dependencies == null ||
			dependencies.size() == 0) {
			q.addLast(v);
		    } else {
			// Cells with no dependencies are queued and never stored here, so degrees holds only
			// cells still waiting.
			degrees.put(v, new Integer(dependencies.size()));
		    }
		}
	    }
	}
	
	while (q.size() > 0) {
	    SheetTableCell v = (SheetTableCell)q.removeFirst();
	    
	    master.addLast(v);
	    
	    LinkedList dependents = v.getDependents();
	    if (dependents != null) {
		ListIterator it = dependents.listIterator();
		while(it.hasNext()) {
		    SheetTableCell w = (SheetTableCell)it.next();
		    Integer d = (Integer)degrees.get(w);
		    // A dependent that has no degree entry is logged and skipped instead of causing a
		    // failure.
		    if (d == null) {
			DEBUG.p("For cell "+v+ " the dependency "+
				w+ " was not in the table");
			continue;
		    }
		    int deg = d.intValue() - 1;
		    if (deg == 0) {
			// Removing resolved cells leaves degrees holding only the unresolved ones, so a
			// non-empty map afterwards means a cycle.
			degrees.remove(w);
			q.addLast(w);
		    } else {
			degrees.put(w, new Integer(deg));
		    }
		}
	    }
	}

	if (master.size() > num_vertex) { 
	    DEBUG.p("circular dependency: "+
		    "masterDependencies.size = "+master.size()+
		    " num_vertex = "+num_vertex);
	}

	if (degrees.size() != 0) {
	    // Ugh, stuff still has dependencies, so there's circular
	    // dependencies.
	    Enumeration e = degrees.keys();
	    StringBuffer sb = new StringBuffer("Circular references: ");
	    while (e.hasMoreElements()) {
		SheetTableCell k = (SheetTableCell)e.nextElement();
		sb.append(k.toString());
		sb.append(" ");

		// Each cell in a cycle gets a marker background and is repainted. Their names are reported
		// through the application, and null is returned so calculate skips evaluation.
		k.setBackgroundColor(0xff0000);
		invalidate(getCellBounds(k.row, k.col, tmpRect));
	    }
	    getFlipsheet().showCircularDependency(sb.toString());
	    master = null;
	}

	if (q.size() != 0) { throw(new RuntimeException("BUG: q.size != 0: "+
						       degrees.size())); }
	return master;
    }
    /**
     * Joins the list items with spaces; a null list gives "".
     */
    static String plist(LinkedList list) {
	if (list == null) return "";
	StringBuffer sb = new StringBuffer();
	ListIterator it = list.listIterator();
	while (it.hasNext()) {
	    sb.append(it.next());
	    sb.append(" ");
	}
	return sb.toString();
    }

    void clear() {
	// Resets the contents and colours of every data cell, the wheel axis, the cursor and the
	// onLoad list; grid size and column widths are kept.
	for (int col = 1; col < nCols; col++) {
	    for (int row = 1; row < nRows; row++) {
		SheetTableCell td = (SheetTableCell)getTableCell(row, col);
		td.setCellContents(null);
		td.setForegroundColor(0);
		td.setBackgroundColor(0xffffff);
	    }
	}
	setWheelAxisHorizontal(true);
	setCursor(1, 1);
	onLoad = null;
	invalidate();
    }

    /**
     * Order matters here. The fonts are needed by calculateCellHeight. The CSV must be parsed
     * before the grid is built so its size is known. The grid must exist before contents are
     * filled in. calculate runs last, once every formula is in place.
     */
    void initialize(String csv, String sheetName) {

	this.sheetName = sheetName;
	useOutline = getFlipsheet().useOutline;
	int borderWidth = 1;
	int cellSpacing = 1;

	valueFont = Font.findSystemFont();
	labelFont = Font.findBoldSystemFont();

	calculateCellHeight();
	
	setPosition(0, 0);
	setLeft(0);
	setBorderWidth(borderWidth);
	setCellSpacing(cellSpacing);
	setBackgroundColor(defaultBackgroundColor);

	setBorderColor(0xbbbbbb);
	setSpacingColor(0xbbbbbb);

	CSVParser parser = null;
	if (csv != null && csv.length() > 0) {
	    parser = new CSVParser(csv);
	    setPrecision(parser.precision);

	    // When the parser supplies widths, they and its row count set the grid size; otherwise the
	    // default size and widths are used.
	    if (parser.cellWidths != null) {
		nRows = parser.nRows;
		cellWidths = parser.cellWidths;
		nCols = cellWidths.length;
		DEBUG.p("setting sheet to "+nRows+"x"+nCols);
	    } else {
		// To read old format files defaults must be back.
		nRows = SheetTable.DEFAULT_ROWS;
		cellWidths = DEFAULT_CELL_WIDTHS;
	    }
	    nCols = cellWidths.length;
	}

	Vector v;

	// set up the column headers
	v = new Vector();
	// Header row: column 0 is blank and column i gets the letter 'A'+i-1, so column 1 is "A".
	for (int i = 0; i < nCols; i++) {
            TableCell td = new TableCell(this);
	    td.setSize(cellWidths[i], cellHeight);
	    td.setForegroundColor(HEADER_FOREGROUND_COLOR);
	    td.setBackgroundColor(HEADER_BACKGROUND_COLOR);
	    if (i == 0) {
		td.setElementToString("");
	    } else {
		td.setElementToString(""+(char)('A'+i-1));
	    }
	    td.setFont(labelFont);
	    td.setAlignment(2);
	    v.addElement(td);
	}
	addRow(v);
	
	// set up the rest of the table, including row headers
	for (int row = 1; row < nRows; row++) {
	    v = new Vector();
	    for (int col=0; col < nCols; col++) {
		if (col == 0) {
		    TableCell td = new TableCell(this);
		    td.setSize(cellWidths[col], cellHeight);
		    td.setForegroundColor(HEADER_FOREGROUND_COLOR);
		    td.setBackgroundColor(HEADER_BACKGROUND_COLOR);
		    td.setElementToInt(row);
		    td.setFont(labelFont);
		    td.setAlignment(1);
		    v.addElement(td);
		} else {

		    SheetTableCell td = new SheetTableCell(this, row, col);
		    td.setSize(cellWidths[col], cellHeight);
		    td.setForegroundColor(0x000000);
		    v.addElement(td);
		}
	    }
	    addRow(v);
	}
    
	autoSize();

	// Values are placed row by row, left to right. Filling stops when the parser runs out, and
	// values beyond the grid are never read.
	if (parser != null) {
	    long t = System.currentTimeMillis();
	    boolean done = false;
	loop:
	    for (int row = 1; row < nRows && !done; row++) {
		for (int col = 1; col < nCols; col++) {
		    if (!parser.hasNext()) {
			done = true;
			break loop;
		    }
		    String value = (String)parser.next();
		    SheetTableCell td = (SheetTableCell)getTableCell(row, col);
		    // use setCellContents rather than setElementToString
		    // to get the formulas setup
		    td.setCellContents(value);
		}
	    }
	    DEBUG.p("Setting values from CSV took "+
		    (System.currentTimeMillis()- t)+"ms");

	    // fish out the onLoad values
	    onLoad = parser.onLoad;
	    if (onLoad != null) {
		ListIterator it = onLoad.listIterator();
		while (it.hasNext()) {
		    String expr = (String)it.next();
		    try {
			DEBUG.p(expr+"->"+evaluateToObject(expr).toString());
		    } catch (Exception e) {
			DEBUG.p("onload expr = "+expr+" got error "+e);
		    }
		}
	    }
	}
    
	if (parser == null) {
	    setWheelAxisHorizontal(true);
	    setCursor(1,1);
	} else {
	    setWheelAxisHorizontal(parser.isWheelAxisHorizontal);
	    // A saved row of 0 means no cursor position was stored.
	    if (parser.row != 0) {
		// it was saved; go there
		setCursor(parser.row, parser.col);
	    } else {
		setCursor(1,1);
	    }
	    if (parser.sheetName != null) {
		this.sheetName = parser.sheetName;
	    }

	    calculate(); // causes evaluation to start
	}
    }

    void calculateCellHeight() {
	// Also refreshes showDescenders from the application setting before the height is computed.
	showDescenders = getFlipsheet().showDescenders;
	cellHeight = valueFont.getAscent();
	if (showDescenders) cellHeight += valueFont.getDescent();
    }
    
    // The empty string is returned if there is
    // nothing to write.  This is the notion of non-saved
    // or clean sheets.
    String toCSV() {
	return toCSV(0, 0, false, false);
    }

    // Return a CSV representation of this SheetTable, optionally with
    // rows or columns inserted or discarded at the cursor.
    String toCSV(int rowDelta, int colDelta, boolean insertOnLeft,
		 boolean makeTableWider) {
	int i, j;
	StringBuffer sb = new StringBuffer();

	int lastCol = nCols;
	int lastRow = 0;

	// Inserting on the left places the new columns before the cursor. For example, cursor column 3
	// gives insertAtCol 2, so columns 1 and 2 stay ahead of the new ones.
	int insertAtCol = insertOnLeft ? colCursor-1 : colCursor;

	boolean cellSeen = false; // need to keep trailing empty cells
    lookForNonEmpty:
	for (i = nRows - 1; !cellSeen && i > 0; i--) {
	    for (j = nCols - 1; j > 0; j--) {
		SheetTableCell td = (SheetTableCell)getTableCell(i, j);
		String val = td == null ? null : td.getContents();
		if (val != null && val.length() > 0) {
		    cellSeen = true;
		    lastRow = i+1;
		    break lookForNonEmpty;
		}
	    }
	}

	// dump out the header lines
	outputTitle(sb);
	outputCellWidths(sb, rowDelta, colDelta, insertOnLeft, makeTableWider);
	outputPrecision(sb);

	outputOnLoad(sb, rowDelta, colDelta, insertOnLeft);

	// The header lines are already in the buffer, but returning "" discards them, so a sheet with
	// no contents and no onLoad counts as unsaved.
	if (!cellSeen && onLoad == null) {
	    // don't write out completely blank CSVs.
	    return "";
	}	
	
	// The last data column ends its row with a newline and every earlier column with a comma; with
	// nCols 5, column 4 ends each row.
	int lastCol1 = lastCol-1;

	if (rowDelta != 0 || colDelta != 0) {
	    if (rowDelta < 0) {
		DEBUG.p("discard rows "+rowDelta);
		// we really need to do something like lastRow += rowDelta
		// assuming non-empty rows got discarded.  but when
		// they don't, lastRow gets wrong.  need to prescan.
		// but that would presume the cursor is *withindata*
		// REMIND:
		for (i = 1; i < lastRow; i++) {
		    if (i != rowCursor) {
			for (j = 1; j < lastCol; j++) {
			    SheetTableCell td = (SheetTableCell)getTableCell(i, j);
			    String contents = td.getContents();
			    if (contents == null || contents.length() == 0) {
				sb.append((j != lastCol1) ? "," : "\n");
				continue;
			    }
			    sb.append("\"");
			    String formula = td.getFormula();
			    if (formula == null) {
				outputContents(sb, contents);
			    } else {
				outputContents(sb, reposition(formula, rowDelta, rowCursor,
							      colDelta, colCursor));
			    }
			    sb.append((j != lastCol1) ? "\"," : "\"\n");
			}
		    } else {
			// skip some rows
			// i needs to be 1 before last one we want to drop
			int d = -rowDelta;
			// Together with the loop's i++, this skips rows rowCursor..rowCursor+d-1. For example,
			// cursor 3 and rowDelta -2 drop rows 3 and 4, and output resumes at row 5.
			i += d-1;
		    }
		}
	    } else if (rowDelta > 0) {
		DEBUG.p("insert rows "+rowDelta);
		for (i = 1; i < lastRow; i++) {
		    // One empty row is written just before the cursor row, which pushes it and every row
		    // after it down.
		    if (i == rowCursor) {
			for (j = 1; j < lastCol; j++) {
			    sb.append(j != lastCol1 ? "," : "\n"); //empty
			}
		    }
		    for (j = 1; j < lastCol; j++) {
			SheetTableCell td = (SheetTableCell)getTableCell(i, j);
			String contents = td.getContents();
			if (contents == null || contents.length() == 0) {
			    sb.append((j != lastCol1) ? "," : "\n");
			    continue;
			}
			sb.append("\"");
			String formula = td.getFormula();
			if (formula == null) {
			    outputContents(sb, contents);
			} else {
			    outputContents(sb, reposition(formula, rowDelta, rowCursor,
							  colDelta, colCursor));
			}
			sb.append((j != lastCol1) ? "\"," : "\"\n");
		    }
		}
	    } else if (colDelta < 0) {
		DEBUG.p("discard columns "+colDelta);
		// If the removed range reaches the last column, the column before the cursor becomes the
		// row end. For example, with lastCol 5, cursor 4 and colDelta -1, 4+1 >= 5 gives lastCol1
		// 3.
		if (colCursor - colDelta >= lastCol) lastCol1 = colCursor-1;
		for (i = 1; i < lastRow; i++) {
		    for (j = 1; j < colCursor; j++) {
			SheetTableCell td = (SheetTableCell)getTableCell(i, j);
			String contents = td.getContents();
			
			if (contents == null || contents.length() == 0) {
			    
			    sb.append((j != lastCol1) ? "," : "\n");
			    continue;
			}
			sb.append("\"");
			String formula = td.getFormula();
			if (formula == null) {
			    outputContents(sb, contents);
			} else {
			    outputContents(sb, reposition(formula, rowDelta, rowCursor,
							  colDelta, colCursor));
			}
			sb.append((j != lastCol1) ? "\"," : "\"\n");
		    }
		    // Resumes after the removed columns; for example, cursor 2 and colDelta -1 continue
		    // from column 3.
		    for (j = colCursor + -colDelta; j < lastCol; j++) {
			SheetTableCell td = (SheetTableCell)getTableCell(i, j);
			String contents = td.getContents();
			if (contents == null || contents.length() == 0) {
			    sb.append((j != lastCol1) ? "," : "\n");
			    continue;
			}
			sb.append("\"");
			String formula = td.getFormula();
			if (formula == null) {
			    outputContents(sb, contents);
			} else {
			    outputContents(sb, reposition(formula, rowDelta, rowCursor,
							  colDelta, colCursor));
			}
			sb.append((j != lastCol1) ? "\"," : "\"\n");
		    }
		}
	    } else if (colDelta > 0) {
		DEBUG.p("insert columns "+colDelta);
		// The row end moves right by the number of inserted columns. For example, lastCol1 4 with
		// colDelta 1 gives 5; it is used for the left part and the blank cells.
		int lastCol2 = lastCol1 + colDelta;
		for (i = 1; i < lastRow; i++) {
		    for (j = 1; j <= insertAtCol; j++) {
			SheetTableCell td = (SheetTableCell)getTableCell(i, j);
			String contents = td.getContents();
			if (contents == null || contents.length() == 0) {
			    sb.append((j != lastCol2) ? "," : "\n");
			    continue;
			}
			sb.append("\"");
			String formula = td.getFormula();
			if (formula == null) {
			    outputContents(sb, contents);
			} else {
			    outputContents(sb, reposition(formula, rowDelta, rowCursor,
							  colDelta, insertAtCol+1));
			}
			sb.append((j != lastCol2) ? "\"," : "\"\n");
		    }
		    // Writes colDelta empty cells for the new columns.
		    for (j = insertAtCol+1; j <= insertAtCol + colDelta; j++) {
			sb.append((j != lastCol2) ? "," : "\n");
		    }
		    for (j = insertAtCol+1; j < lastCol; j++) {
			SheetTableCell td = (SheetTableCell)getTableCell(i, j);
			String contents = td.getContents();
			if (contents == null || contents.length() == 0) {
			    sb.append((j != lastCol1) ? "," : "\n");
			    continue;
			}
			sb.append("\"");
			String formula = td.getFormula();
			if (formula == null) {
			    outputContents(sb, contents);
			} else {
			    outputContents(sb, reposition(formula, rowDelta, rowCursor,
							  colDelta, insertAtCol+1));
			}
			sb.append((j != lastCol1) ? "\"," : "\"\n");
		    }
		}
	    } else {
		// Unreachable because the enclosing test guarantees that at least one delta is nonzero.
		throw new RuntimeException("can't happen");
	    }
	} else {	// "normal" case
	
	    // No rows or columns move here, so contents, formulas included, are written as stored with
	    // no repositioning.
	    for (i = 1; i < lastRow; i++) {
		for (j = 1; j < lastCol; j++) {
		    SheetTableCell td = (SheetTableCell)getTableCell(i, j);
		    String contents = td.getContents();
		    if (contents == null || contents.length() == 0) {
			sb.append((j != lastCol1) ? "," : "\n");
			continue;
		    }
		    sb.append("\"");
		    outputContents(sb, contents);
		    sb.append((j != lastCol1) ? "\"," : "\"\n");
		}
	    }
	}
	String v = sb.toString();
	DEBUG.p("v.length="+v.length());
	return v;
    }
    private void outputTitle(StringBuffer sb) {
	// Title line: "# ", the axis mark, the cursor cell name, a space and the sheet name; for
	// example "# -B3 " followed by the name.
	sb.append("# ");
	sb.append(isWheelAxisHorizontal() ? "-" : "|");
	sb.append(getCellName());
	sb.append(" ");
	sb.append(getSheetName());
	sb.append("\n");
    }
    private void outputCellWidths(StringBuffer sb, int rowDelta, int colDelta,
				  boolean insertOnLeft, boolean makeTableWider) {

	// No widths line is written while the shared default widths are in use and nothing moves, so
	// the reader falls back to the defaults.
	if (cellWidths == DEFAULT_CELL_WIDTHS && rowDelta == 0 && colDelta == 0) {
	    return;
	}

	int w,i;

	// Write out metadata line.
	sb.append("## ");
	// The row count includes the header row and is adjusted by rowDelta so a reload sizes the grid
	// to the edited sheet.
	sb.append(nRows+rowDelta);	// maintain total df size
	sb.append(" ");
	sb.append(cellWidths[0]);	// Row heading width
	sb.append(" ");
	if (colDelta == 0) {
	    // widths of the data columns, unchanged
	    for (w =1; w < nCols; w++) {
		sb.append(cellWidths[w]);
		sb.append(" ");
	    }
	} else if (colDelta < 0) {
	    int d = -colDelta;
	    // Removing from column 1 merges the removed widths into one column. For example, widths
	    // {12,55,55,55,60} with d=1 sum columns 1 and 2 into 110 and then copy 55 and 60, giving
	    // "## 64 12 110 55 60 " for 64 rows.
	    if (colCursor == 1) {
		// remove leftmost ones; sum widths
		w = 0;
		for (i=1; i <= colCursor + d && i < nCols; i++) {
		    w += cellWidths[i];
		}
		sb.append(w);
		sb.append(" ");
		// copy the rightmost ones, indexing to end.
		for (i=colCursor+d+1; i < nCols; i++) {
		    sb.append(cellWidths[i]);
		    sb.append(" ");
		}
	    } else {
		// copy the leftmost ones until over removal point, then sum
		// # of widths removed, then index to end.
		// With no column after them, the column before gets them.
		int from = colCursor + d < nCols ? colCursor : colCursor-1;
		for (i=1; i < from; i++) {
		    sb.append(cellWidths[i]);
		    sb.append(" ");
		}
		w = 0;
		for (i=from; i <= colCursor + d && i < nCols; i++) {
		    if (i > 0) w += cellWidths[i];
		}
		sb.append(w);
		sb.append(" ");
		for (i=colCursor+d+1; i < nCols; i++) {
		    sb.append(cellWidths[i]);
		    sb.append(" ");
		}
	    }
	} else {		// insert columns
	    int insertAtCol = insertOnLeft ? colCursor-1 : colCursor;
	    // Inserting left of column 1 is treated as inserting at column 1, so a width exists to
	    // split.
	    if (insertAtCol == 0) insertAtCol = 1;
	    for (i=1; i < nCols; i++) {
		if (i == insertAtCol) {
		    // One extra width is written at the insert point. It is a copy of that column's width
		    // when the table grows; otherwise the width is split, so 55 becomes 27 and 28 and the
		    // total stays the same.
		    if (makeTableWider) {
			int k = cellWidths[i];
			sb.append(k);
			sb.append(" ");
			sb.append(k);
		    } else {
			int k = cellWidths[i]/2;
			sb.append(k);
			sb.append(" ");
			sb.append(cellWidths[i]-k);
		    }
		} else {
		    sb.append(cellWidths[i]);
		}
		sb.append(" ");
	    }
	}
	sb.append("\n");
    }
    private void outputPrecision(StringBuffer sb) {
	// Precision line: "#." followed by the parser's current precision.
	sb.append("#.");
	sb.append(getParser().getPrecision());
	sb.append("\n");
    }
    private void outputOnLoad(StringBuffer sb,
			      int rowDelta, int colDelta,
			      boolean insertOnLeft) {
	if (onLoad != null) {
	    int insertAtCol = insertOnLeft ? colCursor-1 : colCursor;
	    // When inserting, the rewrite point moves to the first column that shifts, matching the
	    // insert-column case of toCSV.
	    if (colDelta > 0) insertAtCol++; // the first column that moves
	    ListIterator it = onLoad.listIterator();
	    while (it.hasNext()) {
		String expr = (String)it.next();
		sb.append("#=");
		String formula = reposition(expr, rowDelta, rowCursor,
					    colDelta, insertAtCol);
		// Each expression is written after "#=", so a leading "=" produced by reposition is
		// stripped to avoid doubling it.
		if (formula.startsWith("=")) {
		    formula = formula.substring(1);
		}
		sb.append(formula);
		sb.append("\n");
	    }
	}
    }

    private void outputContents(StringBuffer sb,
				String contents) {
	// Insert backslashes to allow spreadsheet source with
	// double quotes to be stored in CSV field without breaking
	// CSVParser.
	if (contents.indexOf('"') != -1) {
	    int slen = contents.length();
	    for (int si = 0; si < slen; si++) {
		char c = contents.charAt(si);
		if (c == '"') {
		    sb.append('\\');
		}
		sb.append(c);
	    }
	} else {
	    sb.append(contents);
	}
    }

    /**
     * Returns the expression unchanged when nothing moves; otherwise the Pratt parser rewrites the
     * cell references relative to atRow and atCol.
     */
    String reposition(String expr,
		      int rowDelta, int atRow,
		      int colDelta, int atCol) {
	// nothing moves, so nothing to rewrite
	if (rowDelta == 0 && colDelta == 0) return expr;
	
	String result =
	    getParser().reposition(expr, rowDelta, atRow, colDelta, atCol);
	DEBUG.p("reposition("+expr+
		", rowDelta="+rowDelta+
		" atRow="+atRow+
		" colDelta="+colDelta+
		" atCol="+atCol+
		") => "+result);
	return result;
    }

    final Object evaluateToObject(String f) {
	Object value;
	try {
	    // On any exception the message string is returned in place of a value, so callers cannot
	    // tell a failure from a string result.
	    value = getParser().toplevelParse(f).eval();
	} catch (Exception e) {
	    SheetWindow.errorprint(e);
	    // in failure cases string is returned: kluge
	    value = e.getMessage();
	}
	return value;
    }
    final Pratt getParser() {
	// One parser per table. setPrecision and getPrecision create it too, so the precision survives
	// until the table is dropped.
	if (parser == null) {
	    parser = new Pratt(this);
	}
	return parser;
    }
    final void setPrecision(int precision) {
	getParser().setPrecision(precision);
    }
    final int getPrecision() {
	return getParser().getPrecision();
    }

    LinkedList calculateDependencies(String f) {
	try {
	    // Returns the cell references the formula uses. A parse error gives null without logging,
	    // and any other error is logged and also gives null.
	    return getParser().toplevelParse(f).getCellRefs();
	} catch (ParserException e) {
	    return null;
	} catch (Exception e) {
	    SheetWindow.errorprint(e);
	    return null;
	}
    }

    // don't let the column get smaller than one pixel wide
    boolean adjustColumnWidth(int pixels, boolean left) {
	if (left && colCursor == 1 ||
	    !left && colCursor == nCols-1) return false; // on edges
	if (cellWidths[colCursor] + pixels < 1) return false;
	// the neighbouring column gives up (or gains) the pixels,
	// so it must not get too small either.
	int peterCol = left ? colCursor - 1 : colCursor + 1;
	if (cellWidths[peterCol] - pixels < 1) {
	    return false;
	}

	// never modify the shared default widths
	if (cellWidths == DEFAULT_CELL_WIDTHS) {
	    // Cloning also breaks the identity check in outputCellWidths, so the changed widths are
	    // saved.
	    cellWidths = cellWidths.clone();
	}
	cellWidths[peterCol] -= pixels;
	cellWidths[colCursor] += pixels;
	return true;
    }

    boolean adjustFitColumnToCell() {
	// The target width is the shown text's width in the value font, and the difference is taken
	// from or given to the right neighbour. For example, text 70 wide in a 55 column requests +15.
	// Returns false when the widths already match or the adjustment is refused.
	int stringWidth = getCellStringWidth();
	int columnWidth = cellWidths[colCursor];
	if (stringWidth < columnWidth) {
	    return adjustColumnWidth(stringWidth-columnWidth, false);
	} else if (stringWidth > columnWidth) {
	    return adjustColumnWidth(stringWidth-columnWidth, false);
	} else {
	    return false;
	}
    }

    /**
     * The running application, cast to the flipsheet type, which supplies display settings, the
     * sheet number and cycle reporting.
     */
    private static flipsheet getFlipsheet() {
	return (flipsheet)Application.getCurrentApp();
    }
    
}
