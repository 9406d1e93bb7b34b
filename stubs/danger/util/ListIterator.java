// Part of the stand-in for the hiptop: an iterator over a LinkedList.
package danger.util;

public class ListIterator
{
    final java.util.ListIterator<Object> it;

    ListIterator(java.util.ListIterator<Object> it) { this.it = it; }

    public boolean hasNext() { return it.hasNext(); }

    public Object next() { return it.next(); }
}
