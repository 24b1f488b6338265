package com.cylelix.quiz.core.events;

/**
 * Posted once the localizables are loaded again, so the screens re-read their texts.
 */
public class LocalizationEvent {

    public enum LocalizationEventType
    {
        LocalizationUpdated
    }

    private LocalizationEventType eventType;

    private LocalizationEvent(LocalizationEventType eventType) {
        this.eventType = eventType;
    }

    public static LocalizationEvent localizationUpdatedEvent() {
        return new LocalizationEvent(LocalizationEventType.LocalizationUpdated);
    }

    public LocalizationEventType getEventType() {
        return eventType;
    }
}
