/*
 * Stand-in for the Play licensing library's policy (LVL), which no registry here serves.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    private final AESObfuscator obfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }
}
