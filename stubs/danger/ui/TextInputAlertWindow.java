// Part of the stand-in for the hiptop: an alert with text fields. Its button sends an IPCMessage
// that holds the fields' values (item "field<id>").
package danger.ui;

import danger.app.IPCMessage;
import danger.app.Listener;

public class TextInputAlertWindow extends AlertWindow
{
    public TextInputAlertWindow(int resourceID, String title, String message, Listener listener)
    {
        super(resourceID, title, message, listener);
    }

    Object argument()
    {
        IPCMessage m = new IPCMessage();
        for (View v = firstChild; v != null; v = v.sibling) m.addItem("field" + v.id, v.toString());
        return m;
    }

    public static String getTextFieldValue(IPCMessage message, int id)
    {
        return (String)message.getItem("field" + id);
    }
}
