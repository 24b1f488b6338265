/*
 * A step reports through the three factories, each one naming the step it comes from. Only the
 * file-downloaded event also carries the downloaded file, so a receiver checks the type before
 * reading getFile.
 */
package com.cylelix.quiz.core.events;

import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerStep;

import java.io.File;

/**
 * Progress of an update step, posted by the step to UpdateManager.
 */
public class UpdateManagerEvent {

    public enum UpdateManagerEventType
    {
        FileDownloaded,
        StepCompleted,
        StepFailure
    }

    private UpdateManagerEventType eventType;
    private UpdateManagerStep step;
    private File file;

    /**
     * Private, so the type and step are always set together by a factory.
     */
    private UpdateManagerEvent(UpdateManagerEventType eventType, UpdateManagerStep step) {
        this.eventType = eventType;
        this.step = step;
    }

    public static UpdateManagerEvent stepCompletedEvent(UpdateManagerStep step) {
        return new UpdateManagerEvent(UpdateManagerEventType.StepCompleted, step);
    }

    public static UpdateManagerEvent stepFailure(UpdateManagerStep step) {
        return new UpdateManagerEvent(UpdateManagerEventType.StepFailure, step);
    }

    public static UpdateManagerEvent fileDownloadedEvent(UpdateManagerStep step, File file) {
        // The only factory that sets file; the other two leave it null.
        UpdateManagerEvent event = new UpdateManagerEvent(UpdateManagerEventType.FileDownloaded, step);
        event.file = file;
        return event;
    }

    public UpdateManagerEventType getEventType() {
        return eventType;
    }

    public UpdateManagerStep getStep() {
        return step;
    }

    /**
     * Set only for FileDownloaded events.
     */
    public File getFile() {
        return file;
    }
}
