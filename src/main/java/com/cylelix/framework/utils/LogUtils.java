/*
 * Wraps android.util.Log so that messages reach the console only after configure has switched
 * logging on. It also adds helpers that dump a database cursor, an intent's extras, device and
 * application properties, and a fragment back stack. Each level method either takes an explicit
 * tag or falls back to the configured application name, and then to a fixed default. The dump
 * helpers log through the single-argument overloads, so they print under that shared tag and print
 * nothing while logging is disabled.
 */
package com.cylelix.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.cylelix.framework.platform.PlatformUtils;

import java.util.Locale;

public class LogUtils {

    // ----------------------------------------
    // region Configuration

    private static String APPLICATION_NAME = null;
    private static String DEFAULT_APPLICATION_NAME = "TOMApplication";
    /**
     * Starts false, so every method stays silent until configure is called with true;
     * QuizCoreApplication passes BuildConfig.DEBUG here.
     */
    private static boolean IS_ENABLED = false;

    public static void configure(final String applicationName, final boolean isEnabled) {
        // A null name is allowed: the tag-less methods then log under DEFAULT_APPLICATION_NAME.
        APPLICATION_NAME = applicationName;
        IS_ENABLED = isEnabled;
    }

    // endregion

    // ----------------------------------------
    // region Classic console log

    public static void d(final String fromFile, final String str) {
        // Null messages are dropped rather than passed to Log, and every level method below
        // applies the same check.
        if (IS_ENABLED && str != null) {
            Log.d(fromFile, str);
        }
    }

    public static void d(final String str) {
        if (IS_ENABLED && str != null) {
            Log.d((APPLICATION_NAME != null ? APPLICATION_NAME : DEFAULT_APPLICATION_NAME), str);
        }
    }

    public static void e(final String fromFile, final String str) {
        if (IS_ENABLED && str != null) {
            Log.e(fromFile, str);
        }
    }

    public static void e(final String str) {
        if (IS_ENABLED && str != null) {
            Log.e((APPLICATION_NAME != null ? APPLICATION_NAME : DEFAULT_APPLICATION_NAME), str);
        }
    }

    public static void w(final String fromFile, final String str) {
        if (IS_ENABLED && str != null) {
            Log.w(fromFile, str);
        }
    }

    public static void w(final String str) {
        if (IS_ENABLED && str != null) {
            Log.w((APPLICATION_NAME != null ? APPLICATION_NAME : DEFAULT_APPLICATION_NAME), str);
        }
    }

    public static void i(final String fromFile, final String str) {
        if (IS_ENABLED && str != null) {
            Log.i(fromFile, str);
        }
    }

    public static void i(final String str) {
        if (IS_ENABLED && str != null) {
            Log.i((APPLICATION_NAME != null ? APPLICATION_NAME : DEFAULT_APPLICATION_NAME), str);
        }
    }

    public static void v(final String fromFile, final String str) {
        if (IS_ENABLED && str != null) {
            Log.v(fromFile, str);
        }
    }

    public static void v(final String str) {
        if (IS_ENABLED && str != null) {
            Log.v((APPLICATION_NAME != null ? APPLICATION_NAME : DEFAULT_APPLICATION_NAME), str);
        }
    }

    // endregion

    // ----------------------------------------
    // region Cursor debug

    public static void logCursorRow(final Cursor c) {
        // Reads every column as a string at the cursor's current position without moving it, so
        // the caller chooses the row.
        d("Row " + c.getPosition() + ":");
        for (final String s : c.getColumnNames()) {
            d("--> " + s + ":" + c.getString(c.getColumnIndex(s)));
        }
    }

    public static void logFullCursor(final Cursor c) {
        // moveToFirst returns false on an empty cursor, so nothing is logged; after the loop the
        // cursor is left past its last row, and callers must reposition it before reading again.
        if (c != null && c.moveToFirst()) { // Don't forget to move to the first element !
            do {
                logCursorRow(c);
            } while (c.moveToNext());
        }
    }

    // endregion

    // ----------------------------------------
    // region Intent debug

    public static void logIntent(final Intent intent) {
        d("Intent: " + intent.toString());
        final Bundle b = intent.getExtras();
        if (b != null) {
            for (final String key : b.keySet()) {
                // Each extra is printed through its string form, one line per key.
                d("--> " + key + ":" + b.get(key));
            }
        }
    }

    public static void logIntent(final String fromFile, final Intent intent) {
        d(fromFile, "Intent: " + intent.toString());
        final Bundle b = intent.getExtras();
        if (b != null) {
            for (final String key : b.keySet()) {
                d(fromFile, "--> " + key + ":" + b.get(key));
            }
        }
    }

    // endregion

    // ----------------------------------------
    // region Platform debug

    public static void logPlatformProperties(final Context context) {
        d("Platform properties:");
        d("--> UDID: " + PlatformUtils.getAndroidUdid(context));
        // Besides logging, this call stores a generated identifier in preferences the first time
        // it runs, as PlatformUtils shows.
        d("--> UDID generated: " + PlatformUtils.getAndroidUdidGenerated(context));
        d("--> Android version: " + PlatformUtils.getAndroidVersionName());
        d("--> Application version: " + PlatformUtils.getApplicationVersion(context));
        d("--> Manufacturer: " + PlatformUtils.getManufacturer());
        d("--> Phone model: " + PlatformUtils.getPhoneModel());
        d("--> User agent: " + PlatformUtils.getUserAgent(context));
        d("--> Locale: " + PlatformUtils.getLocale());
    }

    // endregion

    // ----------------------------------------
    // region Fragments debug

    public static void logFragmentListFromBackStack(final FragmentManager fragmentManager) {
        final int backStackSize = fragmentManager.getBackStackEntryCount();
        d("Back stack");
        for (int i = 0; i < backStackSize; i++) {
            final FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
            // With entries named a and b this prints "-- 0 - a" and then "-- 1 - b", in index
            // order.
            d(String.format(Locale.getDefault(), "-- %1$d - %2$s", i, backStackEntry.getName()));
        }
    }

    // endregion
}
