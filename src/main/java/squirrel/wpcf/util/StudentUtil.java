/*
 * Derives per-student online status from a class info map.
 */
package squirrel.wpcf.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 学生状态工具
 */
public class StudentUtil {

    /**
     * 班级信息中学生的在线状态：学生编号 -> 1在课堂 0不在课堂
     */
    public static Map<String, String> onLineEcode(Map<String, String> classMap) {
        // Copies the map so the caller's map is left unchanged, then removes the four fixed
        // non-student keys and returns whatever remains.
        Map<String, String> status = new HashMap<>(classMap);
        status.remove("teacherId");
        status.remove("class_key_group");
        status.remove("class_key_guest");
        status.remove("version");
        return status;
    }
}
