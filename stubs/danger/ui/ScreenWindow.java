// Part of the stand-in for the hiptop: a full window with a title, a subtitle, an icon and an
// action menu. show() makes it the front window; dialogs and alerts shown sit on top of it.
package danger.ui;

import danger.app.Event;

import java.util.ArrayList;
import java.util.List;

public class ScreenWindow extends Container
{
    static final int TITLE_BAR_HEIGHT = 16;

    static ScreenWindow front;
    static final List<DialogWindow> onTop = new ArrayList<DialogWindow>();

    String title = "";
    String subTitle = "";
    Bitmap icon;
    boolean fullScreen;
    final Menu actionMenu = new Menu();

    public ScreenWindow()
    {
        super(0, 0, Screen.WIDTH, Screen.HEIGHT - TITLE_BAR_HEIGHT);
    }

    /** The window in front, or null before any is shown. */
    public static ScreenWindow getFrontWindow() { return front; }

    /** The dialog or alert on top of the front window, or null. */
    public static DialogWindow getTopDialog() { return onTop.isEmpty() ? null : onTop.get(onTop.size() - 1); }

    /** The dialogs and alerts shown, bottom first. */
    public static List<DialogWindow> getDialogs() { return onTop; }

    public void show()
    {
        visible = true;
        front = this;
    }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }

    public String getSubTitle() { return subTitle; }

    public void setIcon(Bitmap icon) { this.icon = icon; }

    public Menu getActionMenu() { return actionMenu; }

    /** Called before the action menu is shown or searched. */
    public void adjustActionMenuState() { }

    public boolean isFullScreen() { return fullScreen; }

    public void setFullScreen(boolean fullScreen)
    {
        this.fullScreen = fullScreen;
        height = fullScreen ? Screen.HEIGHT : Screen.HEIGHT - TITLE_BAR_HEIGHT;
    }

    /** Fires the action-menu item with the shortcut ch. */
    public boolean eventShortcut(char ch, Event e)
    {
        adjustActionMenuState();
        MenuItem item = actionMenu.findShortcut(ch);
        if (item == null) return false;
        item.choose();
        return true;
    }
}
