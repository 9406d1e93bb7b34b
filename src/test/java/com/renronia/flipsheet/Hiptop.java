package com.renronia.flipsheet;

import danger.app.Event;
import danger.app.Launcher;
import danger.ui.DialogWindow;
import danger.ui.MenuItem;
import danger.ui.ScreenWindow;

import java.nio.file.Path;

/**
 * Starts flipsheet as the device does, on a device folder of its own, and drives its window
 * directly, behind the locked-bundle and expiry alerts that the start leaves on top.
 */
final class Hiptop
{
    final flipsheet app;
    final SheetWindow window;

    Hiptop(Path deviceFolder) throws Exception
    {
        // Set before the launch so the app reads and writes in this folder.
        System.setProperty("device.dir", deviceFolder.toString());
        ScreenWindow.getDialogs().clear();
        app = (flipsheet)Launcher.start("com.renronia.flipsheet.flipsheet");
        window = (SheetWindow)ScreenWindow.getFrontWindow();
    }

    SheetTable table() { return window.sheetTable; }

    Hiptop type(String keys)
    {
        // Each key is queued first, then all are delivered once.
        for (char c : keys.toCharArray()) Launcher.key(window, c);
        Event.deliverQueued();
        return this;
    }

    Hiptop widget(int widget)
    {
        Launcher.widget(window, widget);
        Event.deliverQueued();
        return this;
    }

    Hiptop wheel(int count)
    {
        // Only the magnitude goes in the event; the sign picks down or up, and zero goes up.
        Event e = Event.input(0, Math.abs(count), 0);
        if (count > 0) window.eventWidgetDown(-1, e);
        else window.eventWidgetUp(-1, e);
        Event.deliverQueued();
        return this;
    }

    Hiptop shortcut(char c, boolean shift)
    {
        window.eventShortcut(c, Event.input(0, 1, shift ? 2 : 0));
        Event.deliverQueued();
        return this;
    }

    /** Chooses the action-menu item reached by the path, such as "Settings/Display". */
    Hiptop menu(String path)
    {
        // Refreshes item state first so the found item reflects the current sheet.
        window.adjustActionMenuState();
        MenuItem item = window.getActionMenu().find(path.split("/"));
        if (item == null) throw new AssertionError("no menu item " + path);
        item.choose();
        Event.deliverQueued();
        return this;
    }

    /** The newest shown dialog or alert made from resource id, or null. */
    static DialogWindow dialog(int id)
    {
        DialogWindow found = null;
        for (DialogWindow d : ScreenWindow.getDialogs()) {
            // Keeps scanning, so the last match in the list wins.
            if (d.getResourceID() == id) found = d;
        }
        return found;
    }

    Hiptop press(int id, String button)
    {
        // Throws NullPointerException if no dialog with this id is shown.
        if (!dialog(id).press(button)) throw new AssertionError("no button " + button);
        Event.deliverQueued();
        return this;
    }

    /** Moves the cursor to the cell named, such as "B3". */
    Hiptop go(String cell)
    {
        // Only one-letter columns, counted from 1: "B3" gives row 3, column 2.
        table().setCursor(Integer.parseInt(cell.substring(1)), cell.charAt(0) - 'A' + 1);
        // Sent so the window updates as after a cursor move.
        new Event(window, Events.kUpdateCell).sendToTarget();
        Event.deliverQueued();
        return this;
    }

    String contents(String cell)
    {
        return table().getCellContents(Integer.parseInt(cell.substring(1)), cell.charAt(0) - 'A' + 1);
    }

    String shown(String cell)
    {
        return table().getTableCell(Integer.parseInt(cell.substring(1)), cell.charAt(0) - 'A' + 1).getElementAsString();
    }

    /** Suspends the app, as the end of the input does. */
    void stop()
    {
        app.returnToLauncher();
    }
}
