package kd.taxc.tctsa.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Emptiness checks: null, "" and empty collections, maps and arrays are empty.
 */
public final class EmptyCheckUtils {

    private EmptyCheckUtils() {
    }

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
