/*
 * Intercepts each call made through the proxy and borrows a Jedis client from
 * SimpleRedisCacheService for the call. The client goes into the static threadLocal, so code in
 * the called object can reach it without a parameter. After the call the client is returned.
 */
package squirrel.wpcf.redis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import redis.clients.jedis.Jedis;

import squirrel.wpcf.proxy.MessageDataProxy;

public class MessageRedisProxy extends MessageDataProxy {
	private SimpleRedisCacheService redisService = new SimpleRedisCacheService();
	public static ThreadLocal<Jedis> threadLocal = new ThreadLocal<Jedis>();

	public MessageRedisProxy(Object obj) {
		super(obj);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Jedis client = null;
		try {
			client = redisService.getRedisClient();
			threadLocal.set(client);
			return method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the target method's own exception.
			throw e.getCause();
		} catch (Exception e) {
			logger.error("cant get redisClient");
			e.printStackTrace();
			throw e;
		} finally {
			// Removed before the client is returned, so the thread keeps no reference to a
			// connection that is back in the pool.
			threadLocal.remove();
			if (client != null) {
				redisService.returnResource(client);
				client = null;
			}
		}
	}
}
