package net.zdsoft.framework.utils;

/**
 * Stand-in for the maker's net.zdsoft.framework.utils.Validators (not served): the members the project calls.
 */
public class Validators {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
