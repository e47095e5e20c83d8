package pelnetor.math;

/**
 * 16.16 fixed-point helpers beside FixedMath.
 */
public final class MathUtils {

    /** Arc cosine of a 16.16 cosine, 0 to pi in 16.16 radians; values past +-1.0 count as +-1.0. */
    public static final long arcCos(long c) {
        // Clamping keeps (1 << 32) - c * c from going negative.
        if (c > 65536L) {
            c = 65536L;
        } else if (c < -65536L) {
            c = -65536L;
        }
        // sqrt(1 - c^2) is the sine in 16.16; c = 0 gives atan2(65536, 0), which is pi/2, or
        // 102943.
        return FixedMath.atan2(FixedMath.sqrt((1L << 32) - c * c), c);
    }
}
