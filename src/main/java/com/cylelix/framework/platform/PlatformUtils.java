package com.cylelix.framework.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Date;
import java.util.Locale;

public class PlatformUtils {

    // ----------------------------------------
    // region UDID

    /**
     * Returns temporary UDID string using android_id property
     *
     * @param context in which we work
     * @return unique string of user's device
     */
    public static String getAndroidUdid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can come back null; the literal "emulator" is returned instead, so this never
        // returns null.
        return (androidId != null ? androidId : "emulator");
    }

    /**
     * Returns temporary UDID string using android_id property and timestamp
     * and store it in preferences if needed
     *
     * @param context in which we work
     * @return unique string of user's device
     */
    private static final String ANDROID_SYSTEM_PREFERENCE = "android_system";
    private static final String GENERATED_UDID = "generated_udid";

    /**
     * Built once and kept in the private "android_system" preferences; later calls return the
     * stored value even if ANDROID_ID changes.
     */
    public static String getAndroidUdidGenerated(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(ANDROID_SYSTEM_PREFERENCE, Context.MODE_PRIVATE);
        String udid = sharedPreferences.getString(GENERATED_UDID, null);

        if (udid == null) {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            udid = (udid != null ? udid : "emulator");
            Date dt = new Date();
            // The time in milliseconds is appended with no separator, e.g. ANDROID_ID "abc" at
            // 1000 ms gives "abc1000".
            udid += dt.getTime();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(GENERATED_UDID, udid);
            // commit writes before returning, so the next call reads this value instead of
            // building a new one.
            editor.commit();
        }

        return (udid);
    }

    // endregion

    // ----------------------------------------
    // region Storage

    /**
     * @return true is SDCard is availale as readable
     */
    public static boolean hasAvailableSDCard() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as available here; hasWritableSDCard accepts only
        // MEDIA_MOUNTED.
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY
                .equals(state));

    }

    /**
     * @return true is SDCard is writable
     */
    public static boolean hasWritableSDCard() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    // endregion

    // ----------------------------------------
    // region System


    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * @return the android version as an int
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * For example, Android 2.2 returns "Android 2.2"
     *
     * @return the android version name
     */
    public static String getAndroidVersionName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    // endregion

    // ----------------------------------------
    // region Application

    /**
     * @param context in which we work
     * @return the Application version as string
     */
    public static String getApplicationVersion(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException exception) {
        }
        // A missing package gives "undefined" instead of an exception.
        return (packageInfo != null ? packageInfo.versionName : "undefined");
    }

    /**
     * @param context in which we work
     * @return the Application version as int
     */
    public static int getApplicationVersionCode(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException exception) {
        }
        // A missing package gives 0.
        return (packageInfo != null ? packageInfo.versionCode : 0);
    }

    /**
     * Returns the package name of the application.
     *
     * @param context in which we work
     * @return the android package name of the application
     */
    public static String getApplicationPackageName(Context context) {
        return context.getPackageName();
    }

    // endregion

    // ----------------------------------------
    // region Device

    /**
     * Returns the model device
     *
     * @return String with the model device
     */
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Returns the manufacturer of the device
     *
     * @return String with the manufacturer of the device
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    // endregion

    // ----------------------------------------
    // region User Agent

    /**
     * @param context in which we work
     * @return user Agent
     */
    public static String getUserAgent(Context context) {
        String userAgent = "Android API level " + Build.VERSION.SDK_INT;

        Resources appR = context.getResources();
        // Needs a string resource named app_name in this package; getIdentifier returns 0
        // otherwise and getText then throws Resources.NotFoundException.
        String appName = (String) appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
        }
        if (pi != null) {
            // Example: API 23, app_name "Quiz", version "1.1" gives "Android API level 23 ; Quiz
            // 1.1". Without package info only the API level part is returned.
            userAgent += " ; " + appName + " " + pi.versionName;
        }

        return (userAgent);
    }

    // endregion

    // ----------------------------------------
    // region First Launch

    private static final String FIRST_LAUNCH_KEY = "first_launch";

    /**
     * @param context in which we work
     * @return true if this is the first or second launch
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True while the stored count is 0 or 1, i.e. before registerLaunch is called and after
        // its first call. This counter is separate from the one in TOMMainActivity.
        return (prefs.getInt(FIRST_LAUNCH_KEY, 0) <= 1);
    }

    /**
     * @param context in which we work
     */
    public static void registerLaunch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int numberOfLaunch = prefs.getInt(FIRST_LAUNCH_KEY, 0);

        // Each call adds one; a missing key counts from 0.
        prefs.edit().putInt(FIRST_LAUNCH_KEY, numberOfLaunch + 1).commit();
    }

    // endregion
}
