package com.cylelix.quiz.core.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.MainActivity;
import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.login.LoginActivity;
import com.cylelix.quiz.core.menu.MainMenuFragment;
import com.cylelix.quiz.core.utils.RoundedDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The profile, level statistics, friends ranking and friends jobs against the platform.
 */
public class StatisticsTest extends QuizAppTest {

    private static void befriend(String learner, String nickname) throws Exception {
        serverCall("PUT", "device/user/" + learner + "/friend", "{\"nickname\":\"" + nickname + "\"}");
    }

    private static ListView openRanking(MainActivity activity) throws Exception {
        activity.findViewById(R.id.fragment_main_menu_stats_button).performClick();
        waitFor("the statistics", () -> shown(activity) instanceof StatisticsFragment);
        Fragment statistics = shown(activity);
        waitFor("the ranking", () -> statistics.getChildFragmentManager().findFragmentById(R.id.fragment_statistics_ranking_container_view) != null
                && ((StatisticsRankingFragment) statistics.getChildFragmentManager().findFragmentById(R.id.fragment_statistics_ranking_container_view)).getView() != null);
        return ((StatisticsRankingFragment) statistics.getChildFragmentManager().findFragmentById(R.id.fragment_statistics_ranking_container_view)).getListView();
    }

    private static String nicknames(ListView list) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            names.append(((JSONObject) list.getAdapter().getItem(i)).getString("nickname")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void theRankingListsFriendsAndSelfByPointsAndTheLevelShowsTheRank() throws Exception {
        befriend("learner-alice", "Bob");
        befriend("learner-alice", "Carol");
        uploadSession("learner-bob", 300);
        uploadSession("learner-carol", 100);
        uploadSession("learner-alice", 50);
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();

        Fragment level = shown(activity).getChildFragmentManager().findFragmentById(R.id.fragment_main_menu_statistics_level_container_view);
        waitFor("the rank", () -> ((TextView) level.getView().findViewById(R.id.fragment_statistics_level_ranking_textfield)).getText().toString().contains("3"));
        assertEquals("50 points | ", ((TextView) level.getView().findViewById(R.id.fragment_statistics_level_score_textfield)).getText().toString());
        assertEquals(50, User.currentUser().getLearner().getTotalScore());

        ListView ranking = openRanking(activity);
        waitFor("the ranked friends", () -> ranking.getAdapter().getCount() == 4);
        assertEquals("Bob Carol Alice", nicknames(ranking));
        TextView rank = (TextView) ranking.getAdapter().getView(3, null, ranking).findViewById(R.id.cell_fragment_statistics_ranking_rank_textview);
        assertEquals("#3", rank.getText().toString());
    }

    private static void addFriend(ListView ranking, String nickname) {
        ranking.performItemClick(ranking.getAdapter().getView(0, null, ranking), 0, 0);
        click(dialogShowing(text("RankingViewController.chooseHowToAddFriend.message")));
        AlertDialog dialog = dialogShowing(text("RankingViewController.addFriend.message"));
        ((EditText) dialog.findViewById(R.id.dialog_textview_input_textview)).setText(nickname);
        click(dialog);
    }

    @Test
    public void aFriendIsAddedByNicknameUnlessEmptyOrUnknown() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        ListView ranking = openRanking(activity);
        waitFor("the ranking", () -> ranking.getAdapter().getCount() == 2);

        addFriend(ranking, "");
        assertNotNull(dialogShowing(text("RankingViewController.friendNameEmpty.message")));
        addFriend(ranking, "Nobody");
        waitFor("the refusal", () -> dialogShowing(text("ServerConnection.pseudoUnknown.message")) != null);
        addFriend(ranking, "Carol");
        waitFor("Carol in the ranking", () -> ranking.getAdapter().getCount() == 3);
        assertEquals("learner-alice", serverCall("GET", "device/learner/learner-carol/friends/quiz-example-training", null)
                .getJSONArray("list").getJSONObject(0).getString("guid"));
    }

