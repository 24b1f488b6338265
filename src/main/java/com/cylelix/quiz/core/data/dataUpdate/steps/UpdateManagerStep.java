package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.content.Context;

import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;

/**
 * One phase of a training update. startProcess posts one UpdateManagerEvent, stepCompletedEvent
 * or stepFailure; executeCompletion then moves the update to the next phase.
 */
public abstract class UpdateManagerStep {
    protected Context context;
    protected TrainingUpdate update;
    private final TrainingUpdateStatus status;

    public UpdateManagerStep(TrainingUpdate update, Context context) {
        this.update = update;
        this.context = context;
        // The phase the update was in when the step was built, whatever it becomes later.
        this.status = update.getUpdateStatus();
    }

    public abstract void startProcess();

    public void cancelProcess() {
    }

    public void restartProcess() {
    }

    public abstract void executeCompletion(TrainingUpdate update);

    public TrainingUpdateStatus status() {
        return status;
    }
}
