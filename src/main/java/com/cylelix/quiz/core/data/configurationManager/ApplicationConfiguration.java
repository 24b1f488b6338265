/*
 * Loads the application's settings once, when the shared instance is created. It reads
 * confs/current.json to choose a configuration name, falling back to the build type's filename,
 * then parses confs/<name>.json, converts it to Java maps and flattens them into one map. The
 * getters look up keys such as server.scheme in that map and convert values through ValuesUtils.
 * Network logging and DLC are forced off in DISTRIBUTION builds, and crash reporting depends only
 * on the build type. sharedInstance returns null until initApplicationConfiguration has run.
 */
package com.cylelix.quiz.core.data.configurationManager;

import android.content.Context;
import android.util.Log;

import com.cylelix.quiz.core.BuildType;
import com.cylelix.quiz.core.PlatformDescription;
import com.cylelix.quiz.core.utils.DataUtils;
import com.cylelix.quiz.core.utils.FileUtils;
import com.cylelix.quiz.core.utils.JSONUtils;
import com.cylelix.quiz.core.utils.ValuesUtils;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class ApplicationConfiguration {
    //region Constants
    private static final String TAG = ApplicationConfiguration.class.getSimpleName();

    private static final String CURRENT_CONFIGURATION_FILE = "confs/current.json";
    private static final String CURRENT_KEY = "current";
    // For the name x this yields confs/x.json.
    private static final String PATH_TO_CONFIG = "confs/%s.json";
    //endregion

    //region --------------------------------------------- Singleton ---------------------------------------------
    private static ApplicationConfiguration sharedInstance;
    // A missing or unreadable configuration file makes the constructor throw
    // IllegalStateException, so sharedInstance keeps its earlier value.
    public static void initApplicationConfiguration(Context applicationContext)
    {
        sharedInstance = new ApplicationConfiguration(applicationContext);
    }
    public static ApplicationConfiguration sharedInstance()
    {
        return sharedInstance;
    }
    //endregion

    //region --------------------------------------------- Attributes ---------------------------------------------
    private Context applicationContext;
    // Filled once by the constructor and not reassigned afterwards, so every getter reads the same
    // snapshot.
    private Map<String, Object> applicationConfigurationMap;
    //endregion

    //region --------------------------------------------- Initialization ---------------------------------------------
    private ApplicationConfiguration(Context applicationContext) {
        // Holding the application context keeps the instance from retaining an activity.
        this.applicationContext = applicationContext.getApplicationContext();
        String currentConfigurationFilename = currentConfigurationFilename();
        // The configuration name must be known before its file can be read, so the two steps run
        // in this order.
        this.applicationConfigurationMap = readConfigurationFile(String.format(Locale.getDefault(), PATH_TO_CONFIG, currentConfigurationFilename));
    }

    // A missing current.json makes open throw, and bad JSON or a missing current key also throws.
    // Every such case lands in the catch and falls back to the build type's filename.
    private String currentConfigurationFilename()
    {
        String currentConfigurationFilename;
        try {
            InputStream inputStream = applicationContext.getAssets().open(CURRENT_CONFIGURATION_FILE);
            if (inputStream == null) {
                currentConfigurationFilename = BuildType.currentBuildType().getFilename();
            } else {
                String currentConfigurationFileContent = FileUtils.stringContent(inputStream);
                JSONObject currentConfigurationFile = new JSONObject(currentConfigurationFileContent);
                currentConfigurationFilename = currentConfigurationFile.getString(CURRENT_KEY);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error while parsing application configuration (current.json): "+e.getMessage());
            currentConfigurationFilename = BuildType.currentBuildType().getFilename();
        }
        return currentConfigurationFilename;
    }

    // Unlike the choice of file name, any failure here is fatal: it is logged and rethrown as
    // IllegalStateException naming the file.
    private Map<String, Object> readConfigurationFile(String configurationFilename)
    {
        Map<String, Object> result;
        try
        {
            InputStream inputStream = applicationContext.getAssets().open(configurationFilename);
            String configurationFileContent = FileUtils.stringContent(inputStream);
            Log.w(TAG, "Configuration loaded: "+configurationFilename);
            // The unchecked cast relies on a top-level JSON object converting to a Map.
            result = (Map<String, Object>) JSONUtils.jsonObjectToJavaObject(new JSONObject(configurationFileContent));
            result = DataUtils.flattenMap(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error while parsing application configuration ("+configurationFilename+"): " + e.getMessage());
            throw new IllegalStateException("Error while parsing application configuration ("+configurationFilename+")");
        }
        return result;
    }
    //endregion

    //region --------------------------------------------- Extracting Objects ---------------------------------------------
    public Object valueForKey(String key)
    {
        // Returns null for a key missing from the flattened map.
        return this.applicationConfigurationMap.get(key);
    }

    public String stringForKey(String key)
    {
       // The typed getters pass the raw value, including null for a missing key, to ValuesUtils
       // for conversion.
       return ValuesUtils.stringFromObject(this.valueForKey(key));
    }

    public int integerForKey(String key)
    {
       return ValuesUtils.integerFromObject(this.valueForKey(key));
    }

    public boolean booleanForKey(String key)
    {
       return ValuesUtils.booleanFromObject(this.valueForKey(key));
    }

    public double doubleForKey(String key)
    {
       return ValuesUtils.doubleFromObject(this.valueForKey(key));
    }
    //endregion

    //region --------------------------------------------- Licensing ---------------------------------------------
    public boolean licensingEnabled()
    {
        return this.booleanForKey(ApplicationConfigurationStringsKeys.ANDROID_ENABLE_LICENSING);
    }

    public String licensingPublicKey()
    {
        return this.stringForKey(ApplicationConfigurationStringsKeys.ANDROID_LICENSING_PUBLIC_KEY);
    }

    public String serverApplicationID()
    {
        return this.stringForKey(ApplicationConfigurationStringsKeys.SERVER_APPLICATION_ID);
    }

    // The salt is stored as comma-separated integers, each cut to its low byte: 1,-2,300 gives 1,
    // -2 and 44, since 300 minus 256 is 44. A space after a comma makes Integer.valueOf throw
    // NumberFormatException.
    public byte[] licensingSalt()
    {
        String[] integers = this.stringForKey(ApplicationConfigurationStringsKeys.ANDROID_SALT).split(",");
        byte[] bytes = new byte[integers.length];

        for (int i = 0; i < integers.length ; i++)
        {
            bytes[i] = Integer.valueOf(integers[i]).byteValue();
        }

        return bytes;
    }
    //endregion

    //region --------------------------------------------- DLC ---------------------------------------------
    public boolean dlcEnabled()
    {
        // In DISTRIBUTION builds this is false whatever the configuration says.
        return BuildType.currentBuildType() == BuildType.DISTRIBUTION ? false : this.booleanForKey(ApplicationConfigurationStringsKeys.DLC_ENABLED);
    }

    public String dlcDate()
    {
        return this.stringForKey(ApplicationConfigurationStringsKeys.DLC_DATE);
    }
    //endregion

    //region --------------------------------------------- Network ---------------------------------------------
    public boolean logNetwork()
    {
        // Also forced to false in DISTRIBUTION builds.
        return BuildType.currentBuildType() == BuildType.DISTRIBUTION ? false : this.booleanForKey(ApplicationConfigurationStringsKeys.LOG_NETWORK);
    }

    public String serverUserData()
    {
        // Appends a slash and the web services version to the configured domain, so domain d
        // becomes d/ followed by that version.
        return this.stringForKey(ApplicationConfigurationStringsKeys.SERVER_DOMAIN_USER_DATA)+"/"+PlatformDescription.TOM_WEBSERVICES_VERSION;
    }

    public String serverContent()
    {
        // Built the same way as serverUserData, from the content domain.
        return this.stringForKey(ApplicationConfigurationStringsKeys.SERVER_DOMAIN_CONTENT)+"/"+PlatformDescription.TOM_WEBSERVICES_VERSION;
    }

    public String serverScheme() { return this.stringForKey(ApplicationConfigurationStringsKeys.SERVER_SCHEME); }
    //endregion

    //region --------------------------------------------- Crashlytics ---------------------------------------------
    public boolean crashlyticsEnabled()
    {
        // Reads no configuration key: only ADHOC and DISTRIBUTION builds enable it.
        return BuildType.currentBuildType()==BuildType.ADHOC || BuildType.currentBuildType()==BuildType.DISTRIBUTION;
    }
    //endregion

    //region --------------------------------------------- Database ---------------------------------------------
    public String databaseName()
    {
        return this.stringForKey(ApplicationConfigurationStringsKeys.ANDROID_DATABASE_NAME);
    }
    //endregion

    //region --------------------------------------------- Analytics ---------------------------------------------
    public String apiKey()
    {
        return this.stringForKey(ApplicationConfigurationStringsKeys.SERVER_API_KEY);
    }

    public String secretKey()
    {
        return this.stringForKey(ApplicationConfigurationStringsKeys.SERVER_SECRET_KEY);
    }
    //endregion

    //region --------------------------------------------- 3rd party ---------------------------------------------
    public String googleAnalyticsID()
    {
        return this.stringForKey(ApplicationConfigurationStringsKeys.EXTERNAL_GOOGLE_ANALYTICS_ID);
    }
    //endregion
}
