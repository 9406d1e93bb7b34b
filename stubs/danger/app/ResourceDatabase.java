// Part of the stand-in for the hiptop: the app's resources, read from the plain text file
// <app class name>.rsrc on the class path. It holds strings, menus, dialogs, alerts, text-input
// alerts and bitmaps by number:
//   string N text             (\n in text is a line end; %s is StringFormat's placeholder)
//   bitmap N
//   menu N title | dialog N title | alert N title | tia N title   ... end
// Inside a block, a line each: "item title|event=E|key=K|id=I|menu=M" (menus), "text message"
// (alerts), "button label|event=E|id=I", or a widget "kind id value|max=M|menu=M" of kind
// statictext, textfield, edittext, checkbox, numbereditor, popup or icon.
package danger.app;

import danger.ui.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceDatabase
{
    final Map<String, String> strings = new HashMap<String, String>();
    final Map<String, List<String>> blocks = new HashMap<String, List<String>>();

    static ResourceDatabase load(String name)
    {
        ResourceDatabase r = new ResourceDatabase();
        InputStream in = ResourceDatabase.class.getResourceAsStream("/" + name);
        if (in == null) throw new RuntimeException("no resource file " + name);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            List<String> block = null;
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                String[] w = line.trim().split(" ", 3);
                if (block != null) {
                    if (line.trim().equals("end")) block = null;
                    else block.add(line.trim());
                }
                else if (w[0].equals("string")) r.strings.put(w[1], w.length > 2 ? w[2].replace("\\n", "\n") : "");
                else {
                    block = new ArrayList<String>();
                    block.add(w.length > 2 ? w[2] : "");
                    r.blocks.put(w[0] + " " + w[1], block);
                    if (w[0].equals("bitmap")) block = null;
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        return r;
    }

    List<String> block(String kind, int id)
    {
        List<String> b = blocks.get(kind + " " + id);
        if (b == null) throw new RuntimeException("no " + kind + " " + id + " in the resources");
        return b;
    }

    public String getString(int id)
    {
        String s = strings.get(String.valueOf(id));
        if (s == null) throw new RuntimeException("no string " + id + " in the resources");
        return s;
    }

    Bitmap getBitmap(int id)
    {
        block("bitmap", id);
        return new Bitmap();
    }

    /** The line's first part, and its key=value options. */
    static Map<String, String> options(String line)
    {
        Map<String, String> o = new HashMap<String, String>();
        String[] parts = line.split("\\|");
        o.put("", parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            o.put(kv[0].trim(), kv[1].trim());
        }
        return o;
    }

    static int number(Map<String, String> o, String key)
    {
        String v = o.get(key);
        return v == null ? 0 : Integer.decode(v);
    }

    public Menu getMenu(int id) { return getMenu(id, null); }

    public Menu getMenu(int id, Listener listener)
    {
        List<String> b = block("menu", id);
        Menu menu = new Menu();
        for (String line : b.subList(1, b.size())) {
            Map<String, String> o = options(line.substring("item ".length()));
            MenuItem item = menu.addItem(o.get(""), number(o, "event"), 0, null, listener);
            if (o.containsKey("key")) item.setShortcut(o.get("key").charAt(0));
            item.setID(number(o, "id"));
            if (o.containsKey("menu")) item.addSubMenu(getMenu(number(o, "menu"), listener));
        }
        return menu;
    }

    DialogWindow getDialog(int id, Listener listener)
    {
        return build(new DialogWindow(id, block("dialog", id).get(0), listener), block("dialog", id));
    }

    AlertWindow getAlert(int id, Listener listener)
    {
        return (AlertWindow)build(new AlertWindow(id, block("alert", id).get(0), "", listener), block("alert", id));
    }

    TextInputAlertWindow getTextInputAlert(int id, Listener listener)
    {
        return (TextInputAlertWindow)build(new TextInputAlertWindow(id, block("tia", id).get(0), "", listener),
                                           block("tia", id));
    }

    DialogWindow build(DialogWindow d, List<String> b)
    {
        for (String line : b.subList(1, b.size())) {
            String[] w = line.split(" ", 2);
            String rest = w.length > 1 ? w[1] : "";
            if (w[0].equals("text")) {
                ((AlertWindow)d).setMessage(rest.replace("\\n", "\n"));
                continue;
            }
            if (w[0].equals("button")) {
                Map<String, String> o = options(rest);
                d.addButton(o.get(""), number(o, "event"), number(o, "id"));
                continue;
            }
            String[] idValue = rest.split(" ", 2);
            Map<String, String> o = options(idValue.length > 1 ? idValue[1] : "");
            String value = o.get("");
            View v;
            switch (w[0]) {
                case "statictext": v = new StaticTextBox(value); break;
                case "textfield": v = new TextField(value); break;
                case "edittext": v = new EditText(value); break;
                case "checkbox": v = new CheckBox(value); break;
                case "numbereditor": v = new NumberEditor(Integer.parseInt(value), number(o, "max")); break;
                case "popup": v = new PopupMenu(getMenu(number(o, "menu"))); break;
                case "icon": v = new StaticTextBox("(" + value + ")"); break;
                default: throw new RuntimeException("unknown widget " + line);
            }
            v.setID(Integer.parseInt(idValue[0]));
            d.addChild(v);
        }
        return d;
    }
}
