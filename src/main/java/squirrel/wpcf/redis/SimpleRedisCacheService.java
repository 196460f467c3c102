/*
 * Hands out Jedis connections from a pool built from the server.redis.server and
 * server.redis.password settings, selecting a per-thread database index when one is set. Callers
 * should pair each getRedisClient with returnResource so the connection goes back to the pool.
 */
package squirrel.wpcf.redis;

import net.zdsoft.keel.util.Validators;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import squirrel.wpcf.server.SquirrelServer;

public class SimpleRedisCacheService {

  private final static Logger logger = LoggerFactory.getLogger(SimpleRedisCacheService.class);

  /**
   * Per-thread database number; an unset value makes getDBIndex return -1.
   */
  private final ThreadLocal<Integer> databaseLoc = new ThreadLocal<Integer>();

  private String redisServer = SquirrelServer.properties.getProperty("server.redis.server");

  private String password =  SquirrelServer.properties.getProperty("server.redis.password");

  private JedisPool pool;

  public SimpleRedisCacheService() {
	// An empty password is passed to the pool as null rather than as an empty string.
	if(Validators.isEmpty(password)){
		password = null;
	}
    String[] addr = redisServer.split(":");
	// Only a host:port value builds the pool, e.g. "localhost:6379" splits into two parts; any
	// other form leaves pool null.
	if (addr.length == 2) {
		final GenericObjectPool.Config poolConfig=new GenericObjectPool.Config();
		poolConfig.maxActive=300;
		poolConfig.maxIdle=15;
		poolConfig.minIdle=5;
		poolConfig.maxWait=30000l;
		// The 100000 argument is the socket timeout in milliseconds.
		pool = new JedisPool(poolConfig,addr[0], Integer.parseInt(addr[1]), 100000, password);
	}
    
  }

  public Jedis getRedisClient() {
    Jedis client = pool.getResource();
    int dbIndex = getDBIndex();
    // -1 means no index was set, so the connection keeps its current database.
    if (dbIndex != -1) {
    	client.select(dbIndex);
    }
    return client;
  }

  public void returnResource(Jedis jedis) {
	  pool.returnResource(jedis);
  }

  /**
   * 数据库编号
   * 
   * @return
   */
  protected int getDBIndex() {
    Integer database = databaseLoc.get();
    if (database == null) {
      return -1;
    }
    return database;
  }

}
