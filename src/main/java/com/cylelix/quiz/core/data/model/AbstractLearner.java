/*
 * Base model for one row of the Learner table. It holds a learner's scores, answer streaks, level,
 * quiz count, ranking and a link to a User row. Like the badge model, it converts between a
 * Cursor, ContentValues, an entity dictionary keyed by the *_ATTRIBUTE names and an update map
 * keyed by the *_KEY names. A static block registers the cursor-to-Learner helper and the User
 * class for the user relationship in SQLObject's shared registries. Every counter is an int, and
 * only the user foreign key is a long.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

@SuppressWarnings("unused")
public abstract class AbstractLearner extends SQLObject {
    /**
     * Registered as Learner.user and passed to the to-one lookups in getUser and setUser.
     */
    public static final String USER_RELATIONSHIP = "user";
    /**
     * The KEY names are read only by updateWithMap and do not all match the fields: position feeds
     * ranking, points feeds totalScore and guid feeds uid. The other keys use underscores where
     * the fields use camel case.
     */
    public static final String BEST_SCORE_KEY = "best_score";
    public static final String CURRENT_RIGHT_ANSWERS_SERIES_KEY = "current_right_answers_series";
    public static final String CURRENT_SCORE_KEY = "current_score";
    /**
     * Unlike the other keys, this one is spelled the same as its attribute and column.
     */
    public static final String LAST_PUSH_REFRESH_TIMESTAMP_KEY = "lastPushRefreshTimestamp";
    public static final String LEVEL_KEY = "level";
    public static final String MAX_RIGHT_ANSWERS_SERIES_KEY = "max_right_answers_series";
    public static final String QUIZ_COUNT_KEY = "quiz_count";
    public static final String RANKING_KEY = "position";
    public static final String TOTAL_SCORE_KEY = "points";
    public static final String UID_KEY = "guid";
    public static final String WORST_SCORE_KEY = "worst_score";

    /**
     * ATTRIBUTE names match the field names and are read only by the dictionary constructor.
     */
    public static final String BEST_SCORE_ATTRIBUTE = "bestScore";
    public static final String CURRENT_RIGHT_ANSWERS_SERIES_ATTRIBUTE = "currentRightAnswersSeries";
    public static final String CURRENT_SCORE_ATTRIBUTE = "currentScore";
    public static final String LAST_PUSH_REFRESH_TIMESTAMP_ATTRIBUTE = "lastPushRefreshTimestamp";
    public static final String LEVEL_ATTRIBUTE = "level";
    public static final String MAX_RIGHT_ANSWERS_SERIES_ATTRIBUTE = "maxRightAnswersSeries";
    public static final String QUIZ_COUNT_ATTRIBUTE = "quizCount";
    public static final String RANKING_ATTRIBUTE = "ranking";
    public static final String TOTAL_SCORE_ATTRIBUTE = "totalScore";
    public static final String UID_ATTRIBUTE = "uid";
    public static final String WORST_SCORE_ATTRIBUTE = "worstScore";

    /**
     * Column names match the attribute names, except for the user foreign key, which has no
     * attribute.
     */
    public static final String COL_BEST_SCORE_NAME = "bestScore";
    public static final String COL_CURRENT_RIGHT_ANSWERS_SERIES_NAME = "currentRightAnswersSeries";
    public static final String COL_CURRENT_SCORE_NAME = "currentScore";
    public static final String COL_LAST_PUSH_REFRESH_TIMESTAMP_NAME = "lastPushRefreshTimestamp";
    public static final String COL_LEVEL_NAME = "level";
    public static final String COL_MAX_RIGHT_ANSWERS_SERIES_NAME = "maxRightAnswersSeries";
    public static final String COL_QUIZ_COUNT_NAME = "quizCount";
    public static final String COL_RANKING_NAME = "ranking";
    public static final String COL_TOTAL_SCORE_NAME = "totalScore";
    public static final String COL_UID_NAME = "uid";
    public static final String COL_WORST_SCORE_NAME = "worstScore";
    /**
     * Foreign key to the User row. setUser(null) stores -1 here, while an object built without one
     * keeps 0.
     */
    public static final String COL_USER_ID_NAME = "User_user_ID";

    public static String getTableName() {
        return "Learner";
    }

    private int bestScore;
    private int currentRightAnswersSeries;
    private int currentScore;
    /**
     * Held as an int like the counters, so every input form must supply it as a 32-bit integer.
     */
    private int lastPushRefreshTimestamp;
    private int level;
    private int maxRightAnswersSeries;
    private int quizCount;
    private int ranking;
    private int totalScore;
    private String uid;
    private int worstScore;
    private long userID;

    static {
        // Runs when AbstractLearner is initialized, so helper() finds its entry. If User cannot be
        // loaded, the error is only printed and the user relationship stays unregistered.
        try {
            relationshipsClasses.put(Learner.class.getSimpleName() + "." + AbstractLearner.USER_RELATIONSHIP, Class.forName(User.class.getName()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        classesHelpers.put(Learner.class, new SQLObjectHelper<Learner>(AbstractLearner.getTableName()) {
            @Override
            public Learner buildObject(Cursor c) {
                return new Learner(c);
            }
        });
    }

    /**
     * Unchecked cast back to the Learner helper registered in the static block.
     */
    public static SQLObjectHelper<Learner> helper() {
        return (SQLObjectHelper<Learner>) classesHelpers.get(Learner.class);
    }

    /**
     * Leaves every counter at 0, uid null and userID at 0, so a fresh learner has no user link
     * until setUser or setUserID.
     */
    public AbstractLearner() {
        super();
    }

    /**
     * Reads every field by column name, so each COL column, including the user foreign key, must
     * be in the cursor's projection.
     */
    public AbstractLearner(Cursor c) {
        super(c);
        this.bestScore = c.getInt(c.getColumnIndex(COL_BEST_SCORE_NAME));
        this.currentRightAnswersSeries = c.getInt(c.getColumnIndex(COL_CURRENT_RIGHT_ANSWERS_SERIES_NAME));
        this.currentScore = c.getInt(c.getColumnIndex(COL_CURRENT_SCORE_NAME));
        this.lastPushRefreshTimestamp = c.getInt(c.getColumnIndex(COL_LAST_PUSH_REFRESH_TIMESTAMP_NAME));
        this.level = c.getInt(c.getColumnIndex(COL_LEVEL_NAME));
        this.maxRightAnswersSeries = c.getInt(c.getColumnIndex(COL_MAX_RIGHT_ANSWERS_SERIES_NAME));
        this.quizCount = c.getInt(c.getColumnIndex(COL_QUIZ_COUNT_NAME));
        this.ranking = c.getInt(c.getColumnIndex(COL_RANKING_NAME));
        this.totalScore = c.getInt(c.getColumnIndex(COL_TOTAL_SCORE_NAME));
        this.uid = c.getString(c.getColumnIndex(COL_UID_NAME));
        this.worstScore = c.getInt(c.getColumnIndex(COL_WORST_SCORE_NAME));
        this.userID = c.getLong(c.getColumnIndex(COL_USER_ID_NAME));
    }

    /**
     * Each number is taken only when its key is present and convertible; otherwise it keeps its
     * default of 0. uid is assigned directly, so it becomes null when absent.
     */
    public AbstractLearner(ContentValues contentValues) {
        super(contentValues);
        Integer intBestScore = contentValues.getAsInteger(COL_BEST_SCORE_NAME);
        if (intBestScore != null) {
            this.bestScore = intBestScore;
        }
        Integer intCurrentRightAnswersSeries = contentValues.getAsInteger(COL_CURRENT_RIGHT_ANSWERS_SERIES_NAME);
        if (intCurrentRightAnswersSeries != null) {
            this.currentRightAnswersSeries = intCurrentRightAnswersSeries;
        }

        Integer intCurrentScore = contentValues.getAsInteger(COL_CURRENT_SCORE_NAME);
        if (intCurrentScore != null) {
            this.currentScore = intCurrentScore;
        }
        Integer intLastPushRefreshTimestamp = contentValues.getAsInteger(COL_LAST_PUSH_REFRESH_TIMESTAMP_NAME);
        if (intLastPushRefreshTimestamp != null) {
            this.lastPushRefreshTimestamp = intLastPushRefreshTimestamp;
        }

        Integer intLevel = contentValues.getAsInteger(COL_LEVEL_NAME);
        if (intLevel != null) {
            this.level = intLevel;
        }

        Integer intMaxRightAnswerSeries = contentValues.getAsInteger(COL_MAX_RIGHT_ANSWERS_SERIES_NAME);
        if (intMaxRightAnswerSeries != null) {
            this.maxRightAnswersSeries = intMaxRightAnswerSeries;
        }
        Integer intQuizCount = contentValues.getAsInteger(COL_QUIZ_COUNT_NAME);
        if (intQuizCount != null) {
            this.quizCount = intQuizCount;
        }
        Integer intRanking = contentValues.getAsInteger(COL_RANKING_NAME);
        if (intRanking != null) {
            this.ranking = intRanking;
        }
        Integer intTotalScore = contentValues.getAsInteger(COL_TOTAL_SCORE_NAME);
        if (intTotalScore != null) {
            this.totalScore = intTotalScore;
        }
        this.uid = contentValues.getAsString(COL_UID_NAME);
        Integer intWorstScore = contentValues.getAsInteger(COL_WORST_SCORE_NAME);
        if (intWorstScore != null) {
            this.worstScore = intWorstScore;
        }
        // Read as a long to match the value written by contentValues.
        Long longUserId = contentValues.getAsLong(COL_USER_ID_NAME);
        if (longUserId != null) {
            this.userID = longUserId;
        }
    }

    /**
     * Counters must arrive as boxed Integer values and the user id as a Long, or the casts throw
     * ClassCastException. Absent entries keep their defaults, while uid becomes null.
     */
    public AbstractLearner(Map<String, Object> entityDictionary) {
        super(entityDictionary);
        Object intBestScore = entityDictionary.get(BEST_SCORE_ATTRIBUTE);
        if (intBestScore != null) {
            this.bestScore = (Integer) intBestScore;
        }
        Object intCurrentRightAnswersSeries = entityDictionary.get(CURRENT_RIGHT_ANSWERS_SERIES_ATTRIBUTE);
        if (intCurrentRightAnswersSeries != null) {
            this.currentRightAnswersSeries = (Integer) intCurrentRightAnswersSeries;
        }
        Object intCurrentScore = entityDictionary.get(CURRENT_SCORE_ATTRIBUTE);
        if (intCurrentScore != null) {
            this.currentScore = (Integer) intCurrentScore;
        }
        Object intLastPushRefreshTimestamp = entityDictionary.get(LAST_PUSH_REFRESH_TIMESTAMP_ATTRIBUTE);
        if (intLastPushRefreshTimestamp != null) {
            this.lastPushRefreshTimestamp = (Integer) intLastPushRefreshTimestamp;
        }
        Object intLevel = entityDictionary.get(LEVEL_ATTRIBUTE);
        if (intLevel != null) {
            this.level = (Integer) intLevel;
        }
        Object intMaxRightAnswersSeries = entityDictionary.get(MAX_RIGHT_ANSWERS_SERIES_ATTRIBUTE);
        if (intMaxRightAnswersSeries != null) {
            this.maxRightAnswersSeries = (Integer) intMaxRightAnswersSeries;
        }
        Object intQuizCount = entityDictionary.get(QUIZ_COUNT_ATTRIBUTE);
        if (intQuizCount != null) {
            this.quizCount = (Integer) intQuizCount;
        }
        Object intRanking = entityDictionary.get(RANKING_ATTRIBUTE);
        if (intRanking != null) {
            this.ranking = (Integer) intRanking;
        }
        Object intTotalScore = entityDictionary.get(TOTAL_SCORE_ATTRIBUTE);
        if (intTotalScore != null) {
            this.totalScore = (Integer) intTotalScore;
        }
        this.uid = (String) entityDictionary.get(UID_ATTRIBUTE);
        Object intWorstScore = entityDictionary.get(WORST_SCORE_ATTRIBUTE);
        if (intWorstScore != null) {
            this.worstScore = (Integer) intWorstScore;
        }
        // Looked up under its column name, since the user link has no attribute name.
        Object userID = entityDictionary.get(COL_USER_ID_NAME);
        if (userID != null) {
            this.userID = (Long) userID;
        }
    }

    @Override
    public void updateWithMap(Map<String,Object> map){
        Object intBestScore = map.get(BEST_SCORE_KEY);
        if (intBestScore != null) {
            this.bestScore = (Integer) intBestScore;
        }
        Object intCurrentRightAnswersSeries = map.get(CURRENT_RIGHT_ANSWERS_SERIES_KEY);
        if (intCurrentRightAnswersSeries != null) {
            this.currentRightAnswersSeries = (Integer) intCurrentRightAnswersSeries;
        }
        Object intCurrentScore = map.get(CURRENT_SCORE_KEY);
        if (intCurrentScore != null) {
            this.currentScore = (Integer) intCurrentScore;
        }
        Object intLastPushRefreshTimestamp = map.get(LAST_PUSH_REFRESH_TIMESTAMP_KEY);
        if (intLastPushRefreshTimestamp != null) {
            this.lastPushRefreshTimestamp = (Integer) intLastPushRefreshTimestamp;
        }
        Object intLevel = map.get(LEVEL_KEY);
        if (intLevel != null) {
            this.level = (Integer) intLevel;
        }
        Object intMaxRightAnswersSeries = map.get(MAX_RIGHT_ANSWERS_SERIES_KEY);
        if (intMaxRightAnswersSeries != null) {
            this.maxRightAnswersSeries = (Integer) intMaxRightAnswersSeries;
        }
        Object intQuizCount = map.get(QUIZ_COUNT_KEY);
        if (intQuizCount != null) {
            this.quizCount = (Integer) intQuizCount;
        }
        Object intRanking = map.get(RANKING_KEY);
        if (intRanking != null) {
            this.ranking = (Integer) intRanking;
        }
        Object intTotalScore = map.get(TOTAL_SCORE_KEY);
        if (intTotalScore != null) {
            this.totalScore = (Integer) intTotalScore;
        }
        // Unlike the badge model's update, uid is kept when the key is absent rather than being
        // cleared.
        Object stringUid = map.get(UID_KEY);
        if (stringUid != null) {
            this.uid = (String) stringUid;
        }
        Object intWorstScore = map.get(WORST_SCORE_KEY);
        if (intWorstScore != null) {
            this.worstScore = (Integer) intWorstScore;
        }
    }

    @Override
    public ContentValues contentValues() {
        ContentValues contentValues = super.contentValues();
        contentValues.put(COL_BEST_SCORE_NAME, this.bestScore);
        contentValues.put(COL_CURRENT_RIGHT_ANSWERS_SERIES_NAME, this.currentRightAnswersSeries);
        contentValues.put(COL_CURRENT_SCORE_NAME, this.currentScore);
        contentValues.put(COL_LAST_PUSH_REFRESH_TIMESTAMP_NAME, this.lastPushRefreshTimestamp);
        contentValues.put(COL_LEVEL_NAME, this.level);
        contentValues.put(COL_MAX_RIGHT_ANSWERS_SERIES_NAME, this.maxRightAnswersSeries);
        contentValues.put(COL_QUIZ_COUNT_NAME, this.quizCount);
        contentValues.put(COL_RANKING_NAME, this.ranking);
        contentValues.put(COL_TOTAL_SCORE_NAME, this.totalScore);
        contentValues.put(COL_UID_NAME, this.uid);
        contentValues.put(COL_WORST_SCORE_NAME, this.worstScore);
        contentValues.put(COL_USER_ID_NAME, this.userID);
        return contentValues;
    }

    public int getBestScore() {
        return bestScore;
    }

    /**
     * A plain setter: nothing here keeps bestScore, worstScore and currentScore consistent with
     * one another.
     */
    public void setBestScore(int bestScore) {
        this.bestScore = bestScore;
    }

    public int getCurrentRightAnswersSeries() {
        return currentRightAnswersSeries;
    }

    public void setCurrentRightAnswersSeries(int currentRightAnswersSeries) {
        this.currentRightAnswersSeries = currentRightAnswersSeries;
    }

    public int getCurrentScore() {
        return currentScore;
    }

    /**
     * Like the other counter setters, it does no range check, and updateWithMap can overwrite it
     * too.
     */
    public void setCurrentScore(int currentScore) {
        this.currentScore = currentScore;
    }

    public int getLastPushRefreshTimestamp() {
        return lastPushRefreshTimestamp;
    }

    public void setLastPushRefreshTimestamp(int lastPushRefreshTimestamp) {
        this.lastPushRefreshTimestamp = lastPushRefreshTimestamp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMaxRightAnswersSeries() {
        return maxRightAnswersSeries;
    }

    public void setMaxRightAnswersSeries(int maxRightAnswersSeries) {
        this.maxRightAnswersSeries = maxRightAnswersSeries;
    }

    public int getQuizCount() {
        return quizCount;
    }

    public void setQuizCount(int quizCount) {
        this.quizCount = quizCount;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getWorstScore() {
        return worstScore;
    }

    public void setWorstScore(int worstScore) {
        this.worstScore = worstScore;
    }


    /**
     * The raw foreign key: -1 after setUser(null) and 0 on an object whose input had no user id.
     */
    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    /**
     * Resolves the User through the SQLObject to-one lookup with the stored id, so it follows the
     * last setUserID as well as setUser.
     */
    public User getUser() {
        return (User) getToOneRelationshipValue(USER_RELATIONSHIP, userID);
    }

    /**
     * Sets the foreign key first and then hands the object to the relationship cache, so getUserID
     * and contentValues reflect the change at once.
     */
    public void setUser(User user) {
        if (user == null) {
            this.userID = -1;
        }
        else {
            this.userID = user.getId();
        }
        setToOneRelationshipValue(USER_RELATIONSHIP, user);
    }
}
