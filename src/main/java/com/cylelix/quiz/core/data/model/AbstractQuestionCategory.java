/*
 * Maps a question category to the QuestionCategory table and back. Four sources fill the same
 * fields: a database cursor, ContentValues, a local map using attribute keys, and a server map
 * using its own keys. contentValues writes every field back under the column names. The static
 * block registers the relationship target classes and the row-building helper for
 * QuestionCategory, and helper() returns that helper. The links to Training and QuizConfiguration
 * are kept as row ids, with -1 for none, and are resolved through SQLObject's to-one methods.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

/**
 * Holds the stored fields and mappings of a category; the objects built from database rows are
 * QuestionCategory instances.
 */
@SuppressWarnings("unused")
public abstract class AbstractQuestionCategory extends SQLObject {
    /**
     * Relationship names, passed to the to-one methods and registered with the "QuestionCategory."
     * prefix in relationshipsClasses.
     */
    public static final String TRAINING_RELATIONSHIP = "training";
    public static final String QUIZ_CONFIGURATION_RELATIONSHIP = "quizConfiguration";
    /**
     * The server sends the uid under "id", while local maps and columns use "uid".
     */
    public static final String UID_KEY = "id";
    public static final String TAG_KEY = "tag";
    public static final String NAME_KEY = "name";
    public static final String POSITION_KEY = "position";

    /**
     * Local map keys, read by the Map constructor; only uid, tag, name, image, position and
     * questionsCount are read that way.
     */
    public static final String UID_ATTRIBUTE = "uid";
    public static final String TAG_ATTRIBUTE = "tag";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String IMAGE_ATTRIBUTE = "image";
    public static final String POSITION_ATTRIBUTE = "position";
    public static final String QUESTIONS_COUNT_ATTRIBUTE = "questionsCount";

    public static final String COL_UID_NAME = "uid";
    public static final String COL_TAG_NAME = "tag";
    public static final String COL_NAME_NAME = "name";
    public static final String COL_IMAGE_NAME = "image";
    public static final String COL_POSITION_NAME = "position";
    public static final String COL_QUESTIONS_COUNT_NAME = "questionsCount";
    /**
     * The progress columns from answeredQuestions to unlocked are read from a cursor or
     * ContentValues and always written, but updateWithMap never touches them, so a server update
     * leaves the user's progress as it was.
     */
    public static final String COL_ANSWERED_QUESTIONS_NAME = "answeredQuestions";
    public static final String COL_PROGRESS_NAME = "progress";
    public static final String COL_SCORE_NAME = "score";
    public static final String COL_QUIZ_COUNT_NAME = "quizCount";
    public static final String COL_COMPLETED_NAME = "completed";
    public static final String COL_UNLOCKED_NAME = "unlocked";
    /**
     * Foreign keys. A null relationship stores -1.
     */
    public static final String COL_TRAINING_ID_NAME = "Training_training_ID";
    public static final String COL_QUIZ_CONFIGURATION_ID_NAME = "QuizConfiguration_quizConfiguration_ID";

    /**
     * The same table name is passed to the helper registered below.
     */
    public static String getTableName() {
        return "QuestionCategory";
    }

    private String uid;
    private String tag;
    private String name;
    private String image;
    private int position;
    private int questionsCount;
    private int answeredQuestions;
    private double progress;
    private int score;
    private int quizCount;
    private boolean completed;
    private boolean unlocked;
    /**
     * Both ids start at -1, so a new category has no links until they are set.
     */
    private long trainingID = -1;
    private long quizConfigurationID = -1;

    static {
        // Keys use the subclass name, giving "QuestionCategory.training" mapped to Training.
        relationshipsClasses.put(QuestionCategory.class.getSimpleName() + "." + AbstractQuestionCategory.TRAINING_RELATIONSHIP, Training.class);
        relationshipsClasses.put(QuestionCategory.class.getSimpleName() + "." + AbstractQuestionCategory.QUIZ_CONFIGURATION_RELATIONSHIP, QuizConfiguration.class);
        // The helper is registered once, when the class is initialized, and turns each cursor row
        // into a QuestionCategory.
        classesHelpers.put(QuestionCategory.class, new SQLObjectHelper<QuestionCategory>(AbstractQuestionCategory.getTableName()) {
            @Override
            public QuestionCategory buildObject(Cursor c) {
                return new QuestionCategory(c);
            }
        });
    }

    public static SQLObjectHelper<QuestionCategory> helper() {
        // Calling this static method initializes the class first, so the static block has
        // registered the helper before the lookup; the cast relies on that registration.
        return (SQLObjectHelper<QuestionCategory>) classesHelpers.get(QuestionCategory.class);
    }

