// Part of the stand-in for the hiptop (see shared notes in README): what an event is delivered to.
package danger.app;

public interface Listener
{
    boolean receiveEvent(Event e);
}
