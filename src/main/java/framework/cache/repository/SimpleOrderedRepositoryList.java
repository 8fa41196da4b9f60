package framework.cache.repository;

/**
 * @param <Key>   key type
 * @param <Value> value type
 * @param <Page>  paged value type
 * @param <Error> error type
 */
public abstract class SimpleOrderedRepositoryList<Key, Value, Page, Error> {
}
