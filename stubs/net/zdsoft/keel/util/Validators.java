package net.zdsoft.keel.util;

import java.util.Collection;

/**
 * Stand-in for the maker's net.zdsoft.keel.util.Validators (not served): the members the project calls.
 */
public class Validators {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
