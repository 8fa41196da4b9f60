package persistentmap

// iterator stack, one per trie level
internal class MapEntryIterator<K, V>(node: TrieNode<K, V>)
    : TrieNodeIterator<K, V, Map.Entry<K, V>>(node,
    Array(8) { EntryTrieIterator<K, V>() })
