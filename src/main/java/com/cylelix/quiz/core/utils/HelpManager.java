/*
 * Shows a help message in an info alert the first time a screen asks for it, keyed by the screen's
 * class name in the app's private preferences. Both public entry points reduce to that name plus
 * an activity. initHelpManager must run first, or sharedInstance gives null.
 */
package com.cylelix.quiz.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.cylelix.quiz.core.QuizCoreApplication;

/**
 * Shows a screen's help text once: the screens that ask for it are remembered in the preferences.
 */
public class HelpManager
{
    private static final String HELP_SHOWN_KEY_PREFIX = "helpShown.";

    private static HelpManager sharedInstance;
    private Context context;

    public static void initHelpManager(Context context)
    {
        sharedInstance = new HelpManager(context);
    }

    public static HelpManager sharedInstance()
    {
        return sharedInstance;
    }

    private HelpManager(Context context)
    {
        this.context = context;
    }

    public void showHelp(Activity activity, String message)
    {
        showHelp(activity, activity.getClass().getName(), message);
    }

    public void showHelp(Fragment fragment, String message)
    {
        // A fragment not attached to an activity shows nothing and stays unmarked, so its help can
        // still appear later.
        if (fragment.getActivity() != null)
            showHelp(fragment.getActivity(), fragment.getClass().getName(), message);
    }

    private void showHelp(Activity activity, String screen, String message)
    {
        SharedPreferences preferences = context.getSharedPreferences(QuizCoreApplication.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String key = HELP_SHOWN_KEY_PREFIX + screen;
        if (!preferences.getBoolean(key, false))
        {
            // The flag is saved before the alert is shown, so the help counts as seen even if it
            // is dismissed at once. apply writes it in the background.
            preferences.edit().putBoolean(key, true).apply();
            AlertsUtils.sharedInstance().showAlertInfo(activity, message);
        }
    }
}
