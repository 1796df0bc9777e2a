/*
 * Every call opens the record store, works on it and closes it in a finally block, so no store
 * handle is kept between calls. Both get and set locate a key's record through find, a linear scan
 * over record ids. Any failure is swallowed: get then answers null and set leaves the store as it
 * was.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The purchase settings, kept in the record store STORE: one record a key, holding the key and its value
// (writeUTF, writeUTF). get(key) gives null for a key not stored; set(key, null) removes it.
// MathUtil.resetIap deletes the whole store.
final class AppSettings {
    static final String STORE = "SpaceHorrorIap";

    static String get(String key) {
        RecordStore store = null;
        try {
            // Opening with create = true makes an empty store on first use, so a fresh install
            // reads every key as unset.
            store = RecordStore.openRecordStore(STORE, true);
            int id = find(store, key);
            if (id < 0) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            // Skips the stored key, because each record holds the key first and then the value.
            in.readUTF();
            return in.readUTF();
        } catch (Exception e) {
            // Any read or open failure looks the same as a key that is not stored.
            return null;
        } finally {
            close(store);
        }
    }

    static void set(String key, String value) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            int id = find(store, key);
            if (value == null) {
                if (id >= 0) {
                    store.deleteRecord(id);
                }
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeUTF(value);
            byte[] record = bytes.toByteArray();
            if (id >= 0) {
                // An existing key is overwritten in place, so set never adds a second record for a
                // key that find already locates.
                store.setRecord(id, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static int find(RecordStore store, String key) throws Exception {
        // Record ids run from 1 up to getNextRecordID - 1. Ids of deleted records make getRecord
        // throw and are skipped.
        int next = store.getNextRecordID();
        for (int id = 1; id < next; id++) {
            byte[] record;
            try {
                record = store.getRecord(id);
            } catch (Exception e) {
                continue;
            }
            if (record != null && key.equals(new DataInputStream(new ByteArrayInputStream(record)).readUTF())) {
                // Only the first record whose key matches is returned.
                return id;
            }
        }
        return -1;
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                // A failure to close is ignored, so the finally blocks in get and set never throw.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
