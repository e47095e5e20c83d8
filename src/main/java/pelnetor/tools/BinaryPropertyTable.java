package pelnetor.tools;

import java.util.Hashtable;

import pelnetor.io.ResourceCache;

/**
 *  A keyed table of values read from binary data.
 */
public final class BinaryPropertyTable {

    public static int defaultInt = -911;

    public BinaryPropertyTable(byte[] byteData) {
        _data = byteData;
        parse();
    }

    public BinaryPropertyTable(String filename) {
        _data = ResourceCache.readResource(filename);
        parse();
    }

    /**
     * The header is 11 skipped bytes, a key count, a key width flag and length-prefixed key names.
     * After it come entries until the data ends, each a dotted key path, a type byte and a value.
     */
    private void parse() {
        skip(7);
        skip(4);
        int keySize = readInt();
        String[] keys = new String[keySize];
        byte keyEnc = readByte();
        for (int i = 0; i < keys.length; i++) {
            keys[i] = readString(readByte());
        }
        byte keyParts;
        byte type;
        // an entry of unknown type keeps the previous value
        Object value = null;
        while (_position < _data.length) {
            keyParts = readByte();
            StringBuffer names = new StringBuffer();
                // A width flag of 1 reads key indexes as unsigned bytes and 2 reads them as
                // unsigned shorts; any other flag leaves the name empty.
                switch (keyEnc) {
                    case 1:
                        for (int i = 0; i < keyParts; i++) {
                            names.append(keys[readUnsignedByte()]);
                            if (i < keyParts - 1)
                                names.append('.');
                        }
                    break;
                    case 2:
                        for (int i = 0; i < keyParts; i++) {
                            names.append(keys[readUnsignedShort()]);
                            if (i < keyParts - 1)
                                names.append('.');
                        }
                    break;
                    }
            // Keys are stored as bytes exactly as in the file, while lookup lowercases the
            // requested key, so only lowercase names can be found.
            ByteKey key = new ByteKey(names.toString().getBytes());

            type = readByte();

            // Types 1 to 3 read signed integers, 6 a string, 7, 8 and 13 arrays with an unsigned
            // short length, 11 a key name, and 12 a fixed-point long.
            switch(type) {
              case 3:{ value = new Integer(readInt());
                break;
              }
              case 2:{
                value = new Integer(readShort());
                break;
              }
              case 1:
                value = new Integer(readByte());
                break;
              case 8:{
                  short[] arr = new short[readUnsignedShort()];
                  for (int i = 0; i < arr.length; i++) {
                      arr[i] = readShort();
                  }
                  value = arr;
              break;
      }
      case 7:{
          byte[] arr = new byte[readUnsignedShort()];
          for (int i = 0; i < arr.length; i++) {
              arr[i] = readByte();
          }
          value = arr;
      break; }
      case 6:{
        value = readString(readUnsignedShort());
        break; }
                    case 11:
                        value = (keyEnc == 1) ?
                                keys[readUnsignedByte()] :
                                    keys[readUnsignedShort()];
                    break;
                    case 12:
                        value = new Long(readLong());
                    break;
                    case 13:{
                        long[] arr = new long[readUnsignedShort()];
                        for (int i = 0; i < arr.length; i++) {
                            arr[i] = readLong();
                        }
                        value = arr;
                    break; }
                }
            // A later entry with the same key replaces an earlier one.
            entries.put(key, value);
        }
        // The raw bytes are released, so the table can only be parsed once.
        _data = null;
    }

    /**
     * Get an integer value for the given identifier.
     * @param key Identifier of object in table.
     * @param defVal Default value to return if identifier is invalid or missing.
     * @return Value as a java int type.
     */
    public final int getInt(String key, int defVal) {
        Object value;
        if ((value = lookup(key)) == null) {
            return defVal;
        } else {
            if (value instanceof Long) {
                // Long values are fixed point with 16 fraction bits, so 196608 yields 3.
                return (int)((Long)value / 65536L);
            } else {
                // Integers and strings go through their text, which also accepts a hexadecimal
                // form such as "0x1F".
                return StringUtil.parseIntOrDefault(value.toString(), defVal); // for character encoded values
            }
        }
    }

