package app.random

import java.util.Random

/**
 * A source of random numbers; [ThreadLocalRandomSource] backs it with the calling thread's generator.
 */
internal abstract class RandomSource {

    /**
     * A number in [from, until): from is inclusive and until exclusive.
     */
    abstract fun nextInt(from: Int, until: Int): Int

    /**
     * The java.util.Random behind this source.
     */
    abstract fun javaRandom(): Random
}
