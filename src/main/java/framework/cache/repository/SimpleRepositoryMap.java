package framework.cache.repository;

/**
 * @param <K> key type
 * @param <V> value type
 * @param <E> error type
 */
public final class SimpleRepositoryMap<K, V, E> {
}
