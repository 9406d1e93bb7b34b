// Part of the stand-in for the hiptop: an event, queued by sendToTarget() and delivered
// to its listener's receiveEvent() by the start (Launcher).
package danger.app;

import java.util.ArrayDeque;

public class Event
{
    static final ArrayDeque<Event> queue = new ArrayDeque<Event>();

    Listener listener;
    public int type;
    public int what;
    public int data;
    public Object argument;
    int wheelCount = 1;
    int modifiers;

    public Event(Listener listener, int type)
    {
        this.listener = listener;
        this.type = type;
    }

    public Event(Event e)
    {
        this(e.listener, e.type);
        what = e.what;
        data = e.data;
        argument = e.argument;
        wheelCount = e.wheelCount;
        modifiers = e.modifiers;
    }

    /** An input event, as the device makes it: modifiers 2 is shift. */
    public static Event input(int type, int wheelCount, int modifiers)
    {
        Event e = new Event((Listener)null, type);
        e.wheelCount = wheelCount;
        e.modifiers = modifiers;
        return e;
    }

    public void sendToTarget() { queue.addLast(this); }

    public void setListener(Listener listener) { this.listener = listener; }

    public void setArgument(Object argument) { this.argument = argument; }

    public boolean modifierIsActive(int modifier) { return (modifiers & modifier) != 0; }

    public int getWheelCount() { return wheelCount; }

    /** Delivers the queued events, and those they queue, in order. */
    public static void deliverQueued()
    {
        Event e;
        while ((e = queue.pollFirst()) != null) {
            if (e.listener != null) e.listener.receiveEvent(e);
        }
    }
}
