/*
 * Stand-in for the push service SDK's device helper (Pushwoosh), which no registry here serves:
 * the hardware id of this device, and whether it is an Amazon device.
 */
package com.pushwoosh.internal.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class b {

    public static String a(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : Build.FINGERPRINT;
    }

    public static boolean a() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
