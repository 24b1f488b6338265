/*
 * Application subclass that brings up the app's singletons in a fixed order when the process
 * starts, opens the database, optionally enables Crashlytics with build and user keys, and
 * registers fonts. It also offers static helpers that build server URLs from the scheme and hosts
 * held by ApplicationConfiguration. Those helpers rely on the configuration that onCreate
 * initialises first. onTerminate closes the database, sound and tracker singletons that were
 * opened during onCreate.
 */
package com.cylelix.quiz.core;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.cylelix.framework.utils.LogUtils;
import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.dataUpdate.UpdateManager;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.data.model.SQLObjectHelper;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.HelpManager;
import com.cylelix.quiz.core.utils.Sharer;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TextViewUtils;
import com.cylelix.quiz.core.utils.TypefaceManager;

import io.fabric.sdk.android.Fabric;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class QuizCoreApplication extends Application {

    // ----------------------------------------
    // region final static values

    public static final String PREFERENCES_FILE_NAME = "QuizPreferences";
    public static final String QUIZ_CONFIGURATION_FILE = "database/quiz_configuration.json";
    public static final String DATABASE_DIRECTORY = "database";

    // endregion

    // ----------------------------------------
    // region URL methods

    /**
     * Creates a url using #serverUserDataBaseURL().
     *
     * @param action action to add on base path
     *
     * @return a generated url
     */
    public static URL serverURL(final String action) {
        // Stays null when the formatted string is not a valid URL, so every builder here can
        // return null and callers must check for it.
        URL res = null;
        try {
            res = new URL(String.format("%s://%s/%s?token=%d",
                                        serverScheme(),
                                        serverUserDataBaseURL(),
                                        action,
                                        new Date().getTime()));
        }
        catch (final MalformedURLException ignored) {
        }
        return res;
    }

    /**
     * Creates a url using #serverUserDataBaseURL() and parameters.
     *
     * @param action action to add on base path
     * @param parameters string containing parameters
     * @return a generated url
     */
    public static URL serverURL(final String action, final String parameters) {
        URL res = null;
        try {
            // parameters is appended verbatim after an ampersand, with no encoding, so it must
            // already be a query fragment such as k=v&k2=v2.
            res = new URL(String.format("%s://%s/%s?token=%d&%s",
                                        serverScheme(),
                                        serverUserDataBaseURL(),
                                        action,
                                        new Date().getTime(),
                                        parameters));
        }
        catch (final MalformedURLException ignored) {
        }
        return res;
    }

    /**
     * Creates a url using #serverContentBaseURL().
     *
     * @param action action to add on base path
     * @return a generated url
     */
    public static URL serverContentURL(final String action) {
        URL res = null;
        try {
            // Same shape as serverURL, but built on the host that serverContentBaseURL returns.
            res = new URL(String.format("%s://%s/%s?token=%d",
                                        serverScheme(),
                                        serverContentBaseURL(),
                                        action,
                                        new Date().getTime()));
        }
        catch (final MalformedURLException ignored) {
        }
        return res;
    }

    /**
     * Creates a url using #serverContentBaseURL() and parameters.
     *
     * @param action action to add on base path
     * @param parameters string containing parameters
     * @return a generated url
     */
    public static URL serverContentURL(final String action, final String parameters) {
        URL res = null;
        try {
            res = new URL(String.format("%s://%s/%s?token=%d&%s",
                                        serverScheme(),
                                        serverContentBaseURL(),
                                        action,
                                        new Date().getTime(),
                                        parameters));
        }
        catch (final MalformedURLException ignored) {
        }
        return res;
    }

    /**
     * Creates a url using #serverUserDataBaseURL().
     *
     * @param action action to add on base path
     * @return a generated url
     */
    public static URL serverMediaURL(final String action) {
        URL res = null;
        try {
            // Media URLs carry no time token, so the same action yields the same URL for a given
            // configuration.
            res = new URL(String.format("%s://%s/%s",
                                        serverScheme(),
                                        serverUserDataBaseURL(),
                                        action));
        }
        catch (final MalformedURLException ignored) {
        }
        return res;
    }

    /**
     * Creates a url using #serverUserDataBaseURL() & parameters.
     *
     * @param action action to add on base path
     * @param parameters string containing parameters
     * @return a generated url
     */
    public static URL serverMediaURL(final String action, final String parameters) {
        URL res = null;
        try {
            res = new URL(String.format("%s://%s/%s?%s",
                                        serverScheme(),
                                        serverUserDataBaseURL(),
                                        action,
                                        parameters));
        }
        catch (final MalformedURLException ignored) {
        }
        return res;
    }

    // endregion

    // ----------------------------------------
    // region Server values

    public static final String serverUserDataBaseURL() {
        // Read from ApplicationConfiguration on each call and not cached here, so every URL
        // builder picks up the value current at that moment.
        return (ApplicationConfiguration.sharedInstance().serverUserData());
    }
    public static final String serverContentBaseURL() {
        return (ApplicationConfiguration.sharedInstance().serverContent());
    }

    public static final String serverScheme() {
        return ApplicationConfiguration.sharedInstance().serverScheme();
    }

    public static final String applicationID() {
        return ApplicationConfiguration.sharedInstance().serverApplicationID();
    }

    // endregion

    // ----------------------------------------
    // region Application Lifecycle

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    @Override
    public void onCreate() {
        final Context context = getApplicationContext();
        // Configuration is initialised first; the URL helpers above and the Crashlytics check
        // below both read it through sharedInstance.
        ApplicationConfiguration.initApplicationConfiguration(context);
        ConfigurationManager.initConfigurationManager(context);
        SoundManager.initSoundManager(context);
        GATracker.initGATracker(context);
        TypefaceManager.initTypefaceManager(context);
        TextViewUtils.initTextViewUtils(context);
        ServerConnection.initServerConnection(context);
        Sharer.initSharer(context);
        ImageLoader.initImageLoader(context, false);
        HelpManager.initHelpManager(context);
        LocalizationManager.initLocalizationManager(context);
        AssetsManager.initAssetsManager(context);
        UpdateManager.initDataUpdater(context);
        // Logging is switched on only in debug builds; with the generated BuildConfig.DEBUG false,
        // LogUtils stays silent.
        LogUtils.configure(getString(R.string.app_name), BuildConfig.DEBUG);

        try {
            QuizDatabaseManager.initDatabase(getApplicationContext());
            // The handle comes from the manager that initDatabase has just set up, so these two
            // steps stay in this order.
            SQLObjectHelper.setDatabase(QuizDatabaseManager.sharedInstance().getDataBase());
        }
        catch (final Exception e) {
            e.printStackTrace();
            // Any failure during database setup is printed and rethrown as an Error, which ends
            // application start-up rather than letting it continue without storage.
            throw new Error("Unable to create database");
        }

        if (ApplicationConfiguration.sharedInstance().crashlyticsEnabled()) {
            Fabric.with(this, new Crashlytics());

            // Keys are attached once, at start-up: the build code, the PlatformDescription
            // constants and the current training data version.
            Crashlytics.setString("Build version", String.valueOf(BuildConfig.VERSION_CODE));
            Crashlytics.setString("TOM Release name", PlatformDescription.TOM_RELEASE_NAME);
            Crashlytics.setString("TOM Webservices version", PlatformDescription.TOM_WEBSERVICES_VERSION);
            Crashlytics.setString("TOM Platform version", String.valueOf(PlatformDescription.TOM_PLATFORM_VERSION));
            Crashlytics.setInt("Data version", Training.currentTraining().getVersion());

            // Each ID is attached only when non-null, so reports for a user without one simply
            // lack that key.
            if (User.currentUser().getUid() != null) {
                Crashlytics.setString("User ID", User.currentUser().getUid());
            }

            if (User.currentUser().getLearner().getUid() != null) {
                Crashlytics.setString("Learner ID", User.currentUser().getLearner().getUid());
            }
        }

        // Each font asset path is registered under a string key, using the manager that
        // initTypefaceManager created above.
        TypefaceManager.sharedInstance().registerTypeface("FUTURA_BOLD", "fonts/FuturaStd-Bold.otf");
        TypefaceManager.sharedInstance().registerTypeface("FUTURA_HEAVY", "fonts/FuturaStd-Heavy.otf");
        TypefaceManager.sharedInstance().registerTypeface("FUTURA_STD", "fonts/FuturaStd-Medium.otf");

        // Runs after the database and server setup above; super.onCreate is called only once all
        // of this has finished.
        UpdateManager.sharedInstance().completeFailedTrainingUpdates();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // Closes the database, sound and tracker singletons after the framework's own teardown;
        // Android does not call onTerminate on production devices, so this is not a guaranteed
        // release path.
        super.onTerminate();
        QuizDatabaseManager.sharedInstance().close();
        SoundManager.sharedInstance().close();
        GATracker.sharedInstance().close();
    }

    // endregion

}
