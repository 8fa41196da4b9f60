package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * A kotlin.random.Random backed by ThreadLocalRandom, so each thread draws from its own generator
 * without shared locking.
 */
class ThreadLocalRandomImpl : kotlin.random.Random() {

    val impl: Random
        get() = ThreadLocalRandom.current()

    /** The upper [bitCount] bits of the thread's next int, none for a count of 0. */
    override fun nextBits(bitCount: Int): Int {
        return impl.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
    }

    /**
     * Delegates straight to ThreadLocalRandom's bounded nextInt: from inclusive, until exclusive.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }
}
