/*
 * Drives MainActivity under Robolectric through the duel screens while a test server, reached
 * through serverCall, holds players, friends, duels and statistics. Each test prepares server
 * state, logs a player in, opens the duel home through openDuelHome, then taps through lists and
 * buttons, waiting for each screen or list to fill since they load after being shown. The running
 * field carries the activity controller from openDuelHome to switchPlayer, which closes that
 * activity before the next player logs in, so two players can take turns in one test. Helpers play
 * a quiz with every answer right, follow the result screens back to the duel home, and post a duel
 * as if recorded on another device.
 */
package com.cylelix.quiz.core.duel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.MainActivity;
import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.quizManager.QuizManagerDuel;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.duel.finder.DuelFinderFragment;
import com.cylelix.quiz.core.duel.finder.friends.DuelFriendsFragment;
import com.cylelix.quiz.core.duel.home.DuelQuizHomeFragment;
import com.cylelix.quiz.core.duel.yourturn.YourTurnFragment;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.quiz.QuizFragmentAnswerAdapter;
import com.cylelix.quiz.core.quiz.duel.QuizDuelCreationFragment;
import com.cylelix.quiz.core.quiz.duel.QuizDuelFragment;
import com.cylelix.quiz.core.quiz.duel.QuizDuelResultBonusFragment;
import com.cylelix.quiz.core.quiz.duel.QuizDuelResultFragment;
import com.cylelix.quiz.core.result.ResultFragment;
import com.cylelix.quiz.core.statistics.StatisticsDuelFragment;
import com.cylelix.quiz.core.statistics.StatisticsFragment;
import com.cylelix.quiz.core.theme.ThemeDuelFragment;
import com.github.mikephil.charting.charts.PieChart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


/**
 * Duels between two of the platform's players, each on the app.
 */
public class DuelTest extends QuizAppTest {

    private static void tap(ListView list, int position) {
        // Builds the row's view from the adapter instead of taking a laid-out child, so a row can
        // be clicked even when the list has not drawn it; the position must exist in the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Answers every question right, as fast as the quiz goes, until the quiz screen leaves. */
    private static void playRight(MainActivity activity) throws Exception {
        View quizView = waitForScreen(activity, QuizFragment.class);
        // No answer is clicked until the support view is visible, the state the test takes as the
        // countdown being over.
        waitFor("the countdown", () -> quizView.findViewById(R.id.fragment_quiz_support_view).getVisibility() == View.VISIBLE);
        GridView grid = (GridView) quizView.findViewById(R.id.fragment_quiz_answers_gridview);
        while (shown(activity) instanceof QuizFragment) {
            // The adapter is taken before the click so the wait below can tell a new question by a
            // new adapter object.
            QuizFragmentAnswerAdapter adapter = (QuizFragmentAnswerAdapter) grid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // The first correct answer is clicked and the scan stops, so one answer is given
                // per question.
                if (((Answer) adapter.getItem(i)).isCorrect()) {
                    grid.performItemClick(adapter.getView(i, null, grid), i, adapter.getItemId(i));
                    break;
                }
            }
            // Ends when the grid holds a different adapter or the quiz screen has gone, which
            // covers the last question, where the screen leaves instead.
            waitFor("the next question", () -> grid.getAdapter() != adapter || !(shown(activity) instanceof QuizFragment));
        }
    }

    /** Follows the result chain, each screen's next button, back to where the quiz started from. */
    private static void finishResults(MainActivity activity) throws Exception {
        // Loops until the duel home is shown again; each pass handles one result screen.
        while (!(shown(activity) instanceof DuelQuizHomeFragment)) {
            // && binds tighter than ||: this waits for a result screen whose view exists, or for
            // the duel home itself.
            waitFor("a result screen", () -> shown(activity) instanceof ResultFragment && shown(activity).getView() != null
                    || shown(activity) instanceof DuelQuizHomeFragment);
            if (shown(activity) instanceof ResultFragment) {
                View next = shown(activity).getView().findViewById(R.id.fragment_result_next_button);
                Fragment before = shown(activity);
                next.performClick();
                // Waiting for a different fragment keeps the loop from clicking the same screen's
                // next button twice.
                waitFor("the next screen after " + before.getClass().getSimpleName(), () -> shown(activity) != before);
            }
        }
    }

