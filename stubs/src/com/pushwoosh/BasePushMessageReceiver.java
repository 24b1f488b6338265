/*
 * Stand-in for the push service SDK (Pushwoosh), which no registry here serves: the receiver of a
 * push message broadcast (<package>.action.PUSH_MESSAGE_RECEIVE, extra pw_data_json_string).
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
