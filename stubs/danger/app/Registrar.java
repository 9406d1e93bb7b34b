// Part of the stand-in for the hiptop: hands a message to another program. Only the Email app
// is there: it prints the message and keeps it in the device folder (mail/).
package danger.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Registrar
{
    public static void sendMessage(String program, IPCMessage message, Object reply)
    {
        System.out.println(program + " got:\n" + message);
        File dir = new File(Device.folder(), "mail");
        dir.mkdirs();
        try {
            Files.write(new File(dir, System.currentTimeMillis() + "-" + dir.list().length + ".txt").toPath(),
                        message.toString().getBytes());
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
