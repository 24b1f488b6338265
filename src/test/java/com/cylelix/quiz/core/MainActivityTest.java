/*
 * Robolectric tests that start MainActivity through the helpers of QuizAppTest and drive it with
 * clicks, back presses and EventBus events. They check the resulting dialogs, fragments, started
 * intents and user state. Every test but the first logs in before starting the app, and dialogs
 * are located by their localized texts.
 */
package com.cylelix.quiz.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cylelix.quiz.core.about.AboutFragment;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.events.UserProfileEvent;
import com.cylelix.quiz.core.login.LoginActivity;
import com.cylelix.quiz.core.menu.MainMenuFragment;
import com.cylelix.quiz.core.statistics.StatisticsFragment;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The jobs of the main activity, its menu and the about screen.
 */
public class MainActivityTest extends QuizAppTest {

    /**
     * Searches only showing AlertDialogs and compares the title, which String.valueOf turns into
     * "null" when the title is absent. It gives null when nothing matches, so it serves for both
     * presence and absence checks.
     */
    private static Dialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void theLicenceAndDemoChecksStandBeforeTheLogin() throws Exception {
        // No login is done here, so the app must show both the licence and demo-expiry dialogs,
        // keep its root layout hidden, and still start the login screen.
        MainActivity activity = startApp();
        AlertDialog licence = dialogShowing(text("MainActivity.licenceNotFound.message"));
        AlertDialog expiry = dialogShowing(text("AppDelegate.demoExpired.message"));
        assertNotNull(licence);
        assertNotNull(expiry);
        assertEquals(View.GONE, activity.findViewById(R.id.root_layout).getVisibility());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Clicking the licence dialog opens the store details URI for this application id, and
        // clicking the expiry dialog finishes the activity.
        click(licence);
        assertEquals(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID), shadowOf(activity).getNextStartedActivity().getData());
        click(expiry);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMenuLeadsToTheScreensAndBackAsksBeforeLeaving() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        // After login the splash image is gone and the menu shows its localized quiz label.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_splashscreen_image).getVisibility());
        assertEquals(text("MenuViewController.duel.quiz.button"), ((Button) activity.findViewById(R.id.fragment_main_menu_quiz_button)).getText().toString());

        activity.findViewById(R.id.fragment_main_menu_stats_button).performClick();
        waitFor("the statistics", () -> shown(activity) instanceof StatisticsFragment);
        activity.onBackPressed();
        waitFor("the menu", () -> shown(activity) instanceof MainMenuFragment);

        activity.findViewById(R.id.fragment_main_menu_about_button).performClick();
        waitFor("about", () -> shown(activity) instanceof AboutFragment);
        String disclaimer = ((TextView) activity.findViewById(R.id.fragment_about_about_disclaimer)).getText().toString();
        // The disclaimer must contain this exact name and version text.
        assertTrue(disclaimer, disclaimer.contains("Quiz 1.1-99/3-1"));
        activity.onBackPressed();
        waitFor("the menu", () -> shown(activity) instanceof MainMenuFragment);
        // The level statistics are shown once, however often the menu comes back.
        assertEquals(1, shown(activity).getChildFragmentManager().getFragments().size());

