/*
 * Exercises QuizManager and the data it reads and saves against the example database, under
 * Robolectric through QuizAppTest. The play helper runs a whole quiz: it starts the challenge,
 * draws questions while the manager reports more, answers each one right or wrong by its draw
 * index, then computes badges and statistics. The tests read the results back through the model
 * helpers, round-trip a finished manager through a Parcel, and replay a recorded duel host against
 * a player who finishes first.
 */
package com.cylelix.quiz.core.data.quizManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.cylelix.quiz.core.QuizAppTest;
import com.cylelix.quiz.core.data.badgeCondition.FlawlessBadgeCondition;
import com.cylelix.quiz.core.data.badgeCondition.TimeBadgeCondition;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerDuelListener;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerListener;
import com.cylelix.quiz.core.data.quizManager.types.QuizDuelResult;
import com.cylelix.quiz.core.localization.LocalizationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A quiz through QuizManager and the model it reads and saves.
 */
public class QuizManagerTest extends QuizAppTest {

    /**
     * Shared no-op listener: play only needs the manager to run, so every quiz built here ignores
     * timer ticks, answers and the end of the challenge.
     */
    private static final QuizManagerListener LISTENER = new QuizManagerListener() {
        public void quizManagerDidUpdateTimer(QuizManager quizManager, long remainingTime) { }
        public void quizManagerDidFinishChallenge(QuizManager quizManager) { }
        public void quizManagerUserDidChooseWrongAnswerForQuestion(QuizManager quizManager, Answer answer, Question question) { }
        public void quizManagerUserDidChooseCorrectAnswerForQuestion(QuizManager quizManager, Answer answer, Question question) { }
    };

    @Before
    public void loadTexts() {
        // As the main activity does at its start.
        LocalizationManager.sharedInstance().loadLocalizablesDataForTraining(Training.currentTraining());
    }

    /**
     * Looks the category up by uid among the categories built from the database on each call,
     * which is how the tests read counters saved after a quiz; an unknown uid fails the test with
     * that uid as the message.
     */
    private static QuestionCategory category(String uid) {
        for (QuestionCategory category : QuestionCategory.helper().buildObjects()) {
            if (category.getUid().equals(uid)) {
                return category;
            }
        }
        throw new AssertionError(uid);
    }

    /**
     * Returns the first answer the question itself does not count as correct; a question whose
     * answers are all correct fails the test.
     */
    private static Answer wrongAnswer(Question question) {
        for (Answer answer : question.answers()) {
            if (!question.isCorrectAnswer(answer)) {
                return answer;
            }
        }
        throw new AssertionError();
    }

    /** Plays a quiz of three questions, answering wrong at the given draws. */
    private static QuizManager play(QuestionCategory category, int... wrongDraws) {
        QuizManager quizManager = new QuizManager(category, 3, 60000, LISTENER);
        quizManager.startChallenge();
        // The loop stops on hasNextQuestion, not after three draws, so the manager decides how
        // many questions are drawn: with one wrong answer the science quiz below runs to five
        // draws.
        for (int draw = 0; quizManager.hasNextQuestion(); draw++) {
            Question question = quizManager.drawAQuestion();
            boolean wrong = false;
            for (int wrongDraw : wrongDraws) {
                // A draw is answered wrong when its index is any of wrongDraws; with none given
                // every answer is right, and a repeated index changes nothing.
                wrong |= wrongDraw == draw;
            }
            quizManager.userDidAnswer(wrong ? wrongAnswer(question) : question.getRightAnswer());
        }
        // Must come after the last answer: the score, the category's counters, the session and the
        // badges that the tests check are all read after this step.
        quizManager.computeBadgesAndUpdateUserStatistics();
        return quizManager;
    }

