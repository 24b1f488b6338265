/*
 * Represents a stored quiz session, builds the JSON payload sent to the server for it, and
 * bulk-resets the uploading and canBeUploaded flags across the session table.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.utils.JSONUtils;

import java.util.Map;

import org.json.JSONObject;

public class Session extends AbstractSession {
    /**
     * Key names for challenge data shared with other classes; of these, this class uses only
     * CHALLENGE_TYPE_DUEL.
     */
    public static final String CHALLENGE_QUESTIONS_COUNT_KEY = "questionsCount";
    public static final String CHALLENGE_RIGHT_ANSWERED_KEY = "rightAnswered";
    public static final String CHALLENGE_TIMESTAMP_KEY = "timestamp";
    public static final String CHALLENGE_DURATION_KEY = "quizDuration";
    public static final String CHALLENGE_QUESTION_CATEGORY_KEY = "questionCategoryID";
    public static final String CHALLENGE_QUESTIONS_IDS_KEY = "questionsIDs";
    public static final String CHALLENGE_STEPS_KEY = "steps";
    public static final String CHALLENGE_QUIZ_CONFIGURATION_KEY = "quizConfiguration";
    public static final String CHALLENGE_TYPE_DUEL = "duel";

    public Session(Cursor cursor) {
        super(cursor);
    }

    public Session(Map<String, Object> map) {
        super(map);
    }

    /**
     * Selects sessions that are not currently uploading and are marked as uploadable.
     */
    public static String uploadableSessionCondition() {
        return "uploading = 0 AND canBeUploaded = 1";
    }

    /**
     * Fills an empty learnerId from the current user; this changes the session in memory but does
     * not save it. Session fields go under "data". Badges and questions are embedded as JSON
     * strings, while duelData is a nested object. Any exception makes the method return null
     * rather than a partial payload.
     */
    public JSONObject serverUploadData() {
        JSONObject jsonObject = null;

        try {
            if(this.getLearnerId() == null || this.getLearnerId().length() == 0){
                this.setLearnerId(User.currentUser().getLearner().getUid());
            }

            JSONObject appData = new JSONObject();
            appData.put("time", this.getTime());
            appData.put("score", this.getScore());
            appData.put("level", this.getLevel());
            appData.put("created", this.getCreated());
            appData.put("points", this.getPoints());
            appData.put("progress", this.getProgress());

            ArchivableObject badges = this.getBadges();
            if (badges != null) {
                appData.put("badges", JSONUtils.javaObjectToJSONObject(badges).toString());
            }
            ArchivableObject questions = this.getQuestions();
            if (questions != null) {
                appData.put("questions", JSONUtils.javaObjectToJSONObject(questions).toString());
            }

            jsonObject = new JSONObject();
            jsonObject.put("appId", QuizCoreApplication.applicationID());
            jsonObject.put("data", appData);
            jsonObject.put("trainingId", this.getTrainingId());
            jsonObject.put("activityId", this.getActivityId());
            jsonObject.put("learnerId", this.getLearnerId());
            // Setting either a host session or an opponent marks the data as a duel.
            if (this.getHostSessionId() != null && this.getHostSessionId().length() > 0) {
                jsonObject.put("hostSessionId", this.getHostSessionId());
                appData.put("type", CHALLENGE_TYPE_DUEL);
            }
            if (this.getOpponentId() != null && this.getOpponentId().length() > 0) {
                jsonObject.put("opponentId", this.getOpponentId());
                appData.put("type", CHALLENGE_TYPE_DUEL);
            }
            if (this.getDuelData() != null) {
                appData.put("duelData", JSONUtils.javaObjectToJSONObject(this.getDuelData()));
                appData.put("duelMessage", this.getDuelMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Clears uploading on every session row and leaves canBeUploaded unchanged.
     */
    public static void resetSessionDataUploadStatus() {
        ContentValues values = new ContentValues();
        values.put("uploading", false);
        SQLiteDatabase db = QuizDatabaseManager.sharedInstance().getDataBase();
        db.update(Session.getTableName(), values, null, null);
    }

    /**
     * Like the reset above, but also marks every session row as uploadable.
     */
    public static void resetSessionDataUploadableStatus() {
        ContentValues values = new ContentValues();
        values.put("uploading", false);
        values.put("canBeUploaded", true);
        SQLiteDatabase db = QuizDatabaseManager.sharedInstance().getDataBase();
        db.update(Session.getTableName(), values, null, null);
    }
}
