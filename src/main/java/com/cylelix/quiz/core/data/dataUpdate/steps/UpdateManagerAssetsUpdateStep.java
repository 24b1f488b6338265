/*
 * Runs as one update step on a thread of its own, moving each file of the update's download folder
 * into AssetsManager's data folder, where later lookups find it before the bundled asset. The
 * outcome is posted as an UpdateManagerEvent from that thread, and executeCompletion then saves
 * the update in the database phase.
 */
package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.content.Context;
import android.util.Log;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Moves the verified files of the download folder into the data folder that AssetsManager reads;
 * their names are already the stored ones.
 */
public class UpdateManagerAssetsUpdateStep extends UpdateManagerStep {

    public UpdateManagerAssetsUpdateStep(TrainingUpdate update, Context context) {
        super(update, context);
    }

    @Override
    public void startProcess() {
        // The moves run off the caller's thread, so the event is posted from the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = new File(update.downloadFolderPath()).listFiles();
                    // listFiles returns null when the folder is missing or cannot be listed;
                    // nothing is moved then and the step still reports completion.
                    if (files != null) {
                        File dataFolder = AssetsManager.sharedInstance().dataFolder();
                        for (File file : files) {
                            // A failed move throws and makes the whole step fail, but the files
                            // moved before it remain in the data folder.
                            if (!FileUtils.moveFile(file, new File(dataFolder, file.getName()))) {
                                throw new IllegalStateException("Cannot install " + file);
                            }
                        }
                    }
                    EventBus.getDefault().post(UpdateManagerEvent.stepCompletedEvent(UpdateManagerAssetsUpdateStep.this));
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Assets update failed", e);
                    EventBus.getDefault().post(UpdateManagerEvent.stepFailure(UpdateManagerAssetsUpdateStep.this));
                }
            }
        }).start();
    }

    @Override
    public void executeCompletion(TrainingUpdate update) {
        // Saving after setting the status keeps the stored phase in step with the in-memory one.
        update.setUpdateStatus(TrainingUpdateStatus.UpdatingDatabase);
        update.save();
    }
}
