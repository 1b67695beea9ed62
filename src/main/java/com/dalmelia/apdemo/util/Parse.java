/*
 * Single shared helper that turns JSON values, possibly absent or JSONObject.NULL, into strings or
 * longs with fallbacks.
 */
package com.dalmelia.apdemo.util;

import org.json.JSONObject;

/**
 * Reads JSON values that may be missing or null.
 */
public class Parse {
    private static Parse instance;

    public static Parse getInstance() {
        if (instance == null) {
            instance = new Parse();
        }
        return instance;
    }

    public String isNull(Object value) {
        // Both Java null and JSONObject.NULL become an empty string.
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    public long parseLong(Object value) {
        try {
            // " 42 " gives 42 after trim; null, empty or "4.2" fail to parse and give 0.
            return Long.parseLong(isNull(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
