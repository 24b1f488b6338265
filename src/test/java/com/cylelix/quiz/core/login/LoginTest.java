package com.cylelix.quiz.core.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        assertEquals("learner-alice", user.getUid());
        assertEquals("learner-alice", user.getLearner().getUid());
        assertEquals("Alice", user.getLogin());
        assertTrue(user.isLoginComplete());
    }
}
