/*
 * Generic key-value holder with no members of its own.
 */
package framework.cache.data;

public final class SimpleCacheMap<K, V> {
}
