// Part of the stand-in for the hiptop: a message that arrived through the hiptop service.
package danger.net;

public class HiptopTransaction
{
    final String from;
    final String text;

    HiptopTransaction(String from, String text)
    {
        this.from = from;
        this.text = text;
    }

    public String getFromUsername() { return from; }

    public String getString() { return text; }
}
