package pelnetor.seed3D.math;

/**
 * 2-D vector using 16.16 fixed-point longs.
 */
public final class Vector2 {

    public long x = 0L;
    public long y = 0L;

    /** Scratch tmp used by perpendicular(). */
    private static Vector2 tmp = new Vector2();

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void set(Vector2 v) {
        x = v.x;
        y = v.y;
    }

    /** @return Magnitude in fixed-point (so 0x10000 = 1.0). */
    public final long length() {
        return pelnetor.math.FixedMath.sqrt(x * x + y * y);
    }

    /** Fixed-point 16.16 dot product. */
    public final long dot(Vector2 v) {
        return (x * v.x + y * v.y) >> 16;
    }

    /** Fixed-point 16.16 negated 2D cross product (z component). */
    public final long cross(Vector2 v) {
        // The sign is the reverse of the usual x*v.y - y*v.x.
        return (v.x * y - v.y * x) >> 16;
    }

    /**
     * Normalizes in place against the current length().
     * Vectors with very large components are divided by the integer
     * length instead, so the shift by 16 cannot overflow.
     */
    public final void normalize() {
        long len = length();
        if (len != 0L) {
            long maxAbs = Math.abs(x) > Math.abs(y) ? Math.abs(x) : Math.abs(y);
            // Above 2^47 the shift by 16 would overflow a long, so the division uses the
            // whole-unit length instead.
            if (maxAbs > 0x800000000000L) {
                x /= (len >> 16);
                y /= (len >> 16);
            } else {
                x = (x << 16) / len;
                y = (y << 16) / len;
            }
        }
    }

    /** Multiplies by a fixed-point scalar in place. */
    public final void scale(long s) {
        x = (x * s) >> 16;
        y = (y * s) >> 16;
    }

    /** Rotates this vector in place by {@code deg} degrees. */
    public final void rotate(long deg) {
        if (deg == 0L) return;
        // angle = -deg * (π/180)
        long angle = -deg * 205887L >> 16;
        angle /= 180L;
        long c = pelnetor.math.FixedMath.cos(angle);
        // sin is negated along with the negated angle, so the combined turn is by +deg.
        long s = -pelnetor.math.FixedMath.sin(angle);
        long xp = (x * c + y * s) >> 16;
        long yp = (x * -s + y * c) >> 16;
        x = xp;
        y = yp;
    }

    /** Returns the perpendicular vector (y, -x). Reuses the static
        scratch tmp vector — non-reentrant. */
    public final Vector2 perpendicular() {
        tmp.set(y, -x);
        return tmp;
    }
}
