package framework.cache.repository;

/**
 * @param <V> value type
 * @param <E> error type
 */
public final class SimpleRepositoryValue<V, E> {
}
