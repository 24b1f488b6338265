/*
 * Holds the key names used to look up values in ApplicationConfiguration; a getter there returns a
 * value only if its key matches an entry of the flattened configuration map exactly.
 */
package com.cylelix.quiz.core.data.configurationManager;

@SuppressWarnings("unused")
public class ApplicationConfigurationStringsKeys {
    //region --------------------------------------------- Application ---------------------------------------------
    public static final String SHARE_APPLICATION_URL = "shareApplicationURL";
    //endregion

    //region --------------------------------------------- Server ---------------------------------------------
    public static final String SERVER_APPLICATION_ID = "server.applicationID";
    /**
     * Both domain keys are read with a slash and the web services version appended.
     */
    public static final String SERVER_DOMAIN_USER_DATA = "server.domainUserData";
    public static final String SERVER_DOMAIN_CONTENT = "server.domainContent";
    /**
     * Read by serverScheme, kept apart from the domain keys, which get the version path appended.
     */
    public static final String SERVER_SCHEME = "server.scheme";
    //endregion

    //region --------------------------------------------- Default account ---------------------------------------------
    public static final String DEFAULT_ACCOUNT_LOGIN = "defaultAccount.login";
    public static final String DEFAULT_ACCOUNT_PASSWORD = "defaultAccount.password";
    //endregion

    //region --------------------------------------------- Licensing ---------------------------------------------
    public static final String ANDROID_ENABLE_LICENSING = "android.enableLicensing";
    /**
     * Read by licensingPublicKey; the enable flag above it is read by licensingEnabled as a
     * boolean.
     */
    public static final String ANDROID_LICENSING_PUBLIC_KEY = "android.licensingPublicKey";
    /**
     * Read by licensingSalt, which expects comma-separated integers with no spaces.
     */
    public static final String ANDROID_SALT = "android.salt";
    //endregion

    //region --------------------------------------------- DLC ---------------------------------------------
    public static final String DLC_ENABLED = "dlc.enableDlc";
    /**
     * Read by dlcDate as a plain string; no date parsing happens in ApplicationConfiguration.
     */
    public static final String DLC_DATE = "dlc.dlcDate";
    //endregion

    //region --------------------------------------------- Network ---------------------------------------------
    public static final String LOG_NETWORK = "logNetwork";
    //endregion

    //region --------------------------------------------- Database ---------------------------------------------
    public static final String ANDROID_DATABASE_NAME = "android.databaseName";
    //endregion

    //region --------------------------------------------- External Related ---------------------------------------------
    public static final String EXTERNAL_GOOGLE_ANALYTICS_ID = "external.googleAnalyticsID";
    public static final String EXTERNAL_FABRIC_ID = "external.fabricID";
    //endregion

    //region --------------------------------------------- Tracking ---------------------------------------------
    public static final String SERVER_API_KEY = "server.apiKey";
    /**
     * Read by secretKey, next to SERVER_API_KEY, which is read by apiKey.
     */
    public static final String SERVER_SECRET_KEY = "server.secretKey";
    //endregion
}
