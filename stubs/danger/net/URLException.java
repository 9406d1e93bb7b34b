// Part of the stand-in for the hiptop: the browser could not open an address.
package danger.net;

public class URLException extends Exception
{
}
