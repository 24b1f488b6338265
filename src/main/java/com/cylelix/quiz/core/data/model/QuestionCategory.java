/*
 * Models a quiz category stored in SQLite and drives question drawing, score statistics and server
 * sync for the questions linked to it through the QuestionCategory_questionCategory_ID column. The
 * draw methods build WHERE clauses on that column and on presentedCount, then hand them to
 * randomQuestionWithCondition, which picks among at most ten rows. Progress is derived by counting
 * linked rows with rightAnswered = 0. Both configureWithServerData and updateQuestionsWithData
 * write question rows first and then call rebuildMissingStatsData, so answered count, progress and
 * completion reflect the stored questions. Deleting a category deletes its questions before its
 * own row.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cylelix.quiz.core.data.badgeCondition.FlawlessBadgeCondition;
import com.cylelix.quiz.core.data.badgeCondition.TimeBadgeCondition;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.database.QuizDatabaseManager;
import com.cylelix.quiz.core.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionCategory extends AbstractQuestionCategory {
    public static final String CATEGORIES_FOLDER = "categories";

    /**
     * Caps how many presentedCount levels the private randomQuestion tries: starting from minimum
     * m, it tries m through m + 19.
     */
    private static final int MAX_TRY = 20;
    /**
     * Key under which per-question entries are read in configureWithServerData and written in
     * appData.
     */
    private static final String QUESTIONS_APPDATA_KEY = "questions";

    /* Default constructor */
    public QuestionCategory() {
    }

    public QuestionCategory(Cursor cursor) {
        super(cursor);
    }

    public QuestionCategory(Map<String, Object> map) {
        super(map);
    }

    public QuestionCategory(ContentValues contentValues) {
        super(contentValues);
    }

    /**
     * Returns the next question in ascending position order
     * If the given question is null, then question at position 0 is returned
     *
     * @param question the question before the one expected
     * @return the question following the given one
     */
    public Question questionAfter(Question question) {
        // With a null question only position 0 matches. Otherwise every later position matches,
        // and the row limit of 1 keeps the first one under Question.positionOrderByClause().
        String positionCondition;
        if (question != null) {
            positionCondition = "position > " + question.getPosition();
        } else {
            positionCondition = "position = 0";
        }
        SQLiteDatabase db = QuizDatabaseManager.sharedInstance().getDataBase();
        Cursor positionCursor = db.query(Question.getTableName(), null, "QuestionCategory_questionCategory_ID = " + Long.toString(this.getId()) + " AND " + positionCondition, null, null, null, Question.positionOrderByClause(), Integer.toString(1));

        // The cursor starts before its first row, so it must be moved before buildObject reads
        // from it.
        positionCursor.moveToFirst();
        Question targetQuestion = Question.helper().buildObject(positionCursor);
        positionCursor.close();
        return targetQuestion;
    }

    /**
     * Randomly selects a question from the category.
     * The question is meant to be a different one from the ones passed as parameter.
     *
     * @param previousQuestions a pre-built array of questions.
     * @return a question
     */

    public Question randomQuestion(List<Question> previousQuestions) {
        // First tries to avoid the given questions, starting at the lowest presentedCount in the
        // category. If nothing is found within MAX_TRY levels, it falls back to any question at
        // the minimum count, which may be one already drawn.
        int minimumPresentedCount = this.currentMinimumPresentationCount();
        Question nextQuestion = this.randomQuestion(previousQuestions, minimumPresentedCount);

        if (nextQuestion == null) {
            String condition = "QuestionCategory_questionCategory_ID = " + Long.toString(this.getId()) + " AND presentedCount = " + minimumPresentedCount;
            nextQuestion = this.randomQuestionWithCondition(condition);
        }
        return nextQuestion;
    }

    private Question randomQuestion(List<Question> previousQuestions, int presentedCountMinLimit) {
        String preCondition = "";

        List<String> previousQuestionsIDs = new ArrayList<>();
        for (Question question : previousQuestions) {
            previousQuestionsIDs.add(question.getUid());
        }

        // For example, uids a and b give "NOT uid IN ('a', 'b') AND ". An empty list leaves
        // preCondition empty, so nothing is excluded.
        if (previousQuestionsIDs.size() > 0) {
            // exclude already drawn questions
            preCondition = "NOT uid IN ('";
            preCondition += TextUtils.join("', '", previousQuestionsIDs);
            preCondition += "') AND ";
        }

        String condition = preCondition + "QuestionCategory_questionCategory_ID = '" + getId() + "' AND ";
        Question question = null;
        int presentedCount = presentedCountMinLimit;

        // Stops at the first level that yields a question. For example, with minimum 2 it tries
        // presentedCount = 2, 3, … up to 21 and returns null if all are empty.
        for (int index = 0; question == null && index < MAX_TRY; index++) {
            String maxPresentedCountCondition = "presentedCount = " + presentedCount;
            question = this.randomQuestionWithCondition(condition + maxPresentedCountCondition);
            presentedCount++;
        }

        return question;
    }

    private Question randomQuestionWithCondition(String condition) {
        Question question = null;
        SQLiteDatabase db = QuizDatabaseManager.sharedInstance().getDataBase();
        // Reads at most 10 candidate rows, ordered by rightAnsweredPresentedCountOrderByClause,
        // into ContentValues so they can be reordered in memory.
        Cursor questionsCursor = db.query(Question.getTableName(), null, condition, null, null, null, Question.rightAnsweredPresentedCountOrderByClause(), Integer.toString(10));
        List<ContentValues> questions = new ArrayList<>();
        while (questionsCursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(questionsCursor, values);
            questions.add(values);
        }
        questionsCursor.close();
        // Collections.sort is stable, so shuffling first leaves rows that compare equal in random
        // order; the winner among equals is therefore random.
        if (questions.size() != 0) {
            //randomize
            Collections.shuffle(questions);
            //order by presented count
            Collections.sort(questions, new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues item1, ContentValues item2) {
                    // Lower presentedCount sorts first. At equal count, a row not yet
                    // right-answered sorts before a right-answered one, otherwise 0. Example:
                    // (count 1, true) against (count 1, false) gives 1, so the unanswered row
                    // comes first.
                    int result = 0;
                    if (item1.getAsInteger("presentedCount") <= item2.getAsInteger("presentedCount")) {
                        if (item1.getAsInteger("presentedCount") < item2.getAsInteger("presentedCount")) {
                            result = -1;
                        } else if (item1.getAsBoolean("rightAnswered") && !item2.getAsBoolean("rightAnswered")) {
                            result = 1;
                        } else if (!item1.getAsBoolean("rightAnswered") && item2.getAsBoolean("rightAnswered")) {
                            result = -1;
                        }
                    } else {
                        result = 1;
                    }
                    return result;
                }
            });
            // The head of the sorted list becomes the drawn question.
            question = new Question(questions.get(0));
        }
        return question;
    }

    // Database methods

    private int currentMinimumPresentationCount() {
        SQLiteDatabase db = QuizDatabaseManager.sharedInstance().getDataBase();
        // The MIN is taken only over this category's questions and serves as the starting level
        // for randomQuestion.
        Cursor cursor = db.rawQuery("SELECT MIN(presentedCount) FROM " + Question.getTableName() + " WHERE QuestionCategory_questionCategory_ID = ?", new String[]{Long.toString(this.getId())});
        cursor.moveToFirst();
        int minimumPresentedCount = cursor.getInt(0);
        cursor.close();
        return minimumPresentedCount;
    }

    /**
     * Counts a finished quiz and adds its score, then recomputes progress from the share of
     * questions not yet right-answered. Example: 10 questions with 3 not right-answered give 1 −
     * 3/10 = 0.7. The float cast prevents integer division, which would give 0.
     */
    public void updateStatisticsWithScore(int score) {
        this.setQuizCount(this.getQuizCount() + 1);
        this.setScore(this.getScore() + score);
        Cursor cursor = Question.helper().allObjectsCursorWithCondition(this.nonRightAnsweredQuestionsCondition());
        int nonRightAnsweredQuestions = cursor.getCount();
        cursor.close();
        this.setProgress(1.0 - ((float) nonRightAnsweredQuestions / this.getQuestionsCount()));
        // Saved right away, unlike configureWithServerData, which leaves saving to the caller.
        helper().saveObject(this);
    }

    /**
     * These condition strings are passed to the Question and QuestionCategory helpers as WHERE
     * clauses.
     */
    public String nonPresentedQuestionsCondition() {
        return "QuestionCategory_questionCategory_ID = " + getId() + " AND presentedCount = 0";
    }

    public String questionsCondition() {
        return "QuestionCategory_questionCategory_ID = " + getId();
    }

    public String nonRightAnsweredQuestionsCondition() {
        return "QuestionCategory_questionCategory_ID = " + getId() + " AND rightAnswered = 0";
    }

    public static String nonCompletedCategoriesCondition() {
        return "completed = 0";
    }

    /**
     * Questions are updated and saved before the stats are rebuilt, because
     * rebuildMissingStatsData counts the stored rightAnswered values.
     */
    public void configureWithServerData(JSONObject jsonObject) {
        this.setScore(jsonObject.optInt("score", 0));
        this.setQuizCount(jsonObject.optInt("quiz_count", 0));
        this.configureQuestions(jsonObject.optJSONArray(QUESTIONS_APPDATA_KEY));
        this.rebuildMissingStatsData();
    }

    private void rebuildMissingStatsData() {
        SQLiteDatabase db = QuizDatabaseManager.sharedInstance().getDataBase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + Question.getTableName() + " WHERE QuestionCategory_questionCategory_ID = ? AND rightAnswered = 0", new String[]{Long.toString(this.getId())});
        cursor.moveToFirst();
        int nonRightAnsweredQuestions = cursor.getInt(0);
        cursor.close();

        // Completion is only ever set to true here; a category with remaining unanswered questions
        // keeps whatever completed value it had.
        if (nonRightAnsweredQuestions == 0) {
            this.setCompleted(true);
        }
        // answeredQuestions and progress both derive from the same count. Example: 8 questions
        // with 2 not right-answered give 6 answered and a progress of 0.75.
        this.setAnsweredQuestions(this.getQuestionsCount() - nonRightAnsweredQuestions);
        this.setProgress(1.0 - ((float) nonRightAnsweredQuestions / this.getQuestionsCount()));
    }

    private void configureQuestions(JSONArray data) {
        if (data != null) {
            List<Question> modifiedQuestions = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject questionJson = data.optJSONObject(i);
                // Entries without an id are skipped. The uid is escaped with sqlEscapeString, and
                // ids that match no stored question are ignored.
                String id = questionJson.optString("id", "");
                if (!id.equals("")) {
                    Question question = Question.helper().buildObject("uid = " + DatabaseUtils.sqlEscapeString(id));
                    if (question != null) {
                        question.configureWithServerData(questionJson);
                        modifiedQuestions.add(question);
                    }
                }
            }
            // Only questions that were found and configured are saved, in one call.
            Question.helper().saveObjects(modifiedQuestions);
        }
    }

    /**
     * Produces the same shape configureWithServerData reads: id, score, quiz_count and one appData
     * entry per linked question. On an exception the trace is printed and the partly filled object
     * is returned.
     */
    public JSONObject appData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getUid());
            jsonObject.put("score", this.getScore());
            jsonObject.put("quiz_count", this.getQuizCount());

            JSONArray questionsArray = new JSONArray();
            List<Question> questions = Question.helper().buildObjects(this.questionsCondition());
            for (Question question : questions) {
                questionsArray.put(question.appData());
            }
            jsonObject.put(QUESTIONS_APPDATA_KEY, questionsArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Loads every category, shuffles them and returns the first.
     */
    public static QuestionCategory randomCategory() {
        Cursor cursor = QuestionCategory.helper().allObjectsCursor();
        List<QuestionCategory> categories = QuestionCategory.helper().buildObjects(cursor);
        Collections.shuffle(categories);
        cursor.close();
        return categories.get(0);
    }

    @Override
    protected void didConfigureWithMap(Map<String, Object> map) {
        super.didConfigureWithMap(map);
        // Example: tag "math" gives image "picto_category_math". Every category configured from a
        // map is marked unlocked.
        this.setImage("picto_category_" + getTag());
        this.setUnlocked(true);
    }

    /**
     * Syncs stored questions with the server list, matched by uid. Matches are updated, unknown
     * uids create new questions, and stored questions absent from the list are deleted. Each
     * question's position is its array index, and the final count becomes questionsCount.
     */
    public void updateQuestionsWithData(JSONArray questionsData) {
        int count = 0;

        List<Question> existingQuestions = Question.helper().buildObjects(this.questionsCondition());
        Map<String, Question> mappedQuestions = new HashMap<>();

        for (Question question : existingQuestions) {
            mappedQuestions.put(question.getUid(), question);
        }
        for (int i = 0; i < questionsData.length(); i++) {
            JSONObject questionJsonObject = questionsData.optJSONObject(i);
            String uid = questionJsonObject.optString("id");
            Question question = mappedQuestions.get(uid);
            if (question == null) {
                question = new Question();
                // A new question is saved once empty, then saved again after it is configured
                // below.
                question.save();
            } else {
                // Removing the entry marks the question as kept. If a uid appears twice in the
                // data, its second occurrence finds no entry and creates another question.
                mappedQuestions.remove(uid);
            }
            question.configureWithMap(JSONUtils.jsonObjectToMap(questionJsonObject));
            question.setPosition(count);
            question.setQuestionCategory(this);
            count++;
            question.save();
        }

        // remaining questions in mappedQuestions must be deleted
        Question.helper().deleteObjects(mappedQuestions.values());

        // Stats are rebuilt after the count is set, because progress divides by questionsCount.
        this.setQuestionsCount(count);
        this.rebuildMissingStatsData();
    }

    /**
     * Creates two badges per call: a time badge, whose threshold comes from the
     * badges.speedThreshold configuration value, worth 50 points, and a flawless badge worth 20.
     * Each uid joins the condition class's simple name, the category position and the category
     * uid, e.g. "TimeBadgeCondition-3-abc".
     */
    public void generateBadges() {
        Badge timeBadge = new Badge();
        timeBadge.setTraining(this.getTraining());
        timeBadge.setType(BadgeType.BadgeTypeTime.getValue());
        timeBadge.setCondition(TimeBadgeCondition.timeCondition((Integer) ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("badges.speedThreshold"), this));
        timeBadge.setUid(TimeBadgeCondition.class.getSimpleName() + "-" + this.getPosition() + "-" + this.getUid());
        timeBadge.setScoreBonus(50);
        timeBadge.save();

        Badge flawlessBadge = new Badge();
        flawlessBadge.setTraining(this.getTraining());
        flawlessBadge.setType(BadgeType.BadgeTypeFlawless.getValue());
        flawlessBadge.setCondition(FlawlessBadgeCondition.flawlessBadgeCondition(this));
        flawlessBadge.setUid(FlawlessBadgeCondition.class.getSimpleName() + "-" + this.getPosition() + "-" + this.getUid());
        flawlessBadge.setScoreBonus(20);
        flawlessBadge.save();
    }
    @Override
    public void delete() {
        List<Question> questions = Question.helper().buildObjects(this.questionsCondition());
        for (Question question : questions) {
            question.delete();
        }
        super.delete();
    }
}
