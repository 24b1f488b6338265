/*
 * Maps one row of the "QuizConfiguration" table to a Java object and back. It can be filled from a
 * database Cursor, from ContentValues, or from a Map keyed by attribute names, and an external Map
 * keyed by other names can later merge into it through updateWithMap. contentValues() turns the
 * fields back into column values for writing. The link to a question category is kept in two
 * places: a stored id and a cached related object held by the parent SQLObject. The static block
 * registers a row builder and the relationship's target class in registries shared through
 * SQLObject.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public abstract class AbstractQuizConfiguration extends SQLObject {

    /**
     * Keys read only by updateWithMap from an external map, and they differ from the column names:
     * endDate comes from "to", startDate from "from", maxRunCount from "maxAttempts" and
     * quizQuestionsCount from "successThreshold".
     */
    public static final String DRAW_METHOD_KEY = "drawMethod";
    public static final String END_DATE_KEY = "to";
    public static final String MAX_RUN_COUNT_KEY = "maxAttempts";
    public static final String QUIZ_DURATION_KEY = "duration";
    public static final String QUIZ_END_CONDITION_KEY = "end";
    public static final String QUIZ_QUESTIONS_COUNT_KEY = "successThreshold";
    public static final String START_DATE_KEY = "from";

    // region Columns

    public static final String COL_DRAW_METHOD_NAME = "drawMethod";
    public static final String COL_END_DATE_NAME = "endDate";
    public static final String COL_MAX_RUN_COUNT_NAME = "maxRunCout";
    public static final String COL_QUIZ_DURATION_NAME = "quizDuration";
    public static final String COL_QUIZ_END_CONDITION_NAME = "quizEndCondition";
    public static final String COL_QUIZ_QUESTIONS_COUNT_NAME = "quizQuestionsCount";
    public static final String COL_START_DATE_NAME = "startDate";
    public static final String COL_QUESTION_CATEGORY_ID_NAME = "QuestionCategory_questionCategory_ID";

    // endregion

    // region Attributes

    public static final String DRAW_METHOD_ATTRIBUTE = "drawMethod";
    public static final String END_DATE_ATTRIBUTE = "endDate";
    public static final String MAX_RUN_COUNT_ATTRIBUTE = "maxRunCout";
    public static final String QUIZ_DURATION_ATTRIBUTE = "quizDuration";
    public static final String QUIZ_END_CONDITION_ATTRIBUTE = "quizEndCondition";
    public static final String QUIZ_QUESTIONS_COUNT_ATTRIBUTE = "quizQuestionsCount";
    public static final String START_DATE_ATTRIBUTE = "startDate";

    // endregion

    // region Relationships

    public static final String QUESTION_CATEGORY_RELATIONSHIP = "questionCategory";

    // endregion

    public static String getTableName() {
        // The same table name is passed to the helper registered in the static block below.
        return "QuizConfiguration";
    }

    private String drawMethod;
    private int endDate;
    private int maxRunCount;
    private int quizDuration;
    private String quizEndCondition;
    private int quizQuestionsCount;
    private int startDate;
    /**
     * Id of the linked question category; setQuestionCategory(null) sets it to -1, and it stays 0
     * when no source supplies it.
     */
    private long questionCategoryID;

    public AbstractQuizConfiguration () {
        super();
    }

    /**
     * Reads the row the cursor currently points at; each column named below must be in the
     * cursor's projection, because getColumnIndex returns -1 for a missing column.
     */
    public AbstractQuizConfiguration(Cursor cursor) {
        super(cursor);
        this.drawMethod = cursor.getString(cursor.getColumnIndex(COL_DRAW_METHOD_NAME));
        this.endDate = cursor.getInt(cursor.getColumnIndex(COL_END_DATE_NAME));
        this.maxRunCount = cursor.getInt(cursor.getColumnIndex(COL_MAX_RUN_COUNT_NAME));
        this.quizDuration = cursor.getInt(cursor.getColumnIndex(COL_QUIZ_DURATION_NAME));
        this.quizEndCondition = cursor.getString(cursor.getColumnIndex(COL_QUIZ_END_CONDITION_NAME));
        this.quizQuestionsCount = cursor.getInt(cursor.getColumnIndex(COL_QUIZ_QUESTIONS_COUNT_NAME));
        this.startDate = cursor.getInt(cursor.getColumnIndex(COL_START_DATE_NAME));
        this.questionCategoryID = cursor.getLong(cursor.getColumnIndex(COL_QUESTION_CATEGORY_ID_NAME));
    }

    /**
     * Absent numeric keys leave their field at the Java default of 0 (the category id too, not
     * -1), while absent string keys set the field to null.
     */
    public AbstractQuizConfiguration(ContentValues values) {
        super(values);
        this.drawMethod = values.getAsString(COL_DRAW_METHOD_NAME);
        Integer endDateInteger = values.getAsInteger(COL_END_DATE_NAME);
        if(endDateInteger != null) {
            this.endDate = endDateInteger;
        }
        Integer maxRunCountInteger = values.getAsInteger(COL_MAX_RUN_COUNT_NAME);
        if(maxRunCountInteger != null) {
            this.maxRunCount = maxRunCountInteger;
        }
        Integer quizDurationInteger = values.getAsInteger(COL_QUIZ_DURATION_NAME);
        if(quizDurationInteger != null) {
            this.quizDuration = quizDurationInteger;
        }
        this.quizEndCondition = values.getAsString(COL_QUIZ_END_CONDITION_NAME);
        Integer quizQuestionsCountInteger = values.getAsInteger(COL_QUIZ_QUESTIONS_COUNT_NAME);
        if(quizQuestionsCountInteger != null) {
            this.quizQuestionsCount = quizQuestionsCountInteger;
        }
        Integer startDateInteger = values.getAsInteger(COL_START_DATE_NAME);
        if(startDateInteger != null) {
            this.startDate = startDateInteger;
        }
        Long questionCategoryIDLong = values.getAsLong(COL_QUESTION_CATEGORY_ID_NAME);
        if(questionCategoryIDLong != null) {
            this.questionCategoryID = questionCategoryIDLong;
        }
    }

    /**
     * Values must already have the exact boxed type; for example, an end date given as Integer 5
     * sets endDate to 5, but one given as Long 5L throws ClassCastException at the cast.
     */
    public AbstractQuizConfiguration(Map<String, Object> map) {
        super(map);
        this.drawMethod = (String)map.get(DRAW_METHOD_ATTRIBUTE);
        Object endDateInteger = map.get(END_DATE_ATTRIBUTE);
        if(endDateInteger != null) {
            this.endDate = (Integer)endDateInteger;
        }
        Object maxRunCountInteger = map.get(MAX_RUN_COUNT_ATTRIBUTE);
        if(maxRunCountInteger != null) {
            this.maxRunCount = (Integer)maxRunCountInteger;
        }
        Object quizDurationInteger = map.get(QUIZ_DURATION_ATTRIBUTE);
        if(quizDurationInteger != null) {
            this.quizDuration = (Integer)quizDurationInteger;
        }
        this.quizEndCondition = (String)map.get(QUIZ_END_CONDITION_ATTRIBUTE);
        Object quizQuestionsCountInteger = map.get(QUIZ_QUESTIONS_COUNT_ATTRIBUTE);
        if(quizQuestionsCountInteger != null) {
            this.quizQuestionsCount = (Integer)quizQuestionsCountInteger;
        }
        Object startDateInteger = map.get(START_DATE_ATTRIBUTE);
        if(startDateInteger != null) {
            this.startDate = (Integer)startDateInteger;
        }
        // The category id is looked up under its column name and must be a Long.
        Object questionCategoryIDLong = map.get(COL_QUESTION_CATEGORY_ID_NAME);
        if(questionCategoryIDLong != null) {
            this.questionCategoryID = (Long)questionCategoryIDLong;
        }
    }

    /**
     * Merges an external map: both strings are always overwritten and become null when their key
     * is missing, while each numeric field keeps its current value when its key is absent. The
     * category id and the cached relationship are not touched.
     */
    @Override
    public void updateWithMap(Map<String, Object> map) {
        this.drawMethod = (String)map.get(DRAW_METHOD_KEY);
        Object endDateInteger = map.get(END_DATE_KEY);
        if(endDateInteger != null) {
            this.endDate = (Integer)endDateInteger;
        }
        Object maxRunCountInteger = map.get(MAX_RUN_COUNT_KEY);
        if(maxRunCountInteger != null) {
            this.maxRunCount = (Integer)maxRunCountInteger;
        }
        Object quizDurationInteger = map.get(QUIZ_DURATION_KEY);
        if(quizDurationInteger != null) {
            this.quizDuration = (Integer)quizDurationInteger;
        }
        this.quizEndCondition = (String)map.get(QUIZ_END_CONDITION_KEY);
        Object quizQuestionsCountInteger = map.get(QUIZ_QUESTIONS_COUNT_KEY);
        if(quizQuestionsCountInteger != null) {
            this.quizQuestionsCount = (Integer)quizQuestionsCountInteger;
        }
        Object startDateInteger = map.get(START_DATE_KEY);
        if(startDateInteger != null) {
            this.startDate = (Integer)startDateInteger;
        }
    }

    @Override
    public ContentValues contentValues() {
        // Starts from the parent's values, then adds every column of this table on top.
        ContentValues values = super.contentValues();

        values.put(COL_DRAW_METHOD_NAME, this.drawMethod);
        values.put(COL_END_DATE_NAME, this.endDate);
        values.put(COL_MAX_RUN_COUNT_NAME, this.maxRunCount);
        values.put(COL_QUIZ_DURATION_NAME, this.quizDuration);
        values.put(COL_QUIZ_END_CONDITION_NAME, this.quizEndCondition);
        values.put(COL_QUIZ_QUESTIONS_COUNT_NAME, this.quizQuestionsCount);
        values.put(COL_START_DATE_NAME, this.startDate);
        // Written as stored, so -1 after the category was cleared and 0 if it was never set.
        values.put(COL_QUESTION_CATEGORY_ID_NAME, this.questionCategoryID);

        return values;
    };

    // region Accessors

    public String getDrawMethod() {
        return drawMethod;
    }

    public void setDrawMethod(String drawMethod) {
        this.drawMethod = drawMethod;
    }

    public int getEndDate() {
        return endDate;
    }

    public void setEndDate(int endDate) {
        this.endDate = endDate;
    }

    public int getMaxRunCount() {
        return maxRunCount;
    }

    public void setMaxRunCount(int maxRunCount) {
        this.maxRunCount = maxRunCount;
    }

    public int getQuizDuration() {
        return quizDuration;
    }

    public void setQuizDuration(int quizDuration) {
        this.quizDuration = quizDuration;
    }

    public String getQuizEndCondition() {
        return quizEndCondition;
    }

    public void setQuizEndCondition(String quizEndCondition) {
        this.quizEndCondition = quizEndCondition;
    }

    public int getQuizQuestionsCount() {
        return quizQuestionsCount;
    }

    public void setQuizQuestionsCount(int quizQuestionsCount) {
        this.quizQuestionsCount = quizQuestionsCount;
    }

    public int getStartDate() {
        return startDate;
    }

    public void setStartDate(int startDate) {
        this.startDate = startDate;
    }

    public long getQuestionCategoryID() {
        return questionCategoryID;
    }

    public void setQuestionCategoryID(long questionCategoryID) {
        this.questionCategoryID = questionCategoryID;
    }

    /**
     * Resolves the category through the parent's to-one lookup, keyed by the relationship name and
     * the current questionCategoryID.
     */
    public QuestionCategory getQuestionCategory() {return (QuestionCategory)getToOneRelationshipValue(QUESTION_CATEGORY_RELATIONSHIP, this.questionCategoryID);}

    /**
     * Keeps the id and the cached object in step: null stores the -1 sentinel, otherwise the
     * object's id is copied first so that contentValues() writes a matching id.
     */
    public void setQuestionCategory(QuestionCategory value) {
        if(value == null) {
            this.questionCategoryID = -1;
        } else {
            this.questionCategoryID = value.getId();
        }
        setToOneRelationshipValue(QUESTION_CATEGORY_RELATIONSHIP, value);
    }

    // endregion

    public static SQLObjectHelper<QuizConfiguration> helper() {
        // Calling this static method initializes the class, so the static block below has already
        // put the helper in place before this lookup runs; the cast is unchecked.
        return (SQLObjectHelper<QuizConfiguration>)classesHelpers.get(QuizConfiguration.class);
    }

    static {
        try {
            // Key "QuizConfiguration.questionCategory" tells the relationship code which class to
            // load for the questionCategory link.
            relationshipsClasses.put(QuizConfiguration.class.getSimpleName() + "." + QUESTION_CATEGORY_RELATIONSHIP, Class.forName(QuestionCategory.class.getName()));
        }
        catch (ClassNotFoundException e) {
            // Only printed; the helper registration that follows still runs.
            e.printStackTrace();
        }
        // The row builder for table "QuizConfiguration" creates each object through the Cursor
        // constructor path.
        classesHelpers.put(QuizConfiguration.class, new SQLObjectHelper<QuizConfiguration>(getTableName()) {
            @Override
            public QuizConfiguration buildObject(Cursor cursor) {return new QuizConfiguration(cursor);}
        });
    }
}
