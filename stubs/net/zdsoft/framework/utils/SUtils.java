package net.zdsoft.framework.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's net.zdsoft.framework.utils.SUtils (not served): JSON text to objects, by fastjson.
 */
public class SUtils {

    /** JSON array to a list; empty text gives an empty list */
    public static <T> List<T> dt(String json, Class<T> clazz) {
        if (Validators.isEmpty(json)) {
            return new ArrayList<T>();
        }
        return JSON.parseArray(json, clazz);
    }

    /** JSON object to one object; empty text gives null */
    public static <T> T dc(String json, Class<T> clazz) {
        if (Validators.isEmpty(json)) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}
