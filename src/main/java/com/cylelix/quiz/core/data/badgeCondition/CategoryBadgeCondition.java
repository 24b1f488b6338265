/*
 * Checks a finished quiz against one stored category and supplies the badge's localized texts and
 * images, all keyed by the runtime subclass name, so each subclass gets its own strings and
 * pictures without overriding anything. Subclasses set the category through setQuestionCategory
 * and add their own tests on top of conditionMet. The category uid and name are written to and
 * read back from JSON, so a stored badge keeps its condition.
 */
package com.cylelix.quiz.core.data.badgeCondition;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.localization.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition on a quiz of one category completed in full. Its texts are localized under
 * "<ConditionClass>.name" and "<ConditionClass>.description" (the aggregate's under
 * "<ConditionClass>.aggregate.name" and "...aggregate.description"), with the THEME placeholder,
 * and its images are badges/<ConditionClass>.png and badges/<ConditionClass>-aggregate.png.
 */
public abstract class CategoryBadgeCondition extends BadgeCondition
{
    /**
     * Archive keys for the two category fields; subclasses add their own keys to the same JSON
     * object.
     */
    public static final String QUESTION_CATEGORY_UID_KEY = "questionCategoryUID";
    public static final String QUESTION_CATEGORY_NAME_KEY = "questionCategoryName";

    protected String questionCategoryUID;
    protected String questionCategoryName;

    /**
     * Only the uid and the name are copied, not the category object; the uid drives matching and
     * the name fills the texts.
     */
    protected void setQuestionCategory(QuestionCategory questionCategory)
    {
        this.questionCategoryUID = questionCategory.getUid();
        this.questionCategoryName = questionCategory.getName();
    }

    @Override
    public boolean conditionMet(QuizManager quizManager)
    {
        // Met only when a category was set, the quiz ran on the category with that uid, and the
        // right answers reach the question count; for example 10 right of 10 passes while 9 of 10
        // fails.
        return questionCategoryUID != null
                && questionCategoryUID.equals(quizManager.getQuestionCategory().getUid())
                && quizManager.getRightAnswersCount() >= quizManager.getQuestionsCount();
    }

    @Override
    public JSONObject archiveObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(QUESTION_CATEGORY_UID_KEY, questionCategoryUID);
        json.put(QUESTION_CATEGORY_NAME_KEY, questionCategoryName);
        return json;
    }

    @Override
    public void configureObjectFromArchive(JSONObject json) throws JSONException
    {
        // The uid is required, and getString throws JSONException when it is missing, while the
        // name falls back to "", so an archive without a name still loads and THEME is filled with
        // an empty string.
        this.questionCategoryUID = json.getString(QUESTION_CATEGORY_UID_KEY);
        this.questionCategoryName = json.optString(QUESTION_CATEGORY_NAME_KEY, "");
    }

    private String localizedText(String key)
    {
        Map<String, String> placeholders = new HashMap<>();
        // Every text gets the category name for THEME; for a FlawlessBadgeCondition the key "name"
        // is looked up as "FlawlessBadgeCondition.name".
        placeholders.put("THEME", questionCategoryName);
        return LocalizationManager.sharedInstance().localizedStringWithPlaceholders(getClass().getSimpleName() + "." + key, placeholders);
    }

    @Override
    public Drawable aggregateListIconImage(Context context)
    {
        // getClass() gives the concrete subclass, so a TimeBadgeCondition loads the badge image
        // named "TimeBadgeCondition-aggregate".
        return badgeImage(getClass().getSimpleName() + "-aggregate");
    }

    @Override
    public Drawable aggregateBadgeWonImage(Context context)
    {
        // The won image of the aggregate is the same picture as its list icon.
        return aggregateListIconImage(context);
    }

    @Override
    public String aggregateName()
    {
        return localizedText("aggregate.name");
    }

    @Override
    public String aggregateBadgeDescription()
    {
        return localizedText("aggregate.description");
    }

    @Override
    public Drawable listIconImage(Context context)
    {
        return badgeImage(getClass().getSimpleName());
    }

    @Override
    public Drawable badgeWonDrawable(Context context)
    {
        // The won image of the badge is the same picture as its list icon.
        return listIconImage(context);
    }

    @Override
    public String name()
    {
        return localizedText("name");
    }

    @Override
    public String badgeDescription()
    {
        return localizedText("description");
    }
}
