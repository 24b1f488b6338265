/*
 * Maps one answer row of the "Answer" table, linked to its question through the question id
 * column. Server data fills the uid, caption and correct flag; the caller sets the position and
 * the link. Question.didConfigureWithMap does both before saving, and answers are put back in
 * order with POSITION_COMPARATOR.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Comparator;
import java.util.Map;

@SuppressWarnings("unused")
public class Answer extends SQLObject {
    public static final String QUESTION_RELATIONSHIP = "question";
    public static final String UID_KEY = "id";
    public static final String CAPTION_KEY = "caption";
    public static final String CORRECT_KEY = "correct";

    public static final String COL_UID_NAME = "uid";
    public static final String COL_CAPTION_NAME = "caption";
    public static final String COL_CORRECT_NAME = "correct";
    public static final String COL_POSITION_NAME = "position";
    public static final String COL_QUESTION_ID_NAME = "Question_question_ID";

    /**
     * Sorts ascending by position: answers at positions 0 and 2 compare as -2, so position 0 comes
     * first.
     */
    public static final Comparator<Answer> POSITION_COMPARATOR = new Comparator<Answer>() {
        @Override
        public int compare(Answer answer1, Answer answer2) {
            return answer1.position - answer2.position;
        }
    };

    public static String getTableName() {
        return "Answer";
    }

    private String uid;
    private String caption;
    private boolean correct;
    private int position;
    private long questionID = -1;

    static {
        // Lets SQLObject load the Question behind the "Answer.question" link by its id.
        relationshipsClasses.put(Answer.class.getSimpleName() + "." + QUESTION_RELATIONSHIP, Question.class);
        classesHelpers.put(Answer.class, new SQLObjectHelper<Answer>(getTableName()) {
            @Override
            public Answer buildObject(Cursor c) {
                return new Answer(c);
            }
        });
    }

    public static SQLObjectHelper<Answer> helper() {
        return (SQLObjectHelper<Answer>) classesHelpers.get(Answer.class);
    }

    public Answer() {
        super();
    }

    public Answer(Cursor c) {
        super(c);
        this.uid = c.getString(c.getColumnIndex(COL_UID_NAME));
        this.caption = c.getString(c.getColumnIndex(COL_CAPTION_NAME));
        // Stored as 1 or 0; any other value reads as false.
        this.correct = c.getInt(c.getColumnIndex(COL_CORRECT_NAME)) == 1;
        this.position = c.getInt(c.getColumnIndex(COL_POSITION_NAME));
        this.questionID = c.getLong(c.getColumnIndex(COL_QUESTION_ID_NAME));
    }

    /**
     * Server keys: id, caption and correct.
     */
    @Override
    public void updateWithMap(Map<String, Object> map) {
        if (map.get(UID_KEY) != null) {
            this.uid = String.valueOf(map.get(UID_KEY));
        }
        // Caption is always overwritten, so a missing caption becomes null.
        this.caption = (String) map.get(CAPTION_KEY);
        // Only a Boolean true counts: a missing key or the string "true" gives false.
        this.correct = Boolean.TRUE.equals(map.get(CORRECT_KEY));
    }

    @Override
    public ContentValues contentValues() {
        ContentValues contentValues = super.contentValues();
        contentValues.put(COL_UID_NAME, this.uid);
        contentValues.put(COL_CAPTION_NAME, this.caption);
        contentValues.put(COL_CORRECT_NAME, this.correct ? 1 : 0);
        // Server data holds no position, so this value comes only from setPosition.
        contentValues.put(COL_POSITION_NAME, this.position);
        contentValues.put(COL_QUESTION_ID_NAME, this.questionID);
        return contentValues;
    }

    public String getUid() {
        return uid;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getQuestionID() {
        return questionID;
    }

    public void setQuestion(Question question) {
        // The question must be saved first; an unsaved one has id -1, which leaves the answer
        // unlinked.
        this.questionID = question == null ? -1 : question.getId();
        setToOneRelationshipValue(QUESTION_RELATIONSHIP, question);
    }
}