    /** The player hands the device over: the app is closed, the next one logs in. */
    private void switchPlayer(String login) throws Exception {
        // Needs running from an earlier openDuelHome; passwords follow the login plus "-pass"
        // pattern used by every logIn here.
        running.pause().stop().destroy();
        User.logout();
        logIn(login, login + "-pass");
    }

    /**
     * Controller of the activity last opened by openDuelHome, replaced on each call; switchPlayer
     * and the random-opponent test tear it down.
     */
    private ActivityController<MainActivity> running;

    private MainActivity openDuelHome() throws Exception {
        // Kept in running so the activity can later be paused, stopped and destroyed.
        running = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = startApp(running);
        activity.findViewById(R.id.fragment_main_menu_quiz_button).performClick();
        waitForScreen(activity, DuelQuizHomeFragment.class);
        return activity;
    }

    @Test
    public void aFriendIsChallengedThenAnswersAndBothSeeTheOutcome() throws Exception {
        // Made on the server before anyone logs in, so the friend is already there when the
        // friends screen loads.
        serverCall("PUT", "device/user/learner-alice/friend", "{\"nickname\":\"Bob\"}");
        logIn("alice", "alice-pass");
        MainActivity alice = openDuelHome();

        shown(alice).getView().findViewById(R.id.fragment_duel_quiz_home_duel_button).performClick();
        waitForScreen(alice, DuelFinderFragment.class).findViewById(R.id.fragment_duel_finder_friend_button).performClick();
        View friends = waitForScreen(alice, DuelFriendsFragment.class);
        ListView friendsList = ((DuelFriendsFragment) shown(alice)).getListView();
        // The friends list fills after the screen shows; the test waits for two rows and takes the
        // one at position 1.
        waitFor("Bob among the friends", () -> friendsList.getAdapter().getCount() == 2);
        tap(friendsList, 1);
        waitForScreen(alice, ThemeDuelFragment.class);
        tap(((ThemeDuelFragment) shown(alice)).getListView(), 1);
        waitForScreen(alice, QuizDuelCreationFragment.class);
        playRight(alice);

        View message = waitForScreen(alice, MessageFragment.class);
        assertEquals("Bob", ((TextView) message.findViewById(R.id.fragment_message_opponent_name_textview)).getText().toString());
        ((EditText) message.findViewById(R.id.fragment_message_message_input_textview)).setText("Beat that!");
        assertEquals("#90", ((TextView) message.findViewById(R.id.fragment_message_message_input_count_textview)).getText().toString());
        message.findViewById(R.id.fragment_message_nextscreen_button).performClick();
        finishResults(alice);
        // Polls the challenged player's received duels until the new one shows, since the upload
        // may finish after the screens do.
        waitFor("the duel on the server", () -> serverCall("GET", "device/learner/learner-bob/duels/quiz-example-training", null)
                .getJSONArray("received").length() == 1);

        // Bob's turn, on his device.
        switchPlayer("bob");
        // A fresh activity for the second player, on the same server.
        MainActivity bob = openDuelHome();
        ListView duels = ((DuelQuizHomeFragment) shown(bob)).getListView();
        waitFor("Alice's duel", () -> duels.getAdapter().getCount() == 2);
        // Builds the row view to read the host's nickname and the time-left label as the cell
        // shows them.
        View cell = duels.getAdapter().getView(1, null, duels);
        assertEquals("Alice", ((TextView) cell.findViewById(R.id.cell_fragment_duel_quiz_home_login_textview)).getText().toString());
        assertEquals("2d", ((TextView) cell.findViewById(R.id.cell_fragment_duel_quiz_home_timeleft_textview)).getText().toString());
        tap(duels, 1);

        View yourTurn = waitForScreen(bob, YourTurnFragment.class);
        // The opponent name is filled in after the screen appears, so it is waited for rather than
        // read at once.
        waitFor("the challenger", () -> "Alice".equals(((TextView) yourTurn.findViewById(R.id.fragment_yourturn_opponent_name_textview)).getText().toString()));
        assertEquals("Beat that!", ((TextView) yourTurn.findViewById(R.id.fragment_yourturn_message_textview)).getText().toString());
        yourTurn.findViewById(R.id.fragment_yourturn_nextscreen_button).performClick();
        waitForScreen(bob, QuizDuelFragment.class);
        playRight(bob);

        View result = waitForScreen(bob, QuizDuelResultFragment.class);
        String outcome = ((TextView) result.findViewById(R.id.fragment_quiz_duel_result_textview)).getText().toString();
        // The finished duel survives the screen's saved state.
        QuizManagerDuel duel = shown(bob).getArguments().getParcelable("QuizManager");
        Parcel parcel = Parcel.obtain();
        duel.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Read after rewinding to 0; both the duel result and the opponent data must survive.
        QuizManagerDuel restored = QuizManagerDuel.CREATOR.createFromParcel(parcel);
        assertEquals(duel.getDuelResult(), restored.getDuelResult());
        assertEquals("Alice", restored.getOpponentData().getString("nickname"));
        result.findViewById(R.id.fragment_quiz_duel_result_next_screen_button).performClick();
        waitForScreen(bob, QuizDuelResultBonusFragment.class);
        finishResults(bob);

        JSONObject bobStats = serverCall("GET", "device/learner/learner-bob/duelstats/quiz-example-training", null);
        JSONObject aliceStats = serverCall("GET", "device/learner/learner-alice/duelstats/quiz-example-training", null);
        assertEquals(1, bobStats.getInt("total"));
        assertEquals(1, aliceStats.getInt("total"));
        // Both players answered everything right, so the expected outcome is read from the
        // server's counts instead of fixed: a win maps to "win", a loss to "lose", anything else
        // to "draw", each a suffix of the result text key.
        String bobSide = bobStats.getInt("win") == 1 ? "win" : bobStats.getInt("loss") == 1 ? "lose" : "draw";
        assertEquals(text("QuizDuelResultViewController.result." + bobSide), outcome);
        // The two sides agree: a win for one is a loss for the other.
        assertEquals(bobStats.getInt("win"), aliceStats.getInt("loss"));

        // The statistics screen draws Bob's duels.
        bob.onBackPressed();
        waitFor("the menu", () -> !(shown(bob) instanceof DuelQuizHomeFragment));
        bob.findViewById(R.id.fragment_main_menu_stats_button).performClick();
        waitForScreen(bob, StatisticsFragment.class);
        // The duel statistics are a child fragment of the statistics screen, found by its
        // container id.
        Fragment duelStatistics = shown(bob).getChildFragmentManager().findFragmentById(R.id.fragment_statistics_duel_container_view);
        assertTrue(duelStatistics instanceof StatisticsDuelFragment);
        FrameLayout pie = (FrameLayout) duelStatistics.getView().findViewById(R.id.fragment_statistics_duel_piechart);
        // The pie chart is added to the frame later, as its only child, once the data is in.
        waitFor("the pie", () -> pie.getChildCount() == 1 && pie.getChildAt(0) instanceof PieChart);
        assertEquals("1\n" + text("DuelsStatsViewController.duel.singular"),
                ((TextView) duelStatistics.getView().findViewById(R.id.fragment_statistics_duel_total_textview)).getText().toString());
    }

