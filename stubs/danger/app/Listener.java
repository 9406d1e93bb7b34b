// Part of the stand-in for the hiptop: what an event is delivered to (apps, windows, views).
package danger.app;

public interface Listener
{
    boolean receiveEvent(Event e);
}
