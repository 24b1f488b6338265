/*
 * Adds a time limit to the category condition, given in seconds and compared with the quiz's total
 * duration, which is therefore treated as milliseconds. The limit is archived next to the category
 * fields under its own key.
 */
package com.cylelix.quiz.core.data.badgeCondition;

import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.quizManager.QuizManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A quiz of the category completed within the speed threshold, in seconds.
 */
public class TimeBadgeCondition extends CategoryBadgeCondition
{
    public static final String SPEED_THRESHOLD_KEY = "speedThreshold";

    private int speedThreshold;

    public static TimeBadgeCondition timeCondition(Integer speedThreshold, QuestionCategory questionCategory)
    {
        TimeBadgeCondition condition = new TimeBadgeCondition();
        // The Integer is unboxed here, so a null threshold throws NullPointerException.
        condition.speedThreshold = speedThreshold;
        condition.setQuestionCategory(questionCategory);
        return condition;
    }

    @Override
    public boolean conditionMet(QuizManager quizManager)
    {
        // Multiplying by 1000L converts seconds to milliseconds in long arithmetic, so a large
        // threshold cannot overflow an int; with 60 the limit is 60000, and a quiz of exactly
        // 60000 still passes because of <=.
        return super.conditionMet(quizManager)
                && quizManager.getTotalQuizDuration() <= speedThreshold * 1000L;
    }

    @Override
    public JSONObject archiveObject() throws JSONException
    {
        JSONObject json = super.archiveObject();
        json.put(SPEED_THRESHOLD_KEY, speedThreshold);
        return json;
    }

    @Override
    public void configureObjectFromArchive(JSONObject json) throws JSONException
    {
        super.configureObjectFromArchive(json);
        // getInt throws JSONException when the key is missing, so an archive without a threshold
        // fails to load.
        this.speedThreshold = json.getInt(SPEED_THRESHOLD_KEY);
    }
}
