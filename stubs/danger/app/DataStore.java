// Part of the stand-in for the hiptop: a named store of records (bytes), each with a UID that
// stays with it when other records move. Kept in the device folder, so a later start finds it.
package danger.app;

import java.io.*;
import java.util.ArrayList;
import java.util.List;

public class DataStore
{
    final File file;
    int nextUID = 1;
    final List<Integer> uids = new ArrayList<Integer>();
    final List<byte[]> records = new ArrayList<byte[]>();

    DataStore(File file) { this.file = file; }

    static File fileFor(String name) { return new File(Device.folder(), name + ".datastore"); }

    public static DataStore createDataStore(String name, boolean create)
    {
        DataStore ds = findDataStore(name);
        if (ds == null && create) {
            ds = new DataStore(fileFor(name));
            ds.save();
        }
        return ds;
    }

    public static DataStore findDataStore(String name)
    {
        File f = fileFor(name);
        if (!f.exists()) return null;
        DataStore ds = new DataStore(f);
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            ds.nextUID = in.readInt();
            for (int n = in.readInt(); n > 0; n--) {
                ds.uids.add(in.readInt());
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                ds.records.add(b);
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        return ds;
    }

    void save()
    {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(nextUID);
            out.writeInt(records.size());
            for (int i = 0; i < records.size(); i++) {
                out.writeInt(uids.get(i));
                out.writeInt(records.get(i).length);
                out.write(records.get(i));
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int addRecord(byte[] data)
    {
        uids.add(nextUID++);
        records.add(data);
        save();
        return records.size() - 1;
    }

    public int getRecordCount() { return records.size(); }

    /** The record's bytes, or null where there is no such record. */
    public byte[] getRecordData(int i)
    {
        return i >= 0 && i < records.size() ? records.get(i) : null;
    }

    public void setRecordData(int i, byte[] data)
    {
        records.set(i, data);
        save();
    }

    public void removeRecord(int i)
    {
        records.remove(i);
        uids.remove(i);
        save();
    }

    public void swapRecords(int i, int j)
    {
        records.set(i, records.set(j, records.get(i)));
        uids.set(i, uids.set(j, uids.get(i)));
        save();
    }

    /** The record's UID, or -1 where there is no such record. */
    public int getRecordUID(int i)
    {
        return i >= 0 && i < uids.size() ? uids.get(i) : -1;
    }

    public int getBytesUsed()
    {
        int n = 0;
        for (byte[] b : records) n += b.length;
        return n;
    }

    public void discardOnReboot(boolean discard) { }

    public void setAutoSyncNotifyee(Listener listener) { }

    public static void registerListenerForAutoSyncDone(Listener listener) { }

    public String toString() { return "DataStore " + file.getName() + " (" + records.size() + " records)"; }
}
