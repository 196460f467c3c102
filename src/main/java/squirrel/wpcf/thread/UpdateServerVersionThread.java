/*
 * Once a second, while the connection flag is set and SimpleCacheWrapper has a cache client, sends
 * every class id from getCollecterDataClassSet in a single getServerVersion request. An empty set
 * sends nothing. Errors are logged and the loop keeps running.
 */
package squirrel.wpcf.thread;

import java.util.Set;

import net.zdsoft.keel.util.ArrayUtils;
import net.zdsoft.keel.util.Validators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squirrel.wpcf.simplecache.SimpleCacheWrapper;

/**
 * 定时向服务端发送获取最新版本号请求
 *
 */
public class UpdateServerVersionThread extends CollecterBaseDataThread {

    private boolean isRunning = true;

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void run() {
        while (isRunning) {
            try {
                // The client check waits until a proxied call has set a cache on
                // SimpleCacheWrapper.
                if (ServerManager.is_connection_server && null != SimpleCacheWrapper.getInstance().getClient()) {

                    Set<String> classIdSet = getCollecterDataClassSet();
                    if(!Validators.isEmpty(classIdSet)) {
                        ServerManager.client.getServerVersion(ArrayUtils.toArray(classIdSet));
                    }
                }// end if
                Thread.sleep(1000L);
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        } // end while

        log.error("updateServerVersionThread is stoped!");
    }
}
