package framework.cache.data

import org.junit.Assert.assertEquals
import org.junit.Test

class MovableCacheListTest {

    @Test
    fun updatingTheLastItemReplacesItInPlaceWithoutAMove() {
        // Items are keyed by their first component, so ("b", 2) replaces ("b", 1).
        val cache = MovableCacheList<String, Pair<String, Int>> { it.first }
        val updates = mutableListOf<Pair<Int, Pair<String, Int>>>()
        val moves = mutableListOf<Pair<Int, Int>>()
        // Only the update and move callbacks are observed. Adds are not recorded.
        cache.observe(null, null, { index, item -> updates += index to item }, null, null, { from, to -> moves += from to to })

        cache.addOrUpdate("a" to 1, null)
        cache.addOrUpdate("b" to 1, null)
        cache.addOrUpdate("b" to 2, null)

        assertEquals(listOf("a" to 1, "b" to 2), cache.items)
        // The replaced item keeps index 1, the last position.
        assertEquals(listOf(1 to ("b" to 2)), updates)
        assertEquals(emptyList<Pair<Int, Int>>(), moves)
    }
}
