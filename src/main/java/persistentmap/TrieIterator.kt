/*
 * Base cursor over one trie node's buffer, advancing index toward end until reset gives it a new
 * buffer.
 */
package persistentmap

internal abstract class TrieIterator<K, V, T> : Iterator<T> {

    /**
     * Starts on the empty node's buffer with end 0, so hasNext is false until reset or setState.
     */
    var buffer: Array<Any?> = TrieNode.EMPTY.buffer
    var end: Int = 0
    var index: Int = 0

    fun hasNextInBuffer(): Boolean {
        return index < buffer.size
    }

    fun setState(buffer: Array<Any?>, end: Int, index: Int) {
        this.buffer = buffer
        this.end = end
        this.index = index
    }

    fun hasNextInRange(): Boolean {
        return index < end
    }

    fun reset(buffer: Array<Any?>, end: Int) {
        setState(buffer, end, 0)
    }

    override fun hasNext(): Boolean {
        return hasNextInRange()
    }
}
