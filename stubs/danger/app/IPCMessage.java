// Part of the stand-in for the hiptop: a message between programs, a list of named items.
package danger.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class IPCMessage
{
    final Map<String, Object> items = new LinkedHashMap<String, Object>();

    public void addItem(String name, Object value) { items.put(name, value); }

    public Object getItem(String name) { return items.get(name); }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> item : items.entrySet()) {
            Object v = item.getValue();
            String s = v instanceof byte[] ? new String((byte[])v)
                     : v instanceof String[] ? String.join(", ", (String[])v)
                     : String.valueOf(v);
            sb.append(item.getKey()).append(": ").append(s).append('\n');
        }
        return sb.toString();
    }
}
