/*
 * Drives the login screen through its fields, button and forgotten-password dialog, and checks
 * what follows each attempt. loginWith starts the app and a fresh LoginActivity for every attempt,
 * so one test can chain several attempts. The guids checked are those the server builds from its
 * account data, "learner-" followed by the login.
 */
package com.cylelix.quiz.core.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.model.User;

import org.junit.Test;

public class LoginTest extends QuizAppTest {

    private LoginActivity loginWith(String login, String password) throws Exception {
        LoginActivity activity = startedActivity(startApp(), LoginActivity.class);
        ((EditText) activity.findViewById(R.id.activity_login_login_textview)).setText(login);
        ((EditText) activity.findViewById(R.id.activity_login_password_textview)).setText(password);
        activity.findViewById(R.id.activity_login_login_button).performClick();
        return activity;
    }

    @Test
    public void logsInThroughTheWholeChain() throws Exception {
        final LoginActivity activity = loginWith("alice", "alice-pass");
        waitFor("the login screen to close", activity::isFinishing);
        assertEquals(51, shadowOf(activity).getResultCode());
        User user = User.currentUser();
        // The user and its learner both carry the guid that the server's device/auth answer
        // returned for the login "alice".
        assertEquals("learner-alice", user.getUid());
        assertEquals("learner-alice", user.getLearner().getUid());
        assertEquals("Alice", user.getLogin());
        assertTrue(user.isLoginComplete());
    }

    @Test
    public void missingFieldsAndAWrongPasswordAreSaid() throws Exception {
        // The two missing-field dialogs are asserted right after the click, so they must appear
        // without a server round trip. The wrong password is only known from the server's 401,
        // which is why that case waits.
        loginWith("", "");
        assertNotNull(dialogShowing(text("LoginViewController.loginMissing.message")));
        loginWith("alice", "");
        assertNotNull(dialogShowing(text("LoginViewController.passwordMissing.message")));
        final LoginActivity activity = loginWith("alice", "bob-pass");
        waitFor("the refusal", () -> dialogShowing(text("LoginViewController.wrongCredentials.message")) != null);
        assertFalse(activity.isFinishing());
        // A refused login leaves the current user with no guid.
        assertNull(User.currentUser().getUid());
    }

    /**
     * Opens the forgotten-password dialog, types the login into its input and confirms. The
     * outcome dialog comes later, so callers wait for it.
     */
    private void askForPassword(LoginActivity activity, String login) {
        activity.findViewById(R.id.activity_login_forgotten_password_textview).performClick();
        AlertDialog dialog = dialogShowing(text("LoginViewController.popup.credentials.message"));
        ((EditText) dialog.findViewById(R.id.dialog_textview_input_textview)).setText(login);
        click(dialog);
    }

    @Test
    public void aForgottenPasswordGoesToTheAccountsMail() throws Exception {
        LoginActivity activity = startedActivity(startApp(), LoginActivity.class);
        askForPassword(activity, "bob");
        // The server answers a reset with the account's e-mail, which must follow the message
        // after one space. "nobody" matches no login, so the server's 404 has to produce the
        // user-not-found text.
        waitFor("the e-mail", () -> dialogShowing(text("LoginViewController.resetCredentials.message") + " bob@quizapp.example") != null);
        askForPassword(activity, "nobody");
        waitFor("the refusal", () -> dialogShowing(text("LoginViewController.userNotFound.message")) != null);
    }
}
