/*
 * Once a second, while connected, finds each class id whose local version lv is ahead of the
 * server version sv. For each one it gathers the class map, its group-key map and any cached group
 * maps into one payload keyed by cache path, then sends that payload with updateData. Errors are
 * logged and the loop continues.
 */
package squirrel.wpcf.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.zdsoft.keel.util.Validators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squirrel.wpcf.simplecache.SimpleCacheWrapper;

/**
 * 将数据上传到服务端
 */
public class UploadDataToServerThread extends CollecterBaseDataThread {

    private boolean isRunning = true;

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void run() {
        while (isRunning) {
            try {
                if (ServerManager.is_connection_server) {

                    Set<String> classIdSet = getCollecterDataClassSet();
                    if(!Validators.isEmpty(classIdSet)) {
                        for (String classId : classIdSet) {
                            long sv = ServerManager.getS_version(classId);
                            long lv = ServerManager.getL_version(classId);
                            // With lv 7 and sv 5 the class is uploaded; equal versions or a newer
                            // server version are left to DownloadDataFromServerThread.
                            if (lv > sv) {
                                Map<String, Object> data = new HashMap<>();
                                //将id数据上传到服务断
                                Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyPath(classId));
                                classMap.put("version", String.valueOf(lv));
                                data.put(getClassKeyPath(classId), classMap);
                                //同时需要将对应的班级分组更新
                                if(classMap.containsKey("class_key_group")) {
                                    String groupKey = classMap.get("class_key_group");
                                    Map<String, String> groupKeyMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupKeyPath(groupKey));
                                    data.put(getClassKeyGroupKeyPath(groupKey), groupKeyMap);
                                    for(Map.Entry<String, String> entry : groupKeyMap.entrySet()) {
                                        // A group is included only if already cached; checking
                                        // first keeps getCloneMapDefaultNotNull from storing empty
                                        // group entries.
                                        if(SimpleCacheWrapper.getInstance().getClient().containsKey(getClassKeyGroupPath(entry.getValue()))) {
                                            Map<String, String> groupMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupPath(entry.getValue()));
                                            data.put(getClassKeyGroupPath(entry.getValue()), groupMap);
                                        }
                                    }
                                }
                                //将数据更新到服务端
                                ServerManager.client.updateData(data, new String[]{classId});
                            }
                        }
                    }
                }// end if
                Thread.sleep(1000L);
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        } // end while

        log.error("uploadDataToServerThread is stoped!");
    }
}
