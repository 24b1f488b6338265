/*
 * A static flag marks a language change as in progress, from the first line of
 * updateDataBaseLocalization until onPostExecute. Callers read the flag through
 * isUpdatingLanguage. The save runs in doInBackground and the reload in onPostExecute, so the
 * screens are only told to refresh after the language is stored.
 */
package com.cylelix.quiz.core.localization;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.utils.AlertsUtils;

/**
 * Switches the training's language: saves it off the UI thread behind a progress dialog, then
 * reloads the localizables, which tells the screens to re-read their texts. MainActivity holds
 * data updates back while this runs.
 */
public class LocalizationDatabaseUpdate
{
    /**
     * Shared by all callers, not per activity.
     */
    private static boolean updatingLanguage;

    public static boolean isUpdatingLanguage()
    {
        return updatingLanguage;
    }

    public static void updateDataBaseLocalization(final Activity activity, final String languageCode)
    {
        updatingLanguage = true;
        // Indeterminate (true) and not cancelable (false), so the user cannot dismiss it while the
        // save runs.
        final ProgressDialog progressDialog = ProgressDialog.show(activity,
                LocalizationManager.sharedInstance().localizedString("globals.info"),
                LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);

        new AsyncTask<Void, Void, Training>()
        {
            @Override
            protected Training doInBackground(Void... params)
            {
                // Any exception, including one from a missing current training, ends with null,
                // which onPostExecute turns into an error alert.
                try
                {
                    Training training = Training.currentTraining();
                    training.setCurrentLanguageCode(languageCode);
                    training.save();
                    return training;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Training training)
            {
                // The localizables are reloaded only after a successful save; the flag is cleared
                // and the dialog dismissed in both cases.
                if (training != null)
                    LocalizationManager.sharedInstance().reloadLocalizablesForTraining(training);
                updatingLanguage = false;
                progressDialog.dismiss();
                if (training == null)
                    AlertsUtils.sharedInstance().showAlertError(activity, LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
            }
        }.execute();
    }
}
