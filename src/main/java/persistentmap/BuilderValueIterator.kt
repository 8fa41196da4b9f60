package persistentmap

// iterator stack, one per trie level
internal class BuilderValueIterator<K, V>(builder: MapBuilder<K, V>)
    : BuilderIterator<K, V, V>(builder,
    Array(8) { ValueTrieIterator<K, V>() })
