/*
 * Reads the application_configuration plist raw resource once, when the singleton is built, and
 * splits it into quiz settings and style settings. Nested dictionaries in both are flattened into
 * dotted keys. Style values are then replaced through a table of named variables. Callers read
 * settings through lookups on the shared instance. initConfigurationManager must run first: before
 * it, sharedInstance() returns null, and if loading fails the getters hit null dictionaries.
 */
package com.cylelix.quiz.core.data.configurationManager;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.cylelix.quiz.core.MainActivity;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.utils.ColorUtils;

import java.io.InputStream;

public class ConfigurationManager {
    /**
     * Keys with dots address nested plist entries after flattening; for example
     * "android.applicationPlayStoreID" is the entry applicationPlayStoreID inside the top-level
     * "android" dictionary of quizConfiguration.
     */
    public static final String QUIZ_CONFIGURATION_KEY = "quizConfiguration";
    public static final String CONFIGURATION_FORGOTTEN_PASSWORD_ENABLED_KEY = "forgottenPasswordEnabled";
    public static final String CONFIGURATION_ASK_TO_LIKE_FACEBOOK_PAGE_QUIZ_COUNT_KEY = "askToLikeFacebookPageQuizCount";
    public static final String CONFIGURATION_ANDROID_APPLICATION_PLAY_STORE_ID_KEY = "android.applicationPlayStoreID";
    public static final String CONFIGURATION_ANDROID_FACEBOOK_PAGE_URL_KEY = "sharing.facebookPageURL";
    public static final String CONFIGURATION_IN_APP_PURCHASE_ENABLED_KEY = "inAppPurchasesEnabled";
    public static final String CONFIGURATION_BADGE_SPEED_THRESHOLD_KEY = "badges.speedThreshold";
    public static final String CONFIGURATION_ENABLE_LOGIN_AUTHENTICATION_KEY = "enableLoginAuthentication";
    public static final String CONFIGURATION_START_COUNT_NEEDED_TO_RATE_APPLICATION_KEY = "startCountNeededToRateApplication";
    public static final String CONFIGURATION_QUESTIONS_COUNT_KEY = "questionsCount";
    public static final String CONFIGURATION_PSEUDO_UPDATE_ALLOWED_KEY = "pseudoUpdateAllowed";
    public static final String CONFIGURATION_DEFAULT_CHALLENGE_DURATION_KEY = "defaultChallengeDuration";
    public static final String CONFIGURATION_DUEL_QUIZ_ENABLED_KEY = "duelQuizEnabled";
    public static final String CONFIGURATION_MIN_CHALLENGE_DURATION_KEY = "minChallengeDuration";
    public static final String CONFIGURATION_DUEL_DRAW_BONUS_POINTS_KEY = "duelDrawBonusPoints";
    public static final String CONFIGURATION_DUEL_LOSS_BONUS_POINTS_KEY = "duelLossBonusPoints";
    public static final String CONFIGURATION_DUEL_WIN_BONUS_POINTS_KEY = "duelWinBonusPoints";
    public static final String CONFIGURATION_QUESTION_CATEGORY_AS_ROCKET_TARGET_KEY = "questionCategoryAsRocketTarget";
    public static final String CONFIGURATION_RIGHT_ANSWER_ALREADY_ANSWERED_POINTS_KEY = "rightAnswerAlreadyAnsweredPoints";
    public static final String CONFIGURATION_RIGHT_ANSWER_POINTS_KEY = "rightAnswerPoints";
    public static final String CONFIGURATION_SHOW_CORRECTION_KEY = "showCorrection";
    public static final String CONFIGURATION_SHARING_URL_KEY = "sharing.sharingApplicationURL";
    public static final String CONFIGURATION_CONTACT_MAIL_KEY = "contactMail";
    public static final String CONFIGURATION_DISPLAY_BETA_CAPTION = "displayBetaCaption";
    public static final String CONFIGURATION_ENABLE_FACEBOOK_SHARING_KEY = "sharing.enableFacebookSharing";
    public static final String CONFIGURATION_ENABLE_TWITTER_SHARING_KEY = "sharing.enableTwitterSharing";
    public static final String CONFIGURATION_ENABLE_MAIL_SHARING_KEY = "sharing.enableMailSharing";
    public static final String CONFIGURATION_ENABLE_MESSAGE_SHARING_KEY = "sharing.enableMessageSharing";
    public static final String CONFIGURATION_ANDROID_SPLASHSCREEN_DURATION_KEY = "android.splashScreenDuration";
    public static final String CONFIGURATION_MULTI_CATEGORIES_KEY = "multiCategories";

