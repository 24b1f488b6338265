/*
 * Stand-in for the Play licensing library's checker (LVL) and the licence server behind it, which
 * can't be had here. There is no licence server to ask, so every check is refused:
 * dontAllow(Policy.NOT_LICENSED), delivered on the main thread as the library delivers it.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.dontAllow(Policy.NOT_LICENSED);
                }
            }
        });
    }

    public synchronized void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
