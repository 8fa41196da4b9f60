package framework.cache.data

import cachelist.CacheList

abstract class BaseCacheList<Key, Item>(key: (Item) -> Key) : SimpleReadOnlyCacheList<Key, Item>(key), CacheList<Key, Item> {
    /**
       If the given [value] is already contained in the list, then it updates the existing entry and moves it to the end of the list, otherwise it is inserted at the end of the list.
     */
    override fun addOrUpdate(value: Item, callback: (() -> Unit)?) {
        // keys is checked first so the linear search in items runs only for keys already present.
        val itemKey = key(value)
        var itemIndex = -1

        if (itemKey in keys) {
            itemIndex = items.indexOfFirst { key(it) == itemKey }
        }

        if (itemIndex == -1) {
            val index = items.size
            items.add(index, value)
            keys.add(key(value))

            // Observers are iterated over a copy so they can add or remove observers while being
            // notified.
            for (obs in ArrayList(insertObservers)) {
                obs(index, value)
            }
        } else {
            if (items.size - 1 == itemIndex) {
                items[itemIndex] = value

                for (obs in ArrayList(updateObservers)) {
                    obs(itemIndex, value)
                }
            } else {
                // Removing the old entry shortens the list by one, so the end position is size
                // minus one.
                var destinationIndex = items.size

                if (destinationIndex > itemIndex) {
                    --destinationIndex
                }

                items.removeAt(itemIndex)
                items.add(destinationIndex, value)

                for (obs in ArrayList(updateObservers)) {
                    // Update observers receive the old index; move observers then receive the old
                    // and new positions.
                    obs(itemIndex, value)
                }

                for (obs in ArrayList(moveObservers)) {
                    obs(itemIndex, destinationIndex)
                }
            }
        }

        callback?.invoke()
    }

    /**
       Walks the list from [index], applying [update] to each item whose key is still in [remainingKeys]; a null result removes the item. Calls [callback] once the end of the list is reached.
     */
    fun updateFrom(index: Int, remainingKeys: MutableSet<Key>, update: (Item) -> Item?, callback: (() -> Unit)?) {
        if (index < items.size) {
            val existingValue = items[index]
            // Removing the key marks the item as handled, so the recursive call at the same index
            // goes on to the next item.
            val remaining = remainingKeys.remove(key(existingValue))

            if (remaining) {
                // Re-enters at the same index: after an update the key is gone and the walk skips
                // ahead; after a removal the next item has shifted into this index.
                val next = { _: Item? -> updateFrom(index, remainingKeys, update, callback) }

                fun modify(value: Item?) {
                    if (value != null) {
                        // An equal value leaves the list untouched and notifies no observers.
                        if (value != existingValue) {
                            items[index] = value

                            for (obs in ArrayList(updateObservers)) {
                                obs(index, value)
                            }
                        }

                        return next(value)
                    }

                    // A null result from update deletes the item and its key.
                    val value = items.removeAt(index)
                    keys.remove(key(value))

                    for (obs in ArrayList(deleteObservers)) {
                        obs(index, value)
                    }

                    next(null)
                }

                require(index >= 0 && index < items.size) { "Invalid index: $index, size: ${items.size}" }
                // update receives the current item; any of its callbacks that change the list run
                // before the walk continues.
                modify(update(items[index]))
            } else {
                updateFrom(index + 1, remainingKeys, update, callback)
            }
        } else {
            // Reached once the index passes the end, so callback runs exactly once per walk.
            callback?.invoke()
        }
    }
}
