// Part of the stand-in for the hiptop: a setting that the settings database does not hold.
package danger.app;

public class SettingsDBException extends Exception
{
    public SettingsDBException(String name) { super(name); }
}
