// Part of the stand-in for the hiptop: the hiptop messaging service. The device's account name
// is fixed; a message sent to a user goes into that user's spool folder in the device folder.
package danger.net;

import danger.app.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class HiptopConnection
{
    static final String USER_NAME = "sidekick";

    public static String getUserName() { return USER_NAME; }

    static File spool(String user)
    {
        File dir = new File(new File(Device.folder(), "spool"), user);
        dir.mkdirs();
        return dir;
    }

    public static void send(String user, byte[] data, int seqNo)
    {
        File f = new File(spool(user), (seqNo & 0xffffffffL) + "." + USER_NAME);
        try {
            Files.write(f.toPath(), data);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("Hiptop service: sent " + data.length + " bytes to " + user);
    }

    /** Takes the messages waiting in the device account's spool folder, oldest first. */
    public static HiptopTransaction[] receive()
    {
        File[] files = spool(USER_NAME).listFiles();
        java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        HiptopTransaction[] result = new HiptopTransaction[files.length];
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            try {
                result[i] = new HiptopTransaction(name.substring(name.indexOf('.') + 1),
                                                  new String(Files.readAllBytes(files[i].toPath())));
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            files[i].delete();
        }
        return result;
    }
}
