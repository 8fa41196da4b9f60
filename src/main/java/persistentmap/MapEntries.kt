/*
 * Read-only entry set over a PersistentHashMap, iterating from its root trie node.
 */
package persistentmap

import immutable.ReadOnlySet

class MapEntries<K, V>(val map: PersistentHashMap<K, V>)
    : AbstractSet<Map.Entry<K, V>>(), ReadOnlySet<Map.Entry<K, V>> {

    override val size: Int
        get() = map.size

    override fun contains(element: Map.Entry<K, V>): Boolean {
        // A null lookup matches only a null entry value whose key is actually present, so an
        // absent key never matches.
        val v = map[element.key]
        return (v != null && v == element.value) || (v == null && element.value == null && map.containsKey(element.key))
    }

    override fun iterator(): Iterator<Map.Entry<K, V>> {
        return MapEntryIterator(map.root)
    }
}
