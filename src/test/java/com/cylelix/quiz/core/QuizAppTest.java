package com.cylelix.quiz.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cylelix.quiz.core.data.dataUpdate.UpdateManager;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.LoginServerConnection;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import quizplatform.stub.QuizPlatformServer;

/**
 * Runs the app as the system does, with the platform stand-in listening where the settings point,
 * emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class QuizAppTest {

    protected static QuizPlatformServer server;
    private static final List<ActivityController<?>> startedActivities = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        if (server == null) {
            server = new QuizPlatformServer(new File("stubs/server/data"));
            server.start(QuizPlatformServer.DEFAULT_PORT);
        }
        server.reset();
        DownloadServiceShadow.reset();
        // The system's download service, present on every device.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(downloads);
    }

    /** Each sandbox's classes hold their own server, so the port is let go at each class's end. */
    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * The process ends between two runs of the app; here the singletons that outlive a test are
     * let go instead.
     */
    @After
    public void endProcess() throws Exception {
        // The replies still in flight are let in while the screens are still up, before the app's data goes.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        for (ActivityController<?> controller : startedActivities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyDestroyed) {
                // The test closed it itself.
            }
        }
        startedActivities.clear();
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(UpdateManager.class, "sharedInstance");
        clearStatic(User.class, "currentUser");
        clearStatic(Training.class, "currentTraining");
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main thread's work until the condition holds, as time passes. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Launches the app as the launcher does and lets the splash time pass. */
    protected static MainActivity startApp() throws Exception {
        return startApp(Robolectric.buildActivity(MainActivity.class));
    }

    protected static MainActivity startApp(ActivityController<MainActivity> controller) throws Exception {
        startedActivities.add(controller);
        final MainActivity activity = controller.setup().get();
        final Intent[] next = new Intent[1];
        waitFor("the end of the splash", () -> {
            next[0] = shadowOf(activity).peekNextStartedActivity();
            return next[0] != null || activity.findViewById(R.id.activity_main_splashscreen_image).getVisibility() == View.GONE;
        });
        return activity;
    }

    /** The screen the main activity shows. */
    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container_view);
    }

    /** Waits for the main activity to show that screen, and gives its view. */
    protected static View waitForScreen(final MainActivity activity, final Class<?> screen) throws Exception {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(activity)) && shown(activity).getView() != null);
        return shown(activity).getView();
    }

    /** The activity that the given one started last, started as the system would. */
    protected static <A extends Activity> A startedActivity(Activity from, Class<A> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        startedActivities.add(controller);
        return controller.setup().get();
    }

    /** The message of the dialog shown last, or null. */
    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The dialog on screen that shows this message, or null. */
    protected static AlertDialog dialogShowing(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = (TextView) dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && view != null && view.getText().toString().equals(message)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Asks the platform stand-in directly, as another player's device would: the reply's
     * "response", or {"status": code} for a refusal.
     */
    protected static JSONObject serverCall(String method, String action, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + QuizPlatformServer.DEFAULT_PORT + QuizPlatformServer.API_PREFIX + action).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            return new JSONObject().put("status", code);
        }
        return new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8)).optJSONObject("response");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Another player's finished quiz, as its device uploads it. */
    protected static void uploadSession(String learner, int points) throws Exception {
        serverCall("POST", "device/session", "[{\"appId\":\"quiz-example-app\",\"trainingId\":\"quiz-example-training\","
                + "\"activityId\":\"cat-science\",\"learnerId\":\"" + learner + "\",\"data\":{\"score\":100,\"points\":" + points + "}}]");
    }

    /** Taps the dialog's positive button. */
    protected static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a localization key in the current language. */
    protected static String text(String key) {
        return LocalizationManager.sharedInstance().localizedString(key);
    }

    /** Logs in through the app's login chain and waits for its end. */
    protected static void logIn(String login, String password) throws Exception {
        final boolean[] done = new boolean[1];
        LoginServerConnection.logUser(login, password, new ServerConnectionRequestSuccessAction() {
            @Override
            public void execute(ServerConnectionRequest request, JSONObject json, Response response) {
                done[0] = true;
            }
        }, null, null);
        waitFor("login of " + login, () -> done[0]);
    }
}
