/*
 * Wraps each reflective call on the proxied object so the shared static SimpleCache is published
 * in this thread's ThreadLocal and set as the SimpleCacheWrapper singleton's client before the
 * target method runs.
 */
package squirrel.wpcf.simplecache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zdsoft.keel.cache.provider.SimpleCache;

import squirrel.wpcf.proxy.MessageDataProxy;

/**
 * Impl类的代理，处理SimpleCache缓存问题
 */
public class MessageSimpleCacheProxy extends MessageDataProxy {
    //消息缓存
    private static SimpleCache simpleCache = new SimpleCache();
    public static ThreadLocal<SimpleCache> threadLocal = new ThreadLocal<>();

    public MessageSimpleCacheProxy(Object obj) {
        super(obj);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The ThreadLocal holds the cache only for this call; the finally block removes it even
        // when the target throws.
        threadLocal.set(simpleCache);
        SimpleCacheWrapper.getInstance().setClient(simpleCache);
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause gives callers the target's own exception rather than the
            // reflection wrapper.
            throw e.getCause();
        } finally {
            threadLocal.remove();
        }
    }
}
