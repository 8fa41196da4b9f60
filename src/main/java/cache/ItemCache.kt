package cache

import framework.cache.data.MovableCacheList

/** The ordered item cache the layer editor keeps its displayed items in (put, move, update). */
typealias ItemCache<Key, Item> = MovableCacheList<Key, Item>
