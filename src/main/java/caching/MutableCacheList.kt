package caching

/** A list cache whose items can be reordered. */
interface MutableCacheList<Key, Item> {
    /** Moves the item at from to to, tells the move observers, then runs callback. */
    fun move(from: Int, to: Int, callback: (() -> Unit)?)
}
