/*
 * Stand-in for the push service SDK's settings helper (Pushwoosh), which no registry here serves:
 * the application code from the manifest's PW_APPID meta-data and the stored user id.
 */
package com.pushwoosh.internal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class h {

    static final String PREFERENCES = "com.pushwoosh.pushnotifications";

    public static String e(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString("PW_APPID") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String j(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("userId", null);
    }
}
