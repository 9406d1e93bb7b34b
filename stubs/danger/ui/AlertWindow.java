// Part of the stand-in for the hiptop: an alert, a dialog with a message. With auto-dismiss it
// closes by itself after the next input.
package danger.ui;

import danger.app.Event;
import danger.app.Listener;

public class AlertWindow extends DialogWindow
{
    String message;

    public AlertWindow(int resourceID, String title, String message, Listener listener)
    {
        super(resourceID, title, listener);
        this.message = message;
    }

    public void setMessage(String message) { this.message = message; }

    public String getMessage() { return message; }

    public void setAutoDismiss(int milliseconds, Event e) { autoDismiss = true; }

    public String describe() { return "  " + message + "\n" + super.describe(); }
}
