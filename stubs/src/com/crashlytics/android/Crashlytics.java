/*
 * Stand-in for Crashlytics (crash reporting), which no registry here serves.
 * It keeps the keys and values it is given and sends nothing.
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final Map<String, Object> keys = new HashMap<>();

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static Object valueForKey(String key) {
        return keys.get(key);
    }
}
