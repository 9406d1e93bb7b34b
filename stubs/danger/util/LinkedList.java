// Part of the stand-in for the hiptop: a linked list, handing on to java.util.LinkedList.
package danger.util;

public class LinkedList
{
    final java.util.LinkedList<Object> list = new java.util.LinkedList<Object>();

    public void add(Object o) { list.add(o); }

    public void addLast(Object o) { list.addLast(o); }

    public Object removeFirst() { return list.removeFirst(); }

    public boolean remove(Object o) { return list.remove(o); }

    public Object get(int i) { return list.get(i); }

    public int size() { return list.size(); }

    public ListIterator listIterator() { return new ListIterator(list.listIterator()); }
}
