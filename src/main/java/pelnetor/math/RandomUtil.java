package pelnetor.math;

import java.util.Random;

/**
 * One shared random source.
 */
public final class RandomUtil {

    private static Random random = new Random();

    /** A random int from 0 to n - 1. */
    public static final int nextInt(int n) {
        // n must be positive, or Random.nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }
}