    /**
     * Get a long value for the given identifier.
     * @param key Identifier of object in table.
     * @param defVal Default value to return if identifier is invalid or missing.
     * @return Value as a java long type.
     */
    public final long getLong(String key, long defVal) {
        Object value;
        if ((value = lookup(key)) == null) {
            return defVal;
        } else {
            if (value instanceof Long) {
                // Long values are shifted right by 4, while text values are scaled up by 65536, so
                // the two sources give different scales.
                return (Long)(value) >> 4;
            } else {
                try {
                    return Long.parseLong(value.toString()) * 65536L;
                } catch (NumberFormatException e) {
                    return defVal;
                }
            }
        }
    }

    public final int getInt(String key) {
        return getInt(key, defaultInt);
    }

    public final long getLong(String key) {
        return getLong(key, defaultInt);
    }

    /**
     * Get a one of the given identifiers and return it as a string.
     * @param key Identifier of object in table.
     * @param defVal Default value to return if identifier is invalid or missing.
     * @return Value as a java String type or defVal if String not found.
     */
    public final String getString(String key, String defVal) {
        String str;
        if ((str = lookupValue(key)) == null) {
            return defVal;
        } else {
             // A quoted value returns the text up to the next quote, so "\"ab\"cd" gives "ab". An
             // empty string throws here.
             if (str.charAt(0) == '"')
                 return str.substring(1, str.indexOf("\"", 1));
             else
                 return str;
        }
    }

    public final String getString(String key) {
        return getString(key, null);
    }

    /**
     * Get a one of the given identifiers and return it as a short.
     * @param key Identifier of object in table.
     * @param defVal Default value to return if identifier is invalid or missing.
     * @return Value as a java short type.
     */
    public final short getShort(String key, short defVal) {
        Object r;
        if ((r = lookup(key)) == null) {
            return defVal;
        } else {
            if (r instanceof Long) {
                // Same 65536 fixed-point scale as getInt, narrowed to short.
                return (short)((Long)(r) / 65536L);
            } else { // for character encoded values
                return (short)(StringUtil.parseIntOrDefault(r.toString(), defVal));
            }
        }
    }

    public final short getShort(String key) {
        return getShort(key, (short)defaultInt);
    }

    /**
     * Get a one of the given identifiers and return it as a string.
     * @param key Identifier of object in table.
     * @return Value as a java String type.
     */
    private String lookupValue(String key) {
        Object r;
        if ((r = lookup(key)) == null)
            return null;
        else
            return r.toString();
    }

    /**
     * Get a one of the given identifiers and return it as an array of java int values.
     * @param key Identifiers of objects in table.
     * @return Value as a java int[] type.
     */
    public final int[] getIntArray(String key) {
        Object r = lookup(key);
        // Returns null when the key is missing or holds no integer array type.
        int[] arr2 = null;
        if (r instanceof int[]) {
            return (int[])r;
        } else if (r instanceof short[]) {
            short[] arr = (short[])r;
            arr2 = new int[arr.length];
            for (int i = 0; i < arr.length; i++) {
                arr2[i] = arr[i];
            }
        } else if (r instanceof byte[]) {
            byte[] arr = (byte[])r;
            arr2 = new int[arr.length];
            for (int i = 0; i < arr.length; i++) {
                arr2[i] = arr[i];
            }
        }
        return arr2;
    }