    public AbstractQuestionCategory() {
        super();
    }

    public AbstractQuestionCategory(Cursor c) {
        super(c);
        // The cursor must contain every listed column, because each field is read through
        // getColumnIndex.
        this.uid = c.getString(c.getColumnIndex(COL_UID_NAME));
        this.tag = c.getString(c.getColumnIndex(COL_TAG_NAME));
        this.name = c.getString(c.getColumnIndex(COL_NAME_NAME));
        this.image = c.getString(c.getColumnIndex(COL_IMAGE_NAME));
        this.position = c.getInt(c.getColumnIndex(COL_POSITION_NAME));
        this.questionsCount = c.getInt(c.getColumnIndex(COL_QUESTIONS_COUNT_NAME));
        this.answeredQuestions = c.getInt(c.getColumnIndex(COL_ANSWERED_QUESTIONS_NAME));
        this.progress = c.getDouble(c.getColumnIndex(COL_PROGRESS_NAME));
        this.score = c.getInt(c.getColumnIndex(COL_SCORE_NAME));
        this.quizCount = c.getInt(c.getColumnIndex(COL_QUIZ_COUNT_NAME));
        // Booleans are stored as integers and only 1 reads as true, so a stored 2 reads as false.
        this.completed = c.getInt(c.getColumnIndex(COL_COMPLETED_NAME)) == 1;
        this.unlocked = c.getInt(c.getColumnIndex(COL_UNLOCKED_NAME)) == 1;
        // A stored -1 means that no training is linked.
        this.trainingID = c.getLong(c.getColumnIndex(COL_TRAINING_ID_NAME));
        this.quizConfigurationID = c.getLong(c.getColumnIndex(COL_QUIZ_CONFIGURATION_ID_NAME));
    }

    public AbstractQuestionCategory(ContentValues contentValues) {
        super(contentValues);
        this.uid = contentValues.getAsString(COL_UID_NAME);
        this.tag = contentValues.getAsString(COL_TAG_NAME);
        this.name = contentValues.getAsString(COL_NAME_NAME);
        this.image = contentValues.getAsString(COL_IMAGE_NAME);
        // Keys missing from the values leave the defaults in place: 0, false, or -1 for the ids.
        Integer intPosition = contentValues.getAsInteger(COL_POSITION_NAME);
        if (intPosition != null) {
            this.position = intPosition;
        }
        Integer intQuestionsCount = contentValues.getAsInteger(COL_QUESTIONS_COUNT_NAME);
        if (intQuestionsCount != null) {
            this.questionsCount = intQuestionsCount;
        }
        Integer intAnsweredQuestions = contentValues.getAsInteger(COL_ANSWERED_QUESTIONS_NAME);
        if (intAnsweredQuestions != null) {
            this.answeredQuestions = intAnsweredQuestions;
        }
        Double doubleProgress = contentValues.getAsDouble(COL_PROGRESS_NAME);
        if (doubleProgress != null) {
            this.progress = doubleProgress;
        }
        Integer intScore = contentValues.getAsInteger(COL_SCORE_NAME);
        if (intScore != null) {
            this.score = intScore;
        }
        Integer intQuizCount = contentValues.getAsInteger(COL_QUIZ_COUNT_NAME);
        if (intQuizCount != null) {
            this.quizCount = intQuizCount;
        }
        Integer intCompleted = contentValues.getAsInteger(COL_COMPLETED_NAME);
        if (intCompleted != null) {
            this.completed = intCompleted == 1;
        }
        Integer intUnlocked = contentValues.getAsInteger(COL_UNLOCKED_NAME);
        if (intUnlocked != null) {
            this.unlocked = intUnlocked == 1;
        }
        Long longTrainingID = contentValues.getAsLong(COL_TRAINING_ID_NAME);
        if (longTrainingID != null) {
            this.trainingID = longTrainingID;
        }
        Long longQuizConfigurationID = contentValues.getAsLong(COL_QUIZ_CONFIGURATION_ID_NAME);
        if (longQuizConfigurationID != null) {
            this.quizConfigurationID = longQuizConfigurationID;
        }
    }

