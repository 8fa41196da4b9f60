package cachelist

/** A list cache that items can be added to or updated in. */
interface CacheList<Key, Item> {
    /** Updates the entry with the key of value and moves it to the end, or adds value at the end; then runs callback. */
    fun addOrUpdate(value: Item, callback: (() -> Unit)?)
}
