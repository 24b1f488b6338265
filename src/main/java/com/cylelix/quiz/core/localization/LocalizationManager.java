/*
 * Loads a string table per language from the asset "database/<code>/Localizable.strings" and
 * answers lookups in the current language. initLocalizationManager must create the shared instance
 * before sharedInstance is used. loadLocalizablesDataForTraining or reloadLocalizablesForTraining
 * must then run before any lookup, since they fill the tables and set the language. Reloads and
 * language changes are announced with a LocalizationEvent on the default event bus.
 */
package com.cylelix.quiz.core.localization;

import android.content.Context;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalizationManager {

    static private LocalizationManager sharedInstance;

    static public void initLocalizationManager(Context context) { sharedInstance = new LocalizationManager(context); }
    static public LocalizationManager sharedInstance() { return sharedInstance; }

    /**
     * Maps a language code to its key/value table; a language whose file failed to load maps to
     * null, so lookups in it return the key.
     */
    private Map<String,Object> localizables;

    private String currentLanguageCode;
    private List<String> availableLanguagesCodes;

    private final String DATABASE_DIRECTORY = "database";
    private final String LOCALIZABLES_FILE = "Localizable.strings";
    /**
     * Matches "$(NAME)" made of letters, digits and underscores, but not when another "$" comes
     * right before it.
     */
    private final String PLACEHOLDERS_REGEX = "(?<!\\$)\\${1}\\([a-zA-Z0-9_]+\\)";
    /**
     * Non-greedy, so two block comments do not swallow the text between them.
     */
    private final String COMMENT_REGEX = "\\/\\*(.|[\r\n])*?\\*\\/";

    private Pattern commentsRegex;
    private Pattern placeholdersRegex;

    private Context context;

    private LocalizationManager(Context context)
    {
        commentsRegex = Pattern.compile(COMMENT_REGEX);
        placeholdersRegex = Pattern.compile(PLACEHOLDERS_REGEX);
        this.context = context;
    }

    /**
     * The language comes from the training's stored code, else the device language, else the
     * training default. Example: device "en-gb" with only "en" available gives "en". A stored code
     * that is no longer available also falls back to the default. The training is saved in every
     * case.
     */
    public void loadLocalizablesDataForTraining(Training training) {
        availableLanguagesCodes = (List) training.getAvailableLanguagesCodes();
        loadLocalizablesData();
        String languageCode = training.getCurrentLanguageCode();
        if(languageCode==null)
        {
            String language = Locale.getDefault().getLanguage().toLowerCase();
            if(availableLanguagesCodes.contains(language)) languageCode = language;
            else if(language.indexOf("-")>0)
            {
                language = language.substring(0,language.indexOf("-"));
                if(availableLanguagesCodes.contains(language)) languageCode = language;
            }
        }
        if(languageCode==null || !availableLanguagesCodes.contains(languageCode)) languageCode = training.getDefaultLanguageCode();
        // A device language that differs from the default is not stored, so it is worked out again
        // on the next load.
        if(training.getCurrentLanguageCode()==null && languageCode.equalsIgnoreCase(training.getDefaultLanguageCode()))
        {
            training.setCurrentLanguageCode(training.getDefaultLanguageCode());
        }
        training.save();
        currentLanguageCode = languageCode;
    }

    /**
     * Rebuilds the tables for the training's current language list and broadcasts the update.
     */
    public void reloadLocalizablesForTraining(Training training) {
        availableLanguagesCodes = (List) training.getAvailableLanguagesCodes();
        // With none stored, the language picked from the device stays.
        if (training.getCurrentLanguageCode() != null) {
            currentLanguageCode = training.getCurrentLanguageCode();
        }
        loadLocalizablesData();
        EventBus.getDefault().post(LocalizationEvent.localizationUpdatedEvent());
    }

    private void loadLocalizablesData()
    {
        // Replaced whole, so languages dropped from the training's list disappear from lookups.
        this.localizables = new HashMap<>();
        for(String language : availableLanguagesCodes) { this.localizables.put(language, this.localizablesForLanguageCode(language)); }
    }

    public String localizedString(String key)
    {
        return localizedString(key, currentLanguageCode);
    }

    public String localizedString(String key, String languageCode)
    {
        // A missing key, or a language without strings, returns the key itself. The escaped \n and
        // \" from the file become a real newline and a quote.
        HashMap<String,String> strings = (HashMap<String,String>)this.localizables.get(languageCode);
        String localizedString = strings != null ? strings.get(key) : null;

        return localizedString != null ? localizedString.replaceAll("\\\\n", "\n").replaceAll("\\\\\"", "\"") : key;
    }

    /**
     * Example: "Score $(POINTS)" with POINTS "120" gives "Score 120". Placeholder names are
     * trimmed, placeholders with no value stay as written, and quoteReplacement keeps any "$" or
     * "\" in a value literal.
     */
    public String localizedStringWithPlaceholders(String key, Map<String,String> placeholders)
    {
        String localizedString = localizedString(key);
        Map<String,String> tempPlaceholders = new HashMap<>();
        for(Map.Entry<String,String> entry : placeholders.entrySet()) {
            String theKey = String.format("$(%s)",entry.getKey().trim());
            tempPlaceholders.put(theKey,entry.getValue());
        }

        Matcher matcher = placeholdersRegex.matcher(localizedString);
        StringBuffer sb = new StringBuffer();
        String value;
        while(matcher.find())
        {
            value = tempPlaceholders.get(matcher.group());
            if(value!=null) matcher.appendReplacement(sb,Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);

        // "$$(" escapes a literal "$(" that is not a placeholder
        return sb.toString().replace("$$(","$(");
    }

    /**
     * After comments are stripped, each line is split on "=" and kept only when it gives exactly
     * two parts, so a line whose value holds "=" is skipped. Any read or parse error returns null
     * for the whole language.
     */
    private HashMap<String, String> localizablesForLanguageCode(String languageCode)
    {
        InputStream myInput = null;
        HashMap<String, String> map = null;

        try {
            String filePath = DATABASE_DIRECTORY + "/" + languageCode + "/" + LOCALIZABLES_FILE;
            myInput = AssetsManager.sharedInstance().inputStreamForFile(filePath);
            String result = FileUtils.stringContent(myInput);
            map = new HashMap<>();
            result = commentsRegex.matcher(result).replaceAll("");
            String[] lines = result.split("\n");
            for(String str : lines) {
                str = str.trim();
                String[] components = str.split("=");
                if(components.length==2) {
                    String key = components[0];
                    String value = components[1];
                    key = key.trim();
                    // Drops the first and last characters of the key, which are its quotes.
                    key = key.substring(1,key.length()-1);
                    value = value.trim();
                    // strip the opening quote and the trailing "\";"
                    value = value.substring(1, value.length()-2);
                    map.put(key,value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }

        return map;
    }

    /**
     * Changes only the in-memory language, not the training's stored one, and then broadcasts the
     * update.
     */
    public void setCurrentLanguageCode(String currentLanguageCode) {
        this.currentLanguageCode = currentLanguageCode;
        EventBus.getDefault().post(LocalizationEvent.localizationUpdatedEvent());
    }

    public String getCurrentLanguageCode() {
        return currentLanguageCode;
    }

    public List<String> getAvailableLanguagesCodes() {
        return availableLanguagesCodes;
    }
}
