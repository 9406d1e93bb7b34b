// Part of the stand-in for the hiptop: a dialog made from the resource file. Shown, it sits on
// top of the front window and takes the input until one of its buttons is pressed; the button
// sends its event to the dialog's listener, with the dialog as argument, and closes it.
package danger.ui;

import danger.app.Event;
import danger.app.Listener;

import java.util.ArrayList;
import java.util.List;

public class DialogWindow extends Container
{
    /** A button: its label, the event it sends (0: none) and its id. */
    static final class Button
    {
        final String label;
        final int event;
        final int id;

        Button(String label, int event, int id)
        {
            this.label = label;
            this.event = event;
            this.id = id;
        }
    }

    final int resourceID;
    final String title;
    final Listener listener;
    final List<Button> buttons = new ArrayList<Button>();
    boolean autoDismiss;

    public DialogWindow(int resourceID, String title, Listener listener)
    {
        super(0, 0, Screen.WIDTH, Screen.HEIGHT);
        this.resourceID = resourceID;
        this.title = title;
        this.listener = listener;
    }

    public int getResourceID() { return resourceID; }

    public String getTitle() { return title; }

    public void addButton(String label, int event, int id) { buttons.add(new Button(label, event, id)); }

    public void show()
    {
        visible = true;
        ScreenWindow.onTop.remove(this);
        ScreenWindow.onTop.add(this);
    }

    public void close() { ScreenWindow.onTop.remove(this); }

    public boolean isAutoDismiss() { return autoDismiss; }

    /** Presses the first button whose label starts with the given text; false if none does. */
    public boolean press(String label)
    {
        for (Button b : buttons) {
            if (b.label.toLowerCase().startsWith(label.trim().toLowerCase())) {
                close();
                if (b.event != 0 && listener != null) {
                    Event e = new Event(listener, b.event);
                    e.argument = argument();
                    e.sendToTarget();
                }
                return true;
            }
        }
        return false;
    }

    /** What a button's event carries. */
    Object argument() { return this; }

    /** The dialog's widgets, a line each: id, kind and value; then its buttons. */
    public String describe()
    {
        StringBuilder sb = new StringBuilder();
        for (View v = firstChild; v != null; v = v.sibling) {
            sb.append("  #").append(v.id).append(' ').append(v.getClass().getSimpleName()).append(": ")
              .append(v).append('\n');
        }
        for (Button b : buttons) sb.append("  [").append(b.label).append(b.id != 0 ? " #" + b.id : "").append(']');
        return sb.append('\n').toString();
    }
}
