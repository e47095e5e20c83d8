/*
 * Loads classpath resources as byte arrays and stores small blobs in MIDP record stores.
 * readResource checks an in-memory table, keyed by the lower-cased name, before it touches the
 * stream. Each save replaces the whole store with a single record, which is why loads always read
 * record 1.
 */
package pelnetor.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class ResourceCache {

    /**
     * Keys are lower-cased resource names, so "/A.bin" and "/a.bin" share one entry. Values are
     * the byte arrays handed back to callers as they are.
     */
    public static Hashtable cache = new Hashtable();

    public final static byte[] loadResource(String res, boolean cacheWhenLoaded) {
        byte[] theData = readResource(res);
        if (cacheWhenLoaded && theData != null) {
            cacheResource(res, theData);
        }
        return theData;
    }

    public final static byte[] readResource(String res) {
        byte[] theData;
        // A cached entry is returned even when loadResource is called with cacheWhenLoaded false,
        // because the lookup happens here.
        if ((theData = (byte[]) cache.get(res.toLowerCase())) != null) {
            return theData;
        }
        DataInputStream myIn = null;
        try {
            // The name is resolved through the Hashtable class, so it needs a leading slash to be
            // read as an absolute path. Any failure, including a missing resource, ends in the
            // catch and yields null.
            myIn = new DataInputStream(cache.getClass().getResourceAsStream(res));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b = 0;
            while ((b = myIn.read()) != -1) {
                bytes.write(b);
            }
            theData = bytes.toByteArray();
            bytes.close();
            return theData;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                myIn.close();
            } catch (Exception e) {
            }
        }
    }

    public final static boolean cacheResource(String resName, byte[] data) {
        cache.put(resName.toLowerCase(), data);
        return true;
    }

    public final static boolean saveText(String rStoreName, String value) {
        return saveRecord(rStoreName, value.getBytes());
    }

    public final static boolean saveRecord(String rStoreName, byte[] data) {
        RecordStore rs = null;
        System.gc();
        try {
            // Deleting first means the store holds only the record added below. If no store
            // exists, the delete throws and the exception is ignored.
            RecordStore.deleteRecordStore(rStoreName);
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore(rStoreName, true);
            // In a freshly created store the first record gets ID 1, which is the ID loadRecord
            // reads back.
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    public final static String loadText(String rName, String defaultValueIfFailed) {
        byte[] txt = loadRecord(rName, null);
        // Bytes are decoded with the platform default encoding, which is the same encoding
        // saveText uses to encode them.
        return txt != null ? new String(txt) : defaultValueIfFailed;
    }

    public final static byte[] loadRecord(String rName, byte[] defaultValue) {
        RecordStore rs = null;
        try {
            // The store is opened without creating it, so an absent store throws and the default
            // value is returned.
            rs = RecordStore.openRecordStore(rName, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return defaultValue;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
