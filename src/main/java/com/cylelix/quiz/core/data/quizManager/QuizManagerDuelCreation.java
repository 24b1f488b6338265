/*
 * Records the player's own challenge as a timed list of answer steps so that it can later be
 * replayed as a duel opponent. Each answer appends a step holding the seconds since start and
 * whether the answer was right. challengeOver appends an end marker with timestamp -1. When the
 * session is stored, duelUserSession packages the steps, the answered question IDs and the quiz
 * configuration into the session's duel data. Parcelling adds the opponent data and the steps as
 * JSON text after the superclass state.
 */
package com.cylelix.quiz.core.data.quizManager;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.ArchivableObject;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerListener;
import com.cylelix.quiz.core.utils.ArchivableList;
import com.cylelix.quiz.core.utils.ArchivableMap;
import com.cylelix.quiz.core.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizManagerDuelCreation extends QuizManager {

    /**
     * One map per answer plus the end marker, in answer order.
     */
    private List<Map<String,Object>> recordedUserSession;
    private JSONObject opponentData;

    public static final Parcelable.Creator<QuizManagerDuelCreation> CREATOR = new Parcelable.Creator<QuizManagerDuelCreation>() {
        @Override
        public QuizManagerDuelCreation createFromParcel(Parcel source) {
            return new QuizManagerDuelCreation(source);
        }

        @Override
        public QuizManagerDuelCreation[] newArray(int size) {
            return new QuizManagerDuelCreation[size];
        }
    };

    public QuizManagerDuelCreation(QuestionCategory questionCategory, int questionsCount, long challengeDuration, JSONObject opponentData, QuizManagerListener listener){
        super(questionCategory, questionsCount, challengeDuration, listener);
        this.opponentData = opponentData;
    }

    @Override
    protected void configureQuizManager() {
        super.configureQuizManager();
        // The recording starts empty each time the manager is configured.
        this.recordedUserSession = new ArrayList<>();
    }

    @Override
    protected Session insertSessionData() {
        Session session = super.insertSessionData();
        // A duel creation is stored but not uploaded; QuizManagerDuel overrides this to true.
        session.setCanBeUploaded(false);
        session.setDuelData(duelUserSession());
        session.setOpponentId(opponentData.optString("guid"));
        return session;
    }

    @Override
    public void userDidAnswer(Answer selectedAnswer) {
        super.userDidAnswer(selectedAnswer);
        Map<String, Object> recordedUserSessionQuestion = new HashMap<>();
        // An answer that ended the challenge is stamped with the total quiz duration. Otherwise it
        // gets the wall-clock time since start, e.g. 7300 ms becomes 7.3. Seconds are used because
        // the replay multiplies by 1000.
        if (challengeOver) {
            recordedUserSessionQuestion.put(Session.CHALLENGE_TIMESTAMP_KEY, getTotalQuizDuration()/1000.0);
            recordedUserSessionQuestion.put(Session.CHALLENGE_RIGHT_ANSWERED_KEY, getCurrentQuestion().isCorrectAnswer(selectedAnswer));
        } else {
            recordedUserSessionQuestion.put(Session.CHALLENGE_TIMESTAMP_KEY, (new Date().getTime() - startDate.getTime())/1000.0);
            recordedUserSessionQuestion.put(Session.CHALLENGE_RIGHT_ANSWERED_KEY, getCurrentQuestion().isCorrectAnswer(selectedAnswer));
        }
        this.recordedUserSession.add(recordedUserSessionQuestion);
    }

    @Override
    protected void challengeOver() {
        if (!challengeOver) {
            Map<String, Object> recordedUserSessionQuestion = new HashMap<>();
            // The -1 timestamp with no correctness value marks the end. The replay schedules
            // nothing for a negative timestamp, and its last-step check treats it as no finish
            // time.
            recordedUserSessionQuestion.put(Session.CHALLENGE_TIMESTAMP_KEY, -1);
            recordedUserSessionQuestion.put(Session.CHALLENGE_RIGHT_ANSWERED_KEY, null);
            this.recordedUserSession.add(recordedUserSessionQuestion);
            super.challengeOver();
        }
    }

    /**
     * Returns a map with three entries: the step list, the answered question IDs in order, and a
     * configuration map. The replaying side reads the first two.
     */
    protected ArchivableObject duelUserSession(){
        ArchivableMap duelData = new ArchivableMap<>();
        List<Question> answeredQuestions = getAnsweredQuestions();
        List<String> questionsIDs = new ArchivableList<>();
        for (Question question : answeredQuestions){
            questionsIDs.add(question.getUid());
        }
        ArchivableMap quizConfiguration = new ArchivableMap<>();
        // Duration goes out in seconds, e.g. 60000 ms becomes 60.0.
        quizConfiguration.put(Session.CHALLENGE_DURATION_KEY, getChallengeDuration()/1000.0);
        quizConfiguration.put(Session.CHALLENGE_QUESTIONS_COUNT_KEY, getQuestionsCount());
        quizConfiguration.put(Session.CHALLENGE_QUESTION_CATEGORY_KEY, getQuestionCategory().getUid());

        // Stores a copy of the steps, so later additions to recordedUserSession do not reach the
        // stored session.
        duelData.put(Session.CHALLENGE_STEPS_KEY, new ArchivableList<>(recordedUserSession));
        duelData.put(Session.CHALLENGE_QUESTIONS_IDS_KEY, questionsIDs);
        duelData.put(Session.CHALLENGE_QUIZ_CONFIGURATION_KEY, quizConfiguration);

        return duelData;
    }

    //region parcelable
    public QuizManagerDuelCreation(Parcel source) {
        // Reads in write order: opponent data, then the steps as a JSON array. If the first read
        // fails, the steps are not read and both fields may stay null.
        super(source);
        try {
            this.opponentData = new JSONObject(source.readString());
            this.recordedUserSession = (List) JSONUtils.jsonObjectToJavaObject(new JSONArray(source.readString()));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.opponentData.toString());
        // Read back by parsing a JSONArray, so this text must be a JSON array.
        dest.writeString(JSONUtils.javaObjectToJSONObject(recordedUserSession).toString());
    }
    //endregion

    public JSONObject getOpponentData() {
        return opponentData;
    }
}
