/*
 * Holds one category's quiz rules (run limit, duration, end condition, question count, draw
 * method, start and end dates), fills them from server JSON, and decides whether the quiz can be
 * played now.
 */
package com.cylelix.quiz.core.data.model;

import android.database.Cursor;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class QuizConfiguration extends AbstractQuizConfiguration{
    /**
     * Key in each configuration JSON that names the category uid; Training.refreshConfigurations
     * matches on it.
     */
    public static final String QUESTION_CATEGORY_RELATIONSHIP_KEY = "categoryId";
    private static final String QUIZ_KEY = "quiz";
    private static final String ACCESS_KEY = "access";

    public enum Availability {
        Available,
        NotYetAvailable,
        Expired,
        RunLimitReached
    }

    public QuizConfiguration(Cursor cursor) {
        super(cursor);
    }

    public QuizConfiguration(Map<String, Object> map) {
        super(map);
    }

    public QuizConfiguration() {
        super();
    }

    /**
     * Missing keys default to 0 for numbers and null for strings.
     */
    public void configureFromJSONObject(JSONObject jsonObject) {
        try {
            this.setMaxRunCount(jsonObject.optInt(MAX_RUN_COUNT_KEY, 0));
            this.setQuizDuration(jsonObject.optInt(QUIZ_DURATION_KEY, 0));

            this.setQuizEndCondition(jsonObject.optString(QUIZ_END_CONDITION_KEY, null));
            this.setQuizQuestionsCount(jsonObject.optInt(QUIZ_QUESTIONS_COUNT_KEY, 0));
            this.setDrawMethod(jsonObject.optString(DRAW_METHOD_KEY, null));
            this.setStartDate(jsonObject.optInt(START_DATE_KEY, 0));
            this.setEndDate(jsonObject.optInt(END_DATE_KEY, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks run in order: a start date in the future gives NotYetAvailable, a past end date gives
     * Expired, and a reached run limit gives RunLimitReached. Dates are compared with the current
     * epoch seconds, and 0 turns a check off. Example: maxRunCount 3 with quizCount 3 gives
     * RunLimitReached.
     */
    public Availability checkAvailability() {
        return (this.getStartDate() != 0 && this.getStartDate() > (new Date().getTime() / 1000.)) ? Availability.NotYetAvailable :
                (this.getEndDate() != 0 && this.getEndDate() < (new Date().getTime() / 1000.)) ? Availability.Expired :
                        (this.getMaxRunCount() > 0 && this.getQuestionCategory().getQuizCount() >= this.getMaxRunCount()) ? Availability.RunLimitReached :
                                Availability.Available;
    }

}
