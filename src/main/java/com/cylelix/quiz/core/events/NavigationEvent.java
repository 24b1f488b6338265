/*
 * Events are made only through the static factories, each one setting its type. A push carries a
 * fragment and an optional back stack name, while pop, back-to-home and log-out carry nothing.
 */
package com.cylelix.quiz.core.events;

import android.support.v4.app.Fragment;

/**
 * Asks the main activity to change screens: push a fragment, pop one, go back home or log out.
 */
public class NavigationEvent {

    public enum NavigationEventType
    {
        LogOut,
        BackToHome,
        Push,
        Pop
    }

    private NavigationEventType eventType;
    private Fragment fragment;
    private String backStackCode;

    /**
     * Private, so an event can only be made through a factory.
     */
    private NavigationEvent(NavigationEventType eventType) {
        this.eventType = eventType;
    }

    public static NavigationEvent pushNavigationEvent(Fragment fragment) {
        // Gives a push whose back stack code is null.
        return pushNavigationEvent(fragment, null);
    }

    public static NavigationEvent pushNavigationEvent(Fragment fragment, String backStackCode) {
        NavigationEvent event = new NavigationEvent(NavigationEventType.Push);
        event.fragment = fragment;
        event.backStackCode = backStackCode;
        return event;
    }

    public static NavigationEvent popNavigationEvent() {
        return new NavigationEvent(NavigationEventType.Pop);
    }

    public static NavigationEvent backToHomeNavigationEvent() {
        return new NavigationEvent(NavigationEventType.BackToHome);
    }

    public static NavigationEvent logOutNavigationEvent() {
        return new NavigationEvent(NavigationEventType.LogOut);
    }

    public NavigationEventType getEventType() {
        return eventType;
    }

    /**
     * Set only by the push factories; null for every other type.
     */
    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Null for a push without a back stack name.
     */
    public String getBackStackCode() {
        return backStackCode;
    }
}