    @Test
    public void theFriendLongPressedIsTheOneRemoved() throws Exception {
        befriend("learner-alice", "Bob");
        befriend("learner-alice", "Carol");
        uploadSession("learner-bob", 300);
        uploadSession("learner-carol", 100);
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        ListView ranking = openRanking(activity);
        waitFor("the ranking", () -> ranking.getAdapter().getCount() == 4);

        // Row 2 is Carol, behind Bob.
        ranking.getOnItemLongClickListener().onItemLongClick(ranking, null, 2, 2);
        click(dialogShowing(text("RankingViewController.removeFriend.message")));
        waitFor("Carol out of the ranking", () -> ranking.getAdapter().getCount() == 3);
        assertEquals("Bob Alice", nicknames(ranking));
        JSONArray aliceFriends = serverCall("GET", "device/learner/learner-alice/friends/quiz-example-training", null).getJSONArray("list");
        assertEquals(1, aliceFriends.length());
        assertEquals("Bob", aliceFriends.getJSONObject(0).getString("nickname"));
        assertEquals(0, serverCall("GET", "device/learner/learner-carol/friends/quiz-example-training", null).getJSONArray("list").length());
    }

    @Test
    public void aFriendCanBePokedOnceAnHour() throws Exception {
        befriend("learner-alice", "Bob");
        uploadSession("learner-bob", 300);
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        ListView ranking = openRanking(activity);
        waitFor("the ranking", () -> ranking.getAdapter().getCount() == 3);

        android.view.View bobRow = ranking.getAdapter().getView(1, null, ranking);
        bobRow.findViewById(R.id.cell_fragment_statistics_ranking_avatar_imageview).performClick();
        bobRow.findViewById(R.id.cell_fragment_statistics_ranking_score_poke_button).performClick();
        waitFor("the poke", () -> bobRow.findViewById(R.id.cell_fragment_statistics_ranking_score_poke_button).isEnabled());
        assertEquals(429, serverCall("POST", "device/learner/learner-alice/poke/learner-bob", null).getInt("status"));

        bobRow.findViewById(R.id.cell_fragment_statistics_ranking_score_poke_button).performClick();
        waitFor("the refusal", () -> dialogShowing(text("globals.tooManyPoke.message")) != null);
    }

    @Test
    public void aRevokedAccessLogsTheUserOut() throws Exception {
        logIn("dave", "dave-pass");
        MainActivity activity = startApp();
        waitFor("the notice", () -> dialogShowing(text("AppDelegate.appAccessExpired.message")) != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, User.currentUser().getUid());
    }

    @Test
    public void theQuizConfigurationsOfTheServerAreStored() throws Exception {
        logIn("alice", "alice-pass");
        startApp();
        waitFor("the science configuration", () -> {
            for (QuestionCategory category : QuestionCategory.helper().buildObjects()) {
                QuizConfiguration configuration = category.getQuizConfiguration();
                if (category.getTag().equals("science")) {
                    return configuration != null && configuration.getQuizDuration() == 45 && configuration.getQuizQuestionsCount() == 4;
                }
            }
            return false;
        });
    }

    @Test
    public void aNewAvatarIsCroppedUploadedAndShown() throws Exception {
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();
        Fragment menu = shown(activity);
        assertTrue(menu instanceof MainMenuFragment);
        Fragment level = menu.getChildFragmentManager().findFragmentById(R.id.fragment_main_menu_statistics_level_container_view);
        level.getView().findViewById(R.id.fragment_statistics_level_avatar_imageview).performClick();
        AlertDialog menuDialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        int avatarItem = -1;
        for (int i = 0; i < menuDialog.getListView().getCount(); i++) {
            if (menuDialog.getListView().getAdapter().getItem(i).toString().equals(text("StatisticsLevelViewController.avatar.caption"))) {
                avatarItem = i;
            }
        }
        shadowOf(menuDialog).clickOnItem(avatarItem);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The crop screen asks the gallery for a picture, then crops it square.
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        Intent picker = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E9E4F);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(crop).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop.findViewById(R.id.activity_image_crop_ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent cropped = shadowOf(crop).getResultIntent();
        Bitmap square = android.graphics.BitmapFactory.decodeFile(cropped.getStringExtra("image-path"));
        assertEquals(square.getWidth(), square.getHeight());

        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, cropped);
        waitFor("the uploaded avatar", () -> "user/learner-alice/avatar".equals(User.currentUser().getAvatarDigest()));
        assertEquals("user/learner-alice/avatar", serverCall("GET", "device/learner/learner-alice/profile?trainingId=quiz-example-training", null)
                .getJSONObject("learner").getString("avatar"));
        // The level view shows the picture fetched back from the platform, scaled to about 120 pixels.
        ImageView avatar = (ImageView) level.getView().findViewById(R.id.fragment_statistics_level_avatar_imageview);
        waitFor("the new avatar", () -> avatar.getDrawable() instanceof RoundedDrawable && avatar.getDrawable().getIntrinsicWidth() >= 120);
    }
}
