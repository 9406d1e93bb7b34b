// Part of the stand-in for the hiptop: the start. It does the device's part: creates the
// application, resumes it, delivers its events and messages, and prints the screen; then it
// takes one command a line from standard input (the README lists them) as the device's input
// for whatever is on top, until the input ends or the app returns to the launcher.
package danger.app;

import danger.net.HiptopConnection;
import danger.net.HiptopTransaction;
import danger.ui.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class Launcher
{
    public static void main(String[] args) throws Exception
    {
        Application app = start(args.length > 0 ? args[0] : "com.renronia.flipsheet.flipsheet");
        System.out.print(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; app.isRunning() && (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            String said = command(app, line);
            if (said != null) System.out.println(said);
            if (app.isRunning()) System.out.print(screen());
        }
        if (app.isRunning()) app.returnToLauncher();
        System.out.println("(back at the launcher)");
    }

    /** Creates the app as the device does, resumes it and delivers its events and messages. */
    public static Application start(String className) throws Exception
    {
        Application app = (Application)Class.forName(className).getDeclaredConstructor().newInstance();
        app.resume();
        Event.deliverQueued();
        checkMessages(app);
        return app;
    }

    /** Hands the messages spooled for the device's account to the app. */
    public static void checkMessages(Application app)
    {
        for (HiptopTransaction t : HiptopConnection.receive()) {
            app.networkEvent(t);
            Event.deliverQueued();
        }
    }

    /** Runs one command; returns what the device says about it, or null. */
    public static String command(Application app, String line) throws IOException
    {
        List<DialogWindow> dismiss = new ArrayList<DialogWindow>();
        for (DialogWindow d : ScreenWindow.getDialogs()) {
            if (d.isAutoDismiss()) dismiss.add(d);
        }
        String said = input(app, line.trim());
        Event.deliverQueued();
        for (DialogWindow d : dismiss) d.close();
        return said;
    }

    static String input(Application app, String line)
    {
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        DialogWindow top = ScreenWindow.getTopDialog();
        ScreenWindow window = ScreenWindow.getFrontWindow();
        switch (w[0]) {
            case "messages":
                checkMessages(app);
                return null;
            case "press":
                if (top == null) return "(no dialog is shown)";
                return top.press(arg) ? null : "(no button " + arg + ")";
            case "set":
                if (top == null) return "(no dialog is shown)";
                return set(top, arg);
        }
        if (top != null) return "(the " + top.getTitle() + " dialog on top takes the input: press one of its buttons)";
        switch (w[0]) {
            case "type":
                for (char c : arg.toCharArray()) key(window, c);
                return null;
            case "enter": key(window, '\r'); return null;
            case "backspace": key(window, '\b'); return null;
            case "space": key(window, ' '); return null;
            case "wheel":
                String[] a = arg.split(" ");
                Event e = Event.input(0, a.length > 1 ? Integer.parseInt(a[1]) : 1, 0);
                if (a[0].equals("up")) window.eventWidgetUp(-1, e);
                else window.eventWidgetDown(-1, e);
                return null;
            case "click": widget(window, -2); return null;
            case "back": widget(window, -3); return null;
            case "left": widget(window, -5); return null;
            case "up": widget(window, -6); return null;
            case "right": widget(window, -7); return null;
            case "down": widget(window, -8); return null;
            case "pageup": window.eventWidgetUp(-11, Event.input(0, 1, 0)); return null;
            case "pagedown": window.eventWidgetDown(-12, Event.input(0, 1, 0)); return null;
            case "menu":
                window.adjustActionMenuState();
                if (arg.isEmpty()) return "Menu:\n" + window.getActionMenu();
                MenuItem item = window.getActionMenu().find(arg.split("/"));
                if (item == null) return "(no menu item " + arg + ")";
                item.choose();
                return null;
            case "shortcut":
                boolean shift = arg.startsWith("shift ");
                char c = arg.charAt(arg.length() - 1);
                return window.eventShortcut(c, Event.input(0, 1, shift ? 2 : 0)) ? null : "(no shortcut " + c + ")";
            default:
                return "(unknown command " + w[0] + ")";
        }
    }

    public static void key(ScreenWindow window, char c)
    {
        window.eventKeyDown(c, Event.input(-6, 1, 0));
        window.eventKeyUp(c, Event.input(-5, 1, 0));
    }

    public static void widget(ScreenWindow window, int widget)
    {
        window.eventWidgetDown(widget, Event.input(0, 1, 0));
        window.eventWidgetUp(widget, Event.input(0, 1, 0));
    }

    static String set(DialogWindow d, String arg)
    {
        String[] a = arg.split(" ", 2);
        View v = d.getDescendantWithID(Integer.parseInt(a[0]));
        String value = a.length > 1 ? a[1].replace("\\n", "\n") : "";
        if (v instanceof TextField) ((TextField)v).setText(value);
        else if (v instanceof CheckBox) ((CheckBox)v).setValue(Integer.parseInt(value));
        else if (v instanceof NumberEditor) ((NumberEditor)v).setValue(Integer.parseInt(value));
        else if (v instanceof PopupMenu) ((PopupMenu)v).setValue(Integer.parseInt(value));
        else return "(no widget " + a[0] + " to set)";
        return null;
    }

    /** The screen: the front window's title, subtitle and views, then the dialogs on top. */
    public static String screen()
    {
        StringBuilder sb = new StringBuilder();
        ScreenWindow w = ScreenWindow.getFrontWindow();
        if (w != null) {
            sb.append("==== ").append(w.getTitle()).append(" | ")
              .append(w.getSubTitle().replace("\uf005", "(locked)").replace("\uf00c", ": ")).append(" ====\n");
            Pen pen = new Pen(w.getWidth(), w.getHeight());
            w.paint(pen);
            sb.append(pen);
        }
        for (DialogWindow d : ScreenWindow.getDialogs()) {
            sb.append("---- ").append(d.getClass().getSimpleName()).append(' ').append(d.getResourceID())
              .append(": ").append(d.getTitle()).append(" ----\n").append(d.describe());
        }
        return sb.toString();
    }
}
