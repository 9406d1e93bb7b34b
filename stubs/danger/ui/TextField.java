// Part of the stand-in for the hiptop: an editable line of text with an insertion point and a
// selection. A typed key replaces the selection; backspace deletes it, or the character before.
package danger.ui;

import danger.app.Event;

public class TextField extends View
{
    final StringBuilder text = new StringBuilder();
    int selStart;
    int selEnd;
    boolean editable = true;
    boolean hasBorder;
    Font font = Font.findSystemFont();

    public TextField() { }

    public TextField(String text) { setText(text); }

    public void setText(String s)
    {
        text.setLength(0);
        if (s != null) text.append(s);
        setInsertionPoint(text.length());
    }

    public String toString() { return text.toString(); }

    /** The text with its line ends written CR LF. */
    public String getStringCRLF() { return toString().replace("\r\n", "\n").replace("\n", "\r\n"); }

    public int length() { return text.length(); }

    public void selectAll()
    {
        selStart = 0;
        selEnd = text.length();
    }

    public void setInsertionPoint(int i)
    {
        selStart = selEnd = Math.max(0, Math.min(i, text.length()));
    }

    public void setEditable(boolean editable) { this.editable = editable; }

    public boolean isEditable() { return editable; }

    public void setHasBorder(boolean hasBorder) { this.hasBorder = hasBorder; }

    public boolean getHasBorder() { return hasBorder; }

    public void setFont(Font font) { this.font = font; }

    public void setAllowCursorBlink(boolean allow) { }

    public void setAutoText(boolean autoText) { }

    public void setAutoCap(boolean autoCap) { }

    /** Whether the key is one the field takes: a line end is not, in a one-line field. */
    boolean takes(char c) { return c != '\r' && c != '\n'; }

    public boolean eventKeyDown(char c, Event e)
    {
        if (!editable || !takes(c)) return false;
        if (c == '\b') {
            if (selStart == selEnd && selStart > 0) selStart--;
            text.delete(selStart, selEnd);
        }
        else if (c >= ' ' || c == '\n' || c == '\r') {
            text.replace(selStart, selEnd, String.valueOf(c == '\r' ? '\n' : c));
            selStart++;
        }
        else return false;
        selEnd = selStart;
        return true;
    }

    /** Draws the text, the insertion point (_) while it is editable, and [ ] for a border. */
    public void paint(Pen pen)
    {
        String s = toString().replace('\n', ' ');
        if (editable) s = s.substring(0, selStart) + (selStart == selEnd ? "_" : "<") + s.substring(selStart, selEnd)
                        + (selStart == selEnd ? "" : ">") + s.substring(selEnd);
        pen.setFont(font);
        pen.setColor(0xffffff);
        pen.fillRect(0, 0, width, height);
        pen.setColor(0);
        pen.drawText(hasBorder ? Font.CHAR_WIDTH : 0, font.getAscent(), hasBorder ? "[" + s + "]" : s);
    }
}
