package net.zdsoft.keel.cache.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's in-memory cache net.zdsoft.keel.cache.provider.SimpleCache (not served):
 * a key-value map whose entries may carry a timeout, after which they are gone.
 */
public class SimpleCache {

    private final Map<Object, Object[]> entries = new ConcurrentHashMap<>();

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public Object get(Object key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry[1] != null && (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public void put(Object key, Object value) {
        entries.put(key, new Object[] { value, null });
    }

    public void put(Object key, Object value, long timeout, TimeUnit unit) {
        entries.put(key, new Object[] { value, System.currentTimeMillis() + unit.toMillis(timeout) });
    }

    public void remove(Object key) {
        entries.remove(key);
    }
}
