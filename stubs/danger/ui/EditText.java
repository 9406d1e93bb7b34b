// Part of the stand-in for the hiptop: a text field of several lines; Enter starts a new line.
package danger.ui;

public class EditText extends TextField
{
    public EditText(String text) { super(text); }

    boolean takes(char c) { return true; }
}
