/*
 * Checks the server for a newer version of a training and, when one applies, runs it through a
 * persisted multi-step update: download, assets, database, then completion. One shared instance
 * holds the active update, the current step and a running flag. It advances when steps post
 * UpdateManagerEvent on the event bus, so initDataUpdater must be called before sharedInstance
 * returns non-null or any step event is handled. The database step is not started here: on
 * reaching that status an update-available event is posted and the flow waits for
 * completePendingTrainingUpdate. Outcomes are reported to listeners as UpdateEvent posts.
 */
package com.cylelix.quiz.core.data.dataUpdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.PlatformDescription;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerAssetsUpdateStep;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerCompletionStep;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerDatabaseUpdateStep;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerDownloadStep;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerStep;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.events.UpdateEvent;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.utils.ArchivableList;
import com.cylelix.quiz.core.utils.ArchivableMap;
import com.cylelix.quiz.core.utils.JSONUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpdateManager
{
    /**
     * Package name of the system download provider, whose enabled state decides whether an update
     * may start.
     */
    private static final String DOWNLOAD_MANAGER_SETTINGS_NAME = "com.android.providers.downloads";

    /**
     * Null until initDataUpdater has run.
     */
    private static UpdateManager sharedInstance;

    private Context context;
    private UpdateManagerStep currentStep;
    private TrainingUpdate currentUpdate;
    /**
     * Token of the latest manifest request; each callback compares its own token with it so only
     * the newest request's result is handled.
     */
    private String versionCheckRequestUUID;
    /**
     * Set once an update passes the space check and starts; cleared on completion or cancellation,
     * and used by startUpdate to avoid starting a second run.
     */
    private boolean running;

    public static UpdateManager sharedInstance()
    {
        return sharedInstance;
    }

    /**
     * Only the first call creates the instance; registering it is what lets onEventMainThread
     * receive step events.
     */
    public static void initDataUpdater(Context context)
    {
        if (sharedInstance == null)
            sharedInstance = new UpdateManager(context);

        EventBus.getDefault().register(sharedInstance);
    }

    // Object lifecycle
    private UpdateManager(Context context)
    {
        super();
        this.context = context;
    }

    // Operations
    public synchronized void startUpdateProcessForTraining(final Training training)
    {
        // An empty content base URL means updates are off: the training is made accessible as it
        // is and reported as having no update.
        if (TextUtils.isEmpty(QuizCoreApplication.serverContentBaseURL()))
        {
            training.setAccessible(true);
            training.save();

            EventBus.getDefault().post(UpdateEvent.noUpdateAvailableEvent(training));
            Log.d(getClass().getSimpleName(), "WARNING ! Data update is disabled !");
        }
        else if (!downloadManagerEnabled())
        {
            Log.e(getClass().getName(), "Critical error, Download manager disabled !");

            EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.UpdateManagerDisabled));
        }
        else
        {
            // A persisted unfinished update is resumed at once, yet the manifest is still
            // requested so a newer version can replace it.
            if (training.getUpdate() != null)
                startUpdate(training.getUpdate());

            // The token is the current time in milliseconds, so two calls in the same millisecond
            // share a token.
            String requestUUID = Long.toString(new Date().getTime());
            versionCheckRequestUUID = requestUUID;

            String action = String.format("device/training/%s/manifest", ApplicationConfiguration.sharedInstance().serverApplicationID());
            String queryParams = "version=" + training.getVersion();
            ServerConnectionRequest request = ServerConnectionRequest.actionForURL(QuizCoreApplication.serverContentURL(action, queryParams));
            request.setSuccessAction(new ServerConnectionRequestSuccessAction()
            {
                @Override
                public void execute(ServerConnectionRequest request, JSONObject jsonData, Response response)
                {
                    // requestUUID is captured per call; if a later call has replaced
                    // versionCheckRequestUUID, this response is stale and dropped.
                    if (!versionCheckRequestUUID.equals(requestUUID))
                    {
                        Log.d(getClass().getSimpleName(), "Ignoring request result");
                    }
                    else
                    {
                        Log.d(getClass().getSimpleName(), "Handling request result");
                        // The manifest is expected under the "response" key; anything other than a
                        // JSON object there is reported as a network error.
                        handleVersionCheckRequestResult(jsonData.opt("response"), training);
                    }
                }
            });
            request.setErrorAction(new ServerConnectionRequestErrorAction()
            {
                @Override
                public void execute(ServerConnectionRequest request, Response response, String responseString, Exception exception)
                {
                    if (!versionCheckRequestUUID.equals(requestUUID))
                        Log.d(getClass().getSimpleName(), "Ignoring request result");
                    else
                        EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.NetworkError));
                }
            });
            ServerConnection.sharedInstance().addServerConnectionRequest(request);
        }
    }

    private void handleVersionCheckRequestResult(Object rawJsonData, Training training)
    {
        // Check valid json response format
        if (!(rawJsonData instanceof JSONObject))
        {
            Log.d(getClass().getSimpleName(), "Critical error, response format is incorrect");
            EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.NetworkError));
            return;
        }

        // Check if update is necessary
        JSONObject jsonData = (JSONObject) rawJsonData;
        // A missing or zero version means no update. Example: training at version 5 with manifest
        // version 5 is up to date, with manifest version 6 the flow continues.
        int updateVersion = jsonData.optInt("version", 0);

        if (updateVersion == 0 || !(training.getVersion() < updateVersion))
        {
            Log.d(getClass().getSimpleName(), "Application already up to date");

            training.setAccessible(true);
            training.save();

            EventBus.getDefault().post(UpdateEvent.noUpdateAvailableEvent(training));
            return;
        }

        // Check platform version compatibility
        int currentPlatformVersion = PlatformDescription.TOM_PLATFORM_VERSION;
        // An absent requirement defaults to the app's own platform version, so the check passes.
        int requiredPlatformVersion = jsonData.optInt("requiredPlatformVersion", currentPlatformVersion);

        if (currentPlatformVersion < requiredPlatformVersion)
        {
            Log.d(getClass().getSimpleName(), "Application platform version is " + currentPlatformVersion + " while update requires version " + requiredPlatformVersion);
            EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.WrongPlatformVersion));
            return;
        }

        // Check conflicting update process (edge case where new version is available right when an update is running)
        if (training.getUpdate() != null)
        {
            TrainingUpdate update = training.getUpdate();
            TrainingUpdateStatus status = update.getUpdateStatus();

            // A stored update for a different version is discarded only while its status value is
            // at or below UpdatingDatabase; one further along is left to finish, and the new
            // version waits for a later check.
            if (update.getVersion() != updateVersion && status.getValue() <= TrainingUpdateStatus.UpdatingDatabase.getValue())
                cancelUpdate(training);
        }

        // Process update
        if (training.getUpdate() == null)
        {
            // Any failure while building or saving the update is reported as a processing error
            // and nothing starts.
            try
            {
                // Create initial update object
                TrainingUpdate update = createUpdate(training, jsonData);

                // Update reference
                training.setUpdate(update);
                training.save();

                Log.d(getClass().getSimpleName(), "Configuring new update process");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.ProcessingError));
                return;
            }
        }

        // Start update process
        startUpdate(training.getUpdate());
    }

    /**
     * Builds and saves a TrainingUpdate from the manifest in Downloading status, linked to the
     * training, then makes sure its download folder exists. Absent keys give optInt 0 and
     * optString empty text; mkdir creates only the last folder level.
     */
    private TrainingUpdate createUpdate(Training training, JSONObject jsonData)
    {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("assetsManifest", new ArchivableList(JSONUtils.jsonArrayToList(jsonData.optJSONArray("assets"))));
        fields.put("changelog", new ArchivableMap(JSONUtils.jsonObjectToMap(jsonData.optJSONObject("changelog"))));
        fields.put("requiredPlatformVersion", jsonData.optInt("requiredPlatformVersion"));
        fields.put("rootURL", jsonData.optString("rootURL"));
        fields.put("status", TrainingUpdateStatus.Downloading.getValue());
        fields.put("trainingManifest", new ArchivableMap(JSONUtils.jsonObjectToMap(jsonData.optJSONObject("training"))));
        fields.put("updateSize", jsonData.optInt("updateSize"));
        fields.put("userNotifiedNotEnoughSpace", false);
        fields.put("version", jsonData.optInt("version"));

        TrainingUpdate update = new TrainingUpdate(fields);
        update.setTraining(training);
        update.save();

        // Create download folder
        File downloadDir = new File(update.downloadFolderPath());
        if (!downloadDir.exists())
            downloadDir.mkdir();

        return update;
    }

    /**
     * Runs the database step on a background thread against currentUpdate, which must already be
     * set by startUpdate or completeFailedTrainingUpdates; exceptions are only printed.
     */
    public synchronized void completePendingTrainingUpdate()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    new UpdateManagerDatabaseUpdateStep(currentUpdate, context).startProcess();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();

    }

    /**
     * Runs the completion step on the calling thread for each stored update that matches the
     * to-complete condition, setting currentUpdate first so step events apply to it; one exception
     * ends the loop for the remaining updates.
     */
    public synchronized void completeFailedTrainingUpdates()
    {
        List<TrainingUpdate> updates = TrainingUpdate.helper().buildObjects(TrainingUpdate.trainingUpdateToCompleteCondition());
        try
        {
            for (TrainingUpdate update : updates)
            {
                this.currentUpdate = update;
                new UpdateManagerCompletionStep(update, context).startProcess();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * The started event is posted on every call, even when the run is already active or space
     * turns out to be short.
     */
    private synchronized void startUpdate(TrainingUpdate update)
    {
        EventBus.getDefault().post(UpdateEvent.updateStartedEvent(update.getTraining()));

        if (running)
        {
            // While running, only a download step is restarted; any other step is left as it is.
            if (currentStep != null && currentStep.status() == TrainingUpdateStatus.Downloading)
                currentStep.restartProcess();

            Log.d(getClass().getSimpleName(), "Update already running");
        }
        else
        {
            // Check storage available
            long availableSpace = new File(update.downloadFolderPath()).getUsableSpace();
            long requiredSpace = update.requiredAvailableSpace();

            // Equal space counts as too little. The shortfall is reported in megabytes of one
            // million bytes, rounded up: required 5,500,000 and available 2,000,000 give 3.5,
            // reported as 4.
            if (availableSpace <= requiredSpace)
            {
                EventBus.getDefault().post(UpdateEvent.updateDidFailBecauseMissingSpaceEvent(update.getTraining(),
                        (long) Math.ceil(((float) (requiredSpace - availableSpace)) / 1000000f)));
            }
            else
            {
                // Starting
                currentUpdate = update;
                // Notification flags are reset so the user can be told again about a later
                // platform or space problem.
                User.currentUser().setUserNotifiedWrongPlatformVersion(false);
                currentUpdate.setUserNotifiedNotEnoughSpace(false);
                currentUpdate.save();
                running = true;

                Log.d(getClass().getSimpleName(), "Starting update process");
                processUpdateCurrentStep(update);
            }
        }
    }

    // Events
    public void onEventMainThread(UpdateManagerEvent event)
    {
        switch (event.getEventType())
        {
            case FileDownloaded:
                // Each finished file's byte length is added to the stored downloaded size, which
                // is saved right away so progress survives a restart.
                currentUpdate.setDownloadedSize(currentUpdate.getDownloadedSize() + (int) event.getFile().length());
                currentUpdate.save();
                break;
            case StepCompleted:
                Log.d(getClass().getSimpleName(), "Step completed <" + event.getStep().status().toString() + ">");

                // The step applies its result to the update first; the next step is then chosen
                // from the update's new status, while the final branch is chosen from the finished
                // step's own status.
                event.getStep().executeCompletion(currentUpdate);

                if (event.getStep().status() == TrainingUpdateStatus.Completion)
                    performUpdateCompletion(currentUpdate);
                else
                    processUpdateCurrentStep(currentUpdate);

                break;
            case StepFailure:
                Log.d(getClass().getSimpleName(), "Step failure <" + event.getStep().status().toString() + ">");
                EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(currentUpdate.getTraining(), UpdateManagerFailureReason.ProcessingError));
                // The failure is posted before cancelling, while currentUpdate still gives access
                // to the training.
                cancelUpdate(currentUpdate.getTraining());
                break;
        }
    }

    private synchronized void processUpdateCurrentStep(TrainingUpdate update)
    {
        try
        {
            Log.d(getClass().getSimpleName(), "Processing step <" + update.getUpdateStatus().toString() + ">");

            // The step is chosen from the persisted status, so an update resumed after a restart
            // continues where it stopped.
            switch (update.getUpdateStatus())
            {
                case Downloading:
                    Log.d(getClass().getSimpleName(), "Starting files download process");
                    currentStep = new UpdateManagerDownloadStep(update, context);
                    break;

                case UpdatingAssets:
                    Log.d(getClass().getSimpleName(), "Starting assets update process");
                    currentStep = new UpdateManagerAssetsUpdateStep(update, context);
                    break;

                // No step object is made here; running stays true and processing waits for
                // completePendingTrainingUpdate.
                case UpdatingDatabase:
                    Log.d(getClass().getSimpleName(), "Starting update database step");
                    EventBus.getDefault().post(UpdateEvent.updateAvailableEvent(update.getTraining()));
                    currentStep = null;
                    break;

                case Completion:
                    Log.d(getClass().getSimpleName(), "Starting completion update process");
                    currentStep = new UpdateManagerCompletionStep(update, context);
                    break;

                // Unknown statuses start nothing but leave running set.
                default:
                    currentStep = null;
                    break;
            }

            // An exception from building or starting a step cancels the whole update.
            if (currentStep != null)
                currentStep.startProcess();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d(getClass().getSimpleName(), "Critical error, an exception was thrown during update, cancelling it");
            cancelUpdate(update.getTraining());
        }
    }

    /**
     * Expects the training to still hold an update. Stops the active step, clears the in-memory
     * state, cancels the update's own work, then unlinks both sides and deletes the stored update
     * so the next version check starts fresh.
     */
    private synchronized void cancelUpdate(Training training)
    {
        Log.d(getClass().getSimpleName(), "Cancelling update");

        TrainingUpdate update = training.getUpdate();
        currentUpdate = null;

        if (currentStep != null)
            currentStep.cancelProcess();

        currentStep = null;
        running = false;
        update.cancelUpdate();

        // The training link is cleared and the training saved so neither record points at the
        // deleted update.
        update.setTraining(null);
        update.delete();

        training.setUpdate(null);
        training.save();
    }

    /**
     * Sets the training to the update's version and picks changelog text in the current language,
     * falling back to the default language; the text stays null if neither is present or there is
     * no changelog.
     */
    private synchronized void performUpdateCompletion(TrainingUpdate update)
    {
        Log.d(getClass().getSimpleName(), "Completing update....");
        Training training = update.getTraining();

        // Update training version
        training.setVersion(update.getVersion());
        training.save();



        String changeLog = null;
        Map<String, String> changelog = (Map) update.getChangelog();
        if (changelog != null)
        {
            changeLog = changelog.get(training.getCurrentLanguageCode());
            if (changeLog == null)
            {
                changeLog = changelog.get(training.getDefaultLanguageCode());
            }
        }

        if (ApplicationConfiguration.sharedInstance().crashlyticsEnabled())
            Crashlytics.setInt("Data version", update.getVersion());

        // Clean up
        running = false;
        currentStep = null;
        update.delete();
        // Reloaded so the in-memory current training reflects the installed content.
        Training.reloadCurrentTraining();

        // Post notification
        EventBus.getDefault().post(UpdateEvent.updateCompletedEvent(training, changeLog));
        Log.d(getClass().getSimpleName(), "Update process complete");
    }

    /**
     * Any enabled state other than the three disabled ones, including the default state, counts as
     * enabled.
     */
    private boolean downloadManagerEnabled()
    {
        int enabled = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_MANAGER_SETTINGS_NAME);
        return (enabled != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && enabled != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                && enabled != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
    }
}