    /**
     * Get a one of the given identifiers and return it as an array of java long values.
     * @param key Identifiers of objects in table.
     * @return Value as a java long[] type.
     */
    public final long[] getLongArray(String key) {
        Object r;
        if ((r = lookup(key)) == null) {
            return null;
        } else {
            long[] arr2 = null;
            if (r instanceof long[]) {
                long[] arr = (long[])r;
                arr2 = new long[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    // Stored longs are shifted right by 4, while narrower integers are scaled by
                    // 65536, so both come out fixed point.
                    arr2[i] = arr[i] >> 4;
                }
            } else if (r instanceof short[]) {
                short[] arr = (short[])r;
                arr2 = new long[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    arr2[i] = (long)arr[i] * 65536L;
                }
            } else if (r instanceof byte[]) {
                byte[] arr = (byte[])r;
                arr2 = new long[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    arr2[i] = (long)arr[i] * 65536L;
                }
            } else if (r instanceof int[]) {
                int[] arr = (int[])r;
                arr2 = new long[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    arr2[i] = (long)arr[i] * 65536L;
                }
            }
            return arr2;
        }
    }

    /**
     * Get one of the given identifiers and return it and array of short values.
     * @param key Identifier of object in table.
     * @return Value as a java short[] type or null if no item found.
     */
    public final short[] getShortArray(String key) {
        Object k;
        // A stored short array is handed back directly; other integer arrays are copied, and int
        // values are narrowed.
        if ((k = lookup(key)) instanceof short[])
            return (short[])(k);
        int[] intarr;
        if ((intarr = getIntArray(key)) != null) {
            short[] dest = new short[intarr.length];
            for (int i = 0; i < intarr.length; i++) {
                dest[i] = (short)intarr[i];
            }
            return dest;
        }
        return null;
    }

    /**
     * Get a one of the given identifiers and return it as an array of strings.
     * @param key Identifiers of objects in table.
     * @return Value as a java String[] type, split at quotes if any, else at commas.
     */
    public final String[] getStringArray(String key) {
        String s;
        // This throws ClassCastException if the key holds a non-string value.
        if ((s = (String)lookup(key)) != null)
            return ((s.indexOf('"') != -1)) ?
                StringUtil.splitQuoted(s) : StringUtil.split(s, ',');
            else return null;
    }

    private Object lookup(String key) {
        // Keys are lowercased before matching.
        return entries.get(new ByteKey(key.toLowerCase().getBytes()));
    }

    private Hashtable entries = new Hashtable(300);

    private short readShort() {
        // All multi-byte values are big-endian.
        return (short)(((_data[_position++] & 0xff) << 8) | (_data[_position++] & 0xff));
    }

    private int readUnsignedShort() {
        return ((_data[_position++] & 0xff) << 8) | (_data[_position++] & 0xff);
    }

    private short readUnsignedByte() {
        return (short)(_data[_position++] & 0xff);
    }

    private byte readByte() {
        return _data[_position++];
    }

    private int readInt () {
        int rv = ((_data[_position++] & 0xff) << 24)
        | (_data[_position++] & 0xff) << 16
        | (_data[_position++] & 0xff) << 8
        | (_data[_position++] & 0xff);
        return rv;
    }

    private long readLong () {
        long rv = ((long)(_data[_position++] & 0xff) << 56) |
                 ((long)(_data[_position++] & 0xff) << 48) |
                 ((long)(_data[_position++] & 0xff) << 40) |
                 ((long)(_data[_position++] & 0xff) << 32) |
                 ((long)(_data[_position++] & 0xff) << 24) |
                 ((long)(_data[_position++] & 0xff) << 16) |
                 ((long)(_data[_position++] & 0xff) << 8 ) |
                 ( _data[_position++] & 0xff);
        return rv;
    }

    private void skip(int amount) {
        _position += amount;
    }

    private String readString(int len) {
        // Bytes are decoded with the platform default charset.
        String s = new String(_data, _position, len);
        _position += len;
        return s;
    }

    private BinaryPropertyTable() {}
    private byte[] _data;
    private int _position = 0;
}
