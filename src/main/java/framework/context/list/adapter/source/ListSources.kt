package framework.context.list.adapter.source

/** A source whose items are set through its data model; the key is read from each item. */
typealias ListSource<V> = SimpleSource<Any?, V>

/** Sources whose items follow a cache list. */
typealias CachedListSource<K, V> = CacheSource<K, V>
/**
 * CacheListSource and SourceDataSource are more names for CacheSource; all three are the same
 * type.
 */
typealias CacheListSource<K, V> = CacheSource<K, V>
typealias SourceDataSource<K, V> = CacheSource<K, V>

/** A list source with its items, as the project list's observer fills it. */
typealias ListSourceBase<V> = AbstractSource<Any?, V>
