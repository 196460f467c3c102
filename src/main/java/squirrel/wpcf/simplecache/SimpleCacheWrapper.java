/*
 * Gives one shared access point to a SimpleCache and to a separate in-memory store of named
 * collections. The cache is injected through setClient, which MessageSimpleCacheProxy calls on
 * each proxied call. Both map getters read that client without a null check, so it must be set
 * first. One map getter returns a deep copy detached from the cache, and the other returns the
 * cached map itself, creating and storing an empty one when needed. Queue and set operations go to
 * the inner AtomClass, whose collections never touch the SimpleCache.
 */
package squirrel.wpcf.simplecache;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.zdsoft.keel.cache.provider.SimpleCache;

import org.apache.commons.collections.MapUtils;

import squirrel.wpcf.utils.CloneUtil;

/**
 * 将SimpleCache进行封装
 */
public class SimpleCacheWrapper {

    /**
     * Replaced on every setClient call; all callers of the singleton share whichever cache was set
     * last.
     */
    private SimpleCache client;

    private AtomClass atomClass = new AtomClass();

    private static SimpleCacheWrapper instance = new SimpleCacheWrapper();

    public static SimpleCacheWrapper getInstance() {
        return instance;
    }

    public SimpleCache getClient() {
        return client;
    }

    public void setClient(SimpleCache client) {
        this.client = client;
    }

    /***
     * 将SimpleCache里面的map进行深度拷贝，如果没有，新建一个
     * @param key
     * @return
     */
    public synchronized Map<String, String> getDeepMapDefaultNotNull(String key) {
        // Changes to the returned copy never reach the cache, and a missing or empty entry yields
        // a copy of a new HashMap that is not stored; if deepClone throws, the stack trace is
        // printed and null is returned.
        SimpleCache client = getClient();
        Map<String, String> map = null;
        if(client.containsKey(key)) {
            map = (Map<String, String>)client.get(key);
        }
        if(MapUtils.isEmpty(map)) {
            map = new HashMap<>();
        }
        Map<String, String> cloneMap = null;
        try {
            cloneMap = (Map<String, String>)CloneUtil.deepClone(map);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return cloneMap;
    }

    /**
     * Unlike getDeepMapDefaultNotNull, no copy is made here, so the caller works on the map the
     * cache hands back.
     */
    public synchronized Map<String, String> getCloneMapDefaultNotNull(String key) {
        SimpleCache client = getClient();
        Map<String, String> map = null;
        if(client.containsKey(key)) {
            map = (Map<String, String>)client.get(key);
        }
        // An existing but empty entry is treated like a missing one and is replaced in the cache
        // by the new HashMap, so later puts by the caller land in the stored map.
        if(MapUtils.isEmpty(map)) {
            map = new HashMap<>();
            client.put(key, map);
        }
        return map;
    }

    /**
     * Appends to the queue under key, creating the queue on first use.
     */
    public void addByLinkedBlockingQueue(String key, Object value) {
        atomClass.add(key, value, LinkedBlockingQueue.class);
    }

    /**
     * For an unknown key this returns a new empty queue that is not stored, so adding to it does
     * not affect later reads.
     */
    public LinkedBlockingQueue getByLinkedBlockingQueue(String key) {
        return (LinkedBlockingQueue)atomClass.get(key, LinkedBlockingQueue.class);
    }

    public void addByHashSet(String key, Object value) {
        atomClass.add(key, value, HashSet.class);
    }

    public HashSet getByHashSet(String key) {
        return (HashSet)atomClass.get(key, HashSet.class);
    }

    public void removeValue(String key, String value) {
        atomClass.removeValue(key, value);
    }

    public void removeKey(String key) {
        atomClass.removeKey(key);
    }

    /**
     * 线程安全的添加，获取，删除等操作
     */
    class AtomClass {

        /**
         * Maps each key to its collection; the ConcurrentHashMap lets the unsynchronized get and
         * remove methods read while add is synchronized on the AtomClass instance.
         */
        private Map<String, Collection> map = new ConcurrentHashMap<>();

        public Map<String, Collection> getMap() {
            return this.map;
        }

        /**
         * 添加元素到集合中
         * @param key
         * @param value
         * @param clazz
         */
        public synchronized void add(String key, Object value, Class clazz) {
            // For a known key the value goes into the stored collection whatever its class, and
            // clazz only picks the type of a new one; addByHashSet on a key first filled by
            // addByLinkedBlockingQueue adds to that queue.
            if(getMap().containsKey(key)) {
                get(key, clazz).add(value);
            } else {
                try {
                    // newInstance needs an accessible no-argument constructor; if creation fails
                    // the trace is printed and nothing is stored for the key.
                    Collection collection = (Collection)clazz.newInstance();
                    collection.add(value);
                    getMap().put(key, collection);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns null only when creating the fallback empty collection fails.
         */
        public Collection get(String key, Class clazz) {
            if(getMap().containsKey(key)) {
                return getMap().get(key);
            } else {
                try {
                    return (Collection)clazz.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Removes from whatever collection is stored under key; unknown keys are ignored.
         */
        public void removeValue(String key, String value) {
            if(getMap().containsKey(key)) {
                getMap().get(key).remove(value);
            }
        }

        public void removeKey(String key) {
            if(getMap().containsKey(key)) {
                getMap().remove(key);
            }
        }
    }

    /**
     * In the last print, getByHashSet shows an empty set because, after removeKey, get falls back
     * to a new unstored instance.
     */
    public static void main(String[] args) {
        getInstance().addByLinkedBlockingQueue("key1", "test1");
        getInstance().addByLinkedBlockingQueue("key1", "test2");
        getInstance().addByLinkedBlockingQueue("key1", "test3");
        LinkedBlockingQueue queue = getInstance().getByLinkedBlockingQueue("key1");
        System.out.println(queue);
        getInstance().addByHashSet("key2", "test1");
        getInstance().addByHashSet("key2", "test2");
        getInstance().addByHashSet("key2", "test3");
        System.out.println(getInstance().getByHashSet("key2"));
        getInstance().removeValue("key2", "test3");
        System.out.println(getInstance().getByHashSet("key2"));
        getInstance().removeKey("key2");
        System.out.println(getInstance().getByHashSet("key2"));
    }
}
