/*
 * Checks MathUtils: the sign of a Long, a logarithm to a base, and rounding a Double to Int with
 * clamping.
 */
package math

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MathUtilsTest {

    @Test
    fun signumGivesTheSignOfALong() {
        assertEquals(listOf(-1, 0, 1), listOf(-42L, 0L, 7L).map(MathUtils::signum))
    }

    @Test
    fun logBaseDividesNaturalLogsAndRejectsBadBases() {
        assertEquals(3.0, MathUtils.logBase(8.0, 2.0), 1e-12)
        // Plain division would give Infinity for base 1 and -0.0 for base 0, so NaN shows those
        // bases are refused, like negative ones.
        assertTrue(MathUtils.logBase(8.0, 1.0).isNaN())
        assertTrue(MathUtils.logBase(8.0, 0.0).isNaN())
        assertTrue(MathUtils.logBase(8.0, -2.0).isNaN())
    }

    @Test
    fun roundToIntRoundsClampsAndRejectsNaN() {
        // 2.5 rounds up to 3 and -2.4 to -2, out-of-range values clamp to the Int limits, and NaN
        // throws.
        assertEquals(3, MathUtils.roundToInt(2.5))
        assertEquals(-2, MathUtils.roundToInt(-2.4))
        assertEquals(Int.MAX_VALUE, MathUtils.roundToInt(1e12))
        assertEquals(Int.MIN_VALUE, MathUtils.roundToInt(Double.NEGATIVE_INFINITY))
        assertThrows(IllegalArgumentException::class.java) { MathUtils.roundToInt(Double.NaN) }
    }
}