    @Test
    public void theDatabaseIsCopiedAndOpenedAtFirstStart() {
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("quiz.sqlite").isFile());
        assertEquals(6, QuizDatabaseManager.sharedInstance().getDataBase().getVersion());
        assertEquals("quiz-example-training", Training.currentTraining().getUid());
        assertEquals(2, QuestionCategory.helper().buildObjects().size());
    }

    @Test
    public void categoriesDrawQuestionsAtRandomWithoutRepeatsAndInOrder() {
        QuestionCategory science = category("cat-science");
        List<Question> drawn = new ArrayList<>();
        Set<String> uids = new HashSet<>();
        // Draws as many times as the category has questions, passing the drawn ones back in each
        // time; six distinct uids after six draws means no question came back twice.
        for (int i = 0; i < science.getQuestionsCount(); i++) {
            Question question = science.randomQuestion(drawn);
            drawn.add(question);
            uids.add(question.getUid());
        }
        assertEquals(6, uids.size());

        // questionAfter(null) starts at the first question; walking it six times must give
        // positions 0 to 5 in order, and then null past the last one.
        Question question = science.questionAfter(null);
        for (int position = 0; position < 6; position++) {
            assertEquals(position, question.getPosition());
            question = science.questionAfter(question);
        }
        assertNull(question);
    }

    @Test
    public void aFlawlessQuizSavesTheStatisticsASessionAndTheBadges() {
        // Every answer is right, so both the flawless badge and the time badge for geography are
        // won.
        QuizManager quizManager = play(category("cat-geography"));

        assertTrue(quizManager.getUserDidCompleteChallenge());
        assertEquals(3, quizManager.getRightAnswersCount());
        Set<String> badges = new HashSet<>();
        for (Badge badge : quizManager.getWonBadges()) {
            badges.add(badge.getUid());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("FlawlessBadgeCondition-1-cat-geography", "TimeBadgeCondition-1-cat-geography")), badges);
        // Points: 3 right answers at 10, doubled, plus the time bonus and 20 + 50 for the badges.
        assertTrue(quizManager.getComputedUserScore() >= 60 + 70);
        assertEquals(quizManager.getComputedUserScore(), User.currentUser().getLearner().getTotalScore());

        // Fetched again after the quiz, so the counters come from what was saved rather than from
        // the instance used to play.
        QuestionCategory saved = category("cat-geography");
        assertEquals(1, saved.getQuizCount());
        assertEquals(0.5, saved.getProgress(), 0.001);
        List<Session> sessions = Session.helper().buildObjects();
        assertEquals(1, sessions.size());
        assertEquals(100, sessions.get(0).getScore());
        assertEquals("cat-geography", sessions.get(0).getActivityId());
        // Badge uids end with the category uid, as the set above shows, so this LIKE keeps only
        // geography's badges; none of them is left unwon.
        assertEquals(0, Badge.helper().buildObjects(Badge.notWonBadgesCondition() + " AND uid LIKE '%cat-geography'").size());
    }

    @Test
    public void aWrongAnswerCostsAPointAndTheFlawlessBadge() {
        // Draw 0 is right, draw 1 wrong, then draws 2 to 4 are right: five answers, four of them
        // right, before the manager stops.
        QuizManager quizManager = play(category("cat-science"), 1);

        // The wrong answer takes back the right one before it: four right ones reach three.
        assertEquals(5, quizManager.getAnsweredQuestions().size());
        assertEquals(4, quizManager.getRightAnsweredQuestions().size());
        assertFalse(FlawlessBadgeCondition.flawlessBadgeCondition(category("cat-science")).conditionMet(quizManager));
        // The time condition is per category: the same 30 passes for the category played and fails
        // for the other one.
        assertTrue(TimeBadgeCondition.timeCondition(30, category("cat-science")).conditionMet(quizManager));
        assertFalse(TimeBadgeCondition.timeCondition(30, category("cat-geography")).conditionMet(quizManager));
    }

    @Test
    public void aQuizManagerSurvivesAParcel() {
        // A finished quiz with a wrong answer, so the parcel must also carry a user answer that
        // differs from the right one.
        QuizManager quizManager = play(category("cat-science"), 1);
        Parcel parcel = Parcel.obtain();
        quizManager.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding to 0 lets createFromParcel read from
        // the start.
        parcel.setDataPosition(0);
        QuizManager restored = QuizManager.CREATOR.createFromParcel(parcel);

        assertEquals(quizManager.getComputedUserScore(), restored.getComputedUserScore());
        assertEquals(quizManager.getSessionData().getId(), restored.getSessionData().getId());
        assertEquals(quizManager.getAnsweredQuestions(), restored.getAnsweredQuestions());
        assertEquals(quizManager.getWonBadges(), restored.getWonBadges());
        // Index 1 is draw 1, the one play answered wrong.
        Question wrongQuestion = restored.getAnsweredQuestions().get(1);
        // Answers are compared by id, not as objects: the restored wrong question maps to an
        // answer other than its right one, and to the same answer id the player chose.
        assertNotEquals(wrongQuestion.getRightAnswer().getId(), restored.getUserAnswers().get(wrongQuestion).getId());
        assertEquals(quizManager.getUserAnswers().get(wrongQuestion).getId(), restored.getUserAnswers().get(wrongQuestion).getId());
    }

    @Test
    public void aDuelsReplayStopsWithTheChallenge() throws Exception {
        // The host's recording: two right answers at timestamps 20 and 40 on two geography
        // questions, with a host score of 100.
        JSONObject duel = new JSONObject("{\"id\":\"duel-1\",\"opponent\":{\"nickname\":\"Alice\"},\"data\":{\"score\":100,\"duelData\":{\"host\":"
                + "{\"steps\":[{\"timestamp\":20,\"rightAnswered\":true},{\"timestamp\":40,\"rightAnswered\":true}],\"questionsIDs\":[\"q-geo-1\",\"q-geo-2\"]}}}}");
        // A one-element array lets the anonymous listener count opponent callbacks; a local int
        // could not be changed from inside it.
        final int[] hostAnswers = new int[1];
        QuizManagerDuel quizManager = new QuizManagerDuel(duel, category("cat-geography"), 2, 60000, new QuizManagerDuelListener() {
            public void quizManagerOpponentDidChooseCorrectAnswer(QuizManagerDuel quizManager) { hostAnswers[0]++; }
            public void quizManagerOpponentDidChooseWrongAnswer(QuizManagerDuel quizManager) { hostAnswers[0]++; }
            public void quizManagerDidUpdateTimer(QuizManager quizManager, long remainingTime) { }
            public void quizManagerDidFinishChallenge(QuizManager quizManager) { }
            public void quizManagerUserDidChooseWrongAnswerForQuestion(QuizManager quizManager, Answer answer, Question question) { }
            public void quizManagerUserDidChooseCorrectAnswerForQuestion(QuizManager quizManager, Answer answer, Question question) { }
        });
        quizManager.startChallenge();
        while (quizManager.hasNextQuestion()) {
            // The player answers both questions right with no delay, so the challenge ends before
            // the looper has run.
            quizManager.userDidAnswer(quizManager.drawAQuestion().getRightAnswer());
        }
        // Finished before the host's first answer: none of the host's answers comes afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertEquals(QuizDuelResult.Win, quizManager.getDuelResult());
        assertEquals(0, hostAnswers[0]);
    }
}
