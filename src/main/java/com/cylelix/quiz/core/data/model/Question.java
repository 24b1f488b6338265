/*
 * Maps a quiz question row of the "Question" table and keeps its answers and the learner's
 * statistics. configureWithMap first copies the server fields through updateWithMap, then
 * didConfigureWithMap rewrites the answer rows. That second step needs the question to be saved
 * already, so its id can serve as the answers' foreign key. The presented count and the
 * right-answered flag change during play; appData sends them out, configureWithServerData merges
 * them back, and rightAnsweredPresentedCountOrderByClause uses them to choose the next questions.
 * Answers are read by the question id and sorted by position, and delete removes them together
 * with the question.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Question extends SQLObject {
    public static final String QUESTION_CATEGORY_RELATIONSHIP = "questionCategory";
    public static final String UID_KEY = "id";
    public static final String QUESTION_KEY = "question";
    public static final String IMAGE_KEY = "image";
    public static final String COMMENT_KEY = "comment";
    public static final String COMMENT_LINK_KEY = "commentLink";
    public static final String ANSWERS_KEY = "answers";
    public static final String RIGHT_ANSWERED_KEY = "right_answered";
    public static final String PRESENTED_COUNT_KEY = "presented_count";

    public static final String COL_UID_NAME = "uid";
    public static final String COL_QUESTION_NAME = "question";
    public static final String COL_IMAGE_NAME = "image";
    public static final String COL_COMMENT_NAME = "comment";
    public static final String COL_COMMENT_LINK_NAME = "commentLink";
    public static final String COL_POSITION_NAME = "position";
    public static final String COL_PRESENTED_COUNT_NAME = "presentedCount";
    public static final String COL_RIGHT_ANSWERED_NAME = "rightAnswered";
    public static final String COL_QUESTION_CATEGORY_ID_NAME = "QuestionCategory_questionCategory_ID";

    public static String getTableName() {
        return "Question";
    }

    public static String positionOrderByClause() {
        return COL_POSITION_NAME + " ASC";
    }

    /**
     * Least presented questions come first, then those not yet answered right (0) before those
     * answered right (1), with ties in random order. For example, presented 0 with right 1 comes
     * before presented 1 with right 0.
     */
    public static String rightAnsweredPresentedCountOrderByClause() {
        return COL_PRESENTED_COUNT_NAME + " ASC, " + COL_RIGHT_ANSWERED_NAME + " ASC, RANDOM()";
    }

    private String uid;
    private String question;
    private String image;
    /**
     * Defaults to the empty string; updateWithMap and contentValues also keep null out of it.
     */
    private String comment = "";
    private String commentLink;
    /**
     * Order of the question, used by positionOrderByClause.
     */
    private int position;
    private int presentedCount;
    private boolean rightAnswered;
    private long questionCategoryID = -1;

    static {
        relationshipsClasses.put(Question.class.getSimpleName() + "." + QUESTION_CATEGORY_RELATIONSHIP, QuestionCategory.class);
        classesHelpers.put(Question.class, new SQLObjectHelper<Question>(getTableName()) {
            @Override
            public Question buildObject(Cursor c) {
                // A cursor on no row, as QuestionCategory.questionAfter may pass, gives no question.
                return c.isBeforeFirst() || c.isAfterLast() ? null : new Question(c);
            }
        });
    }

    public static SQLObjectHelper<Question> helper() {
        return (SQLObjectHelper<Question>) classesHelpers.get(Question.class);
    }

    public Question() {
        super();
    }

    public Question(Cursor c) {
        super(c);
        this.uid = c.getString(c.getColumnIndex(COL_UID_NAME));
        this.question = c.getString(c.getColumnIndex(COL_QUESTION_NAME));
        this.image = c.getString(c.getColumnIndex(COL_IMAGE_NAME));
        this.comment = c.getString(c.getColumnIndex(COL_COMMENT_NAME));
        this.commentLink = c.getString(c.getColumnIndex(COL_COMMENT_LINK_NAME));
        this.position = c.getInt(c.getColumnIndex(COL_POSITION_NAME));
        this.presentedCount = c.getInt(c.getColumnIndex(COL_PRESENTED_COUNT_NAME));
        // Stored as 1 or 0.
        this.rightAnswered = c.getInt(c.getColumnIndex(COL_RIGHT_ANSWERED_NAME)) == 1;
        this.questionCategoryID = c.getLong(c.getColumnIndex(COL_QUESTION_CATEGORY_ID_NAME));
    }

    /**
     * Values may all be strings, as DatabaseUtils.cursorRowToContentValues gives them.
     */
    public Question(ContentValues contentValues) {
        super(contentValues);
        this.uid = contentValues.getAsString(COL_UID_NAME);
        this.question = contentValues.getAsString(COL_QUESTION_NAME);
        this.image = contentValues.getAsString(COL_IMAGE_NAME);
        this.comment = contentValues.getAsString(COL_COMMENT_NAME);
        this.commentLink = contentValues.getAsString(COL_COMMENT_LINK_NAME);
        // getAsInteger parses string values, e.g. "3" gives 3; a missing or unparsable value
        // leaves the field's default.
        Integer intPosition = contentValues.getAsInteger(COL_POSITION_NAME);
        if (intPosition != null) {
            this.position = intPosition;
        }
        Integer intPresentedCount = contentValues.getAsInteger(COL_PRESENTED_COUNT_NAME);
        if (intPresentedCount != null) {
            this.presentedCount = intPresentedCount;
        }
        Integer intRightAnswered = contentValues.getAsInteger(COL_RIGHT_ANSWERED_NAME);
        if (intRightAnswered != null) {
            this.rightAnswered = intRightAnswered == 1;
        }
        // Without this column the question stays unlinked at -1.
        Long longQuestionCategoryID = contentValues.getAsLong(COL_QUESTION_CATEGORY_ID_NAME);
        if (longQuestionCategoryID != null) {
            this.questionCategoryID = longQuestionCategoryID;
        }
    }

    /**
     * Server keys: id, question, image, comment and commentLink.
     */
    @Override
    public void updateWithMap(Map<String, Object> map) {
        if (map.get(UID_KEY) != null) {
            this.uid = String.valueOf(map.get(UID_KEY));
        }
        // Question, image and commentLink are always overwritten, so a missing key clears them;
        // only the uid needs its key to be present.
        this.question = (String) map.get(QUESTION_KEY);
        this.image = (String) map.get(IMAGE_KEY);
        Object mapComment = map.get(COMMENT_KEY);
        // A missing comment becomes the empty string.
        this.comment = mapComment != null ? (String) mapComment : "";
        this.commentLink = (String) map.get(COMMENT_LINK_KEY);
    }

    /**
     * The answers of the map replace the stored ones, in their order.
     */
    @Override
    protected void didConfigureWithMap(Map<String, Object> map) {
        super.didConfigureWithMap(map);
        Object answersData = map.get(ANSWERS_KEY);
        // Skipped for unsaved questions, whose id of -1 could not link the new answers; a map
        // without an answers list keeps the stored answers.
        if (answersData instanceof List && getId() > 0) {
            // Old answers are deleted first, so configuring the same question twice does not
            // duplicate them.
            Answer.helper().deleteObjects(answers());
            int answerPosition = 0;
            for (Object answerData : (List<?>) answersData) {
                Answer answer = new Answer();
                // Each element must be a map; any other type throws ClassCastException.
                answer.configureWithMap((Map<String, Object>) answerData);
                // Positions count up from 0 in list order, so answers() returns them in the
                // server's order.
                answer.setPosition(answerPosition++);
                // Sets the foreign key before save, so the insert links the answer to this
                // question.
                answer.setQuestion(this);
                answer.save();
            }
        }
    }

    @Override
    public ContentValues contentValues() {
        ContentValues contentValues = super.contentValues();
        contentValues.put(COL_UID_NAME, this.uid);
        contentValues.put(COL_QUESTION_NAME, this.question);
        contentValues.put(COL_IMAGE_NAME, this.image);
        // Null is stored as the empty string.
        contentValues.put(COL_COMMENT_NAME, this.comment != null ? this.comment : "");
        contentValues.put(COL_COMMENT_LINK_NAME, this.commentLink);
        contentValues.put(COL_POSITION_NAME, this.position);
        contentValues.put(COL_PRESENTED_COUNT_NAME, this.presentedCount);
        contentValues.put(COL_RIGHT_ANSWERED_NAME, this.rightAnswered ? 1 : 0);
        // -1 when no category is linked.
        contentValues.put(COL_QUESTION_CATEGORY_ID_NAME, this.questionCategoryID);
        return contentValues;
    }

    /**
     * The learner's statistics on this question, as saved on the server.
     */
    public JSONObject appData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The uid, not the local row id, identifies the question in this data.
            jsonObject.put(UID_KEY, this.uid);
            jsonObject.put(RIGHT_ANSWERED_KEY, this.rightAnswered);
            jsonObject.put(PRESENTED_COUNT_KEY, this.presentedCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void configureWithServerData(JSONObject jsonObject) {
        // A missing key keeps the current value, so partial server data only updates what it
        // holds.
        this.rightAnswered = jsonObject.optBoolean(RIGHT_ANSWERED_KEY, this.rightAnswered);
        this.presentedCount = jsonObject.optInt(PRESENTED_COUNT_KEY, this.presentedCount);
    }

    /**
     * The answers in their order.
     */
    public List<Answer> answers() {
        // The query orders rows by row id; sorting by position restores the answers' own order.
        List<Answer> answers = Answer.helper().buildObjects(Answer.COL_QUESTION_ID_NAME + " = " + getId());
        Collections.sort(answers, Answer.POSITION_COMPARATOR);
        return answers;
    }

    public Answer getRightAnswer() {
        // Returns the first correct answer by position, or null when no answer is marked correct.
        for (Answer answer : answers()) {
            if (answer.isCorrect()) {
                return answer;
            }
        }
        return null;
    }

    public boolean isCorrectAnswer(Answer answer) {
        // A correct answer that belongs to another question gives false, as do null and a wrong
        // answer.
        return answer != null && answer.isCorrect() && answer.getQuestionID() == getId();
    }

    /**
     * The image is a data file path, read through AssetsManager.
     */
    public Drawable questionImage(Context context) {
        return AssetsManager.sharedInstance().drawableForFile(this.image);
    }

    /**
     * The picto of the question's category.
     */
    public Drawable questionTagImage() {
        QuestionCategory category = getQuestionCategory();
        // Null when the question has no category; otherwise a category image "history", for
        // example, gives CATEGORIES_FOLDER + "/history.png".
        return category == null ? null : AssetsManager.sharedInstance().drawableForFile(QuestionCategory.CATEGORIES_FOLDER + "/" + category.getImage() + ".png");
    }

    @Override
    public void delete() {
        // Answers are found by this question's id, so they are removed along with the row and none
        // are left pointing at it.
        Answer.helper().deleteObjects(answers());
        super.delete();
    }

    public String getUid() {
        return uid;
    }

    public String getQuestion() {
        return question;
    }

    public String getImage() {
        return image;
    }

    public String getComment() {
        return comment;
    }

    public String getCommentLink() {
        return commentLink;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPresentedCount() {
        return presentedCount;
    }

    public void incrementPresentedCount() {
        // Changes memory only; save writes the new count.
        this.presentedCount++;
    }

    public boolean isRightAnswered() {
        return rightAnswered;
    }

    public void setRightAnswered(boolean rightAnswered) {
        this.rightAnswered = rightAnswered;
    }

    public QuestionCategory getQuestionCategory() {
        // Returns the cached category while its id matches; gives null when the id is not
        // positive.
        return (QuestionCategory) getToOneRelationshipValue(QUESTION_CATEGORY_RELATIONSHIP, questionCategoryID);
    }

    public void setQuestionCategory(QuestionCategory questionCategory) {
        if (questionCategory == null) {
            this.questionCategoryID = -1;
        }
        else {
            // An unsaved category has id -1, which leaves the question unlinked.
            this.questionCategoryID = questionCategory.getId();
        }
        setToOneRelationshipValue(QUESTION_CATEGORY_RELATIONSHIP, questionCategory);
    }
}
