// Part of the stand-in for the hiptop: a popup menu in a dialog; its value is the id of the
// item chosen (at first the first item).
package danger.ui;

public class PopupMenu extends View
{
    final Menu menu;
    int value;

    public PopupMenu(Menu menu)
    {
        this.menu = menu;
        if (!menu.items.isEmpty()) value = menu.items.get(0).id;
    }

    /** Chooses the item with that id. */
    public void setValue(int itemID) { value = itemID; }

    public int getValueAsItemID() { return value; }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (MenuItem item : menu.items) {
            sb.append(item.id == value ? " (*) " : " ( ) ").append(item.id).append(' ').append(item.title);
        }
        return sb.toString();
    }
}
