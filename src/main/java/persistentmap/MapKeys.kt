/*
 * Read-only key set of a PersistentHashMap; size and contains go to the map, and iteration walks
 * its root.
 */
package persistentmap

import immutable.ReadOnlySet

internal class MapKeys<K, V>(val map: PersistentHashMap<K, V>) : AbstractSet<K>(), ReadOnlySet<K> {

    override val size: Int
        get() = map.size

    override fun iterator(): Iterator<K> = KeyIterator(map.root)

    override fun contains(element: K): Boolean {
        return map.containsKey(element)
    }
}
