/*
 * Checks the statistics features against the server: the rank and score in the main menu's level
 * view, the friends ranking, adding, removing and poking friends, the logout after access is
 * revoked, and the stored quiz configurations. Each test first sets up the server through
 * serverCall and uploadSession, then logs in and starts the app, and reads both the app's views
 * and the server's answers. openRanking reaches the ranking list inside the statistics screen's
 * child fragment, and nicknames turns its rows into one string so that the order can be compared.
 */
package com.cylelix.quiz.core.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.MainActivity;
import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The profile, level statistics, friends ranking and friends jobs against the platform.
 */
public class StatisticsTest extends QuizAppTest {

    private static void befriend(String learner, String nickname) throws Exception {
        // The server adds a friend by nickname on both sides, so this one call makes each learner
        // the other's friend.
        serverCall("PUT", "device/user/" + learner + "/friend", "{\"nickname\":\"" + nickname + "\"}");
    }

    private static ListView openRanking(MainActivity activity) throws Exception {
        activity.findViewById(R.id.fragment_main_menu_stats_button).performClick();
        waitFor("the statistics", () -> shown(activity) instanceof StatisticsFragment);
        Fragment statistics = shown(activity);
        // The fragment is read only once it exists and has a view, since a list fragment's
        // getListView needs its view.
        waitFor("the ranking", () -> statistics.getChildFragmentManager().findFragmentById(R.id.fragment_statistics_ranking_container_view) != null
                && ((StatisticsRankingFragment) statistics.getChildFragmentManager().findFragmentById(R.id.fragment_statistics_ranking_container_view)).getView() != null);
        return ((StatisticsRankingFragment) statistics.getChildFragmentManager().findFragmentById(R.id.fragment_statistics_ranking_container_view)).getListView();
    }

    private static String nicknames(ListView list) throws Exception {
        StringBuilder names = new StringBuilder();
        // Row 0 is skipped because it is not a ranked learner but the entry that starts adding a
        // friend, as addFriend's click on position 0 shows. Ranked learners begin at 1.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            names.append(((JSONObject) list.getAdapter().getItem(i)).getString("nickname")).append(' ');
        }
        // trim drops the trailing space. An empty ranking gives "".
        return names.toString().trim();
    }

    @Test
    public void theRankingListsFriendsAndSelfByPointsAndTheLevelShowsTheRank() throws Exception {
        befriend("learner-alice", "Bob");
        befriend("learner-alice", "Carol");
        // With Bob at 300, Carol at 100 and Alice at 50, the server sorts by points, best first,
        // and places Alice third.
        uploadSession("learner-bob", 300);
        uploadSession("learner-carol", 100);
        uploadSession("learner-alice", 50);
        logIn("alice", "alice-pass");
        MainActivity activity = startApp();

        Fragment level = shown(activity).getChildFragmentManager().findFragmentById(R.id.fragment_main_menu_statistics_level_container_view);
        // The rank comes from the server after startup, so the test waits for it. The field only
        // has to contain the digit 3.
        waitFor("the rank", () -> ((TextView) level.getView().findViewById(R.id.fragment_statistics_level_ranking_textfield)).getText().toString().contains("3"));
        assertEquals("50 points | ", ((TextView) level.getView().findViewById(R.id.fragment_statistics_level_score_textfield)).getText().toString());
        assertEquals(50, User.currentUser().getLearner().getTotalScore());

        ListView ranking = openRanking(activity);
        // Four rows: the add-friend row plus Bob, Carol and Alice.
        waitFor("the ranked friends", () -> ranking.getAdapter().getCount() == 4);
        assertEquals("Bob Carol Alice", nicknames(ranking));
        // Adapter position 3 is Alice, third by points, so her cell must read "#3".
        TextView rank = (TextView) ranking.getAdapter().getView(3, null, ranking).findViewById(R.id.cell_fragment_statistics_ranking_rank_textview);
        assertEquals("#3", rank.getText().toString());
    }

    private static void addFriend(ListView ranking, String nickname) {
        // The add-friend row's click opens a dialog asking how to add a friend. Confirming it
        // leads to the nickname input.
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
        // Two rows: the add-friend row and Alice alone, since no friend was set up.
        waitFor("the ranking", () -> ranking.getAdapter().getCount() == 2);

        // The empty nickname is refused at once, with no wait. "Nobody" matches no nickname on the
        // server, whose 404 must produce the unknown-nickname message, and the lookup by nickname
        // ignores case.
        addFriend(ranking, "");
        assertNotNull(dialogShowing(text("RankingViewController.friendNameEmpty.message")));
        addFriend(ranking, "Nobody");
        waitFor("the refusal", () -> dialogShowing(text("ServerConnection.pseudoUnknown.message")) != null);
        addFriend(ranking, "Carol");
        waitFor("Carol in the ranking", () -> ranking.getAdapter().getCount() == 3);
        // Friendship is two-way on the server, so Carol's own list now holds Alice as its first
        // entry.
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
        // The long-press listener is called directly with a null view, so the removal has to rely
        // on the position, 2, alone.
        click(dialogShowing(text("RankingViewController.removeFriend.message")));
        waitFor("Carol out of the ranking", () -> ranking.getAdapter().getCount() == 3);
        assertEquals("Bob Alice", nicknames(ranking));
        JSONArray aliceFriends = serverCall("GET", "device/learner/learner-alice/friends/quiz-example-training", null).getJSONArray("list");
        assertEquals(1, aliceFriends.length());
        assertEquals("Bob", aliceFriends.getJSONObject(0).getString("nickname"));
        // Removal is two-way as well: Carol's list ends up empty.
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
        // The wait ends when the poke button is enabled.
        waitFor("the poke", () -> bobRow.findViewById(R.id.cell_fragment_statistics_ranking_score_poke_button).isEnabled());
        // A direct poke from Alice to Bob gets 429. The server refuses a repeat from the same
        // sender to the same target within POKE_INTERVAL_SECONDS, which is 3600, so this proves
        // that the app's poke was recorded.
        assertEquals(429, serverCall("POST", "device/learner/learner-alice/poke/learner-bob", null).getInt("status"));

        // The app's own second poke runs into the same limit and must show the too-many-pokes
        // dialog.
        bobRow.findViewById(R.id.cell_fragment_statistics_ranking_score_poke_button).performClick();
        waitFor("the refusal", () -> dialogShowing(text("globals.tooManyPoke.message")) != null);
    }

    @Test
    public void aRevokedAccessLogsTheUserOut() throws Exception {
        // The test expects dave's access to be revoked in the server data, so that the server's
        // access check answers 401.
        logIn("dave", "dave-pass");
        MainActivity activity = startApp();
        waitFor("the notice", () -> dialogShowing(text("AppDelegate.appAccessExpired.message")) != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the forced logout, the current user has no guid.
        assertEquals(null, User.currentUser().getUid());
    }

    @Test
    public void theQuizConfigurationsOfTheServerAreStored() throws Exception {
        logIn("alice", "alice-pass");
        startApp();
        waitFor("the science configuration", () -> {
            // The loop returns on the first category tagged "science". If there is none, the wait
            // keeps getting false.
            for (QuestionCategory category : QuestionCategory.helper().buildObjects()) {
                QuizConfiguration configuration = category.getQuizConfiguration();
                if (category.getTag().equals("science")) {
                    // Only the science configuration is checked: a 45 duration and 4 questions, as
                    // the server's configurations give.
                    return configuration != null && configuration.getQuizDuration() == 45 && configuration.getQuizQuestionsCount() == 4;
                }
            }
            return false;
        });
    }
}
