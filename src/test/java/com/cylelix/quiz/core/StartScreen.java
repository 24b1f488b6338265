/*
 * Walks the app once in real-pixel graphics mode: launch, the login screen, a known account
 * submitted, the login's result handed back, then the main menu. At each stop, show prints the
 * visible texts of the window and of the dialogs the activity owns, and draws both into one PNG.
 * Launching and waiting come from the helpers of QuizAppTest.
 */
package com.cylelix.quiz.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cylelix.quiz.core.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command, not a test of the suite: starts the app as the system does, with the
 * platform stand-in running, and shows each screen a new user meets, as text and as a PNG in target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends QuizAppTest {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = startApp(main);
        show("1-splash-then-login", activity);
        // startApp returned once the splash ended or a next activity was queued; this consumes
        // that queued intent and asserts it names the login screen.
        LoginActivity login = startedActivity(activity, LoginActivity.class);
        show("2-login", login);

        ((EditText) login.findViewById(R.id.activity_login_login_textview)).setText("alice");
        ((EditText) login.findViewById(R.id.activity_login_password_textview)).setText("alice-pass");
        login.findViewById(R.id.activity_login_login_button).performClick();
        // Waiting on isFinishing ties the next steps to the login screen closing itself, not to a
        // fixed delay.
        waitFor("the login", login::isFinishing);
        // Robolectric does not return a finished activity's result on its own, so the login's
        // result code is delivered by hand, against the intent started for a result, with no data
        // intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, shadowOf(login).getResultCode(), null);
        // Forgets the dialogs recorded so far, so show on the menu finds only ones raised after
        // the login.
        ShadowDialog.reset();
        // Pausing then resuming runs the main activity's resume callbacks again, as on coming back
        // from the login screen.
        main.pause().resume();
        waitFor("the main menu", () -> activity.findViewById(R.id.activity_main_splashscreen_image).getVisibility() == View.GONE);
        // The sleep and one more idle let work posted with a delay run before the capture.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        show("3-main-menu", activity);
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("==== " + name + ": " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero, so layout must already have happened.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ownerOf(dialog) == activity) {
                System.out.println("  [dialog] " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : ""));
                View dialogView = dialog.getWindow().getDecorView();
                print(dialogView, "    ");
                canvas.save();
                // Centres the dialog on the picture: a 1080-wide root and a 900-wide dialog give
                // an offset of (1080 - 900) / 2 = 90; restore drops the translation before the
                // next dialog.
                canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory, and a repeated step name overwrites the
        // earlier picture.
        File file = new File("target/start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getAbsolutePath());
    }

    /**
     * A dialog's context can wrap the activity, so wrappers are peeled off until an Activity
     * appears; with none, the loop stops at the first plain context, which never equals the
     * activity.
     */
    private static Context ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /**
     * Walks depth first; a view that is not VISIBLE ends the walk for its whole subtree. The
     * indent never grows, so the listing is flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof android.widget.Button ? "button" : "text";
            System.out.println(indent + "[" + kind + "] " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
