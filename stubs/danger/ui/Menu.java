// Part of the stand-in for the hiptop: a menu of items, each with its event, shortcut, check
// mark and submenu.
package danger.ui;

import danger.app.Listener;
import danger.app.ResourceDatabase;

import java.util.ArrayList;
import java.util.List;

public class Menu
{
    final List<MenuItem> items = new ArrayList<MenuItem>();

    public void removeAllItems() { items.clear(); }

    public MenuItem addItem(String title) { return addItem(title, 0, 0, null, null); }

    public MenuItem addItem(String title, int event, int data, Object argument, Listener listener)
    {
        MenuItem item = new MenuItem(title, event, data, argument, listener);
        items.add(item);
        return item;
    }

    /** Adds the items of resource menu id, sending their events to listener. */
    public void addFromResource(ResourceDatabase resources, int id, Listener listener)
    {
        for (MenuItem item : resources.getMenu(id, listener).items) items.add(item);
    }

    public MenuItem getItemFromShortcut(char ch)
    {
        for (MenuItem item : items) {
            if (item.shortcut == ch) return item;
        }
        return null;
    }

    /** The item with shortcut ch here or in a submenu. */
    MenuItem findShortcut(char ch)
    {
        MenuItem item = getItemFromShortcut(ch);
        for (int i = 0; item == null && i < items.size(); i++) {
            if (items.get(i).subMenu != null) item = items.get(i).subMenu.findShortcut(ch);
        }
        return item;
    }

    /** The item reached by a path of titles (each the start of an item's title), or null. */
    public MenuItem find(String[] path)
    {
        Menu menu = this;
        MenuItem found = null;
        for (String step : path) {
            if (menu == null) return null;
            found = null;
            for (MenuItem item : menu.items) {
                if (found == null && item.title.toLowerCase().startsWith(step.trim().toLowerCase())) found = item;
            }
            if (found == null) return null;
            menu = found.subMenu;
        }
        return found;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        print(sb, "  ");
        return sb.toString();
    }

    void print(StringBuilder sb, String indent)
    {
        for (MenuItem item : items) {
            sb.append(indent).append(item.checked ? "* " : "  ").append(item.title);
            if (item.shortcut != 0) sb.append("  (").append(item.shortcut).append(')');
            sb.append('\n');
            if (item.subMenu != null) item.subMenu.print(sb, indent + "    ");
        }
    }
}
