/*
 * Base model for one row of the Badge table. It converts between a database Cursor, ContentValues
 * for writes, an entity dictionary keyed by the *_ATTRIBUTE names, and an update map keyed by the
 * *_KEY names. A static block registers a cursor-to-Badge helper and the Training class for the
 * training relationship in SQLObject's shared registries. The condition object is stored as an
 * archived string through SQLObjectArchiver, unlocked as 1 or 0, and the training link as a
 * foreign key column.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

@SuppressWarnings("unused")
public abstract class AbstractBadge extends SQLObject {
    /**
     * Registered as Badge.training and passed to the to-one lookups. The constants below come in
     * three sets: KEY names for updateWithMap, ATTRIBUTE names for the dictionary constructor, and
     * COL names for table columns.
     */
    public static final String TRAINING_RELATIONSHIP = "training";
    public static final String CONDITION_KEY = "condition";
    public static final String SCORE_BONUS_KEY = "score_bonus";
    public static final String TYPE_KEY = "type";
    public static final String UID_KEY = "id";
    public static final String UNLOCKED_KEY = "is_unlocked";

    public static final String CONDITION_ATTRIBUTE = "condition";
    public static final String SCORE_BONUS_ATTRIBUTE = "scoreBonus";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String UID_ATTRIBUTE = "uid";
    public static final String UNLOCKED_ATTRIBUTE = "unlocked";

    public static final String COL_CONDITION_NAME = "condition";
    public static final String COL_SCORE_BONUS_NAME = "scoreBonus";
    public static final String COL_TYPE_NAME = "type";
    public static final String COL_UID_NAME = "uid";
    public static final String COL_UNLOCKED_NAME = "unlocked";
    /**
     * Foreign key holding the Training row id. setTraining(null) stores -1 here, while a fresh
     * object has 0.
     */
    public static final String COL_TRAINING_ID_NAME = "Training_training_ID";

    public static String getTableName() {
        return "Badge";
    }

    private ArchivableObject condition;
    private int scoreBonus;
    private int type;
    private String uid;
    private boolean unlocked;
    private long trainingID;

    static {
        // Runs when AbstractBadge is initialized, so helper() finds its entry. A
        // ClassNotFoundException is only printed and leaves the training relationship
        // unregistered.
        try {
            relationshipsClasses.put(Badge.class.getSimpleName() + "." + AbstractBadge.TRAINING_RELATIONSHIP, Class.forName(Training.class.getName()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        classesHelpers.put(Badge.class, new SQLObjectHelper<Badge>(AbstractBadge.getTableName()) {
            @Override
            public Badge buildObject(Cursor c) {
                return new Badge(c);
            }
        });
    }

    /**
     * Unchecked cast of the helper registered above, whose buildObject wraps each cursor row in a
     * Badge.
     */
    public static SQLObjectHelper<Badge> helper() {
        return (SQLObjectHelper<Badge>) classesHelpers.get(Badge.class);
    }

    public AbstractBadge() {
        super();
    }

    /**
     * Every COL column must be in the cursor's projection. unlocked is true only for a stored 1,
     * and condition is unarchived from its stored string.
     */
    public AbstractBadge(Cursor c) {
        super(c);
        this.condition = SQLObjectArchiver.unarchiveObject(c.getString(c.getColumnIndex(COL_CONDITION_NAME)));
        this.scoreBonus = c.getInt(c.getColumnIndex(COL_SCORE_BONUS_NAME));
        this.type = c.getInt(c.getColumnIndex(COL_TYPE_NAME));
        this.uid = c.getString(c.getColumnIndex(COL_UID_NAME));
        this.unlocked = c.getInt(c.getColumnIndex(COL_UNLOCKED_NAME)) == 1;
        this.trainingID = c.getLong(c.getColumnIndex(COL_TRAINING_ID_NAME));
    }

    /**
     * getAsInteger and getAsLong return null for absent or unconvertible keys, so missing numbers
     * keep their defaults of 0, false and 0L. condition and uid take whatever is present,
     * including null.
     */
    public AbstractBadge(ContentValues contentValues) {
        super(contentValues);
        this.condition = SQLObjectArchiver.unarchiveObject(contentValues.getAsString(COL_CONDITION_NAME));
        Integer intScoreBonus = contentValues.getAsInteger(COL_SCORE_BONUS_NAME);
        if (intScoreBonus != null) {
            this.scoreBonus = intScoreBonus;
        }
        Integer intType = contentValues.getAsInteger(COL_TYPE_NAME);
        if (intType != null) {
            this.type = intType;
        }
        this.uid = contentValues.getAsString(COL_UID_NAME);
        Integer intUnlocked = contentValues.getAsInteger(COL_UNLOCKED_NAME);
        if (intUnlocked != null) {
            this.unlocked = intUnlocked == 1;
        }
        Long longTrainingID = contentValues.getAsLong(COL_TRAINING_ID_NAME);
        if (longTrainingID != null) {
            this.trainingID = longTrainingID;
        }
    }

    /**
     * Values must already be of the cast types (Integer, Boolean, Long) or the casts throw
     * ClassCastException. The training id is read under its column name, since it has no attribute
     * name.
     */
    public AbstractBadge(Map<String, Object> entityDictionary) {
        super(entityDictionary);
        this.condition = (ArchivableObject) entityDictionary.get(CONDITION_ATTRIBUTE);
        Object intScoreBonus = entityDictionary.get(SCORE_BONUS_ATTRIBUTE);
        if (intScoreBonus != null) {
            this.scoreBonus = (Integer) intScoreBonus;
        }
        Object intType = entityDictionary.get(TYPE_ATTRIBUTE);
        if (intType != null) {
            this.type = (Integer) intType;
        }
        this.uid = (String) entityDictionary.get(UID_ATTRIBUTE);
        Object booleanUnlocked = entityDictionary.get(UNLOCKED_ATTRIBUTE);
        if (booleanUnlocked != null) {
            this.unlocked = (Boolean) booleanUnlocked;
        }
        Object longTrainingID = entityDictionary.get(COL_TRAINING_ID_NAME);
        if (longTrainingID != null) {
            this.trainingID = (Long) longTrainingID;
        }
    }

    @Override
    public void updateWithMap(Map<String,Object> map) {
        this.condition = (ArchivableObject) map.get(CONDITION_KEY);
        Object intScoreBonus = map.get(SCORE_BONUS_KEY);
        if (intScoreBonus != null) {
            this.scoreBonus = (Integer) intScoreBonus;
        }
        Object intType = map.get(TYPE_KEY);
        if (intType != null) {
            this.type = (Integer) intType;
        }
        this.uid = (String) map.get(UID_KEY);
        Object booleanUnlocked = map.get(UNLOCKED_KEY);
        if (booleanUnlocked != null) {
            this.unlocked = (Boolean) booleanUnlocked;
        }
    }

    @Override
    public ContentValues contentValues() {
        ContentValues contentValues = super.contentValues();
        contentValues.put(COL_CONDITION_NAME, SQLObjectArchiver.archiveObject(this.condition));
        contentValues.put(COL_SCORE_BONUS_NAME, this.scoreBonus);
        contentValues.put(COL_TYPE_NAME, this.type);
        contentValues.put(COL_UID_NAME, this.uid);
        contentValues.put(COL_UNLOCKED_NAME, this.unlocked ? 1 : 0);
        contentValues.put(COL_TRAINING_ID_NAME, this.trainingID);
        return contentValues;
    }

    public ArchivableObject getCondition() {
        return condition;
    }

    public void setCondition(ArchivableObject condition) {
        this.condition = condition;
    }

    public int getScoreBonus() {
        return scoreBonus;
    }

    public void setScoreBonus(int scoreBonus) {
        this.scoreBonus = scoreBonus;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean getUnlocked() {
        return unlocked;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public long getTrainingID() {
        return trainingID;
    }

    public void setTrainingID(long trainingID) {
        this.trainingID = trainingID;
    }

    /**
     * Resolves the Training through the SQLObject to-one lookup, keyed by the relationship name
     * and the stored id.
     */
    public Training getTraining() {
        return (Training) getToOneRelationshipValue(TRAINING_RELATIONSHIP, trainingID);
    }

    /**
     * Sets the foreign key before the cached relationship value, so that contentValues writes -1
     * after a null training.
     */
    public void setTraining(Training training) {
        if (training == null) {
            this.trainingID = -1;
        }
        else {
            this.trainingID = training.getId();
        }
        setToOneRelationshipValue(TRAINING_RELATIONSHIP, training);
    }

}