    public AbstractQuestionCategory(Map<String, Object> entityDictionary) {
        super(entityDictionary);
        // Values are cast directly, so position must be an Integer here and another type throws
        // ClassCastException; updateWithMap accepts any Number instead.
        this.uid = (String) entityDictionary.get(UID_ATTRIBUTE);
        this.tag = (String) entityDictionary.get(TAG_ATTRIBUTE);
        this.name = (String) entityDictionary.get(NAME_ATTRIBUTE);
        this.image = (String) entityDictionary.get(IMAGE_ATTRIBUTE);
        Object intPosition = entityDictionary.get(POSITION_ATTRIBUTE);
        if (intPosition != null) {
            this.position = (Integer) intPosition;
        }
        Object intQuestionsCount = entityDictionary.get(QUESTIONS_COUNT_ATTRIBUTE);
        if (intQuestionsCount != null) {
            this.questionsCount = (Integer) intQuestionsCount;
        }
    }

    /**
     * Server keys: uid, tag, name and position.
     */
    @Override
    public void updateWithMap(Map<String, Object> map) {
        // A missing id keeps the current uid, and a numeric id becomes text, so 7 is stored as
        // "7".
        if (map.get(UID_KEY) != null) {
            this.uid = String.valueOf(map.get(UID_KEY));
        }
        // Tag and name are overwritten even when the keys are missing, which sets them to null;
        // image is never read from the server map.
        this.tag = (String) map.get(TAG_KEY);
        this.name = (String) map.get(NAME_KEY);
        Object intPosition = map.get(POSITION_KEY);
        if (intPosition != null) {
            // Any Number is accepted and truncated toward an int, so 3.0 becomes 3.
            this.position = ((Number) intPosition).intValue();
        }
    }

    @Override
    public ContentValues contentValues() {
        // Adds all of this class's columns to the parent's values, writing booleans as 1 or 0 and
        // absent links as -1.
        ContentValues contentValues = super.contentValues();
        contentValues.put(COL_UID_NAME, this.uid);
        contentValues.put(COL_TAG_NAME, this.tag);
        contentValues.put(COL_NAME_NAME, this.name);
        contentValues.put(COL_IMAGE_NAME, this.image);
        contentValues.put(COL_POSITION_NAME, this.position);
        contentValues.put(COL_QUESTIONS_COUNT_NAME, this.questionsCount);
        contentValues.put(COL_ANSWERED_QUESTIONS_NAME, this.answeredQuestions);
        contentValues.put(COL_PROGRESS_NAME, this.progress);
        contentValues.put(COL_SCORE_NAME, this.score);
        contentValues.put(COL_QUIZ_COUNT_NAME, this.quizCount);
        contentValues.put(COL_COMPLETED_NAME, this.completed ? 1 : 0);
        contentValues.put(COL_UNLOCKED_NAME, this.unlocked ? 1 : 0);
        contentValues.put(COL_TRAINING_ID_NAME, this.trainingID);
        contentValues.put(COL_QUIZ_CONFIGURATION_ID_NAME, this.quizConfigurationID);
        return contentValues;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public void setQuestionsCount(int questionsCount) {
        this.questionsCount = questionsCount;
    }

    public int getAnsweredQuestions() {
        return answeredQuestions;
    }

    public void setAnsweredQuestions(int answeredQuestions) {
        this.answeredQuestions = answeredQuestions;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getQuizCount() {
        return quizCount;
    }

    public void setQuizCount(int quizCount) {
        this.quizCount = quizCount;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public Training getTraining() {
        // The relationship is resolved by SQLObject from the stored training id.
        return (Training) getToOneRelationshipValue(TRAINING_RELATIONSHIP, trainingID);
    }

    /**
     * A null training clears the link by storing -1 as the id.
     */
    public void setTraining(Training training) {
        if (training == null) {
            this.trainingID = -1;
        }
        else {
            this.trainingID = training.getId();
        }
        // The object itself is also handed to SQLObject's relationship store, not only its id.
        setToOneRelationshipValue(TRAINING_RELATIONSHIP, training);
    }

    public QuizConfiguration getQuizConfiguration() {
        // The relationship is resolved by SQLObject from the stored configuration id.
        return (QuizConfiguration) getToOneRelationshipValue(QUIZ_CONFIGURATION_RELATIONSHIP, quizConfigurationID);
    }

    /**
     * A null configuration clears the link by storing -1 as the id.
     */
    public void setQuizConfiguration(QuizConfiguration quizConfiguration) {
        if (quizConfiguration == null) {
            this.quizConfigurationID = -1;
        }
        else {
            this.quizConfigurationID = quizConfiguration.getId();
        }
        // The object itself is also handed to SQLObject's relationship store, not only its id.
        setToOneRelationshipValue(QUIZ_CONFIGURATION_RELATIONSHIP, quizConfiguration);
    }
}
