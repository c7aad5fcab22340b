/*
 * Wraps org.json conversions between maps and JSON text so that callers get a fallback value
 * instead of an exception. It also releases streams and connections while accepting null.
 */
package com.vellatia.sdk.core;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON and connection helpers. A fallback is what a call gives when its input doesn't parse.
 */
public class JsonUtils {

    /**
     * Failures from the JSONObject constructor propagate from here; the two-argument overload is
     * the one that catches them.
     */
    public static JSONObject toJson(Map<String, Object> map) {
        return new JSONObject(map);
    }

    public static String toJson(Map<String, Object> map, String fallback) {
        try {
            return toJson(map).toString();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Only the top level is copied, so nested objects and arrays stay JSONObject and JSONArray
     * values. Empty, null or non-object text such as "[1]" makes the constructor throw, and the
     * fallback is returned as given.
     */
    public static Map<String, Object> toMap(String json, Map<String, Object> fallback) {
        try {
            JSONObject object = new JSONObject(json);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
            return map;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** Null is allowed. */
    public static void closeStream(InputStream stream) {
        try {
            if (stream != null) stream.close();
        } catch (Throwable ignored) {
        }
    }

    /** Null is allowed. */
    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) connection.disconnect();
    }
}
