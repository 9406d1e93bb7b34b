// Part of the stand-in for the hiptop: fills the placeholder %s of a resource string.
package danger.util.format;

import danger.app.Application;

public class StringFormat
{
    public static String fromRsrc(int id, String arg)
    {
        return Application.getCurrentApp().getString(id).replace("%s", arg);
    }
}
