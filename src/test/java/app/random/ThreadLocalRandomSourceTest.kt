/*
 * Tests ThreadLocalRandomSource.nextInt. 2000 draws from (-3, 4) must produce exactly -3..3, which
 * shows the upper bound is excluded, and an empty range (5, 5) throws.
 */
package app.random

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ThreadLocalRandomSourceTest {

    private val source: RandomSource = ThreadLocalRandomSource()

    @Test
    fun nextIntStaysInTheHalfOpenRange() {
        val seen = (1..2000).map { source.nextInt(-3, 4) }.toSet()
        assertEquals((-3..3).toSet(), seen)
        assertThrows(IllegalArgumentException::class.java) { source.nextInt(5, 5) }
    }
}
