/*
 * Each factory sets the type and the training. Only the failure events carry a reason, and only
 * the completion event carries a changelog. The missing-space failure reuses the failure factory
 * and adds a size to it.
 */
package com.cylelix.quiz.core.events;

import com.cylelix.quiz.core.data.dataUpdate.UpdateManagerFailureReason;
import com.cylelix.quiz.core.data.model.Training;

/**
 * State of a training's data update, posted by UpdateManager.
 */
public class UpdateEvent {

    public enum UpdateEventType
    {
        NoUpdateAvailable,
        UpdateStarted,
        UpdateAvailable,
        UpdateCompleted,
        UpdateDidFail
    }

    private UpdateEventType eventType;
    private Training training;
    private UpdateManagerFailureReason reason;
    /**
     * Stays 0 unless the event was made by updateDidFailBecauseMissingSpaceEvent.
     */
    private long missingSpace;
    private String changeLog;

    /**
     * Private, so every event comes from a factory.
     */
    private UpdateEvent(UpdateEventType eventType, Training training) {
        this.eventType = eventType;
        this.training = training;
    }

    public static UpdateEvent noUpdateAvailableEvent(Training training) {
        return new UpdateEvent(UpdateEventType.NoUpdateAvailable, training);
    }

    public static UpdateEvent updateStartedEvent(Training training) {
        return new UpdateEvent(UpdateEventType.UpdateStarted, training);
    }

    public static UpdateEvent updateAvailableEvent(Training training) {
        return new UpdateEvent(UpdateEventType.UpdateAvailable, training);
    }

    public static UpdateEvent updateCompletedEvent(Training training, String changeLog) {
        UpdateEvent event = new UpdateEvent(UpdateEventType.UpdateCompleted, training);
        // The only event that carries a changelog; getChangeLog gives null for every other type.
        event.changeLog = changeLog;
        return event;
    }

    public static UpdateEvent updateDidFailEvent(Training training, UpdateManagerFailureReason reason) {
        UpdateEvent event = new UpdateEvent(UpdateEventType.UpdateDidFail, training);
        // Null for every type but UpdateDidFail.
        event.reason = reason;
        return event;
    }

    /**
     * The missing space is in megabytes.
     */
    public static UpdateEvent updateDidFailBecauseMissingSpaceEvent(Training training, long missingSpace) {
        // Built on updateDidFailEvent, so the type is UpdateDidFail and the reason is
        // NotEnoughSpace.
        UpdateEvent event = updateDidFailEvent(training, UpdateManagerFailureReason.NotEnoughSpace);
        event.missingSpace = missingSpace;
        return event;
    }

    public UpdateEventType getEventType() {
        return eventType;
    }

    public Training getTraining() {
        return training;
    }

    public UpdateManagerFailureReason getReason() {
        return reason;
    }

    public long getMissingSpace() {
        return missingSpace;
    }

    public String getChangeLog() {
        return changeLog;
    }
}
