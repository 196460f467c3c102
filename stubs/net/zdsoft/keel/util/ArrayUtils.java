package net.zdsoft.keel.util;

import java.util.Set;

/**
 * Stand-in for the maker's net.zdsoft.keel.util.ArrayUtils (not served): the member the project calls.
 */
public class ArrayUtils {

    public static String[] toArray(Set<String> set) {
        return set.toArray(new String[set.size()]);
    }
}
