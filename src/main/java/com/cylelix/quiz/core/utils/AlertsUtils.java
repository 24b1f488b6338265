/*
 * Shows a dialog with a title looked up from a localization key, the message exactly as given, and
 * a localized OK label. The info and error methods differ only in the title key they pass to the
 * shared builder.
 */
package com.cylelix.quiz.core.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.cylelix.quiz.core.localization.LocalizationManager;

/**
 * Modal alerts with one localized OK button. It creates itself on first use.
 */
public class AlertsUtils
{
    private static AlertsUtils sharedInstance;

    /**
     * The method is synchronized so that two threads calling at once cannot each create an
     * instance. After the first call, every call returns the same object.
     */
    public static synchronized AlertsUtils sharedInstance()
    {
        if (sharedInstance == null)
            sharedInstance = new AlertsUtils();
        return sharedInstance;
    }

    public void showAlertInfo(Context context, String message)
    {
        showAlert(context, "globals.info", message);
    }

    public void showAlertError(Context context, String message)
    {
        showAlert(context, "globals.error", message);
    }

    private void showAlert(Context context, String titleKey, String message)
    {
        new AlertDialog.Builder(context)
                .setTitle(LocalizationManager.sharedInstance().localizedString(titleKey))
                .setMessage(message)
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), null)
                .create()
                .show();
    }
}
