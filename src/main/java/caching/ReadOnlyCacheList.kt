package caching

/** A cache that keeps its items in a list and tells observers about the content and each change. */
interface ReadOnlyCacheList<Key, Item> {
    /** Empties the list, reports the empty list to the content observers, then runs callback. */
    fun clear(callback: () -> Unit)

    /**
     * Registers the observers that are not null; content is called at once with the current items.
     * Returns the action that unregisters them all.
     */
    fun observe(
        content: ((List<Item>) -> Unit)?,
        insert: ((Int, Item) -> Unit)?,
        update: ((Int, Item) -> Unit)?,
        delete: ((Int, Item) -> Unit)?,
        deleteAt: ((Int) -> Unit)? = null,
        onMove: ((Int, Int) -> Unit)? = null,
    ): () -> Unit
}
