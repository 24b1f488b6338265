/*
 * Plays a whole solo quiz as a user would: from the menu to the duel home and the solo button, a
 * theme, the questions, the badge and result screens, the correction pages and back home. The
 * answer helper finds a cell by the correctness of its answer rather than by its place, so the
 * test holds whatever order the adapter gives. The last checks read the server's stored training
 * data, which shows that both the session upload and the learner-data save took place.
 */
package com.cylelix.quiz.core.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.MainActivity;
import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.correction.CorrectionFragment;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.model.User;

import org.json.JSONObject;
import com.cylelix.quiz.core.duel.home.DuelQuizHomeFragment;
import com.cylelix.quiz.core.result.QuizResultFragment;
import com.cylelix.quiz.core.result.WonBadgeFragment;
import com.cylelix.quiz.core.theme.ThemeFragment;

import org.junit.Test;

public class SoloQuizTest extends QuizAppTest {

    /** Answers the question shown, right unless told otherwise, as a tap on its cell. */
    private static void answer(GridView grid, boolean right) {
        QuizFragmentAnswerAdapter adapter = (QuizFragmentAnswerAdapter) grid.getAdapter();
        // The first answer whose correctness equals the wanted flag is tapped. If none matches,
        // nothing is clicked, and the caller's wait for a new question would not end.
        for (int i = 0; i < adapter.getCount(); i++) {
            Answer answer = (Answer) adapter.getItem(i);
            if (answer.isCorrect() == right) {
                // performItemClick takes a view, a position and an id, so a cell freshly built by
                // the adapter stands in for the tapped one.
                View cell = adapter.getView(i, null, grid);
                grid.performItemClick(cell, i, adapter.getItemId(i));
                return;
            }
        }
    }

    @Test
    public void aQuizPickedAmongTheThemesEndsWithTheResultsAndTheCorrection() throws Exception {
        logIn("alice", "alice-pass");
        final MainActivity activity = startApp();

        activity.findViewById(R.id.fragment_main_menu_quiz_button).performClick();
        waitForScreen(activity, DuelQuizHomeFragment.class);
        shown(activity).getView().findViewById(R.id.fragment_duel_quiz_home_solo_button).performClick();
        waitForScreen(activity, ThemeFragment.class);
        ListView themes = ((ThemeFragment) shown(activity)).getListView();
        assertEquals(2, themes.getAdapter().getCount());
        // Row 1, the second of the two themes, is picked.
        themes.performItemClick(themes.getAdapter().getView(1, null, themes), 1, themes.getAdapter().getItemId(1));

        waitForScreen(activity, QuizFragment.class);
        final View quizView = shown(activity).getView();
        // No answer is given until the support view is visible, that is, until the countdown has
        // run.
        waitFor("the countdown", () -> quizView.findViewById(R.id.fragment_quiz_support_view).getVisibility() == View.VISIBLE);
        GridView grid = (GridView) quizView.findViewById(R.id.fragment_quiz_answers_gridview);
        TextView questionView = (TextView) quizView.findViewById(R.id.fragment_quiz_question_textview);
        int answered = 0;
        // Each pass answers one question and then waits until the grid holds a new adapter, which
        // marks the next question, or until the quiz screen is gone.
        while (shown(activity) instanceof QuizFragment) {
            final CharSequence question = questionView.getText();
            final Object adapter = grid.getAdapter();
            // Only pass 1 answers wrong. Passes 0 and 2 to 6 answer right, so the seven passes
            // give six right answers and one wrong one.
            answer(grid, answered != 1);
            answered++;
            // Comparing the adapter by identity, not the question text, still works when two
            // questions share a text.
            waitFor("the next question", () -> grid.getAdapter() != adapter || !(shown(activity) instanceof QuizFragment));
        }
        // Five right answers were needed, and the wrong one took one back.
        assertEquals(7, answered);

        waitForScreen(activity, WonBadgeFragment.class);
        assertEquals("Speed: Geography", ((TextView) shown(activity).getView().findViewById(R.id.fragment_result_caption_textview)).getText().toString());
        shown(activity).getView().findViewById(R.id.fragment_result_next_button).performClick();
        waitForScreen(activity, QuizResultFragment.class);
        String details = ((TextView) shown(activity).getView().findViewById(R.id.fragment_result_details_textview)).getText().toString();
        // The details are passed as the failure message, so a mismatch shows the whole text, yet
        // only its start is checked.
        assertTrue(details, details.startsWith("Right answers: 5 of 5 (100 %)"));

        shown(activity).getView().findViewById(R.id.fragment_result_correction_button).performClick();
        waitForScreen(activity, CorrectionFragment.class);
        ViewPager pages = (ViewPager) shown(activity).getView().findViewById(R.id.fragment_correction_viewPager);
        // There is one correction page for each answer given, the wrong one included, which makes
        // seven.
        assertEquals(answered, pages.getAdapter().getCount());

        // Back home, the session is uploaded; the learner's data was saved at the quiz's end.
        shown(activity).getView().findViewById(R.id.fragment_correction_nextscreen_button).performClick();
        waitFor("the duel home", () -> shown(activity) instanceof DuelQuizHomeFragment);
        // The total is read from the local learner and must then appear as the points on the
        // server. The server adds up the points of each uploaded session, so the upload has to
        // carry exactly what the app counted.
        int points = User.currentUser().getLearner().getTotalScore();
        waitFor("the points on the server", () -> serverCall("GET", "device/learner/learner-alice/trainingdata/quiz-example-training", null).getInt("points") == points);
        JSONObject learnerData = serverCall("GET", "device/learner/learner-alice/trainingdata/quiz-example-training", null).getJSONObject("learnerData");
        assertEquals(1, learnerData.getInt("quiz_count"));
        // An empty local session table shows that the stored session was removed after the upload.
        assertEquals(0, Session.helper().buildObjects().size());
    }
}
