// Part of the stand-in for the hiptop: a check box, value 1 checked or 0.
package danger.ui;

public class CheckBox extends View
{
    final String label;
    int value;

    public CheckBox(String label) { this.label = label; }

    public void setValue(int value) { this.value = value; }

    public int getValue() { return value; }

    public String toString() { return (value != 0 ? "[x] " : "[ ] ") + label; }
}
