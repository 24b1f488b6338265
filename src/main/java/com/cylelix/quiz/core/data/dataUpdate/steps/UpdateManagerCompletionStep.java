/*
 * Last update step: it cancels the update to remove its remaining downloads and posts completion
 * at once on the caller's thread.
 */
package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.content.Context;

import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.events.UpdateManagerEvent;

import de.greenrobot.event.EventBus;

/**
 * Removes what is left of the update's downloads; UpdateManager then ends the update.
 */
public class UpdateManagerCompletionStep extends UpdateManagerStep {

    public UpdateManagerCompletionStep(TrainingUpdate update, Context context) {
        super(update, context);
    }

    @Override
    public void startProcess() {
        update.cancelUpdate();
        EventBus.getDefault().post(UpdateManagerEvent.stepCompletedEvent(this));
    }

    /**
     * Leaves the update's status unchanged, since no phase follows this one.
     */
    @Override
    public void executeCompletion(TrainingUpdate update) {
    }
}
