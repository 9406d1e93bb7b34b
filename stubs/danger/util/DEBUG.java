// Part of the stand-in for the hiptop: the debug log, on standard error.
package danger.util;

public class DEBUG
{
    public static void p(String s) { System.err.println(s); }
}
