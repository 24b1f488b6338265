/*
 * Abstract base activity that keeps the installed version name, a resume count and the last resume
 * time in the preferences file named by QuizCoreApplication.PREFERENCES_FILE_NAME. It calls
 * subclass hooks on the first launch and after a version change. onCreate compares the stored and
 * installed versions only on a fresh creation, while onResume updates the count and the timestamp
 * on every resume.
 */
package com.cylelix.quiz.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Date;

public abstract class TOMMainActivity extends AppCompatActivity {

    // ----------------------------------------
    // region Attributes

    public static final String APPLICATION_VERSION_KEY = "com.cylelix.application.applicationVersion";
    public static final String LAUNCH_COUNT_KEY = "com.cylelix.application.launchCount";

    @SuppressWarnings("UnusedDeclaration")
    public static final String LAST_LAUNCH_DATE_KEY = "com.cylelix.application.lastLaunchDate";

    private String currentApplicationVersion;
    private int launchesCount;
    private Date lastLaunchDate;

    private int startsCount;

    @SuppressWarnings("unused")
    private TextView friendAddedTextView;

    // endregion

    // ----------------------------------------
    // region Lifecycle

    @Override
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Runs only on a fresh creation, not on recreation from saved state, so an upgrade is not
        // reported again after a rotation. A recreation reads back the version stored then.
        if (savedInstance == null) {
            checkPreferences();
        } else {
            currentApplicationVersion = getSharedPreferences(QuizCoreApplication.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getString(APPLICATION_VERSION_KEY, "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences defaultPreferences = getSharedPreferences(QuizCoreApplication.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // The count grows on every resume, not once per process: a stored 0 gives 1 and triggers
        // applicationFirstLaunch, while a stored 1 gives 2 and calls no hook.
        launchesCount = defaultPreferences.getInt(LAUNCH_COUNT_KEY, 0) + 1;
        if (launchesCount == 1) {
            applicationFirstLaunch();
        }
        // Read before the new time is written, so it holds the previous resume time; when none is
        // stored it is Date(0), the epoch.
        lastLaunchDate = new Date(defaultPreferences.getLong(LAST_LAUNCH_DATE_KEY, 0));

        final SharedPreferences.Editor preferencesEditor = defaultPreferences.edit();

        preferencesEditor.putInt(LAUNCH_COUNT_KEY, launchesCount);
        preferencesEditor.putLong(LAST_LAUNCH_DATE_KEY, new Date().getTime());
        preferencesEditor.commit();
    }

    // endregion

    // ----------------------------------------
    // region Preferences

    private void checkPreferences() {
        final SharedPreferences defaultPreferences = getSharedPreferences(QuizCoreApplication.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        currentApplicationVersion = "";
        // An empty value means no version has been stored yet.
        final String lastApplicationVersion = defaultPreferences.getString(APPLICATION_VERSION_KEY, "");
        try {
            final PackageManager packageManager = getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            currentApplicationVersion = packageInfo.versionName;
        }
        catch (final Exception e) {
            // If the package lookup fails, the version stays empty and that empty string is
            // stored.
            e.printStackTrace();
        }

        // An upgrade is reported only when a previous version exists and differs: "1.0" then "1.1"
        // calls applicationDidUpgrade("1.0", "1.1"), while a first install stores its version
        // without calling the hook.
        if (!lastApplicationVersion.equals(currentApplicationVersion)
            && lastApplicationVersion.length() != 0) {
            applicationDidUpgrade(lastApplicationVersion, currentApplicationVersion);
        }

        final SharedPreferences.Editor preferencesEditor = defaultPreferences.edit();
        // The stored version becomes the baseline that the next fresh creation compares against.
        preferencesEditor.putString(APPLICATION_VERSION_KEY, currentApplicationVersion);
        preferencesEditor.commit();
    }

    // endregion

    // ----------------------------------------
    // region Getters

    public boolean isFirstLaunch() {
        // False until onResume has run, because launchesCount starts at 0.
        return (launchesCount == 1);
    }

    public Date getLastLaunchDate() {
        return lastLaunchDate;
    }

    public int getLaunchesCount() {
        return launchesCount;
    }

    public String getCurrentApplicationVersion() {
        return currentApplicationVersion;
    }

    // endregion

    // ----------------------------------------
    // region Abstracts Methods

    protected abstract void applicationDidUpgrade(String previousVersion, String currentVersion);
    protected abstract void applicationFirstLaunch();

    // endregion

}
