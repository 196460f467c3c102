package net.zdsoft.keel.util;

import java.util.UUID;

/**
 * Stand-in for the maker's net.zdsoft.keel.util.UUIDUtils (not served): a new 32-character id.
 */
public class UUIDUtils {

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