    /**
     * Inside styleConfiguration, loadConfigurationData reads VALUES_KEY as the settings to flatten
     * and VARIABLES_KEY as the table of named replacements.
     */
    public static final String STYLE_CONFIGURATION_KEY = "styleConfiguration";
    public static final String VALUES_KEY = "values";
    public static final String VARIABLES_KEY = "variables";
    public static final String COLORS_KEY = "colors";
    public static final String CAPTION_KEY = "caption";


    /**
     * Keys into the flattened, variable-resolved style dictionary, read through colorForKey and
     * footerTypeForKey.
     */
    public static final String CONFIGURATION_ACTIVITY_INDICATOR_COLOR_KEY = "activityIndicator.color";
    public static final String CONFIGURATION_LIST_MESSAGE_TEXT_COLOR_KEY = "texts.color.listMessage.text";
    public static final String CONFIGURATION_NORMAL_TEXT_COLOR_KEY = "texts.color.normal.text";
    public static final String CONFIGURATION_NAVIGATION_BAR_TEXT_COLOR_KEY = "navigationBar.color.text";
    public static final String CONFIGURATION_CELL_TEXT_COLOR_KEY = "texts.color.cell.text";
    public static final String CONFIGURATION_SCORE_TEXT_COLOR_KEY = "texts.color.score.text";
    public static final String CONFIGURATION_CORRECTION_RIGHT_ANSWER_TEXT_COLOR_KEY = "texts.color.correction.right.text";
    public static final String CONFIGURATION_CORRECTION_WRONG_ANSWER_TEXT_COLOR_KEY = "texts.color.correction.wrong.text";
    public static final String CONFIGURATION_RIGHT_ANSWER_TEXT_COLOR_KEY = "texts.color.rightAnswer.text";
    public static final String CONFIGURATION_WRONG_ANSWER_TEXT_COLOR_KEY = "texts.color.wrongAnswer.text";
    public static final String CONFIGURATION_QUIZ_QUESTION_TEXT_COLOR_KEY = "texts.color.quizQuestion.text";
    public static final String CONFIGURATION_PUSH_POPUP_BACKGROUND_KEY = "pushPopup.background.color";
    public static final String CONFIGURATION_PUSH_POPUP_CONTENT_KEY = "pushPopup.content.color";
    public static final String CONFIGURATION_PUSH_POPUP_TITLE_TEXT_KEY = "pushPopup.content.text.color";
    public static final String CONFIGURATION_PUSH_POPUP_CONTENT_RADIUS_KEY = "pushPopup.content.radius";
    public static final String CONFIGURATION_MESSAGE_POPUP_BACKGROUND_KEY = "messagePopup.background.color";
    public static final String CONFIGURATION_MESSAGE_POPUP_CONTENT_KEY = "messagePopup.content.color";
    public static final String CONFIGURATION_MESSAGE_POPUP_TEXT_KEY = "messagePopup.text.color";
    public static final String CONFIGURATION_MESSAGE_POPUP_CONTENT_RADIUS_KEY = "messagePopup.content.radius";
    public static final String CONFIGURATION_MENU_BUTTON_TITLE_COLOR_KEY = "buttons.color.menuButtonTitle";
    public static final String CONFIGURATION_QUIZ_PROGRESS_CIRCLE_STROKE_COLOR_KEY = "quizProgress.color.circleStroke";
    public static final String CONFIGURATION_QUIZ_PROGRESS_CIRCLE_FILL_COLOR_KEY = "quizProgress.color.circleFill";
    public static final String CONFIGURATION_QUIZ_PROGRESS_LINE_COLOR_KEY = "quizProgress.color.line";
    public static final String CONFIGURATION_FOOTER_LOGO_TYPE_KEY = "logo.type";
    public static final String CONFIGURATION_FOOTER_TEXT_COLOR_KEY = "texts.color.footer.text";
    public static final String CONFIGURATION_BADGES_CELL_TEXT_COLOR_KEY = "texts.color.badgesCell.text";
    public static final String CONFIGURATION_RANKING_CELL_TEXT_COLOR_KEY = "texts.color.rankingCell.text";
    public static final String CONFIGURATION_SPECIAL_TEXT_COLOR_KEY = "texts.color.special.text";
    public static final String CONFIGURATION_LOGIN_SCREEN_BACKGROUND_KEY = "specialLoginScreenBackground";
    public static final String CONFIGURATION_BUTTON_TEXT_COLOR_KEY = "buttons.color.text";
    public static final String CONFIGURATION_AVATAR_BORDER_COLOR_KEY = "stats.color.avatarBorder";
    public static final String CONFIGURATION_PROGRESS_BACKGROUND_COLOR_KEY = "stats.color.progressBackground";
    public static final String CONFIGURATION_PROGRESS_CONTENT_COLOR_KEY = "stats.color.progressContent";
    public static final String CONFIGURATION_LOGIN_FORGOTTEN_PASSWORD_COLOR_KEY = "login.color.passwordForgotten";
    public static final String CONFIGURATION_LOGIN_TEXT_COLOR_KEY = "texts.color.login.text";
    public static final String CONFIGURATION_THEME_PICKER_TEXT_COLOR_KEY = "texts.color.themePicker.text";
    public static final String CONFIGURATION_BADGE_DESCRIPTION_TEXT_COLOR_KEY = "texts.color.badgeDescription.text";
    public static final String CONFIGURATION_BADGE_BONUS_TEXT_COLOR_KEY = "texts.color.badgeBonus.text";
    public static final String CONFIGURATION_STATS_LEVEL_TEXT_COLOR_KEY = "texts.color.statsLevel.text";
    public static final String CONFIGURATION_ABOUT_TEXT_COLOR_KEY = "texts.color.about.text";
    public static final String CONFIGURATION_COUNTDOWN_TEXT_COLOR_KEY = "texts.color.countdown.text";
    public static final String CONFIGURATION_QUIZ_TIMER_CAPTION_TEXT_COLOR_KEY = "texts.color.quizTimerCaption.text";
    public static final String CONFIGURATION_QUIZ_TIMER_TEXT_COLOR_KEY = "texts.color.quizTimer.text";
    public static final String CONFIGURATION_COMMENT_TEXT_COLOR_KEY = "texts.color.comment.text";
    public static final String CONFIGURATION_DUEL_STATS_DEFEAT_COLOR_KEY = "duelStats.color.defeat";
    public static final String CONFIGURATION_DUEL_STATS_DRAW_COLOR_KEY = "duelStats.color.draw";
    public static final String CONFIGURATION_DUEL_STATS_WIN_COLOR_KEY = "duelStats.color.win";

