// Part of the stand-in for the hiptop: the device folder, where storage, settings, spooled
// messages and mail are kept. The setting device.dir names it; by default ./device.
package danger.app;

import java.io.File;

public class Device
{
    public static File folder()
    {
        File f = new File(System.getProperty("device.dir", "device"));
        f.mkdirs();
        return f;
    }
}
