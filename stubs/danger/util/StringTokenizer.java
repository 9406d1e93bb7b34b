// Part of the stand-in for the hiptop: a tokenizer, handing on to java.util.StringTokenizer.
package danger.util;

public class StringTokenizer extends java.util.StringTokenizer
{
    public StringTokenizer(String s, String delimiters) { super(s, delimiters); }
}