    /**
     * Flattened quizConfiguration; stays null if parsing fails before it is assigned.
     */
    private NSDictionary quizConfiguration;
    /**
     * Flattened styleConfiguration values after variable substitution; stays null if anything
     * before its assignment throws.
     */
    private NSDictionary styleConfiguration;
    /**
     * Set only by initConfigurationManager.
     */
    private static ConfigurationManager sharedInstance;
    /**
     * Used to open the raw resource while the constructor runs.
     */
    private Context context;

    /**
     * Each call builds a new instance, which parses the resource again and replaces the previous
     * one.
     */
    public static void initConfigurationManager(Context context) {
        sharedInstance = new ConfigurationManager(context);
    }

    /**
     * Loading happens right here, so a ready instance already holds both dictionaries, or null
     * fields if parsing failed.
     */
    private ConfigurationManager(Context context) {
        this.context = context;
        loadConfigurationData();
    }

    public static ConfigurationManager sharedInstance() {
        return sharedInstance;
    }

    private void loadConfigurationData() {
        // Try-with-resources closes the stream on both the success and the failure path.
        try (InputStream is = context.getResources().openRawResource(R.raw.application_configuration)) {
            // The cast assumes the plist root is a dictionary; otherwise the ClassCastException
            // ends up in the catch below.
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(is);

            // A missing quizConfiguration entry passes null into flattenDictionary, which throws,
            // so neither field gets set.
            quizConfiguration = flattenDictionary((NSDictionary) rootDict.objectForKey(QUIZ_CONFIGURATION_KEY));

            Log.d("ConfigurationManager", quizConfiguration.toASCIIPropertyList());

            NSDictionary styleConfigurationOrigin = ((NSDictionary) rootDict.objectForKey(STYLE_CONFIGURATION_KEY));
            // Values are flattened before substitution, while variables are passed unflattened
            // because resolveValuesUsingVariables expects exactly two levels, group then name.
            styleConfiguration = resolveValuesUsingVariables(flattenDictionary((NSDictionary) styleConfigurationOrigin.objectForKey(VALUES_KEY)),
                    (NSDictionary) styleConfigurationOrigin.objectForKey(VARIABLES_KEY));
            Log.d("ConfigurationManager", styleConfiguration.toASCIIPropertyList());

        } catch (Exception ex) {
            // Failures are only logged. If the style part throws, quizConfiguration can already be
            // set while styleConfiguration stays null.
            Log.e("ConfigurationManager", ex.getMessage(), ex);
        }

    }

