// Part of the stand-in for the hiptop: a menu item. Choosing it sends its event, with its data
// and argument, to its listener.
package danger.ui;

import danger.app.Event;
import danger.app.Listener;

public class MenuItem
{
    final String title;
    final int event;
    final int data;
    final Object argument;
    final Listener listener;
    int id;
    char shortcut;
    boolean checked;
    Menu subMenu;

    MenuItem(String title, int event, int data, Object argument, Listener listener)
    {
        this.title = title;
        this.event = event;
        this.data = data;
        this.argument = argument;
        this.listener = listener;
    }

    public void addSubMenu(Menu menu) { subMenu = menu; }

    public void setShortcut(char ch) { shortcut = ch; }

    public void setChecked(boolean checked) { this.checked = checked; }

    public void setID(int id) { this.id = id; }

    public void choose()
    {
        if (event == 0 || listener == null) return;
        Event e = new Event(listener, event);
        e.data = data;
        e.argument = argument;
        e.sendToTarget();
    }
}
