// Part of the stand-in for the hiptop: a pen that draws into a character grid the size of the
// screen, one character 6 pixels wide and 11 high. A character cell belongs to a shape when its
// middle lies inside it. Text is drawn from its baseline;
// filled rectangles show as blanks (white or gray) or dots (any other colour); a drawn rectangle
// shows as [ and ] just outside its sides, on top of all else.
package danger.ui;

import java.util.ArrayDeque;
import java.util.Arrays;

public class Pen
{
    static final int ROW_HEIGHT = 11;

    final char[][] grid;
    final char[][] marks;
    int originX;
    int originY;
    int clipLeft, clipTop, clipRight, clipBottom;
    int color;
    Font font = Font.findSystemFont();
    final ArrayDeque<int[]> saved = new ArrayDeque<int[]>();

    public Pen(int width, int height)
    {
        grid = new char[rowTo(height)][colTo(width)];
        marks = new char[grid.length][grid[0].length];
        for (char[] row : grid) Arrays.fill(row, ' ');
        clipRight = width;
        clipBottom = height;
    }

    /** The first column whose middle lies at or after x (for an end, the first one past it). */
    static int colFrom(int x) { return Math.floorDiv(x + Font.CHAR_WIDTH / 2 - 1, Font.CHAR_WIDTH); }

    static int colTo(int x) { return colFrom(x); }

    static int rowFrom(int y) { return Math.floorDiv(y + ROW_HEIGHT / 2, ROW_HEIGHT); }

    static int rowTo(int y) { return rowFrom(y); }

    public void offset(int dx, int dy)
    {
        originX += dx;
        originY += dy;
    }

    public void push() { saved.push(new int[] { originX, originY, clipLeft, clipTop, clipRight, clipBottom, color }); }

    public void pop()
    {
        int[] s = saved.pop();
        originX = s[0]; originY = s[1];
        clipLeft = s[2]; clipTop = s[3]; clipRight = s[4]; clipBottom = s[5];
        color = s[6];
    }

    /** Narrows the clip to the rectangle, in the pen's coordinates. */
    public void setClip(int left, int top, int right, int bottom)
    {
        clipLeft = Math.max(clipLeft, left + originX);
        clipTop = Math.max(clipTop, top + originY);
        clipRight = Math.min(clipRight, right + originX);
        clipBottom = Math.min(clipBottom, bottom + originY);
    }

    public void setColor(int color) { this.color = color; }

    public void setFont(Font font) { this.font = font; }

    void put(char[][] layer, int row, int col, char c)
    {
        if (row < 0 || row >= grid.length || col < 0 || col >= grid[row].length) return;
        if (col < colFrom(clipLeft) || col >= colTo(clipRight) || row < rowFrom(clipTop) || row >= rowTo(clipBottom)) return;
        layer[row][col] = c;
    }

    public void fillRect(int left, int top, int right, int bottom)
    {
        int c = color & 0xffffff;
        char fill = c == 0xffffff || c == Style.SYSTEM.getColor(58) ? ' ' : '.';
        for (int row = rowFrom(top + originY); row < rowTo(bottom + originY); row++) {
            for (int col = colFrom(left + originX); col < colTo(right + originX); col++) put(grid, row, col, fill);
        }
    }

    public void drawRect(int left, int top, int right, int bottom)
    {
        for (int row = rowFrom(top + originY + 1); row < rowTo(bottom + originY - 2); row++) {
            put(marks, row, colFrom(left + originX + 1) - 1, '[');
            put(marks, row, colTo(right + originX - 2), ']');
        }
    }

    public void drawText(int x, int y, String s)
    {
        int row = rowFrom(y - font.getAscent() + originY);
        int col = colFrom(x + originX);
        for (int i = 0; i < s.length(); i++) put(grid, row, col + i, s.charAt(i));
    }

    /** The grid, a line a row, without trailing blanks. */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (marks[r][c] != 0) grid[r][c] = marks[r][c];
            }
            sb.append(new String(grid[r]).replaceAll("\\s+$", "")).append('\n');
        }
        return sb.toString();
    }
}
