package framework.cache.data;

import providers.ValueProvider;

/**
 * @param <K> key type
 * @param <V> value type
 */
public final class CachedValue<K, V> implements ValueProvider<V> {
}
