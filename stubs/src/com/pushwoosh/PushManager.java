/*
 * Stand-in for the push service SDK (Pushwoosh) and its push server, which can't be had here.
 * Registering gives this device a token, kept in the SDK's preferences, and sends the
 * registration broadcast (<package>.com.pushwoosh.REGISTER_BROAD_CAST_ACTION) that the app
 * listens for. A received push is the broadcast <package>.action.PUSH_MESSAGE_RECEIVE.
 */
package com.pushwoosh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pushwoosh.internal.utils.b;

import java.util.UUID;

public class PushManager {

    private static final String PREFERENCES = "com.pushwoosh.pushnotifications";
    private static final String TOKEN_KEY = "pushToken";

    private final Context context;
    private boolean started;

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushManager getInstance(Context context) {
        return new PushManager(context);
    }

    public static String getPushToken(Context context) {
        return preferences(context).getString(TOKEN_KEY, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void onStartup(Context context) throws Exception {
        started = true;
    }

    public void registerForPushNotifications() {
        if (!started) {
            return;
        }
        String token = getPushToken(context);
        if (token == null) {
            token = UUID.nameUUIDFromBytes((context.getPackageName() + b.a(context)).getBytes()).toString();
            preferences(context).edit().putString(TOKEN_KEY, token).apply();
        }
        Intent intent = new Intent(context.getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION");
        intent.putExtra("REGISTER_EVENT", token);
        context.sendBroadcast(intent);
    }
}
