/*
 * Changes the avatar end to end with native graphics: the level view's avatar opens the option
 * menus, then the crop activity, then a gallery pick, and the upload follows with the picture
 * fetched back. The activity results are fed in by hand with receiveResult: first a generated JPEG
 * goes to the crop screen, then the crop's result intent goes to the main activity. At the end the
 * shown drawable is drawn into a bitmap and the colour at its centre is checked.
 */
package com.cylelix.quiz.core.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.cylelix.quiz.core.MainActivity;
import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.menu.MainMenuFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The avatar job, with the pictures decoded and drawn for real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest extends QuizAppTest {

    @Test
    public void aNewAvatarIsCroppedUploadedAndShown() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        Fragment menu = shown(activity);
        assertTrue(menu instanceof MainMenuFragment);
        Fragment level = menu.getChildFragmentManager().findFragmentById(R.id.fragment_main_menu_statistics_level_container_view);
        level.getView().findViewById(R.id.fragment_statistics_level_avatar_imageview).performClick();
        AlertDialog menuDialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The avatar option is found by its localized caption, not by its place. If no item
        // matches, avatarItem stays -1.
        int avatarItem = -1;
        for (int i = 0; i < menuDialog.getListView().getCount(); i++) {
            if (menuDialog.getListView().getAdapter().getItem(i).toString().equals(text("StatisticsLevelViewController.avatar.caption"))) {
                avatarItem = i;
            }
        }
        shadowOf(menuDialog).clickOnItem(avatarItem);
        // Idling the main looper runs the posted work, so the next dialog exists before it is
        // fetched. Item 0 of that dialog is then taken as the way to the crop screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The crop screen asks the gallery for a picture, then crops it square.
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop activity is built from the very intent the main activity started, so it gets
        // the same extras.
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        Intent picker = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        // A 300×200 picture is wider than it is tall, so the square check further down only passes
        // if the crop actually cut it.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A single flat colour makes the final centre-pixel check independent of where the crop
        // and the scaling fall.
        bitmap.eraseColor(0xFF2E9E4F);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(crop).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop.findViewById(R.id.activity_image_crop_ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent cropped = shadowOf(crop).getResultIntent();
        // The cropped file is found through the "image-path" extra of the crop's result.
        Bitmap square = android.graphics.BitmapFactory.decodeFile(cropped.getStringExtra("image-path"));
        assertEquals(square.getWidth(), square.getHeight());

        // The result is delivered against cropIntent, the request it answers.
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, cropped);
        // When the server stores the uploaded bytes it answers with the path "user/<guid>/avatar",
        // and the app keeps that path as the avatar digest.
        waitFor("the uploaded avatar", () -> "user/learner-alice/avatar".equals(User.currentUser().getAvatarDigest()));
        assertEquals("user/learner-alice/avatar", serverCall("GET", "device/learner/learner-alice/profile?trainingId=quiz-example-training", null)
                .getJSONObject("learner").getString("avatar"));
        // The level view shows the picture fetched back from the platform, scaled to about 120 pixels.
        ImageView avatar = (ImageView) level.getView().findViewById(R.id.fragment_statistics_level_avatar_imageview);
        waitFor("the new avatar", () -> avatar.getDrawable() instanceof RoundedDrawable && avatar.getDrawable().getIntrinsicWidth() >= 120);
        // Its middle is the picked colour, through the JPEG steps.
        Bitmap shown = Bitmap.createBitmap(avatar.getDrawable().getIntrinsicWidth(), avatar.getDrawable().getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        avatar.getDrawable().setBounds(0, 0, shown.getWidth(), shown.getHeight());
        avatar.getDrawable().draw(new Canvas(shown));
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Each channel may differ by up to 8, to allow for the JPEG compression at quality 90 and
        // for the scaling.
        assertEquals(0x2E, Color.red(middle), 8);
        assertEquals(0x9E, Color.green(middle), 8);
        assertEquals(0x4F, Color.blue(middle), 8);
    }
}
