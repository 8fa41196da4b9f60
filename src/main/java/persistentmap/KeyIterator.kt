package persistentmap

// iterator stack, one per trie level
internal class KeyIterator<K, V>(node: TrieNode<K, V>)
    : TrieNodeIterator<K, V, K>(node, Array(8) { KeyTrieIterator<K, V>() })
