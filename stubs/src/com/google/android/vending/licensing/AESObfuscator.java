/*
 * Stand-in for the Play licensing library's obfuscator (LVL), which no registry here serves.
 * It only keeps what it is built with: the stand-in policy stores nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
