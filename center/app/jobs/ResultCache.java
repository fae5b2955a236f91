/*
 * Stores values in Play's shared cache for five minutes under keys prefixed with this instance's
 * toString(). Instances with different toString text therefore don't read each other's entries.
 */
package jobs;

import play.cache.Cache;

public class ResultCache<K, V> {

    private static final String EXPIRATION = "5mn";

    private final String prefix;

    public ResultCache() {
        prefix = toString() + "-";
    }

    public void set(K key, V value) {
        Cache.set(prefix + key.toString(), value, EXPIRATION);
    }

    @SuppressWarnings("unchecked")
    public V get(K key) {
        return (V) Cache.get(prefix + key.toString());
    }

    public void delete(K key) {
        Cache.delete(prefix + key.toString());
    }
}
