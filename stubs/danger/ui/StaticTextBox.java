// Part of the stand-in for the hiptop: a line of text in a dialog.
package danger.ui;

public class StaticTextBox extends View
{
    String text;

    public StaticTextBox(String text) { this.text = text; }

    public void setText(String text) { this.text = text; }

    public String toString() { return text; }
}
