// Part of the stand-in for the hiptop: the application. Its constructor makes it the current
// app and loads its resources before the subclass's constructor body runs.
package danger.app;

import danger.ui.AlertWindow;
import danger.ui.Bitmap;
import danger.ui.DialogWindow;
import danger.ui.TextInputAlertWindow;

public class Application implements Listener
{
    static Application current;

    final ResourceDatabase resources;
    boolean running = true;

    public Application()
    {
        current = this;
        resources = ResourceDatabase.load(getClass().getSimpleName() + ".rsrc");
    }

    public static Application getCurrentApp() { return current; }

    public ResourceDatabase getResources() { return resources; }

    public String getString(int id) { return resources.getString(id); }

    public Bitmap getBitmap(int id) { return resources.getBitmap(id); }

    public DialogWindow getDialog(int id, Listener listener) { return resources.getDialog(id, listener); }

    public AlertWindow getAlert(int id, Listener listener) { return resources.getAlert(id, listener); }

    public void showDialog(int id, Listener listener) { getDialog(id, listener).show(); }

    public void showAlert(int id, Listener listener) { getAlert(id, listener).show(); }

    public void showTextInputAlert(int id, Listener listener)
    {
        resources.getTextInputAlert(id, listener).show();
    }

    public void resume() { }

    public void suspend() { }

    /** Suspends the app and ends the start. */
    public void returnToLauncher()
    {
        if (running) {
            running = false;
            suspend();
        }
    }

    public boolean isRunning() { return running; }

    public boolean receiveEvent(Event e) { return false; }

    public void networkEvent(Object item) { }
}
