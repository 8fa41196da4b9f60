/*
 * Walks a buffer of alternating keys and values, wrapping each pair in a BuilderEntry.
 */
package persistentmap

internal class BuilderEntryIterator<K, V>(val parentIterator: BuilderEntries<K, V>)
    : TrieIterator<K, V, Any?>() {

    override fun next(): Any {
        val idx = index
        index += 2
        return BuilderEntry(parentIterator, buffer[idx], buffer[idx + 1])
    }

}