        // A back press on the menu itself does not leave at once; it shows an exit confirmation.
        activity.onBackPressed();
        assertNotNull(dialogShowing(text("MainActivity.exit.application.message")));
    }

    /**
     * Opens the nickname dialog through the profile event, types the nickname into its input and
     * submits it with click.
     */
    private static AlertDialog askForNickname(MainActivity activity, String nickname) {
        EventBus.getDefault().post(UserProfileEvent.updateUserLoginEvent());
        AlertDialog dialog = dialogShowing(text("StatisticsLevelViewController.enterAName.caption"));
        ((EditText) dialog.findViewById(R.id.dialog_textview_input_textview)).setText(nickname);
        click(dialog);
        return dialog;
    }

    @Test
    public void theNicknameChangesUnlessEmptyOrTaken() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();

        // An empty nickname brings up the incorrect-name dialog.
        askForNickname(activity, "");
        assertNotNull(dialogShowing(text("StatisticsLevelViewController.nameIncorrect.caption")));

        // A nickname that another account already holds is refused by the server, and the login
        // keeps its old value.
        askForNickname(activity, "Bob");
        waitFor("the refusal", () -> dialogShowing(text("ServerConnection.pseudoAlreadyExists.message")) != null);
        assertEquals("Alice", User.currentUser().getLogin());

        askForNickname(activity, "Alicia");
        waitFor("the new nickname", () -> "Alicia".equals(User.currentUser().getLogin()));
        // Logging in again still gives the new nickname, so the change outlives the session.
        logIn("alice", "alice-pass");
        assertEquals("Alicia", User.currentUser().getLogin());
    }

    @Test
    public void theLanguageChangesTheTextsOnScreen() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        EventBus.getDefault().post(UserProfileEvent.updateUserLanguageEvent());
        // The language dialog offers exactly one language.
        AlertDialog languages = (AlertDialog) dialogTitled(text("StatisticsLevelViewController.chooseLanguage.caption"));
        assertEquals(1, languages.getListView().getCount());
        assertEquals("French - Français", languages.getListView().getAdapter().getItem(0).toString());
        shadowOf(languages).clickOnItem(0);
        // Idling the main looper runs the work that the choice posted, before the labels are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitFor("the French texts", () -> "Statistiques".equals(((Button) activity.findViewById(R.id.fragment_main_menu_stats_button)).getText().toString()));
    }

    @Test
    public void loggingOutAsksForALoginAgain() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        // The logout event must start the login screen and clear both the user's uid and the
        // login-complete state.
        EventBus.getDefault().post(NavigationEvent.logOutNavigationEvent());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(User.currentUser().getUid());
        assertTrue(!User.currentUser().isLoginComplete());
    }

    @Test
    public void aPushIsShownAndTheTokenReachesTheServer() throws Exception {
        logIn("alice", "alice-pass");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = startApp(controller);
        // The push token the app registers must reach the server for this learner and match the
        // user's stored token.
        waitFor("the push token on the server", () -> !server.pushTokensOf("learner-alice").isEmpty());
        assertEquals(User.currentUser().getPushToken(), server.pushTokensOf("learner-alice").get(0));

        // Pushes still arrive after the app went to the background and came back.
        controller.pause().resume();
        // The receiver asks senders for a permission that the app declares and holds.
        String asked = null;
        // Finds the receiver registered for the push action and takes the permission it demands.
        // If none matches, asked stays null and the checks below fail.
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")) {
                asked = receiver.broadcastPermission;
            }
        }
        PackageInfo app = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(app.requestedPermissions).contains(asked));
        List<String> declared = new ArrayList<>();
        for (PermissionInfo permission : app.permissions) {
            declared.add(permission.name);
        }
        assertTrue(declared.contains(asked));
        Intent push = new Intent(activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
        push.putExtra("pw_data_json_string", "{\"title\":\"A new quiz is out!\"}");
        // A push whose JSON data carries a title, sent with the app's message permission, must
        // appear as a dialog showing that title.
        activity.sendBroadcast(push, activity.getPackageName() + ".permission.C2D_MESSAGE");
        waitFor("the push message", () -> dialogShowing("A new quiz is out!") != null);
    }

    @Test
    public void theRatePromptComesAtTheThirdLaunchAndTheHelpOnce() throws Exception {
        logIn("alice", "alice-pass");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        startApp(controller);
        // The first launch shows the help and no rate prompt.
        assertNotNull(dialogShowing(text("MainActivity.help.message")));
        assertNull(dialogTitled(text("AppDelegate.rateUs.android.message")));
        // Each pause-stop-restart-start-resume cycle brings the activity back as a new launch.
        // After two cycles, the third launch shows the rate prompt.
        controller.pause().stop().restart().start().resume();
        controller.pause().stop().restart().start().resume();
        waitFor("the rate prompt", () -> dialogTitled(text("AppDelegate.rateUs.android.message")) != null);
        // Clearing the record of shown dialogs lets the next check see only what the fourth launch
        // shows.
        ShadowDialog.reset();
        controller.pause().stop().restart().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The help already shown on the first launch does not come back.
        assertNull(dialogShowing(text("MainActivity.help.message")));

        // A rotation keeps the version the launch read.
        assertEquals("1.1", controller.recreate().get().getCurrentApplicationVersion());
    }

    @Test
    public void aboutOpensTheContactMailAndTheSharing() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@quizapp.example", null));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "MailActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mail, mailApp);

        activity.findViewById(R.id.fragment_main_menu_about_button).performClick();
        waitFor("about", () -> shown(activity) instanceof AboutFragment);
        activity.findViewById(R.id.fragment_about_contact_us_button).performClick();
        // The contact button starts a chooser that wraps the mail intent. The body of that intent
        // must carry the App ID line.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mail.getData(), sent.getData());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("App ID : quiz-example-app\n"));

        activity.findViewById(R.id.fragment_about_share_button).performClick();
        AlertDialog sharing = (AlertDialog) dialogTitled(text("RankingViewController.chooseSharingMethod.caption"));
        // The share button offers exactly two sharing methods.
        assertEquals(2, sharing.getListView().getCount());

        // Rating opens the store page of the app that is shared.
        activity.findViewById(R.id.fragment_about_rate_button).performClick();
        shadowOf((AlertDialog) dialogTitled(text("AppDelegate.rateUs.android.message"))).clickOnItem(0);
        String shared = (String) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL");
        // Only the id query parameters are compared, so the opened URI may differ in scheme or
        // host from the configured sharing URL.
        assertEquals(Uri.parse(shared).getQueryParameter("id"), shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("id"));
    }

    @Test
    public void theUserIsToldWhoAddedThemAsAFriend() throws Exception {
        logIn("alice", "alice-pass");
        startApp();
        EventBus.getDefault().post(UserProfileEvent.userAddedAsFriendEvent(Collections.singletonList("Bob")));
        // A friend event carrying one name yields a dialog that names that user.
        assertNotNull(dialogShowing("Bob added you as a friend."));
    }

    @Test
    public void theLikePageIsOfferedAtTheConfiguredQuizCount() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        Button like = activity.findViewById(R.id.activity_main_like_button);
        // On the menu the like button is laid out but invisible, with white text.
        assertEquals(View.INVISIBLE, like.getVisibility());
        assertEquals(Color.WHITE, like.getCurrentTextColor());
        activity.findViewById(R.id.fragment_main_menu_stats_button).performClick();
        waitFor("the statistics", () -> shown(activity) instanceof StatisticsFragment);
        // The button becomes visible once the statistics screen shows, and clicking it opens the
        // page URI.
        assertEquals(View.VISIBLE, like.getVisibility());
        like.performClick();
        assertEquals(Uri.parse("https://www.facebook.com/quizapp"), shadowOf(activity).getNextStartedActivity().getData());

        // Back home after the second quiz, the page is offered.
        User.currentUser().getLearner().setQuizCount(2);
        // The back-home event triggers the prompt, and confirming it must open the same page URI
        // as the button.
        EventBus.getDefault().post(NavigationEvent.backToHomeNavigationEvent());
        click(dialogShowing(text("RootViewController.askToLikeFacebookPage.message")));
        assertEquals(Uri.parse("https://www.facebook.com/quizapp"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
