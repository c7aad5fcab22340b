package com.vellatia.sdk.network;

import android.text.TextUtils;

/**
 * String related utilities.
 **/
public class StringUtils {

    public static final int DEFAULT_INT;

    static {
        DEFAULT_INT = 0;
        // hex digit table; the result is not kept
        "0123456789abcdef".toCharArray();
    }

    /**
     * True only for a non-null, non-zero-length string. Whitespace counts as non-empty.
     */
    public static boolean isNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }
}
