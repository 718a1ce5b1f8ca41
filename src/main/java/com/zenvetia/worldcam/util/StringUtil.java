package com.zenvetia.worldcam.util;

public class StringUtil {
    /** True for a non-null, non-empty string. */
    public static boolean isValid(String value) {
        return value != null && !value.isEmpty();
    }
}
