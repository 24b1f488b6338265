/*
 * Replays a recorded opponent session against the local player, on top of the recording done by
 * QuizManagerDuelCreation. The constructor reads the host's recorded question IDs and timed steps
 * from the duel payload, and loads those questions from the database in their recorded order.
 * drawNextQuestion serves those questions first. startChallenge then schedules the opponent's
 * steps one at a time on a Handler, and each step notifies the listener and schedules the next.
 * The duel result is set by completion time, by score at challengeOver, or by the replay running
 * out. computeUserScore adds the configured bonus for that result.
 */
package com.cylelix.quiz.core.data.quizManager;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.Session;
import com.cylelix.quiz.core.data.quizManager.listeners.QuizManagerDuelListener;
import com.cylelix.quiz.core.data.quizManager.types.QuizDuelResult;
import com.cylelix.quiz.core.utils.JSONUtils;
import com.cylelix.quiz.core.utils.SoundManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QuizManagerDuel extends QuizManagerDuelCreation {

    private Handler handler;

    private JSONObject duelData;
    private JSONObject opponentDuelData;
    private List<Question> opponentQuestions;
    private List<Map<String,Object>> opponentSteps;

    private int opponentScore;
    private Runnable opponentStepRunnable;
    private long lastOpponentStepTime;
    private QuizDuelResult duelResult;
    private QuizManagerDuelListener duelListener;

    public static final String OPPONENT_KEY = "opponent";
    public static final String HOST_KEY = "host";

    public static final Parcelable.Creator<QuizManagerDuel> CREATOR = new Parcelable.Creator<QuizManagerDuel>() {
        @Override
        public QuizManagerDuel createFromParcel(Parcel source) {
            return new QuizManagerDuel(source);
        }

        @Override
        public QuizManagerDuel[] newArray(int size) {
            return new QuizManagerDuel[size];
        }
    };

    public QuizManagerDuel(JSONObject duelData, QuestionCategory questionCategory, int questionsCount, long challengeDuration, QuizManagerDuelListener listener){
        // The "opponent" entry of the duel payload becomes the superclass's opponent data, which
        // the superclass writes into its parcel.
        super(questionCategory, questionsCount, challengeDuration, duelData.optJSONObject(OPPONENT_KEY), listener);
        this.duelListener = listener;
        this.duelData = duelData;

        // The replayed opponent is the host's recorded session under data.duelData.host; all three
        // levels must be present, because optJSONObject returns null for a missing key and the
        // next chained call would then throw.
        this.opponentDuelData = this.duelData.optJSONObject("data").optJSONObject("duelData").optJSONObject("host");
        // The host's final score defaults to 0 when absent; challengeOver compares it with the
        // player's score.
        this.opponentScore = this.duelData.optJSONObject("data").optInt("score", 0);

        List<String> questionsIDs = JSONUtils.jsonArrayToList(opponentDuelData.optJSONArray(Session.CHALLENGE_QUESTIONS_IDS_KEY));
        // quotes are doubled so the IDs stay inside their SQL string literals
        List<String> escapedQuestionsIDs = new ArrayList<>();
        for (String questionID : questionsIDs){
            escapedQuestionsIDs.add(questionID.replace("'", "''"));
        }
        // One query loads every recorded question, e.g. IDs a and b'c give uid IN ('a', 'b''c').
        List<Question> questions = Question.helper().buildObjects("uid IN ('" + TextUtils.join("', '", escapedQuestionsIDs) + "')");
        // The query result has no guaranteed order, so questions are indexed by uid and then
        // re-read in recorded order; IDs with no matching row are skipped, so the list can be
        // shorter than the ID list.
        HashMap<String, Question> mapQuestions = new HashMap<>();
        for (Question question : questions){
            mapQuestions.put(question.getUid(), question);
        }
        this.opponentQuestions = new ArrayList<>();
        for (String uid : questionsIDs){
            Question question = mapQuestions.get(uid);
            if (question != null){
                this.opponentQuestions.add(question);
            }
        }

        // Each step is a map holding a timestamp in seconds and a right-answered flag, in the
        // shape QuizManagerDuelCreation records.
        this.opponentSteps = (List) JSONUtils.jsonObjectToJavaObject(this.opponentDuelData.optJSONArray(Session.CHALLENGE_STEPS_KEY));
        // The host's last step is taken in milliseconds, e.g. 12.5 s becomes 12500. The steps list
        // must be non-empty. A session closed by challengeOver ends with the -1 marker, which
        // gives -1000 here.
        this.lastOpponentStepTime = ((long) (Double.valueOf(opponentSteps.get(opponentSteps.size()-1).get(Session.CHALLENGE_TIMESTAMP_KEY).toString())*1000));
        this.duelResult = QuizDuelResult.Unknown;
        this.handler = new Handler();
    }

    @Override
    protected Session insertSessionData() {
        Session session = super.insertSessionData();
        // Links this session to the host's session by the duel id, makes it uploadable unlike a
        // duel creation, and clears the opponent id that the superclass set.
        session.setHostSessionId(duelData.optString("id"));
        session.setCanBeUploaded(true);
        session.setOpponentId(null);
        return session;
    }

    @Override
    protected int computeUserScore() {
        // Adds the configured bonus for the outcome; Unknown adds nothing. Each configuration
        // value must be stored as an Integer for the cast to succeed.
        int userScore = super.computeUserScore();
        switch (duelResult) {
            case Win:
                userScore += (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("duelWinBonusPoints");
                break;
            case Lose:
                userScore += (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("duelLossBonusPoints");
                break;
            case Draw:
                userScore += (Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("duelDrawBonusPoints");
                break;
            default:
                break;
        }
        return userScore;
    }

    @Override
    protected Question drawNextQuestion() {
        Question nextQuestion;
        // The opponent's questions are served first, each removed once drawn, so both players get
        // the same sequence; after that the superclass draws.
        if (opponentQuestions.size() > 0) {
            nextQuestion = opponentQuestions.get(0);
            opponentQuestions.remove(0);
        } else {
            nextQuestion = super.drawNextQuestion();
        }
        return nextQuestion;
    }

    @Override
    public void startChallenge() {
        super.startChallenge();
        // The replay starts only after the superclass has started, since step delays are measured
        // from startDate.
        prepareNextOpponentStep();
    }

    @Override
    protected void challengeOver() {
        // The guard keeps the result and the superclass call to a single run. Example: opponent 30
        // and player 20 gives Lose; 20 each gives Draw.
        if (!challengeOver) {
            int computedSessionScore = computedSessionScore();
            if (opponentScore > computedSessionScore){
                duelResult = QuizDuelResult.Lose;
            } else if (opponentScore < computedSessionScore){
                duelResult = QuizDuelResult.Win;
            } else {
                duelResult = QuizDuelResult.Draw;
            }
            super.challengeOver();
        }
    }

    @Override
    protected boolean checkChallengeCompleted() {
        boolean isCompleted = super.checkChallengeCompleted();
        if (isCompleted) {
            // A positive last-step time means the host finished at that time. For example, a host
            // who finished at 40000 ms against a player finishing after 35000 ms elapsed gives
            // Win. A non-positive value, such as -1000 from the end marker, also gives Win.
            if (lastOpponentStepTime > 0){

                if (lastOpponentStepTime > (new Date().getTime() - startDate.getTime())) {
                    duelResult = QuizDuelResult.Win;
                } else if (lastOpponentStepTime == (new Date().getTime() - startDate.getTime())){
                    duelResult = QuizDuelResult.Draw;
                } else {
                    duelResult = QuizDuelResult.Lose;
                }

            } else {
                duelResult = QuizDuelResult.Win;
            }
        }
        return isCompleted;
    }

    //region opponent AI
    private void prepareNextOpponentStep() {
        // Nothing more is scheduled once the challenge is over.
        if (!challengeOver){
            // The replay ran out before the player finished, so the challenge is stopped and
            // counted as a loss, and the listener is told directly.
            if (opponentSteps.size() == 0){
                stopChallenge();
                SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.GameOver);
                duelResult = QuizDuelResult.Lose;
                duelListener.quizManagerDidFinishChallenge(this);
            } else {
                Map<String, Object> nextStep = opponentSteps.get(0);
                opponentSteps.remove(0);
                // Delay = step time minus elapsed time, e.g. a step at 8.2 s with 5000 ms elapsed
                // is posted 3200 ms later. A negative timestamp (the -1 end marker) schedules
                // nothing, so the chain ends there.
                long timestamp = ((long) (Double.valueOf(nextStep.get(Session.CHALLENGE_TIMESTAMP_KEY).toString())*1000));
                if (timestamp >= 0) {
                    long interval = timestamp - (new Date().getTime() - startDate.getTime());
                    // The cast needs a Boolean. The end marker stores null here, but its negative
                    // timestamp means this line is never reached for it.
                    final boolean opponentDidRightAnswer = (boolean) nextStep.get(Session.CHALLENGE_RIGHT_ANSWERED_KEY);
                    this.opponentStepRunnable = new Runnable() {
                        @Override
                        public void run() {
                            executeOpponentStep(opponentDidRightAnswer);
                        }
                    };
                    // Only the latest pending step is held, which is what stopOpponentTimer
                    // cancels.
                    handler.postDelayed(opponentStepRunnable, interval);
                }
            }

        }
    }

    /**
     * Reports one opponent answer, then schedules the next step; this chain drives the whole
     * replay.
     */
    private void executeOpponentStep(boolean opponentDidAnswerCorrectly){
        if (opponentDidAnswerCorrectly){
            duelListener.quizManagerOpponentDidChooseCorrectAnswer(this);
        } else {
            duelListener.quizManagerOpponentDidChooseWrongAnswer(this);
        }
        prepareNextOpponentStep();
    }
    //endregion

    /**
     * The host's replay stops with the challenge.
     */
    @Override
    protected void stopChallenge() {
        stopOpponentTimer();
        super.stopChallenge();
    }

    private void stopOpponentTimer(){
        // Clearing the field after removal makes a repeated stop do nothing.
        if (opponentStepRunnable != null){
            handler.removeCallbacks(opponentStepRunnable);
            opponentStepRunnable = null;
        }
    }

    //region parcelable
    /**
     * A finished duel: its data and result, after what the superclass reads.
     */
    public QuizManagerDuel(Parcel source) {
        // Reads in the same order writeToParcel writes: superclass state, then duel data text,
        // then result name. Opponent questions, steps and the handler are not read back. A parse
        // failure leaves duelData null.
        super(source);
        try {
            this.duelData = new JSONObject(source.readString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // valueOf needs the exact constant name that writeToParcel wrote with name().
        this.duelResult = QuizDuelResult.valueOf(source.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.duelData.toString());
        dest.writeString(this.duelResult.name());
    }
    //endregion

    //region getters
    public QuizDuelResult getDuelResult() {
        return duelResult;
    }

    public JSONObject getOpponentDuelData() {
        return opponentDuelData;
    }

    public JSONObject getDuelData() {
        return duelData;
    }
    //endregion

}