    /** A duel the host played on another device, as its device uploads it. */
    private static void uploadDuel(String host, String opponent) throws Exception {
        // Two right answers at 2.5 and 5 on two geography questions, in a quiz configured as two
        // questions with duration 60 on the geography category.
        JSONObject recording = new JSONObject("{\"steps\":[{\"timestamp\":2.5,\"rightAnswered\":true},{\"timestamp\":5,\"rightAnswered\":true}],"
                + "\"questionsIDs\":[\"q-geo-1\",\"q-geo-2\"],\"quizConfiguration\":{\"quizDuration\":60,\"questionsCount\":2,\"questionCategoryID\":\"cat-geography\"}}");
        // The host wrote no message.
        JSONObject data = new JSONObject().put("score", 100).put("points", 40).put("type", "duel").put("duelData", recording);
        // One session is posted inside an array, with the host as learner and the challenged
        // player as opponent, for the example app and training.
        serverCall("POST", "device/session", new JSONArray().put(new JSONObject().put("appId", "quiz-example-app")
                .put("trainingId", "quiz-example-training").put("activityId", "cat-geography").put("learnerId", host)
                .put("opponentId", opponent).put("data", data)).toString());
    }

    private static String opponentName(MainActivity activity) {
        // Reads the opponent name from whatever fragment is shown, so that screen must have this
        // text view.
        return ((TextView) shown(activity).getView().findViewById(R.id.fragment_quiz_opponentview_name_textview)).getText().toString();
    }

