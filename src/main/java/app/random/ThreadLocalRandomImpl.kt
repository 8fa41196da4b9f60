package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

import kotlin.random.AbstractPlatformRandom

/**
 * A kotlin.random.Random backed by ThreadLocalRandom, so each thread draws from its own generator
 * without shared locking.
 */
class ThreadLocalRandomImpl : AbstractPlatformRandom() {

    override val impl: Random
        get() = ThreadLocalRandom.current()

    /**
     * Delegates straight to ThreadLocalRandom's bounded nextInt: from inclusive, until exclusive.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }
}
