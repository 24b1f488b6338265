package com.cylelix.quiz.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class IntentChecker
{
    public static boolean isIntentAvailable(Context context, Intent intent)
    {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Starts the intent when an activity handles it, and tells whether it was started.
     */
    public static boolean startIntentIfAvailable(Activity activity, Intent intent)
    {
        if (!isIntentAvailable(activity, intent))
            return false;
        activity.startActivity(intent);
        return true;
    }
}
