/*
 * Hosts the app's single fragment container and reacts to app-wide EventBus events. Navigation
 * events push, pop or unwind fragments, and update events apply downloaded training data or
 * explain why an update failed. User-profile and intent events open dialogs for renaming, choosing
 * a language, sharing and rating. Events that arrive while the activity is not running are held in
 * two fields and replayed in onResume, and update events are further deferred until the back stack
 * is back at the main menu. Each resume re-registers the push receivers, refreshes server data,
 * checks access and removes the splash screen, which starts the update process unless the login
 * screen must be shown first. Push messages from the launch intent, new intents or the broadcast
 * receiver end up as an info alert unless a quiz is on screen.
 */
package com.cylelix.quiz.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;
import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.data.ImageLoader;
import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.dataUpdate.UpdateManager;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.LoginServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.QuizConfigurationServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.RankingServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.SessionDataServerConnection;
import com.cylelix.quiz.core.data.serverConnection.connections.UserProfileServerConnection;
import com.cylelix.quiz.core.duel.home.DuelQuizHomeFragment;
import com.cylelix.quiz.core.events.IntentEvent;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.events.UpdateEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.localization.LocalizationDatabaseUpdate;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.login.LoginActivity;
import com.cylelix.quiz.core.menu.MainMenuFragment;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.quiz.duel.QuizDuelFragment;
import com.cylelix.quiz.core.result.QuizResultFragment;
import com.cylelix.quiz.core.statistics.StatisticsFragment;
import com.cylelix.quiz.core.utils.AlertsUtils;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.HelpManager;
import com.cylelix.quiz.core.utils.OnOneClickListener;
import com.cylelix.quiz.core.utils.Sharer;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends TOMMainActivity {

    /**
     * Saved-state key whose true value marks a recreated activity, so onResume skips the splash
     * delay.
     */
    private static final String APPLICATION_STARTED = "applicationStarted";

    /**
     * Back stack name given to the main menu entry in onCreate; popping to it with flag 0 keeps
     * the main menu and removes everything above it.
     */
    private static final String MAIN_MENU_BACKSTACK_CODE = "mainMenu";

    /**
     * Preference keys for one-time prompts, stored in the app preferences file so each prompt is
     * shown once per installation's data.
     */
    private static final String USER_NOTIFIED_DOWNLOAD_MANAGED_DISABLED_KEY = "userNotifiedDownloadManagerDisabled";
    private static final String DID_ASK_USER_TO_SAVE_SCORE_KEY = "didAskUserToSaveScore";

    /**
     * Placeholder filled with event.getMissingSpace() in the not-enough-space message.
     */
    private static final String FREE_SPACE_SIZE_KEY = "FREE_SPACE_SIZE";
    /**
     * JSON field read from push payloads for the text shown to the user.
     */
    private static final String PUSH_MESSAGE_KEY = "title";

    /**
     * Non-null only while an update started from processAvailableUpdate is being applied; the
     * completed and failed handlers dismiss and clear it, and its presence tells the failure
     * handler that the user saw the update begin.
     */
    private ProgressDialog updateProgressDialog;
    /**
     * False on a fresh launch, so onResume delays the splash removal once; afterwards, and after
     * recreation, the splash is removed immediately.
     */
    private boolean splashscreenDisplayed;

    /**
     * Footer layouts returned by the configuration's footer type; onCreate only changes the layout
     * for ExtendedPartnerLogo.
     */
    public enum BannerType {
        Default,
        ExtendedPartnerLogo
    }

    /**
     * Latest non-update event received while not running; only one is kept, so a newer event
     * overwrites an older one before onResume replays it.
     */
    private Object lastReceivedEvent;
    /**
     * Pending update event, kept either because the activity was not running or because the user
     * was away from the main menu; it is consumed by onResume or by a Pop navigation.
     */
    private UpdateEvent lastReceivedUpdateEvent;

    /**
     * Set true in onResume and false in onStop; onEventMainThread defers events while it is false.
     */
    private boolean running;

    /**
     * Held so that onDestroy can release it; each onStart replaces it when licensing is enabled.
     */
    private LicenseChecker licenceChecker;

    /**
     * Handles push registration broadcasts: it checks the intent for a push message and, when a
     * user id exists, stores the new token on the user and sends it to the server.
     */
    BroadcastReceiver mBroadcastReceiver = new BaseRegistrationReceiver() {
        @Override
        public void onRegisterActionReceive(Context context, Intent intent) {
            checkMessage(intent);
            // Users without an id do not get the token sent here; refreshData sends it on a resume
            // once login is complete.
            if (User.currentUser().getUid() != null) {
                String pushToken = PushManager.getPushToken(context);
                User.currentUser().setPushToken(pushToken);
                LoginServerConnection.sendPushTokenToServer(pushToken);
            }
        }
    };

    /**
     * Handles incoming push broadcasts by reading the JSON string extra and showing its title; a
     * missing extra or malformed JSON ends in the catch, and nothing is shown.
     */
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
        @Override
        protected void onMessageReceive(Intent intent) {
            String message = intent.getExtras().getString("pw_data_json_string");
            try {
                JSONObject jsonData = new JSONObject(message);
                String title = jsonData.getString(PUSH_MESSAGE_KEY);
                showMessage(title);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    // Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears ImageLoader's cache before any fragment is added, on every creation including
        // recreation.
        ImageLoader.sharedInstance().flushCache();

        setContentView(R.layout.activity_main);

        // checking if it is an activity creation for the first time (ignoring case of the orientation change)
        if (savedInstanceState == null) {
            // add the initial fragment on top of the backstack
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_main_fragment_container_view, MainMenuFragment.newInstance())
                    .addToBackStack(MAIN_MENU_BACKSTACK_CODE).commit();
        }

        // Localized strings for the current training are loaded before the fragments and dialogs
        // below read them.
        LocalizationManager.sharedInstance().loadLocalizablesDataForTraining(Training.currentTraining());

        // Registration lets onEventMainThread receive posted events until onDestroy unregisters;
        // while paused, events are held back by the running flag rather than by unregistering.
        EventBus.getDefault().register(this); // eventbus registration

        // facebook button
        if ((Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("askToLikeFacebookPageQuizCount") > 0) {
            // The like button only gets a click handler when the configured quiz count is
            // positive; the same check gates its visibility updates in the Push and Pop cases.
            this.findViewById(R.id.activity_main_like_button).setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View view) {
                    openFacebookLikePage();
                }
            });
        }

        // The beta caption and the partner logo exclude each other: one of the two views is hidden
        // depending on the flag.
        if ((Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("displayBetaCaption")) {
            this.findViewById(R.id.activity_main_partnerLogo_imageView).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.activity_main_betaCaption_textView).setVisibility(View.GONE);

            // set footer logo type depending on the configuration
            switch (ConfigurationManager.sharedInstance().footerTypeForKey("logo.type")) {
                case ExtendedPartnerLogo:
                    // partner logo takes the whole width
                    this.findViewById(R.id.activity_main_cyleLixLogo_imageView).setVisibility(View.GONE);
                    // Widening the partner logo to MATCH_PARENT with no left margin lets it fill
                    // the space freed by hiding the other logo.
                    ImageView partnerLogo = (ImageView) findViewById(R.id.activity_main_partnerLogo_imageView);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) partnerLogo.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    params.leftMargin = 0;
                    partnerLogo.setLayoutParams(params);
                    break;
                case Default:
                default:
                    break;
            }
        }

        // Reset once per creation, while refreshData resets the upload status on every resume.
        Session.resetSessionDataUploadableStatus();

        PushManager pushManager = PushManager.getInstance(this);

        //Start push manager
        try {
            // A failing startup is only logged, so registration and message parsing below still
            // run.
            pushManager.onStartup(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Register for push!
        pushManager.registerForPushNotifications();

        //Parse incoming push notification
        checkMessage(getIntent());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The licence check runs on every start whenever licensing is enabled in the application
        // configuration.
        checkLicence();
    }


    /**
     * Launches the login process when login authentication is enabled and the user is not logged in.
     */
    private boolean loginRequired() {
        // Returns true when the login screen was launched, so removeSplashscreen skips the update
        // start and keeps the splash visible.
        if ((Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("enableLoginAuthentication")
                && !User.currentUser().isLoginComplete()) {

            Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
            // onActivityResult matches this request code for a cancelled login.
            this.startActivityForResult(intent, LoginActivity.USER_SHOULD_LOGIN_REQUEST_CODE); // we launch the login process
            return true;
        }
        return false;
    }

    private void checkLicence() {
        if (ApplicationConfiguration.sharedInstance().licensingEnabled()) {
            // The salt, package name and device id are given to the policy's stored-data encoder,
            // and the configured public key is what the checker verifies server responses with.
            String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            licenceChecker = new LicenseChecker(
                    this, new ServerManagedPolicy(this,
                    new AESObfuscator(ApplicationConfiguration.sharedInstance().licensingSalt(), this.getPackageName(), deviceId)),
                    ApplicationConfiguration.sharedInstance().licensingPublicKey()
            );

            // Callbacks may arrive off the main thread, so each one posts to the UI thread and
            // returns early when the activity is finishing.
            licenceChecker.checkAccess(new LicenseCheckerCallback() {
                @Override
                public void allow(int reason) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                // Don't update UI if Activity is finishing.
                                return;
                            }
                            // Should allow user access.
                        }
                    });
                }

                @Override
                public void dontAllow(final int reason) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A RETRY reason means no definite answer was obtained; it is not
                            // treated as a denial, so no dialog appears.
                            if (isFinishing() || reason == Policy.RETRY) {
                                // Don't update UI if Activity is finishing or if a retry is expected.
                                return;
                            }
                            // The user is not licensed: inform him and redirect him to the store.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            alertDialogBuilder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                                    .setMessage(LocalizationManager.sharedInstance().localizedString("MainActivity.licenceNotFound.message"))
                                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The store app is tried first; if no activity handles
                                            // the market scheme, the web store page is opened
                                            // instead.
                                            String appPackageName = getPackageName();
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    }).create().show();
                        }
                    });
                }

                @Override
                public void applicationError(int errorCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                // Don't update UI if Activity is finishing.
                                return;
                            }
                            // The license checker library was set up or called incorrectly.

                        }
                    });
                }
            });
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any restored state carries true, so a recreated activity removes the splash immediately
        // in onResume.
        splashscreenDisplayed = savedInstanceState.getBoolean(APPLICATION_STARTED, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(APPLICATION_STARTED, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered at every resume, as they are unregistered at every pause.
        registerReceivers();

        // Checking demo date (if needed).
        if (ApplicationConfiguration.sharedInstance().dlcEnabled()) {
            // checkDLC hides the main layout and closes the activity once the configured date has
            // passed.
            checkDLC();
        }

        // Server data is refreshed on every resume, not only on creation.
        refreshData();

        // Set before the replays below so that onEventMainThread handles the replayed event
        // instead of storing it again.
        running = true;

        // Check for ask to rate application.
        checkAskToRateApplication();

        // Access is checked with the server again on each resume; a 401 logs the user out.
        checkApplicationAccess();

        // we check if we received an event to display during the pause
        if (lastReceivedEvent != null) {
            // Replayed through the same dispatcher, so it reaches whichever handler matches its
            // type.
            onEventMainThread(lastReceivedEvent);
            lastReceivedEvent = null;
        }

        // we check if we received an update event to process during the pause
        if (lastReceivedUpdateEvent != null) {
            // Cleared first: handling may store it again for later.
            UpdateEvent updateEvent = lastReceivedUpdateEvent;
            lastReceivedUpdateEvent = null;
            // If the user is away from the main menu, processAvailableUpdate stores the event
            // again, and it waits for a Pop.
            handleUpdateEvent(updateEvent);
        }

        // If user has already seen the Splashscreen, remove it. If needed after the specified seconds or quickly.
        if (splashscreenDisplayed) {
            Log.d(this.getClass().getSimpleName(), "splashscreenDisplayed, removing Splashscreen");
            removeSplashscreen();
        } else {
            // Marked before the delay elapses, so a quick pause and resume does not start a second
            // timer.
            splashscreenDisplayed = true;
            // remove the splashscreen after a certain time
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    // One task per timer: its thread ends with it.
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(this.getClass().getSimpleName(), "Delayed removing Splashscreen");
                            removeSplashscreen();
                        }
                    });
                }
            };
            // The configured duration is parsed from its string form and used as milliseconds, the
            // unit of Timer.schedule; a non-numeric value throws NumberFormatException here.
            timer.schedule(task, Integer.parseInt(ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("android.splashScreenDuration").toString()));

        }
    }


    private void removeSplashscreen() {
        // While login is needed nothing below runs: the splash stays visible and no update starts
        // until a later resume finds login complete.
        if (!loginRequired()) {
            // The update process starts only here, so its UpdateEvents, delivered through the
            // EventBus, follow the splash removal.
            UpdateManager.sharedInstance().startUpdateProcessForTraining(Training.currentTraining());
            QuizConfigurationServerConnection.refreshQuizConfiguration();
            // Hides the splash image, redraws the root layout and swaps in the main background
            // before showing the help text.
            findViewById(R.id.activity_main_splashscreen_image).setVisibility(View.GONE);
            findViewById(R.id.root_layout).invalidate();
            ((ImageView) findViewById(R.id.activity_main_background_image)).setImageResource(R.drawable.main_background);
            HelpManager.sharedInstance().showHelp(this, LocalizationManager.sharedInstance().localizedString("MainActivity.help.message"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistered here rather than in onPause, so events arriving during a pause still reach
        // onEventMainThread and are stored for onResume.
        EventBus.getDefault().unregister(this);

        if (licenceChecker != null) {
            // Releases the licence checker's service connection.
            licenceChecker.onDestroy();
        }

        licenceChecker = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until the next onResume, incoming events are stored instead of handled.
        running = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers are dropped on each pause and registered again in onResume, so push broadcasts
        // sent while paused are not received here.
        unregisterReceivers();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the activity's own, so resetIntentValues clears the extra from
        // it rather than from the previous intent.
        setIntent(intent);

        checkMessage(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login activity is started from loginRequired and logOutUser, so leaving the login
        // screen without completing it closes the main activity too.
        if (requestCode == LoginActivity.USER_SHOULD_LOGIN_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    private void askForFinish() {
        new AlertDialog.Builder(this)
                .setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                .setMessage(LocalizationManager.sharedInstance().localizedString("MainActivity.exit.application.message"))
                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both calls run: the activity closes and the whole process ends, dropping
                        // any in-memory singletons.
                        finish();
                        System.exit(0);
                    }
                })
                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), null)
                .show();
    }

    // Event

    public void onEventMainThread(Object event) {
        // Posted events of any type come here; while not running, update events and other events
        // go to separate slots, each holding only the latest.
        if (!running) { // activity is in pause state
            // the event will be displayed during the resume
            if (event instanceof UpdateEvent) {
                lastReceivedUpdateEvent = (UpdateEvent) event;
            } else {
                lastReceivedEvent = event;
            }
        } else {
            // Separate if checks rather than else-if: an event object matching several types
            // reaches each matching handler.
            if (event instanceof UpdateEvent) {
                handleUpdateEvent((UpdateEvent) event);
            }
            if (event instanceof NavigationEvent) {
                handleNavigationEvent((NavigationEvent) event);
            }
            if (event instanceof UserProfileEvent) {
                handleUserProfileEvent((UserProfileEvent) event);
            }
            if (event instanceof IntentEvent) {
                handleIntentEvent((IntentEvent) event);
            }
        }
    }

    private void handleUpdateEvent(UpdateEvent event) {
        switch (event.getEventType()) {
            case UpdateAvailable:
                processAvailableUpdate(event);
                break;
            case UpdateCompleted:
                if (updateProgressDialog != null) {
                    updateProgressDialog.dismiss();
                    updateProgressDialog = null;
                }
                String changeLog = event.getChangeLog();
                // A null or empty change log ends the update without an alert.
                if (changeLog != null && changeLog.length() != 0) { // if there is a change log to display
                    AlertsUtils.sharedInstance().showAlertInfo(this, changeLog);
                }
                break;
            case UpdateDidFail:
                handleUpdateFailureEvent(event);
                break;
            default:
                break;
        }
    }

    /**
     * Applies an update only when the back stack holds at most one entry, the main menu, and no
     * language update is running; for example, the main menu plus a quiz gives a count of 2, so
     * the event is kept in lastReceivedUpdateEvent until a Pop calls this again.
     */
    private void processAvailableUpdate(UpdateEvent event) {
        // if the user is on top of the back stack (main menu)
        if (this.getSupportFragmentManager().getBackStackEntryCount() <= 1 && !LocalizationDatabaseUpdate.isUpdatingLanguage()) {
            // The dialog is indeterminate and not cancelable, blocking the UI until
            // UpdateCompleted or UpdateDidFail dismisses it.
            updateProgressDialog = ProgressDialog.show(this, LocalizationManager.sharedInstance().localizedString("globals.info"), LocalizationManager.sharedInstance().localizedString("globals.loading"), true, false);
            updateProgressDialog.show();
            // Completion is reported later as another UpdateEvent, which handleUpdateEvent uses to
            // close the dialog.
            UpdateManager.sharedInstance().completePendingTrainingUpdate();
        }
        // if the user is not on top of the stack, we need to wait for him to go back
        else {
            Log.d(this.getClass().getSimpleName(), "Update available, waiting back to home to be applied...");
            lastReceivedUpdateEvent = event; // we save it for later
        }
    }

    private void handleUpdateFailureEvent(UpdateEvent event) {
        // True only when an update begun from processAvailableUpdate was in progress, meaning the
        // user saw the loading dialog.
        boolean processingViewDisplayed = false;
        if (updateProgressDialog != null) {
            updateProgressDialog.dismiss();
            updateProgressDialog = null;
            processingViewDisplayed = true;
        }
        switch (event.getReason()) {
            case ProcessingError:
                // Processing errors are announced only for updates the user watched; failures of
                // updates running unseen produce no alert.
                if (processingViewDisplayed) {
                    AlertsUtils.sharedInstance().showAlertInfo(
                            this,
                            LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                }
                break;
            case NotEnoughSpace:
                // The notified flag is stored on the training's update record and saved, so this
                // alert appears once per pending update.
                if (!event.getTraining().getUpdate().isUserNotifiedNotEnoughSpace()) {

                    Map<String, String> placeholders = new HashMap<String, String>();
                    // The missing space is turned into text with Long.toString and substituted for
                    // the placeholder; for example, 2048 becomes "2048".
                    placeholders.put(FREE_SPACE_SIZE_KEY, Long.toString(event.getMissingSpace()));

                    AlertsUtils.sharedInstance().showAlertInfo(
                            this,
                            LocalizationManager.sharedInstance().localizedStringWithPlaceholders(
                                    "UpdateManager.notEnoughSpaceAvailable.message",
                                    placeholders));

                    event.getTraining().getUpdate().setUserNotifiedNotEnoughSpace(true);
                    TrainingUpdate.helper().saveObject(event.getTraining().getUpdate());
                }
                break;
            case WrongPlatformVersion:
                // only show the message once for the user
                if (!User.currentUser().isUserNotifiedWrongPlatformVersion()) {
                    // The flag is set and saved before the alert is shown, so the message appears
                    // once per user even if the dialog is dismissed at once.
                    User.currentUser().setUserNotifiedWrongPlatformVersion(true);
                    User.currentUser().save();
                    AlertsUtils.sharedInstance().showAlertError(
                            this,
                            LocalizationManager.sharedInstance().localizedString("UpdateManager.wrongPlatformVersion.message"));
                }
                break;
            case UpdateManagerDisabled:
                // The flag lives in app preferences, so this alert is shown once per installation's
                // data rather than once per user.
                SharedPreferences settings = getSharedPreferences(QuizCoreApplication.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
                Boolean userNotifiedForDownloadManagerDeactivated = settings.getBoolean(USER_NOTIFIED_DOWNLOAD_MANAGED_DISABLED_KEY, false);
                if (!userNotifiedForDownloadManagerDeactivated) {
                    AlertsUtils.sharedInstance().showAlertInfo(
                            this,
                            LocalizationManager.sharedInstance().localizedString("UpdateManager.downloadManagerDisabled.message"));
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(USER_NOTIFIED_DOWNLOAD_MANAGED_DISABLED_KEY, true);
                    // commit writes synchronously, so the flag is on disk before the next event
                    // can check it.
                    editor.commit();
                }
                break;
            default:
                break;
        }
    }

    private void handleUserProfileEvent(final UserProfileEvent event) {
        switch (event.getEventType()) {
            case UpdateLogin:

                // A custom view holding a text input is inflated and prefilled with the current
                // login.
                View layout = this.getLayoutInflater().inflate(R.layout.dialog_textview_input, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                        .setMessage(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.enterAName.caption"))
                        .setView(layout);
                final TextView inputView = (TextView) layout.findViewById(R.id.dialog_textview_input_textview);
                inputView.setText(User.currentUser().getLogin());

                builder.setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                        .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same event is passed on, so its success callback, if any,
                                // runs only after the name is accepted.
                                updateUserName(event, inputView.getText().toString());
                            }
                        })
                        .create()
                        .show();
                break;
            case UpdateLanguage:
                // Lists every other available language; picking one starts a localization database
                // update.
                showLanguageSelection();
                break;
            case UserAddedAsFriend:
                Map<String, String> friends = new HashMap<String, String>();
                // Friend names are joined with a comma and a space into the FRIENDS placeholder;
                // for example, two names A and B give "A, B".
                friends.put("FRIENDS", TextUtils.join(", ", event.getAddedFriends()));
                AlertsUtils.sharedInstance().showAlertInfo(this, LocalizationManager.sharedInstance().localizedStringWithPlaceholders("MainActivity.addedAsFriend.message", friends));
                break;
            default:
                break;
        }
    }

    private void handleIntentEvent(IntentEvent event) {
        switch (event.getEventType()) {
            case RateApplication:
                askToRateApplication();
                break;
            case SendContactMail:
                Sharer.sharedInstance().sendContactMail(this);
                break;
            case ShareApplication:
                // Sharing needs a user id; without one the user is first asked to choose a name.
                if (User.currentUser().getUid() != null) {
                    Sharer.sharedInstance().shareApplication(this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                            .setMessage(LocalizationManager.sharedInstance().localizedString("RankingViewController.userNameMissing.message"))
                            .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), null)
                            .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This event is posted on the EventBus and comes back to this
                                    // activity's handleUserProfileEvent, whose rename dialog runs
                                    // the callback to share once the name is saved or left
                                    // unchanged.
                                    UserProfileEvent event = UserProfileEvent.updateUserLoginEvent();
                                    event.setSuccessCallback(new Runnable() {
                                        @Override
                                        public void run() {

                                            Sharer.sharedInstance().shareApplication(MainActivity.this);
                                        }
                                    });
                                    EventBus.getDefault().post(event);
                                }
                            })
                            .create()
                            .show();
                }
                break;
            default:
                break;
        }
    }

    private void handleNavigationEvent(NavigationEvent event) {
        switch (event.getEventType()) {
            case LogOut:
                logOutUser();
                break;

            case BackToHome:
                // The like button is hidden on the way home; updateLikeButtonVisibility shows it
                // again on a later Push or Pop.
                this.findViewById(R.id.activity_main_like_button).setVisibility(View.INVISIBLE);

                // With duel mode enabled, home is the duel home screen if it is present, otherwise
                // the statistics screen; flag 0 keeps the target entry and pops only what lies
                // above it.
                if (ConfigurationManager.sharedInstance().duelQuizEnabled()) {
                    if (getSupportFragmentManager().findFragmentByTag(DuelQuizHomeFragment.class.getSimpleName()) != null) {
                        this.getSupportFragmentManager().popBackStack(DuelQuizHomeFragment.BACKSTACK_CODE, 0);
                    } else {
                        this.getSupportFragmentManager().popBackStack(StatisticsFragment.BACKSTACK_CODE, 0);
                    }
                } else {
                    this.getSupportFragmentManager().popBackStack(MAIN_MENU_BACKSTACK_CODE, 0);
                }

                // Session data is uploaded when a user id exists or login authentication is on;
                // otherwise users without an id are asked once to create a name before the like
                // prompt.
                if (User.currentUser().getUid() != null || (Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("enableLoginAuthentication")) {
                    SessionDataServerConnection.uploadSessionData();

                    askUserToLikeFacebookPage();
                } else {
                    SharedPreferences settings = getSharedPreferences(QuizCoreApplication.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

                    Boolean didAskForPseudoCreation = settings.getBoolean(DID_ASK_USER_TO_SAVE_SCORE_KEY, false);
                    if (!didAskForPseudoCreation) {
                        // The flag is written before the dialog appears, so the question is not
                        // repeated even if the dialog is dismissed without a choice.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(DID_ASK_USER_TO_SAVE_SCORE_KEY, true);
                        editor.commit();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                                .setMessage(LocalizationManager.sharedInstance().localizedString("QuizResultViewController.userNameMissing.message"))
                                .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining the name still leads to the like prompt, as
                                        // does a successful rename through the callback below.
                                        askUserToLikeFacebookPage();
                                    }
                                })
                                .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UserProfileEvent event = UserProfileEvent.updateUserLoginEvent();
                                        event.setSuccessCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                                askUserToLikeFacebookPage();
                                            }
                                        });
                                        EventBus.getDefault().post(event);
                                    }
                                })
                                .create()
                                .show();

                    } else {
                        askUserToLikeFacebookPage();
                    }
                }
                break;
            case Push:
                // Each pushed fragment is tagged with its class's simple name, which quizRunning
                // and the BackToHome lookup use to find it.
                this.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.activity_main_fragment_container_view, event.getFragment(), event.getFragment().getClass().getSimpleName())
                        .addToBackStack(event.getBackStackCode())
                        .commit();
                // Runs the commit now, so updateLikeButtonVisibility sees the new fragment as the
                // top of the container.
                this.getSupportFragmentManager().executePendingTransactions();

                if ((Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("askToLikeFacebookPageQuizCount") > 0) {
                    updateLikeButtonVisibility();
                }
                break;
            case Pop:
                // An immediate pop, so the previous fragment is already on top when visibility is
                // updated below.
                this.getSupportFragmentManager().popBackStackImmediate();

                if ((Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("askToLikeFacebookPageQuizCount") > 0) {
                    updateLikeButtonVisibility();
                }
                // check if we have an update event waiting to be processed when we pop back to the main menu
                if (lastReceivedUpdateEvent != null) {
                    // A deferred update is retried on every pop; processAvailableUpdate applies it
                    // only if the pop reached the main menu and otherwise stores it again.
                    UpdateEvent updateEvent = lastReceivedUpdateEvent;
                    lastReceivedUpdateEvent = null;
                    processAvailableUpdate(updateEvent);
                }
                break;
            default:
                break;
        }
    }


    /**
     * An empty name shows an error and leaves the callback unrun; an unchanged name runs the
     * callback without a server call; a new name is sent to the server behind a non-cancelable
     * progress dialog.
     */
    private void updateUserName(final UserProfileEvent event, String updatedLogin) {
        if (updatedLogin.length() == 0) {
            AlertsUtils.sharedInstance().showAlertError(
                    MainActivity.this,
                    LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.nameIncorrect.caption")
            );
        } else {
            // no change, we return positively
            if (updatedLogin.equals(User.currentUser().getLogin())) {
                event.executeSuccessCallback();
            }
            // the user entered a new name, we save it to the server
            else {
                final ProgressDialog progressDialog = ProgressDialog.show(
                        this,
                        LocalizationManager.sharedInstance().localizedString("globals.info"),
                        LocalizationManager.sharedInstance().localizedString("globals.saving"),
                        true,
                        false
                );
                progressDialog.show();

                GATracker.sharedInstance().trackUIEvent("pseudoCreated");
                UserProfileServerConnection.updateUserName(updatedLogin,
                        // success
                        new ServerConnectionRequestSuccessAction() {
                            @Override
                            public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response) {
                                event.executeSuccessCallback();
                                // Other listeners learn of the new name through this posted event,
                                // after the caller's callback has run.
                                EventBus.getDefault().post(UserProfileEvent.userPseudoUpdatedEvent());
                            }
                        },
                        // error
                        new ServerConnectionRequestErrorAction() {
                            @Override
                            public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception) {
                                // HTTP 409 means the name is taken; any other failure, including a
                                // null response, gets the generic error.
                                if (response != null && response.code() == 409) {
                                    AlertsUtils.sharedInstance().showAlertInfo(
                                            MainActivity.this,
                                            LocalizationManager.sharedInstance().localizedString("ServerConnection.pseudoAlreadyExists.message"));
                                } else {
                                    AlertsUtils.sharedInstance().showAlertError(
                                            MainActivity.this,
                                            LocalizationManager.sharedInstance().localizedString("globals.error.dataUpdateDidFail.message"));
                                }
                            }
                        },

                        // finally
                        new ServerConnectionRequestFinallyAction() {
                            @Override
                            public void execute(ServerConnectionRequest request) {
                                // Runs after success or error, so the dialog is dismissed in both
                                // cases.
                                progressDialog.dismiss();
                            }
                        });
            }
        }
    }

    private void updateLikeButtonVisibility() {
        // findFragmentById returns the fragment currently shown in the container.
        final Fragment topFragment = this.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container_view);
        // The button is shown on every screen except the main menu and the quiz screen.
        if (!(topFragment instanceof MainMenuFragment) && !(topFragment instanceof QuizFragment)) {
            this.findViewById(R.id.activity_main_like_button).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.activity_main_like_button).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // While a quiz, duel or duel creation fragment is in the back stack, back does nothing
        // unless the result screen exists, in which case it returns home.
        if (quizRunning()) {
            if (getSupportFragmentManager().findFragmentByTag(QuizResultFragment.class.getSimpleName()) != null) {
                EventBus.getDefault().post(NavigationEvent.backToHomeNavigationEvent());
            }
        } else {
            // A count of 1 means only the main menu remains, so back asks before exiting;
            // otherwise it pops one screen through a navigation event.
            if (this.getSupportFragmentManager().getBackStackEntryCount() == 1) {
                askForFinish();
            } else {
                EventBus.getDefault().post(NavigationEvent.popNavigationEvent());
            }
        }
    }


    private boolean quizRunning() {
        // Looks fragments up by the class-name tags set in the Push case, so a fragment added
        // without such a tag is not found.
        return (getSupportFragmentManager().findFragmentByTag(QuizFragment.class.getSimpleName()) != null
                || getSupportFragmentManager().findFragmentByTag(QuizDuelFragment.class.getSimpleName()) != null
                ||getSupportFragmentManager().findFragmentByTag(QuizDuelCreationFragment.class.getSimpleName()) != null);
    }

    @Override
    protected void applicationDidUpgrade(String previousVersion, String currentVersion) {

    }

    @Override
    protected void applicationFirstLaunch() {

    }


    // Utils

    private void logOutUser() {
        // Clears the user before the login screen is launched; cancelling that screen finishes
        // this activity through onActivityResult.
        User.logout();

        Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
        this.startActivityForResult(intent, LoginActivity.USER_SHOULD_LOGIN_REQUEST_CODE);

        this.findViewById(R.id.activity_main_like_button).setVisibility(View.INVISIBLE); // we remove the like button
        // Unwinds to the main menu behind the login screen, so the user lands there after logging
        // in.
        this.getSupportFragmentManager().popBackStack(MAIN_MENU_BACKSTACK_CODE, 0);
    }


    private void checkAskToRateApplication() {
        // The prompt fires only when the launch count equals the configured number exactly; with 5
        // configured, it shows when the count is 5 and not at 4 or 6.
        int startCountNeededToRate = (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("startCountNeededToRateApplication");
        if (getLaunchesCount() == startCountNeededToRate) {
            askToRateApplication();
        }
    }

    private void askToRateApplication() {
        // Items are indexed 0, 1 and 2 in this order, matching the switch in the click handler.
        CharSequence[] sharingMethods = new CharSequence[]{
                LocalizationManager.sharedInstance().localizedString("AppDelegate.rateUs.rateApplication.button"),
                LocalizationManager.sharedInstance().localizedString("AppDelegate.rateUs.comment.button"),
                LocalizationManager.sharedInstance().localizedString("AppDelegate.rateUs.no.button")
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("AppDelegate.rateUs.android.message"))
                .setSingleChoiceItems(sharingMethods, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int itemIndex) {
                                // Dismissed first, so the chosen action's activity or alert is not
                                // hidden behind it.
                                dialog.dismiss();
                                switch (itemIndex) {
                                    case 0:
                                        GATracker.sharedInstance().trackBehaviorEvent("userDidAcceptToRate");
                                        String appPackageName = MainActivity.this.getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        break;
                                    case 1:
                                        Sharer.sharedInstance().sendContactMail(MainActivity.this);
                                        GATracker.sharedInstance().trackBehaviorEvent("userDidOpenCommentAsRating");
                                        break;
                                    case 2:
                                        GATracker.sharedInstance().trackBehaviorEvent("userDidRefuseToRate");
                                        AlertsUtils.sharedInstance().showAlertInfo(MainActivity.this, LocalizationManager.sharedInstance().localizedString("AppDelegate.userDidNotRate.message"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                .create()
                .show();
    }

    private void checkDLC() {
        try {
            Date currentDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // The configured date is parsed as yyyy-MM-dd at local midnight; a parse failure or a
            // missing value is caught and logged, leaving the app usable.
            Date dlcDate = formatter.parse(ApplicationConfiguration.sharedInstance().dlcDate());
            long dlcInMillis = dlcDate.getTime();

            // Expiry begins the moment the configured day starts; any later time counts as
            // expired.
            if (currentDate.getTime() > dlcInMillis) {
                // The root layout is hidden, so nothing behind the dialog stays usable; the OK
                // button closes the activity.
                this.findViewById(R.id.root_layout).setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                        .setMessage(LocalizationManager.sharedInstance().localizedString("AppDelegate.demoExpired.message"))
                        .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void askUserToLikeFacebookPage() {
        // The prompt appears only when the learner's quiz count matches the configured number
        // exactly; with 10 configured, it shows at 10 quizzes and not at 11.
        if (User.currentUser().getLearner().getQuizCount() == (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("askToLikeFacebookPageQuizCount")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(LocalizationManager.sharedInstance().localizedString("globals.info"))
                    .setMessage(LocalizationManager.sharedInstance().localizedString("RootViewController.askToLikeFacebookPage.message"))
                    .setNegativeButton(LocalizationManager.sharedInstance().localizedString("globals.no"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GATracker.sharedInstance().trackBehaviorEvent("userDidRefuseLike");
                        }
                    })
                    .setPositiveButton(LocalizationManager.sharedInstance().localizedString("globals.yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openFacebookLikePage();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void refreshData() {
        // The upload status is reset on every resume, before anything is uploaded.
        Session.resetSessionDataUploadStatus();
        // Nothing is refreshed until login is complete.
        if (User.currentUser().isLoginComplete()) {
            RankingServerConnection.refreshUserRank();
            UserProfileServerConnection.refreshUserInformation(true);
            SessionDataServerConnection.uploadSessionData();
            LoginServerConnection.saveUserData();

            // The push token is sent on every resume; when none is stored yet, it is first fetched
            // from PushManager and saved on the user.
            if (User.currentUser().getPushToken() == null) {
                String pushToken = PushManager.getPushToken(this);
                User.currentUser().setPushToken(pushToken);
                LoginServerConnection.sendPushTokenToServer(pushToken);
            } else {
                LoginServerConnection.sendPushTokenToServer(User.currentUser().getPushToken());
            }
        }
    }

    private void openFacebookLikePage() {
        // Opens the configured page with whatever app handles ACTION_VIEW for that URL, then
        // records the acceptance.
        this.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.facebookPageURL").toString()))
        );
        GATracker.sharedInstance().trackBehaviorEvent("userDidAcceptLike");
    }

    private void checkApplicationAccess() {
        // Checked only for users with complete login, and only when login authentication is
        // enabled.
        if ((Boolean) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("enableLoginAuthentication") && User.currentUser().isLoginComplete()) {

            // The check URL combines the learner id with the server application id from the
            // configuration.
            ServerConnectionRequest request = ServerConnectionRequest.actionForURL(
                    QuizCoreApplication.serverURL("device/learner/" + User.currentUser().getLearner().getUid() + "/checkaccess/" + ApplicationConfiguration.sharedInstance().serverApplicationID())
            );

            // Only the error path is handled; a successful response changes nothing.
            request.setErrorAction(new ServerConnectionRequestErrorAction() {
                @Override
                public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception) {
                    if (User.currentUser().getUid() != null && User.currentUser().getUid().length() != 0) {
                        // A 401 for a user with a non-empty id is taken as expired access: the
                        // user is logged out and told why; other errors are ignored.
                        if (response != null && response.code() == 401) {
                            logOutUser();

                            AlertsUtils.sharedInstance().showAlertInfo(
                                    MainActivity.this,
                                    LocalizationManager.sharedInstance().localizedString("AppDelegate.appAccessExpired.message"));
                        }
                    }
                }
            });

            // The request is queued on the shared connection instead of running on the calling
            // thread.
            ServerConnection.sharedInstance().addServerConnectionRequest(request);
        }
    }

    // Push


    public void registerReceivers() {
        // Push messages are only accepted from senders holding the package's C2D_MESSAGE
        // permission.
        IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
        registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
        // The registration receiver has no permission requirement.
        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
    }

    public void unregisterReceivers() {
        //Unregister receivers on pause
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; the exception is swallowed, so an unbalanced pause cannot crash the
            // activity.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // pass.
        }

        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            //pass through
        }
    }


    private void checkMessage(Intent intent) {
        if (null != intent) {
            // The launch or new intent carries the push payload as a JSON string; its title is
            // shown, and malformed JSON is only logged.
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                String message = intent.getExtras().getString("PUSH_RECEIVE_EVENT");
                try {
                    JSONObject jsonData = new JSONObject(message);
                    String title = jsonData.getString(PUSH_MESSAGE_KEY);
                    showMessage(title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clearing the extra from the activity's intent keeps a later
            // checkMessage(getIntent()) from showing the same message again.
            resetIntentValues();
        }
    }

    private void resetIntentValues() {
        Intent mainAppIntent = getIntent();
        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        }
        setIntent(mainAppIntent);
    }


    private void showMessage(String message) {
        // Messages arriving during a quiz are dropped, not queued.
        if (!quizRunning()) {
            AlertsUtils.sharedInstance().showAlertInfo(this, message);
        }
    }

    //Language

    private void showLanguageSelection() {

        final Map<String, String> languagesMap = new HashMap<String, String>();
        final List<CharSequence> languagesList = new ArrayList<CharSequence>();

        String currentLanguageCode = LocalizationManager.sharedInstance().getCurrentLanguageCode();
        for (String languageCode : LocalizationManager.sharedInstance().getAvailableLanguagesCodes()) {
            // The current language is left out, compared without regard to case.
            if(!currentLanguageCode.equalsIgnoreCase(languageCode)) {
                String localizationKey = "globals.languageCode." + languageCode.toLowerCase();
                // Each entry shows the language's name in the current language, a dash, then its
                // name in that language itself; the map turns the chosen label back into its code.
                String languageEntry = LocalizationManager.sharedInstance().localizedString(localizationKey, currentLanguageCode) + " - " + LocalizationManager.sharedInstance().localizedString(localizationKey, languageCode);
                languagesMap.put(languageEntry, languageCode);
                languagesList.add(languageEntry);
            }
        }

        // If only the current language is available, the array is empty and the dialog shows just
        // its title.
        final CharSequence[] languagesArray = languagesList.toArray(new CharSequence[languagesList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocalizationManager.sharedInstance().localizedString("StatisticsLevelViewController.chooseLanguage.caption"))
                .setSingleChoiceItems(languagesArray, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int itemIndex) {
                                dialog.dismiss();
                                String languageCode = languagesMap.get(languagesArray[itemIndex].toString());
                                // While this update runs, processAvailableUpdate holds back data
                                // updates.
                                LocalizationDatabaseUpdate.updateDataBaseLocalization(MainActivity.this, languageCode);
                            }
                        })
                .create()
                .show();
    }
}
