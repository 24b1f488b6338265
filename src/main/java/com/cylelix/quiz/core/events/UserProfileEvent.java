/*
 * Built only through the static factories. The Update types ask for a change, and the others
 * report one that is already done. Only the friend event carries a list. Any event can take a
 * success callback, which a handler runs when it is done.
 */
package com.cylelix.quiz.core.events;

import java.util.List;

/**
 * A change of the user's profile, or a request to change it (login, language).
 */
public class UserProfileEvent {

    public enum UserProfileEventType
    {
        UpdateLogin,
        UpdateLanguage,
        UserPseudoUpdated,
        UserRankUpdated,
        UserScoreUpdated,
        UserAvatarUpdated,
        UserAddedAsFriend
    }

    private UserProfileEventType eventType;
    /**
     * Not set by any factory; it is attached afterwards with setSuccessCallback.
     */
    private Runnable successCallback;
    private List<String> addedFriends;

    private UserProfileEvent(UserProfileEventType eventType) {
        this.eventType = eventType;
    }

    public static UserProfileEvent updateUserLoginEvent() {
        return new UserProfileEvent(UserProfileEventType.UpdateLogin);
    }

    public static UserProfileEvent updateUserLanguageEvent() {
        return new UserProfileEvent(UserProfileEventType.UpdateLanguage);
    }

    public static UserProfileEvent userPseudoUpdatedEvent() {
        return new UserProfileEvent(UserProfileEventType.UserPseudoUpdated);
    }

    public static UserProfileEvent userRankUpdatedEvent() {
        return new UserProfileEvent(UserProfileEventType.UserRankUpdated);
    }

    public static UserProfileEvent userScoreUpdatedEvent() {
        return new UserProfileEvent(UserProfileEventType.UserScoreUpdated);
    }

    public static UserProfileEvent userAvatarUpdatedEvent() {
        return new UserProfileEvent(UserProfileEventType.UserAvatarUpdated);
    }

    public static UserProfileEvent userAddedAsFriendEvent(List<String> addedFriends) {
        UserProfileEvent event = new UserProfileEvent(UserProfileEventType.UserAddedAsFriend);
        // The list is stored as passed, not copied, so changes made by the caller show through
        // getAddedFriends.
        event.addedFriends = addedFriends;
        return event;
    }

    public UserProfileEventType getEventType() {
        return eventType;
    }

    public List<String> getAddedFriends() {
        return addedFriends;
    }

    public void setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
    }

    /**
     * Does nothing when no callback was set, so handlers can call it without checking.
     */
    public void executeSuccessCallback() {
        if (successCallback != null) {
            successCallback.run();
        }
    }
}
