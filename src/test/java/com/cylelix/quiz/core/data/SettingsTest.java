/*
 * Checks the code that reads the app's settings against the test configuration: URL building,
 * typed quiz values and colour resolution, localized strings with placeholders and fallbacks, two
 * utility helpers, and request signing. Each test calls that code directly, with no screen, and
 * compares its output with values worked out here.
 */
package com.cylelix.quiz.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cylelix.framework.utils.LogUtils;

import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.DataUtils;
import com.squareup.okhttp.Request;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * The settings the managers read at start, through the code that reads them.
 */
public class SettingsTest extends QuizAppTest {

    @Test
    public void applicationConfigurationPointsTheURLsAtTheServer() {
        // The URL must carry a numeric token parameter ahead of the caller's own ones, so the
        // pattern takes any digits for it but fixes its place and the API prefix.
        String url = QuizCoreApplication.serverURL("device/auth", "login=alice").toString();
        assertTrue(url, url.matches("http://localhost:8765/api/v2\\.1/device/auth\\?token=\\d+&login=alice"));
        assertTrue(QuizCoreApplication.serverContentURL("device/training/x/manifest").toString().startsWith("http://localhost:8765/api/v2.1/"));
    }

    @Test
    public void configurationManagerKeepsTypesAndResolvesColours() {
        ConfigurationManager configuration = ConfigurationManager.sharedInstance();
        // assertEquals against int literals and Boolean.TRUE only passes if the values come back
        // boxed in their own types, not as strings.
        assertEquals(5, configuration.valueForQuizConfigurationKey("questionsCount"));
        assertEquals(30, configuration.valueForQuizConfigurationKey("badges.speedThreshold"));
        assertEquals(Boolean.TRUE, configuration.duelQuizEnabled());
        // A value naming a variable takes the variable's colour.
        assertEquals(0xFF2E9E4F, (int) configuration.colorForKey("texts.color.rightAnswer.text"));
    }

    @Test
    public void localizationFillsPlaceholdersInTheTrainingsLanguages() {
        LocalizationManager localization = LocalizationManager.sharedInstance();
        // A device in French gets French, and keeps it when an update reloads the texts.
        Locale device = Locale.getDefault();
        // Set before both loads and restored in finally, so a failed assertion cannot leave French
        // as the default for later tests.
        Locale.setDefault(Locale.FRENCH);
        try {
            localization.loadLocalizablesDataForTraining(Training.currentTraining());
            // Reloading takes the path an update takes; the assertion after it shows the language
            // picked at load survives it.
            localization.reloadLocalizablesForTraining(Training.currentTraining());
            assertEquals("Niveau 3", localization.localizedStringWithPlaceholders("StatisticsViewController.level.caption", Collections.singletonMap("LEVEL", "3")));
        } finally {
            Locale.setDefault(device);
        }

        // Loaded again under the restored device locale, which gives English here.
        localization.loadLocalizablesDataForTraining(Training.currentTraining());
        assertEquals(Arrays.asList("en", "fr"), localization.getAvailableLanguagesCodes());
        assertEquals("Level 3", localization.localizedStringWithPlaceholders("StatisticsViewController.level.caption", Collections.singletonMap("LEVEL", "3")));
        // Asking for one language by code fills no placeholders, so the $(LEVEL) marker is
        // replaced by hand.
        assertEquals("Niveau 3", localization.localizedString("StatisticsViewController.level.caption", "fr").replace("$(LEVEL)", "3"));
        // An unknown key comes back as itself, not null.
        assertEquals("an.unknown.key", localization.localizedString("an.unknown.key"));
        // A language without strings gives the key too.
        assertEquals("globals.share", localization.localizedString("globals.share", "de"));
    }

    @Test
    public void theUtilitiesTakeEmptyExtrasAndWrittenNumbers() {
        // A null extra must not make either logging overload throw, with or without a tag.
        Intent intent = new Intent("an.action").putExtra("empty", (String) null);
        LogUtils.logIntent(intent);
        LogUtils.logIntent("SettingsTest", intent);
        assertTrue(DataUtils.isNumber("1 234,5"));
        assertFalse(DataUtils.isNumber("7-17-17"));
    }

    @Test
    public void requestsAreSignedWithTheSecret() throws Exception {
        String body = "{\"login\":\"alice\"}";
        Request request = ServerConnectionRequest.configureRequestHeaders(new Request.Builder().url("http://localhost/"), body).build();
        // The expected hash is SHA-256 over the configured secret, the request's timestamp header,
        // the app id and the MD5 hex of the body, joined with no separator, so any change in body
        // or timestamp changes it.
        String expected = hex("SHA-256", "quiz-example-secret" + request.header(ServerConnectionRequest.RTS) + "quiz-example-app" + hex("MD5", body));
        assertEquals(expected, request.header(ServerConnectionRequest.API_KEY_HASH));
        assertEquals("quiz-example-key", request.header(ServerConnectionRequest.API_KEY));
    }

    private static String hex(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so the width of two hex digits per digest byte pads
        // them back: a 32-byte SHA-256 gives %064x, a 16-byte MD5 %032x.
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }
}
