package com.cylelix.quiz.core.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Ignores a click that follows the last accepted one within a second, so a double tap acts once.
 */
public abstract class OnOneClickListener implements View.OnClickListener
{
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public final void onClick(View view)
    {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_INTERVAL)
        {
            lastClickTime = now;
            onOneClick(view);
        }
    }

    public abstract void onOneClick(View view);
}
