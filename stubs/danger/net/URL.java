// Part of the stand-in for the hiptop: the browser. It prints the address it was asked to open.
package danger.net;

public class URL
{
    public static void gotoURL(String url) throws URLException
    {
        System.out.println("Browser: " + url);
    }
}
