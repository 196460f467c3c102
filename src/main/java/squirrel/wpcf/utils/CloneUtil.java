/*
 * Deep-copies an object by round-tripping it through fastjson.
 */
package squirrel.wpcf.utils;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;

/**
 * 深度拷贝工具
 */
public class CloneUtil {

    /**
     * 经JSON序列化得到与原对象无关的拷贝
     */
    public static Object deepClone(Object obj) throws IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException {
        // Serializes the object to JSON and parses it back into its runtime class; a null argument
        // throws here.
        return JSON.parseObject(JSON.toJSONString(obj), obj.getClass());
    }
}
