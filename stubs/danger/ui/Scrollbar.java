// Part of the stand-in for the hiptop: a scroll bar; it keeps its data (where the view is, how
// much shows, how much there is). It is too narrow to show on the text screen.
package danger.ui;

public class Scrollbar extends View
{
    int value;
    int visibleAmount;
    int total;

    public Scrollbar(boolean vertical) { width = 3; }

    public void setData(int value, int visibleAmount, int total)
    {
        this.value = value;
        this.visibleAmount = visibleAmount;
        this.total = total;
    }
}
