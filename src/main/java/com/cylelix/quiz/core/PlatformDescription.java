/*
 * Fixed release, web service path and platform version constants, reported to Crashlytics.
 */
package com.cylelix.quiz.core;

public class PlatformDescription {

    public static final String TOM_RELEASE_NAME = "16.5";
    public static final String TOM_WEBSERVICES_VERSION = "api/v2.1";
    public static final int TOM_PLATFORM_VERSION = 3;

}
