// Part of the stand-in for the hiptop: string helpers.
package danger.util;

public class StringUtils
{
    /** The string without any of the character c. */
    public static String stripChar(String s, char c)
    {
        return s.replace(String.valueOf(c), "");
    }
}
