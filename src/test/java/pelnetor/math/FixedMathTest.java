/*
 * Tests the fixed-point math helpers, where 65536 stands for 1.0 (16.16 format) and angles are
 * radians in that same scale. Each result is compared within a tolerance of one or two units.
 */
package pelnetor.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {

    /**
     * Pi in 16.16 fixed point: 205887 / 65536 ≈ 3.14159.
     */
    private static final long PI = 205887L;

    @Test
    public void sqrtTakesSumOfSquaresAndReturnsFixedPoint() {
        long three = 3L << 16, four = 4L << 16;
        // The argument is a squared 16.16 value, scaled by 2^32: 9·2^32 + 16·2^32 = 25·2^32, whose
        // root 5·2^16 comes back as a 16.16 number.
        assertEquals(5L << 16, FixedMath.sqrt(three * three + four * four));
        assertEquals(0L, FixedMath.sqrt(0L));
    }

    @Test
    public void trigonometryInRadians() {
        assertEquals(65536L, FixedMath.cos(0L), 1L);
        assertEquals(65536L, FixedMath.sin(PI / 2), 1L);
        assertEquals(-65536L, FixedMath.cos(PI), 1L);
        assertEquals(65536L, FixedMath.tan(PI / 4), 2L);
    }

    @Test
    public void atan2CoversAllQuadrants() {
        // Arguments are (y, x), as in Math.atan2.
        assertEquals(0L, FixedMath.atan2(0L, 65536L), 1L);
        assertEquals(PI / 4, FixedMath.atan2(65536L, 65536L), 1L);
        assertEquals(PI / 2, FixedMath.atan2(65536L, 0L), 1L);
        assertEquals(3 * PI / 4, FixedMath.atan2(65536L, -65536L), 1L);
        assertEquals(-PI / 4, FixedMath.atan2(-65536L, 65536L), 1L);
        // Only the direction counts, so y = -3.0 gives the same -pi/2 that -1.0 would.
        assertEquals(-PI / 2, FixedMath.atan2(-3L << 16, 0L), 1L);
        assertEquals(PI / 6, FixedMath.atan2(1L << 16, 113512L), 2L); // sqrt(3) = 113512
    }

    @Test
    public void arcCosOfKnownCosines() {
        assertEquals(PI / 2, MathUtils.arcCos(0L), 1L);
        assertEquals(0L, MathUtils.arcCos(65536L), 1L);
        assertEquals(PI, MathUtils.arcCos(-65536L), 1L);
        // cos(pi/3) = 0.5, which is 32768 in 16.16.
        assertEquals(PI / 3, MathUtils.arcCos(32768L), 2L);
        // A dot product that rounds past 1.0 still gives 0.
        assertEquals(0L, MathUtils.arcCos(65540L), 1L);
    }
}
