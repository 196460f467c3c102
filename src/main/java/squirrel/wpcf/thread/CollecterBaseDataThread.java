/*
 * Builds the Redis key names this program uses under the "wpcf:future:" prefix, and reads the
 * teacher-room hash to collect class ids. getCollecterDataClassSet reads that hash through the
 * SimpleCacheWrapper singleton, using the fixed key from getTeacherRoomPath.
 */
package squirrel.wpcf.thread;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import squirrel.wpcf.simplecache.SimpleCacheWrapper;

/**
 * 数据顺回基本类
 */
public abstract class CollecterBaseDataThread extends Thread {

    /**
     * 上传到服务端redis的key规范
     * @param classId
     * @return
     */
    public static String getClassKeyPath(String classId) {
        return "wpcf:future:class_key:" + classId;
    }

    /**
     * Group ids and group keys share the same prefix, so the same string passed to either method
     * yields the same key.
     */
    public static String getClassKeyGroupPath(String groupId) {
        return "wpcf:future:class_key_group:" + groupId;
    }

    public static String getClassKeyGroupKeyPath(String groupKey) {
        return "wpcf:future:class_key_group:" + groupKey;
    }

    public String getTeacherRoomPath() {
        return "wpcf:future:teacher_room";
    }

    /***
     * 根据老师房间key获取老师班级key的集合
     * @return 班级集合
     */
    protected Set<String> getCollecterDataClassSet() {
        Set<String> classIdSet = new HashSet<>();
        // With no cache client, the empty set is returned.
        if(null != SimpleCacheWrapper.getInstance().getClient()) {
            Map<String, String> teaMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getTeacherRoomPath());
            for(Map.Entry<String, String> entry : teaMap.entrySet()) {
                // Keeps the second colon-separated segment of each value, e.g. "a:b:c" gives "b".
                // A value without a colon throws. Repeated class ids collapse in the set.
                classIdSet.add(entry.getValue().split(":")[1]);
            }
        }
        return classIdSet;
    }
}
