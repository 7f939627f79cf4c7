/*
 * Gets random numbers from the current thread's ThreadLocalRandom, so calls share no state.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

internal class ThreadLocalRandomSource : RandomSource() {

    /**
     * from is inclusive and until is exclusive. If from >= until, an IllegalArgumentException is
     * thrown.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun javaRandom(): Random {
        return ThreadLocalRandom.current()
    }

}
