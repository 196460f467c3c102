/*
 * Background thread that polls once a second and, once per night between midnight and 6 AM,
 * deletes every Redis key matching "wpcf:future:*". That pattern covers the key names built by
 * CollecterBaseDataThread. A static flag records that the night's delete has been done. The flag
 * is cleared once the time leaves the window, so the next night deletes again. Because the flag is
 * static, all instances of this thread share it.
 */
package squirrel.wpcf.thread;

import java.util.Date;
import java.util.Set;

import net.zdsoft.keel.util.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import squirrel.wpcf.redis.SimpleRedisCacheService;

/**
 * 数据清理线程
 */
public class DataCleanThread extends Thread {

	private SimpleRedisCacheService redisService = new SimpleRedisCacheService();
	
	private boolean isRunning = true;

	private final Logger log = LoggerFactory.getLogger(getClass());

    private static boolean isDeleted = false;

	@Override
	public void run() {
		while (isRunning) {
			try {
                //每天0:00～6:00之间执行清空redis
                if (isEarlymorning() && !isIsDeleted()) {
                    Jedis client = redisService.getRedisClient();
                    try {
                        // KEYS scans the whole keyspace on the server.
                        Set<String> keySet = client.keys("wpcf:future:*");
                        if (keySet != null && keySet.size() > 0) {
                            // The set is copied into an array because del takes its keys as
                            // varargs.
                            String[] keyArr = new String[keySet.size()];
                            int i = 0;
                            for (String keys : keySet) {
                                keyArr[i] = keys;
                                i++;
                            }
                            client.del(keyArr);
                        }
                        // The flag is set even when no keys matched. If an exception is thrown
                        // before this line, the flag stays false and the delete is retried on the
                        // next poll.
                        setIsDeleted(true);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    } finally {
                        // Runs on success and on failure, so the client always goes back to the
                        // pool.
                        redisService.returnResource(client);
                    }
                } else if(!isEarlymorning() && isIsDeleted()) {
                    setIsDeleted(false);
                }
				// The sleep is inside the try, so an interrupt is only logged and the loop keeps
				// running.
				Thread.sleep(1000L);
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		} // end while

		log.error("dataCleanThread is stoped!");
	}

	//是否清早
	public static boolean isEarlymorning() {
		String day = DateUtils.currentDate2StringByDay();
		String start = " 00:00:00";
		Date startTime = DateUtils.string2DateTime(day + start);
        //当前日期大于start小于start后6个小时
		if(new Date().after(startTime) && new Date().before(DateUtils.addHour(startTime, 6))) {
			return true;
		}
		return false;
	}

    public static boolean isIsDeleted() {
        return isDeleted;
    }

    public static void setIsDeleted(boolean isDeleted) {
        DataCleanThread.isDeleted = isDeleted;
    }

    public static void main(String[] args) {
        System.out.println(DataCleanThread.isEarlymorning());
    }
}
