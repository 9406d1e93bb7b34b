// Part of the stand-in for the hiptop: named int settings, kept in the device folder.
package danger.app;

import java.io.*;
import java.util.Properties;

public class SettingsDB
{
    final File file;
    final Properties values = new Properties();

    static File fileFor(String name) { return new File(Device.folder(), name + ".settings"); }

    public static boolean findDB(String name) { return fileFor(name).exists(); }

    public SettingsDB(String name, boolean create)
    {
        file = fileFor(name);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else if (create) save();
    }

    void save()
    {
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setIntValue(String name, int value)
    {
        values.setProperty(name, String.valueOf(value));
        save();
    }

    public int getIntValue(String name) throws SettingsDBException
    {
        String v = values.getProperty(name);
        if (v == null) throw new SettingsDBException(name);
        return Integer.parseInt(v);
    }
}