    @Test
    public void aRandomPlayerOrARankingRowIsChallengedOnAPickedTheme() throws Exception {
        serverCall("PUT", "device/user/learner-alice/friend", "{\"nickname\":\"Bob\"}");
        logIn("alice", "alice-pass");
        MainActivity alice = openDuelHome();
        shown(alice).getView().findViewById(R.id.fragment_duel_quiz_home_duel_button).performClick();
        waitForScreen(alice, DuelFinderFragment.class).findViewById(R.id.fragment_duel_finder_random_button).performClick();
        waitForScreen(alice, ThemeDuelFragment.class);
        tap(((ThemeDuelFragment) shown(alice)).getListView(), 0);
        waitForScreen(alice, QuizDuelCreationFragment.class);
        // The random opponent may be any of the three other players; the actual name is the
        // failure message.
        assertTrue(opponentName(alice), opponentName(alice).matches("Bob|Carol|Dave"));

        alice.onBackPressed();
        // The app is closed and started again, so the statistics menu is reached from a fresh
        // start.
        running.pause().stop().destroy();
        MainActivity again = startApp();
        again.findViewById(R.id.fragment_main_menu_stats_button).performClick();
        waitForScreen(again, StatisticsFragment.class);
        Fragment rankingFragment = shown(again).getChildFragmentManager().findFragmentById(R.id.fragment_statistics_ranking_container_view);
        // The ranking child fragment fills from the server; both its view and three rows must
        // exist before the list is read.
        waitFor("the ranking", () -> rankingFragment.getView() != null && ((android.support.v4.app.ListFragment) rankingFragment).getListView().getAdapter().getCount() == 3);
        ListView ranking = ((android.support.v4.app.ListFragment) rankingFragment).getListView();
        // The rows' order is not fixed, so the test picks the row at 1 or 2 whose nickname
        // matches.
        int bobRow = ((JSONObject) ranking.getAdapter().getItem(1)).getString("nickname").equals("Bob") ? 1 : 2;
        View row = ranking.getAdapter().getView(bobRow, null, ranking);
        row.findViewById(R.id.cell_fragment_statistics_ranking_avatar_imageview).performClick();
        // The duel button on that row leads to the theme choice, after which the creation screen
        // must name the chosen player.
        row.findViewById(R.id.cell_fragment_statistics_ranking_score_duel_button).performClick();
        waitForScreen(again, ThemeDuelFragment.class);
        tap(((ThemeDuelFragment) shown(again)).getListView(), 1);
        waitForScreen(again, QuizDuelCreationFragment.class);
        assertEquals("Bob", opponentName(again));
    }

    @Test
    public void anExpiredOrAlreadyStartedDuelSaysSo() throws Exception {
        // Two duels for the same player from two hosts, so the home list shows three rows.
        uploadDuel("learner-carol", "learner-bob");
        uploadDuel("learner-alice", "learner-bob");
        logIn("bob", "bob-pass");
        MainActivity bob = openDuelHome();
        ListView duels = ((DuelQuizHomeFragment) shown(bob)).getListView();
        waitFor("the duels", () -> duels.getAdapter().getCount() == 3);

        // The duel at position 2 is started directly on the server; optInt defaults to 200, so a
        // reply without a status also passes.
        JSONObject started = (JSONObject) duels.getAdapter().getItem(2);
        assertEquals(200, serverCall("POST", "device/duel/" + started.getString("id") + "/start", null).optInt("status", 200));
        tap(duels, 2);
        waitForScreen(bob, YourTurnFragment.class).findViewById(R.id.fragment_yourturn_nextscreen_button).performClick();
        // Starting it from the app is then refused, and the app goes back to the duel home, which
        // reloads without that duel.
        waitFor("the refusal", () -> dialogShowing(text("globals.duelAlreadyStarted.message")) != null);
        waitForScreen(bob, DuelQuizHomeFragment.class);
        ListView remaining = ((DuelQuizHomeFragment) shown(bob)).getListView();
        // Waits until the reloaded list has two rows and the progress view is no longer visible,
        // so the next tap hits the fresh list.
        waitFor("the duels left", () -> remaining.getAdapter() != null && remaining.getAdapter().getCount() == 2
                && shown(bob).getView().findViewById(R.id.fragment_duel_quiz_home_progress).getVisibility() != View.VISIBLE);

        tap(remaining, 1);
        View yourTurn = waitForScreen(bob, YourTurnFragment.class);
        // Without a message the screen says so, and still names the host.
        assertEquals(text("YourTurnViewController.message.placeholder.caption"), ((TextView) yourTurn.findViewById(R.id.fragment_yourturn_message_textview)).getText().toString());
        String host = ((TextView) yourTurn.findViewById(R.id.fragment_yourturn_opponent_name_textview)).getText().toString();
        // Either host may be left at position 1, depending on order.
        assertTrue(host, host.matches("Alice|Carol"));
        // Moves the server clock four days on, so the start request finds the duel expired.
        server.advanceClock(4 * 24 * 3600);
        yourTurn.findViewById(R.id.fragment_yourturn_nextscreen_button).performClick();
        waitFor("the refusal", () -> dialogShowing(text("globals.duelExpired.message")) != null);
    }

