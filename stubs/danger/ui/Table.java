// Part of the stand-in for the hiptop: a table of rows of TableCells, laid out left to right and
// top to bottom with a border between cells; each cell paints itself in its own rectangle.
package danger.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Table extends View
{
    final List<Vector> rows = new ArrayList<Vector>();
    int borderWidth;
    int cellSpacing;
    int borderColor;
    int spacingColor;
    int backgroundColor = 0xffffff;

    public boolean addRow(Vector row)
    {
        rows.add(row);
        return true;
    }

    public int getRows() { return rows.size(); }

    public int getColumns() { return rows.isEmpty() ? 0 : rows.get(0).size(); }

    /** The cell at row, col, or null outside the table. */
    public TableCell getTableCell(int row, int col)
    {
        if (row < 0 || row >= rows.size() || col < 0 || col >= rows.get(row).size()) return null;
        return (TableCell)rows.get(row).get(col);
    }

    public void setBorderWidth(int w) { borderWidth = w; }

    public int getBorderWidth() { return borderWidth; }

    public void setCellSpacing(int s) { cellSpacing = s; }

    public void setBorderColor(int c) { borderColor = c; }

    public void setSpacingColor(int c) { spacingColor = c; }

    public void setBackgroundColor(int c) { backgroundColor = c; }

    /** Sizes the table to hold its cells, the first row and first column setting the widths and heights. */
    public void autoSize()
    {
        int w = borderWidth;
        for (int c = 0; c < getColumns(); c++) w += getTableCell(0, c).getWidth() + borderWidth;
        int h = borderWidth;
        for (int r = 0; r < getRows(); r++) h += getTableCell(r, 0).getHeight() + borderWidth;
        setSize(w, h);
    }

    public void paint(Pen pen)
    {
        pen.setColor(backgroundColor);
        pen.fillRect(0, 0, width, height);
        Rect area = new Rect();
        area.top = borderWidth;
        for (int r = 0; r < getRows(); r++) {
            area.left = borderWidth;
            int h = getTableCell(r, 0).getHeight();
            for (int c = 0; c < rows.get(r).size(); c++) {
                TableCell cell = getTableCell(r, c);
                area.right = area.left + cell.getWidth();
                area.bottom = area.top + h;
                cell.paint(pen, area);
                area.left = area.right + borderWidth;
            }
            area.top += h + borderWidth;
        }
    }
}
