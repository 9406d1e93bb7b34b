// Part of the stand-in for the hiptop: a number field that keeps its value from 0 to its max.
package danger.ui;

public class NumberEditor extends View
{
    int value;
    int max;

    public NumberEditor(int value, int max)
    {
        this.max = max;
        setValue(value);
    }

    public void setValue(int value) { this.value = Math.max(0, Math.min(value, max)); }

    public int getValue() { return value; }

    public void max(int max)
    {
        this.max = max;
        setValue(value);
    }

    public String toString() { return value + " (0 to " + max + ")"; }
}
