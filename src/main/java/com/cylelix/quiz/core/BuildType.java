/*
 * Maps the generated BuildConfig.BUILD_TYPE string to an enum value that carries a file name
 * label, and defaults to DISTRIBUTION when no type matches.
 */
package com.cylelix.quiz.core;

public enum BuildType {
    DEBUG("debug", "DEV"),
    RELEASE("release", "RELEASE"),
    ADHOC("adhoc", "ADHOC"),
    DISTRIBUTION("distribution", "PROD");

    private String type;
    private String filename;

    BuildType(String type, String filename) {
        this.type = type;
        this.filename = filename;
    }

    public static BuildType currentBuildType() {
        BuildType buildType = DISTRIBUTION;
        BuildType[] buildTypes = BuildType.values();
        for (BuildType eachBuildType : buildTypes) {
            // With BUILD_TYPE "release", this stops at RELEASE, whose file name is "RELEASE".
            if (BuildConfig.BUILD_TYPE.equals(eachBuildType.type)) {
                buildType = eachBuildType;
                break;
            }
        }
        return buildType;
    }

    public String getFilename() {
        return filename;
    }
}
