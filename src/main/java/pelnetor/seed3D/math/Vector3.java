package pelnetor.seed3D.math;

/**
 * 3-D vector using 16.16 fixed-point longs.
 * For sub-unit values pass them scaled: e.g. use 0x00010000 for 1.0,
 * 0x00008000 for 0.5, 0x00004000 for 0.25, etc.
 */
public final class Vector3 {

    /** Shared scratch vector used by rotateY. */
    private static Vector2 tempVector2 = new Vector2();
    private static Vector3 tempVector3 = new Vector3();

    public long x, y, z;

    public Vector3() {}

    public Vector3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public final void set(Vector3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Rotates about the Y axis (up). */
    public final void rotateY(long angle) {
        // Reuses a shared static Vector2, so calls from more than one thread can mix results.
        tempVector2.set(x, z);
        tempVector2.rotate(angle);
        x = tempVector2.x;
        z = tempVector2.y;
    }

    /** Scales to unit length; a zero vector is left unchanged. */
    public final void normalize() {
        long len = length();
        if (len != 0L) {
            // Shifting before dividing keeps the result in 16.16; a length of 2.0 (0x20000) turns
            // x = 2.0 into 1.0.
            x = (x << 16) / len;
            z = (z << 16) / len;
            y = (y << 16) / len;
        }
    }

    /** @return Magnitude in 16.16 fixed-point. */
    public final long length() {
        // Squared components are summed before the square root, so components above about 3e4 in
        // whole units (2^31 raw) overflow the long.
        return pelnetor.math.FixedMath.sqrt(x * x + z * z + y * y);
    }

    public final long distanceTo(Vector3 other) {
        // Shares a static scratch vector with every other Vector3, so it is not reentrant.
        tempVector3.set(other.x - this.x, other.y - this.y, other.z - this.z);
        return tempVector3.length();
    }

    public final void setLength(long len) {
        long curLen = length();
        if (curLen != 0L) {
            // Scale ratio is kept in 16.16; asking for length 1.0 on a length 2.0 vector gives
            // scale 0x8000.
            long scale = (len << 16) / curLen;
            x = (x * scale) >> 16;
            y = (y * scale) >> 16;
            z = (z * scale) >> 16;
        }
    }

    public final void scale(long s) {
        x *= s;
        y *= s;
        z *= s;
        x >>= 16;
        y >>= 16;
        z >>= 16;
    }

    /** Dot product, fixed-point scaled (0x10000 = 1.0). */
    public final long dot(Vector3 other) {
        // Shifting once after the sum keeps the result in 16.16 but lets large products overflow
        // before the shift.
        return (x * other.x + y * other.y + z * other.z) >> 16;
    }

    public final void add(Vector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    public final void subtract(Vector3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
    }
}
