/*
 * Final class declaring no members.
 */
package framework.cache.util;

public final class CacheUtils {
}
