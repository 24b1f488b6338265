/*
 * Wraps a Google Analytics Tracker in a process-wide singleton that records screen views, UI
 * actions, data events, behavior events and social shares. initGATracker must run before
 * sharedInstance() returns anything. The constructor creates a tracker only when Play services
 * report success, and each tracking method does nothing while the tracker is null. close() flushes
 * the queued hits and clears the singleton, so sharedInstance() returns null until initGATracker
 * runs again.
 */
package com.cylelix.quiz.core.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;

public class GATracker
{
    private static final String UI_ACTION_CATEGORY = "UI Action";
    private static final String DATA_EVENT_CATEGORY = "Data event";
    private static final String BEHAVIOR_EVENT_CATEGORY = "Behavior event";
    private static final String SHARE_ACTION_NAME = "share";
    private static GATracker sharedInstance;
    private Tracker tracker;
    private Context context;

    /**
     * This method MUST be called once to initialize the singleton instance
     * before any use of <code>sharedInstance()</code>
     * @param context Java valid context
     */
    public static void initGATracker(Context context)
    {
        // Each call replaces the previous instance.
        sharedInstance = new GATracker(context);
    }

    public static GATracker sharedInstance()
    {
        return sharedInstance;
    }

    public GATracker(Context context)
    {
        // When Play services are unavailable, tracker and context stay null: the instance exists
        // but sends nothing.
        int playServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (playServicesAvailable != ConnectionResult.SUCCESS)
        {
            Log.e(this.getClass().getSimpleName(),"Google Play services unavailable");
        }
        else
        {
            this.context = context;
            // The tracking ID is read from ApplicationConfiguration, so that singleton must be
            // initialised before this constructor runs.
            this.tracker = GoogleAnalytics.getInstance(context).newTracker(ApplicationConfiguration.sharedInstance().googleAnalyticsID());
            // setting the frequency of automatically dispatching the hits stored temporary
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(60);
        }
    }

    public void trackView(String name)
    {
        if(tracker != null)
        {
            // The screen name is stored on the tracker, so it also applies to later hits until it
            // is changed.
            tracker.setScreenName(name);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void trackUIEvent(String eventLabel)
    {
        if(tracker != null)
        {
            // The same label string is used as both the event action and the event label.
            tracker.send(new HitBuilders.EventBuilder().setCategory(UI_ACTION_CATEGORY)
                    .setAction(eventLabel)
                    .setLabel(eventLabel)
                    .build());
        }
    }

    public void trackSocialInvitation(String socialNetwork)
    {
        if(tracker != null)
            tracker.send(new HitBuilders.SocialBuilder().setNetwork(socialNetwork)
                    .setAction(SHARE_ACTION_NAME)
                    .build());
    }

    public void trackDataEvent(String dataObjectType, String dataObjectName)
    {
        if(tracker != null)
        {
            tracker.send(new HitBuilders.EventBuilder().setCategory(DATA_EVENT_CATEGORY)
                    .setAction(dataObjectType)
                    .setLabel(dataObjectName).build());
        }
    }

    public void trackBehaviorEvent(String behaviorLabel)
    {
        if(tracker != null)
        {
            tracker.send(new HitBuilders.EventBuilder().setCategory(BEHAVIOR_EVENT_CATEGORY)
                    .setAction(behaviorLabel)
                    .setLabel(behaviorLabel).build());
        }
    }

    public void close() {
        // If initialisation failed, close does nothing, and the singleton is not cleared either.
        if(tracker != null) {
            GoogleAnalytics.getInstance(context).dispatchLocalHits();
            sharedInstance = null;
        }
    }
}
