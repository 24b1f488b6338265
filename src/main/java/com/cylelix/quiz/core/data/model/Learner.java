/*
 * Tracks a learner's progress: quiz count, right-answer series, best, worst and total score, and a
 * level derived from total points through a per-level cost that grows quadratically. Server data
 * is merged by keeping the larger of the local and remote values, after which the question
 * categories and badges in the same payload are matched by uid against local rows, updated and
 * saved. appData builds the JSON sent the other way, covering the counts and every stored category
 * and badge.
 */
package com.cylelix.quiz.core.data.model;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.cylelix.quiz.core.utils.ValuesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Learner extends AbstractLearner
{
    private static final String
    QUESTIONS_CATEGORIES_DATA_KEY = "questionsCategoriesData",
    POINT_DATA_KEY = "points",
    BADGES_DATA_KEY = "badges",
    TRAININGS_DATA_KEY = "trainings",
    LEVEL_DATA_KEY = "level"
    ;
    private static final String
    TOTAL_DATA_KEY = "total",
    MAX_DATA_KEY = "max"
    ;

    /**
     * Marks best or worst score as not yet set, so the first score recorded fills both.
     */
    public static final int SCORE_UNSET_VALUE = -1;

    /**
     * Points needed to complete a level: ceil(0.25·L² + 10·L + 220), computed in float. Example:
     * level 1 costs ceil(230.25) = 231, level 2 costs 241, level 3 costs ceil(252.25) = 253.
     */
    public static int pointsForLevel(int aLevel)
    {
        return (int) Math.ceil(0.25f * (aLevel * aLevel) + 10.0f * aLevel + 220);
    }
    /**
     * Subtracts each level's cost while the remainder is strictly larger than the next cost, and
     * returns the 1-based level. Example: 500 → after level 1, 269 remain; after level 2, 28
     * remain; 28 is not above 253, so the result is 3. A total of exactly 231, or zero or less,
     * returns 1.
     */
    public static int levelFromTotalScore(int totalScore)
    {
        int level = 0;
        int score = totalScore;
        int pointsForLevel = Learner.pointsForLevel(1);
        while (score > pointsForLevel)
        {
            level++;
            score -= pointsForLevel;
            pointsForLevel = Learner.pointsForLevel(level + 1);
        }
        return level + 1;
    }

    public Learner(Cursor cursor)
    {
        super(cursor);
    }

    public Learner(Map<String, Object> values)
    {
        super(values);
    }

    /**
     * Each call counts one more quiz; the current series is replaced and the maximum is only
     * raised.
     */
    public void updateAnswersStatistics(int rightAnswersSeries, int maxRightAnswersSeries)
    {
        this.setQuizCount(this.getQuizCount() + 1);
        this.setCurrentRightAnswersSeries(rightAnswersSeries);
        if (maxRightAnswersSeries > this.getMaxRightAnswersSeries())
        {
            this.setMaxRightAnswersSeries(maxRightAnswersSeries);
        }
    }
    public void updateTotalScore(int score)
    {
        if (this.getBestScore() != SCORE_UNSET_VALUE)
        {
            if (this.getBestScore() < score)
            {
                this.setBestScore(score);
            }
        }
        else
        {
            this.setBestScore(score);
        }

        if (this.getWorstScore() != SCORE_UNSET_VALUE)
        {
            if (this.getWorstScore() > score)
            {
                this.setWorstScore(score);
            }
        }
        else
        {
            this.setWorstScore(score);
        }

        this.setTotalScore(this.getTotalScore() + score);
    }
    /**
     * Reads "points" from the object passed in; when present, the total becomes the larger of the
     * local and server values, the level is recomputed from it, and the current score is the total
     * minus the cost of every completed level. Example: total 500 gives level 3 and current score
     * 500 − 231 − 241 = 28.
     */
    public void refreshStatistics(JSONObject jsonData)
    {
        if (jsonData != null)
        {
            // points
            Object pointsData = jsonData.opt(POINT_DATA_KEY);
            if (pointsData != null)
            {
                // compute score
                int total = ValuesUtils.integerFromObject(pointsData);
                // keep the larger of the local and server totals
                total = Math.max(this.getTotalScore(), total);
                this.setTotalScore(total);

                // compute level
                int level = levelFromTotalScore(total);
                this.setLevel(level);

                // compute current score
                int currentTotalPointsWithoutCurrentLevel = total;
                // Depends on setLevel just above having stored the new level, so these two steps
                // must stay in this order.
                for (int i = 1; i < this.getLevel(); i++)
                {
                    currentTotalPointsWithoutCurrentLevel = currentTotalPointsWithoutCurrentLevel - Learner.pointsForLevel(i);
                }
                this.setCurrentScore(currentTotalPointsWithoutCurrentLevel);
            }
        }
    }
    public void incrementLevel()
    {
        this.setLevel(this.getLevel() + 1);
    }
    public int pointsToCompleteCurrentLevel()
    {
        return Learner.pointsForLevel(this.getLevel());
    }

    /**
     * Acts only when a "learnerData" object is present; counts keep the larger of server and local
     * values. refreshStatistics receives the outer object, so points are read beside learnerData,
     * while categories and badges are read from inside it.
     */
    public void configureWithServerData(JSONObject jsonData)
    {
        if (jsonData != null)
        {
            JSONObject learnerData = jsonData.optJSONObject("learnerData");
            if (learnerData != null)
            {
                int maxRightAnswersSeries = learnerData.optInt("max_right_answers_series", 0);
                this.setMaxRightAnswersSeries(Math.max(maxRightAnswersSeries, this.getMaxRightAnswersSeries()));

                int quizCount = learnerData.optInt("quiz_count", 0);
                this.setQuizCount(Math.max(quizCount, this.getQuizCount()));

                this.refreshStatistics(jsonData);

                this.configureQuestionsCategories(learnerData.optJSONArray(QUESTIONS_CATEGORIES_DATA_KEY));
                this.configureBadges(learnerData.optJSONArray(BADGES_DATA_KEY));
            }
        }
    }

    /**
     * Entries with an empty or missing "id" are skipped, as are ids with no matching local row;
     * the id is quoted with sqlEscapeString before going into the condition. All matched
     * categories are saved in one saveObjects call.
     */
    private void configureQuestionsCategories(JSONArray jsonData)
    {
        if (jsonData != null)
        {
            List<QuestionCategory> questionCategories = new ArrayList<QuestionCategory>();
            for (int i = 0; i < jsonData.length(); i++)
            {
                JSONObject jsonQuestionCategory = jsonData.optJSONObject(i);

                String questionCategoryUid = jsonQuestionCategory.optString("id", "");
                if (!questionCategoryUid.equals(""))
                {
                    String condition = "uid = " + DatabaseUtils.sqlEscapeString(questionCategoryUid);

                    QuestionCategory questionCategory = QuestionCategory.helper().buildObject(condition);
                    if (questionCategory != null)
                    {
                        questionCategory.configureWithServerData(jsonQuestionCategory);
                        questionCategories.add(questionCategory);
                    }
                }
            }
            QuestionCategory.helper().saveObjects(questionCategories);
        }
    }
    /**
     * Same flow as the categories: each matched badge takes its unlocked state from its entry, and
     * the matched badges are saved together.
     */
    private void configureBadges(JSONArray jsonData)
    {
        if (jsonData != null)
        {
            List<Badge> badges = new ArrayList<Badge>();
            for (int i = 0; i < jsonData.length(); i++)
            {
                JSONObject jsonBadge = jsonData.optJSONObject(i);

                String badgeUid = jsonBadge.optString("id", "");
                if (!badgeUid.equals(""))
                {
                    String condition = "uid = " + DatabaseUtils.sqlEscapeString(badgeUid);

                    Badge badge = Badge.helper().buildObject(condition);
                    if (badge != null)
                    {
                        badge.configureWithServerData(jsonBadge);
                        badges.add(badge);
                    }
                }
            }
            Badge.helper().saveObjects(badges);
        }
    }

    /**
     * Score and level are not included; if building the JSON throws, the stack trace is printed
     * and whatever was added so far is returned.
     */
    public JSONObject appData()
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("quiz_count", this.getQuizCount());
            result.put("max_right_answers_series", this.getMaxRightAnswersSeries());

            List<QuestionCategory> questionsCategories = QuestionCategory.helper().buildObjects();
            JSONArray questionCategoryJSONData = new JSONArray();
            for (QuestionCategory questionCategory : questionsCategories)
            {
                questionCategoryJSONData.put(questionCategory.appData());
            }
            result.put(QUESTIONS_CATEGORIES_DATA_KEY, questionCategoryJSONData);

            List<Badge> badges = Badge.helper().buildObjects();
            JSONArray badgeJSONData = new JSONArray();
            for (Badge badge : badges)
            {
                badgeJSONData.put(badge.appData());
            }
            result.put(BADGES_DATA_KEY, badgeJSONData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Example: learner uid "L1" and training uid "T9" give "device/learner/L1/trainingdata/T9".
     */
    public String trainingDataURLAction(Training training)
    {
        return "device/learner/" + this.getUid() + "/trainingdata/" + training.getUid();
    }
}
