package persistentmap

// iterator stack, one per trie level
internal class ValueIterator<K, V>(node: TrieNode<K, V>) :
    TrieNodeIterator<K, V, V>(
        node,
        Array(8) { ValueTrieIterator<K, V>() })
