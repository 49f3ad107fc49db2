/*
 * Wraps one named RMS record store. Each method opens the store, creating it if absent, does a
 * single operation and closes it again, so nothing stays open between calls. Failures are printed
 * and swallowed: getRecordCount then returns 0 and getRecord returns null.
 */
import javax.microedition.rms.RecordStore;

public class SaveStorage {

    RecordStore store;
    String name;

    public SaveStorage(String n) {
        this.name = n;
    }

    // Returns number of records
    public int getRecordCount() {
        int tot = 0;
        try {
            store = RecordStore.openRecordStore(name, true);
            tot = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("totalNumRMS ERROR");
            ex.printStackTrace();
        }
        return tot;
    }

    public void addRecord(byte[] data) {
        try {
            store = RecordStore.openRecordStore(name, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("addRMS ERROR");
            ex.printStackTrace();
        }
    }

    public void setRecord(int index, byte[] data) {
        try {
            store = RecordStore.openRecordStore(name, true);
            try {
                // index is an RMS record ID, which starts at 1, not a zero-based position.
                store.setRecord(index, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("setRMS ERROR");
            ex.printStackTrace();
        }
    }

    public byte[] getRecord(int index) {
        byte[] result = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            try {
                result = store.getRecord(index);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("readRMS ERROR");
            ex.printStackTrace();
        }
        return result;
    }
}