    /**
     * A missing key throws a NullPointerException, because objectForKey returns null. Top-level
     * values keep their plist type, but any value under a dotted key comes back as a String,
     * because flattening stored it as text.
     */
    public Object valueForQuizConfigurationKey(String key) {
        return quizConfiguration.objectForKey(key).toJavaObject();
    }


    /**
     * The style value is turned into text and handed to ColorUtils for parsing; a missing key
     * throws before that call.
     */
    public Integer colorForKey(String key) {
        return ColorUtils.representedColor(valueForKey(key).toString());
    }

    public MainActivity.BannerType footerTypeForKey(String key) {
        String type = valueForKey(key).toString();
        // The match ignores case. Only "extendedPartnerLogo" gives ExtendedPartnerLogo; "default"
        // and any other text give Default.
        return type.equalsIgnoreCase("default") ? MainActivity.BannerType.Default :
                type.equalsIgnoreCase("extendedPartnerLogo") ?
                        MainActivity.BannerType.ExtendedPartnerLogo
                        :  MainActivity.BannerType.Default;
    }

    /**
     * An absent key yields false instead of throwing. A present value must be a plist boolean, or
     * the cast throws. This works because the key is top-level, so flattening kept its boolean
     * type.
     */
    public Boolean duelQuizEnabled() {
        return (quizConfiguration.objectForKey(CONFIGURATION_DUEL_QUIZ_ENABLED_KEY) !=  null
                && (Boolean) quizConfiguration.objectForKey(CONFIGURATION_DUEL_QUIZ_ENABLED_KEY).toJavaObject());
    }

    /**
     * Returns the raw NSObject, or null when the key is absent, which the public callers do not
     * check.
     */
    private Object valueForKey(String key) {
        return styleConfiguration.objectForKey(key);
    }

    // Nested dictionaries become dotted keys ("parent.child"), their values stored as strings.
    private NSDictionary flattenDictionary(NSDictionary dictionary) {
        NSDictionary resDic = new NSDictionary();
        for (String key : dictionary.allKeys()) {
            NSObject value = dictionary.objectForKey(key);
            // Only NSDictionary values recurse. Arrays, numbers and strings are copied under their
            // own key unchanged.
            if (value.getClass().equals(NSDictionary.class)) {
                // Recursion builds keys from the inside out: {"a":{"b":{"c":1}}} first gives "b.c"
                // → "1" at the middle level, then "a.b.c" → "1" at the top.
                NSDictionary flattenedDic = flattenDictionary((NSDictionary) value);
                for (String subKey : flattenedDic.allKeys()) {
                    // toString turns a nested boolean true into the string "true", so typed checks
                    // like duelQuizEnabled only work for top-level keys. A literal key "a.b" and a
                    // nested a→b land on the same key, and whichever is written later wins.
                    resDic.put(key + "." + subKey, flattenedDic.objectForKey(subKey).toString());
                }
            } else resDic.put(key, value);
        }
        return resDic;
    }

    // Replaces each value naming a variable by that variable's value; a variable may itself refer to another one level deep.
    private NSDictionary resolveValuesUsingVariables(NSDictionary values, NSDictionary variables) {
        // allVariables pools every variable under its bare name with the group names dropped, so
        // equal names in two groups overwrite each other.
        NSDictionary allVariables = new NSDictionary();
        NSDictionary finalAllVariables = new NSDictionary();
        for (String key : variables.allKeys()) {
            // Every entry of variables must itself be a dictionary, or this cast throws and aborts
            // loading.
            NSDictionary flattenedDic = (NSDictionary) variables.objectForKey(key);
            for (String subKey : flattenedDic.allKeys()) {
                allVariables.put(subKey, flattenedDic.objectForKey(subKey).toString());
            }
        }
        for (String key : allVariables.allKeys()) {
            NSString variableInVariableValue = (NSString) allVariables.objectForKey(allVariables.objectForKey(key).toString());
            if (variableInVariableValue == null) {
                finalAllVariables.put(key, allVariables.objectForKey(key));
            } else finalAllVariables.put(key, variableInVariableValue);
        }
        NSDictionary resDic = new NSDictionary();
        for (String key : values.allKeys()) {
            // Each style value's text is looked up as a variable name.
            // "buttons.color.text"="buttonColor" becomes "#FF0000", while
            // "pushPopup.content.radius"="8" stays "8" unless a variable named "8" exists.
            NSString variableValue = (NSString) finalAllVariables.objectForKey(values.objectForKey(key).toString());
            if (variableValue == null) {
                // Values that name no variable are kept unchanged, with their flattened string or
                // original top-level type.
                resDic.put(key, values.objectForKey(key));
            } else resDic.put(key, variableValue);
        }
        return resDic;
    }

}
