package com.cylelix.quiz.core.events;

/**
 * Asks the main activity to start an outside intent: rate, contact mail or share.
 */
public class IntentEvent {

    public enum IntentEventType
    {
        RateApplication,
        SendContactMail,
        ShareApplication
    }

    private IntentEventType eventType;

    public IntentEvent(IntentEventType eventType) {
        this.eventType = eventType;
    }

    public IntentEventType getEventType() {
        return eventType;
    }
}
