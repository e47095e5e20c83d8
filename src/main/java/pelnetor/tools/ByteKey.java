/*
 * Makes a byte array usable as a Hashtable key compared by content; equals checks hash, then
 * length, then each byte.
 */
package pelnetor.tools;

final class ByteKey  {

    public ByteKey(byte[] pkBytes) {
        bytes = pkBytes;
        // Only length, first and last byte count, so "ab" gives 37*(2*97*71+98*31) = 622044. Empty
        // arrays throw here.
        hash = 37*(pkBytes.length * pkBytes[0] * 0x47 +
                pkBytes[pkBytes.length -1] * 0x1f);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof ByteKey))
            return false;
        else if (o.hashCode() != hashCode()) {
            return false;
        } else {
            ByteKey other = (ByteKey)o;
            if (bytes.length != other.bytes.length)
                return false;
            for (int i = bytes.length-1; i >= 0; i--) {
                if (other.bytes[i] != bytes[i])
                    return false;
            }
            return true;
        }
    }

    public final int hashCode() {
        return this.hash;
    }

    byte[] bytes;
    private int hash;
}
