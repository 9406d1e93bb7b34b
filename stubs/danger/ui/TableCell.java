// Part of the stand-in for the hiptop: a cell of a Table. It holds its element as text or as an
// int, its colours (background -1: none), font, alignment (0 left, 1 right, 2 centred) and size.
package danger.ui;

public class TableCell
{
    Object element;
    int foregroundColor;
    int backgroundColor = -1;
    Font font = Font.findSystemFont();
    int alignment;
    int width;
    int height;

    public TableCell() { }

    public TableCell(Table table) { }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setForegroundColor(int color) { foregroundColor = color; }

    public int getForegroundColor() { return foregroundColor; }

    public void setBackgroundColor(int color) { backgroundColor = color; }

    public int getBackgroundColor() { return backgroundColor; }

    public void setElementToString(String s) { element = s; }

    public void setElementToInt(int i) { element = Integer.valueOf(i); }

    public String getElementAsString() { return element == null ? null : element.toString(); }

    public void setFont(Font font) { this.font = font; }

    public void setAlignment(int alignment) { this.alignment = alignment; }

    public int getAlignment() { return alignment; }

    /** Draws the background and the element, aligned, inside area. */
    public void paint(Pen pen, Rect area)
    {
        if (backgroundColor != -1) {
            pen.setColor(backgroundColor);
            pen.fillRect(area.left, area.top, area.left + width, area.top + height);
        }
        String s = getElementAsString();
        if (s == null) return;
        int sw = font.getWidth(s);
        int x = alignment == 0 ? area.left + 1 : alignment == 1 ? area.left + width - sw - 1 : area.left + (width - sw) / 2;
        pen.setColor(foregroundColor);
        pen.setFont(font);
        pen.drawText(x, area.top + font.getAscent(), s);
    }
}
