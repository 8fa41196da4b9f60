/*
 * Values view of a PersistentHashMap that delegates size and contains to the map and iterates its
 * root.
 */
package persistentmap

internal class MapValues<K, V>(val map: PersistentHashMap<K, V>)
    : AbstractCollection<V>() {

    override val size: Int
        get() = map.size

    override fun iterator(): Iterator<V> {
        return ValueIterator(map.root)
    }

    override fun contains(element: V): Boolean {
        return map.containsValue(element)
    }
}