    @Test
    public void aWaitingOpponentCanBePokedOnceAnHour() throws Exception {
        uploadDuel("learner-alice", "learner-bob");
        logIn("alice", "alice-pass");
        MainActivity alice = openDuelHome();
        ListView duels = ((DuelQuizHomeFragment) shown(alice)).getListView();
        waitFor("the waiting duel", () -> duels.getAdapter().getCount() == 2);
        View cell = duels.getAdapter().getView(1, null, duels);
        // The host sees the duel under the waiting section title.
        assertEquals(text("DuelQuizHomeViewController.sectionTitle.waiting"), ((TextView) cell.findViewById(R.id.cell_fragment_duel_quiz_home_sectiontitle_textview)).getText().toString());

        cell.findViewById(R.id.cell_fragment_duel_quiz_home_viewflipper).performClick();
        View poke = cell.findViewById(R.id.cell_fragment_duel_quiz_home_poke_button);
        poke.performClick();
        // Waits until the button is enabled after the first poke's request.
        waitFor("the poke", poke::isEnabled);
        // A direct poke right after gets 429: the server already counts the poke the app sent.
        assertEquals(429, serverCall("POST", "device/learner/learner-alice/poke/learner-bob", null).getInt("status"));
        poke.performClick();
        // A second tap in the app gets the same refusal, shown as a dialog.
        waitFor("the refusal", () -> dialogShowing(text("globals.tooManyPoke.message")) != null);
    }

    @Test
    public void theFriendLongPressedAmongTheDuelFriendsIsRemoved() throws Exception {
        serverCall("PUT", "device/user/learner-alice/friend", "{\"nickname\":\"Bob\"}");
        serverCall("PUT", "device/user/learner-alice/friend", "{\"nickname\":\"Carol\"}");
        logIn("alice", "alice-pass");
        MainActivity alice = openDuelHome();
        shown(alice).getView().findViewById(R.id.fragment_duel_quiz_home_duel_button).performClick();
        waitForScreen(alice, DuelFinderFragment.class).findViewById(R.id.fragment_duel_finder_friend_button).performClick();
        waitForScreen(alice, DuelFriendsFragment.class);
        ListView friends = ((DuelFriendsFragment) shown(alice)).getListView();
        waitFor("the friends", () -> friends.getAdapter().getCount() == 3);
        // The order of the two friends is not fixed, so the row to remove is picked by nickname.
        int carolRow = ((JSONObject) friends.getAdapter().getItem(1)).getString("nickname").equals("Carol") ? 1 : 2;

        // Calls the long-click listener directly, with no view, using the row as both position and
        // id.
        friends.getOnItemLongClickListener().onItemLongClick(friends, null, carolRow, carolRow);
        // Confirms the removal in the dialog that asks for it.
        click(dialogShowing(text("RankingViewController.removeFriend.message")));
        waitFor("Carol removed", () -> friends.getAdapter().getCount() == 2);
        assertEquals("Bob", ((JSONObject) friends.getAdapter().getItem(1)).getString("nickname"));
        // The removal shows on the other side too: the removed player's own friend list on the
        // server is empty.
        assertEquals(0, serverCall("GET", "device/learner/learner-carol/friends/quiz-example-training", null).getJSONArray("list").length());
    }
}
