package pelnetor.math;

/**
 * 16.16 fixed-point functions (65536 is 1.0). Angles are radians, so 205887 is pi.
 */
public final class FixedMath {

    private static final double ONE = 65536.0;

    /** Square root of a sum of squared 16.16 values (a 32.32 value), as 16.16. */
    public static final long sqrt(long v) {
        // Non-positive input, including a sum that overflowed to negative, gives 0 rather than
        // NaN.
        if (v <= 0L) {
            return 0L;
        }
        // The root of a 32.32 value is already 16.16: sqrt(a * 2^32) = sqrt(a) * 2^16, so 1 << 32
        // gives 65536.
        return (long) Math.sqrt((double) v);
    }

    public static final long sin(long angle) {
        // Dividing by 65536 gives radians; the cast truncates toward zero, so results can be one
        // unit small in magnitude.
        return (long) (Math.sin(angle / ONE) * ONE);
    }

    public static final long cos(long angle) {
        return (long) (Math.cos(angle / ONE) * ONE);
    }

    public static final long tan(long angle) {
        return (long) (Math.tan(angle / ONE) * ONE);
    }

    /** Angle of the point (x, y) from the x axis, -pi to pi; 0 at the origin. */
    public static final long atan2(long y, long x) {
        // Math has no defined answer here, so the origin maps to 0.
        if (x == 0L && y == 0L) {
            return 0L;
        }
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        // atan is only evaluated on 0..1; the other octants follow by symmetry.
        double a = ay <= ax ? atan(ay / ax) : Math.PI / 2 - atan(ax / ay);
        // For negative x the angle is reflected into the second quadrant before the sign of y is
        // applied.
        if (x < 0L) {
            a = Math.PI - a;
        }
        return (long) ((y < 0L ? -a : a) * ONE);
    }

    /** Arc tangent of t in 0..1; CLDC 1.1's Math has no atan. */
    private static double atan(double t) {
        double offset = 0.0;
        // Above tan(pi/12) the argument is moved down by pi/6, where the series converges fast.
        if (t > 0.2679491924) {
            double sqrt3 = Math.sqrt(3.0);
            // Uses atan(t) = pi/6 + atan((t*sqrt3 - 1) / (sqrt3 + t)), which brings t down to
            // about 0.27 or less.
            t = (t * sqrt3 - 1.0) / (sqrt3 + t);
            offset = Math.PI / 6;
        }
        double t2 = t * t;
        double term = t;
        double sum = 0.0;
        // Ten terms of the series t - t^3/3 + t^5/5 ..., with odd n from 1 to 19.
        for (int n = 1; n < 20; n += 2) {
            sum += term / n;
            term = -term * t2;
        }
        return offset + sum;
    }
}
