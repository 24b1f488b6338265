/*
 * Maps one row of the "Session" table to a Java object and back. Fields can come from a Cursor or
 * ContentValues (database form), from a Map keyed by attribute names, or from an external Map
 * merged in by updateWithMap. In database form, the two flags are integers 1 or 0 and the three
 * ArchivableObject fields are strings made by SQLObjectArchiver. The Map paths take booleans,
 * doubles and archivable objects as they are, without conversion. contentValues() writes every
 * column back in database form, which both database constructors read. The static block registers
 * a row builder for the table in the registry shared through SQLObject.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public abstract class AbstractSession extends SQLObject {

    /**
     * Keys read only by updateWithMap; each one equals its column name except UID_KEY.
     */
    public static final String ACTIVITY_ID_KEY = "activityId";
    public static final String BADGES_KEY = "badges";
    public static final String CAN_BE_UPLOADED_KEY = "canBeUploaded";
    public static final String CREATED_KEY = "created";
    public static final String DUEL_DATA_KEY = "duelData";
    public static final String DUEL_MESSAGE_KEY = "duelMessage";
    public static final String HOST_SESSION_ID_KEY = "hostSessionId";
    public static final String LEARNER_ID_KEY = "learnerId";
    public static final String LEVEL_KEY = "level";
    public static final String OPPONENT_ID_KEY = "opponentId";
    public static final String POINTS_KEY = "points";
    public static final String PROGRESS_KEY = "progress";
    public static final String QUESTIONS_KEY = "questions";
    public static final String SCORE_KEY = "score";
    public static final String TIME_KEY = "time";
    public static final String TRAINING_ID_KEY = "trainingId";
    public static final String TYPE_KEY = "type";
    /**
     * The external map carries the session uid under "id", while the column and the attribute both
     * use "uid".
     */
    public static final String UID_KEY = "id";
    public static final String UPLOADING_KEY = "uploading";

    // region Columns

    public static final String COL_ACTIVITY_ID_NAME = "activityId";
    public static final String COL_BADGES_NAME = "badges";
    public static final String COL_CAN_BE_UPLOADED_NAME = "canBeUploaded";
    public static final String COL_CREATED_NAME = "created";
    public static final String COL_DUEL_DATA_NAME = "duelData";
    public static final String COL_DUEL_MESSAGE_NAME = "duelMessage";
    public static final String COL_HOST_SESSION_ID_NAME = "hostSessionId";
    public static final String COL_LEARNER_ID_NAME = "learnerId";
    public static final String COL_LEVEL_NAME = "level";
    public static final String COL_OPPONENT_ID_NAME = "opponentId";
    public static final String COL_POINTS_NAME = "points";
    public static final String COL_PROGRESS_NAME = "progress";
    public static final String COL_QUESTIONS_NAME = "questions";
    public static final String COL_SCORE_NAME = "score";
    public static final String COL_TIME_NAME = "time";
    public static final String COL_TRAINING_ID_NAME = "trainingId";
    public static final String COL_TYPE_NAME = "type";
    public static final String COL_UID_NAME = "uid";
    public static final String COL_UPLOADING_NAME = "uploading";

    // endregion

    // region Attributes

    public static final String ACTIVITY_ID_ATTRIBUTE = "activityId";
    public static final String BADGES_ATTRIBUTE = "badges";
    public static final String CAN_BE_UPLOADED_ATTRIBUTE = "canBeUploaded";
    public static final String CREATED_ATTRIBUTE = "created";
    public static final String DUEL_DATA_ATTRIBUTE = "duelData";
    public static final String DUEL_MESSAGE_ATTRIBUTE = "duelMessage";
    public static final String HOST_SESSION_ID_ATTRIBUTE = "hostSessionId";
    public static final String LEARNER_ID_ATTRIBUTE = "learnerId";
    public static final String LEVEL_ATTRIBUTE = "level";
    public static final String OPPONENT_ID_ATTRIBUTE = "opponentId";
    public static final String POINTS_ATTRIBUTE = "points";
    public static final String PROGRESS_ATTRIBUTE = "progress";
    public static final String QUESTIONS_ATTRIBUTE = "questions";
    public static final String SCORE_ATTRIBUTE = "score";
    public static final String TIME_ATTRIBUTE = "time";
    public static final String TRAINING_ID_ATTRIBUTE = "trainingId";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String UID_ATTRIBUTE = "uid";
    public static final String UPLOADING_ATTRIBUTE = "uploading";

    // endregion

    public static String getTableName() {
        return "Session";
    }

    private String activityId;
    /**
     * badges, duelData and questions are stored as strings in the database and pass through
     * SQLObjectArchiver in both directions; the Map paths assign the objects directly.
     */
    private ArchivableObject badges;
    /**
     * canBeUploaded and uploading are written as 1 or 0 and read back as true only for exactly 1.
     */
    private boolean canBeUploaded;
    private int created;
    private ArchivableObject duelData;
    private String duelMessage;
    private String hostSessionId;
    private String learnerId;
    private int level;
    private String opponentId;
    private int points;
    /**
     * progress and time are doubles, read with getDouble or getAsDouble and expected as Double in
     * maps.
     */
    private double progress;
    private ArchivableObject questions;
    private int score;
    private double time;
    private String trainingId;
    private String type;
    private String uid;
    private boolean uploading;

    public AbstractSession () {
        super();
    }

    /**
     * Reads the cursor's current row; every column below must be in the projection, since
     * getColumnIndex gives -1 for a missing name.
     */
    public AbstractSession(Cursor cursor) {
        super(cursor);
        this.activityId = cursor.getString(cursor.getColumnIndex(COL_ACTIVITY_ID_NAME));
        // The stored string is turned back into an object by the archiver, mirroring archiveObject
        // in contentValues().
        this.badges = SQLObjectArchiver.unarchiveObject(cursor.getString(cursor.getColumnIndex(COL_BADGES_NAME)));
        // Only a stored 1 gives true, so 0 and, for example, 2 both read as false.
        this.canBeUploaded = cursor.getInt(cursor.getColumnIndex(COL_CAN_BE_UPLOADED_NAME)) == 1;
        this.created = cursor.getInt(cursor.getColumnIndex(COL_CREATED_NAME));
        this.duelData = SQLObjectArchiver.unarchiveObject(cursor.getString(cursor.getColumnIndex(COL_DUEL_DATA_NAME)));
        this.duelMessage = cursor.getString(cursor.getColumnIndex(COL_DUEL_MESSAGE_NAME));
        this.hostSessionId = cursor.getString(cursor.getColumnIndex(COL_HOST_SESSION_ID_NAME));
        this.learnerId = cursor.getString(cursor.getColumnIndex(COL_LEARNER_ID_NAME));
        this.level = cursor.getInt(cursor.getColumnIndex(COL_LEVEL_NAME));
        this.opponentId = cursor.getString(cursor.getColumnIndex(COL_OPPONENT_ID_NAME));
        this.points = cursor.getInt(cursor.getColumnIndex(COL_POINTS_NAME));
        this.progress = cursor.getDouble(cursor.getColumnIndex(COL_PROGRESS_NAME));
        this.questions = SQLObjectArchiver.unarchiveObject(cursor.getString(cursor.getColumnIndex(COL_QUESTIONS_NAME)));
        this.score = cursor.getInt(cursor.getColumnIndex(COL_SCORE_NAME));
        this.time = cursor.getDouble(cursor.getColumnIndex(COL_TIME_NAME));
        this.trainingId = cursor.getString(cursor.getColumnIndex(COL_TRAINING_ID_NAME));
        this.type = cursor.getString(cursor.getColumnIndex(COL_TYPE_NAME));
        this.uid = cursor.getString(cursor.getColumnIndex(COL_UID_NAME));
        this.uploading = cursor.getInt(cursor.getColumnIndex(COL_UPLOADING_NAME)) == 1;
    }

    /**
     * Uses the same conversions as the Cursor constructor. Absent numeric or flag keys leave 0 or
     * false, absent plain strings become null, and each archived field gets whatever getAsString
     * returns, which is null for a missing key.
     */
    public AbstractSession(ContentValues values) {
        super(values);
        this.activityId = values.getAsString(COL_ACTIVITY_ID_NAME);
        this.badges = SQLObjectArchiver.unarchiveObject(values.getAsString(COL_BADGES_NAME));
        Integer canBeUploadedBoolean = values.getAsInteger(COL_CAN_BE_UPLOADED_NAME);
        if(canBeUploadedBoolean != null) {
            // A stored 1 sets the flag; any other integer clears it, and a missing key leaves the
            // default false.
            this.canBeUploaded = (canBeUploadedBoolean == 1);
        }
        Integer createdInteger = values.getAsInteger(COL_CREATED_NAME);
        if(createdInteger != null) {
            this.created = createdInteger;
        }
        this.duelData = SQLObjectArchiver.unarchiveObject(values.getAsString(COL_DUEL_DATA_NAME));
        this.duelMessage = values.getAsString(COL_DUEL_MESSAGE_NAME);
        this.hostSessionId = values.getAsString(COL_HOST_SESSION_ID_NAME);
        this.learnerId = values.getAsString(COL_LEARNER_ID_NAME);
        Integer levelInteger = values.getAsInteger(COL_LEVEL_NAME);
        if(levelInteger != null) {
            this.level = levelInteger;
        }
        this.opponentId = values.getAsString(COL_OPPONENT_ID_NAME);
        Integer pointsInteger = values.getAsInteger(COL_POINTS_NAME);
        if(pointsInteger != null) {
            this.points = pointsInteger;
        }
        Double progressDouble = values.getAsDouble(COL_PROGRESS_NAME);
        if(progressDouble != null) {
            this.progress = progressDouble;
        }
        this.questions = SQLObjectArchiver.unarchiveObject(values.getAsString(COL_QUESTIONS_NAME));
        Integer scoreInteger = values.getAsInteger(COL_SCORE_NAME);
        if(scoreInteger != null) {
            this.score = scoreInteger;
        }
        Double timeDouble = values.getAsDouble(COL_TIME_NAME);
        if(timeDouble != null) {
            this.time = timeDouble;
        }
        this.trainingId = values.getAsString(COL_TRAINING_ID_NAME);
        this.type = values.getAsString(COL_TYPE_NAME);
        this.uid = values.getAsString(COL_UID_NAME);
        Integer uploadingBoolean = values.getAsInteger(COL_UPLOADING_NAME);
        if(uploadingBoolean != null) {
            this.uploading = (uploadingBoolean == 1);
        }
    }

    /**
     * Expects values in object form: Boolean for the flags, Integer for created, level, points and
     * score, Double for progress and time, and ArchivableObject for the archived fields. For
     * example, progress given as Double 1.0 works, but Integer 1 throws ClassCastException.
     */
    public AbstractSession(Map<String, Object> map) {
        super(map);
        this.activityId = (String)map.get(ACTIVITY_ID_ATTRIBUTE);
        this.badges = (ArchivableObject)map.get(BADGES_ATTRIBUTE);
        Object canBeUploadedBoolean = map.get(CAN_BE_UPLOADED_ATTRIBUTE);
        if(canBeUploadedBoolean != null) {
            // A Boolean is required here; the integer form used in the database would fail this
            // cast.
            this.canBeUploaded = (Boolean)canBeUploadedBoolean;
        }
        Object createdInteger = map.get(CREATED_ATTRIBUTE);
        if(createdInteger != null) {
            this.created = (Integer)createdInteger;
        }
        this.duelData = (ArchivableObject)map.get(DUEL_DATA_ATTRIBUTE);
        this.duelMessage = (String)map.get(DUEL_MESSAGE_ATTRIBUTE);
        this.hostSessionId = (String)map.get(HOST_SESSION_ID_ATTRIBUTE);
        this.learnerId = (String)map.get(LEARNER_ID_ATTRIBUTE);
        Object levelInteger = map.get(LEVEL_ATTRIBUTE);
        if(levelInteger != null) {
            this.level = (Integer)levelInteger;
        }
        this.opponentId = (String)map.get(OPPONENT_ID_ATTRIBUTE);
        Object pointsInteger = map.get(POINTS_ATTRIBUTE);
        if(pointsInteger != null) {
            this.points = (Integer)pointsInteger;
        }
        Object progressDouble = map.get(PROGRESS_ATTRIBUTE);
        if(progressDouble != null) {
            this.progress = (Double)progressDouble;
        }
        this.questions = (ArchivableObject)map.get(QUESTIONS_ATTRIBUTE);
        Object scoreInteger = map.get(SCORE_ATTRIBUTE);
        if(scoreInteger != null) {
            this.score = (Integer)scoreInteger;
        }
        Object timeDouble = map.get(TIME_ATTRIBUTE);
        if(timeDouble != null) {
            this.time = (Double)timeDouble;
        }
        this.trainingId = (String)map.get(TRAINING_ID_ATTRIBUTE);
        this.type = (String)map.get(TYPE_ATTRIBUTE);
        this.uid = (String)map.get(UID_ATTRIBUTE);
        Object uploadingBoolean = map.get(UPLOADING_ATTRIBUTE);
        if(uploadingBoolean != null) {
            this.uploading = (Boolean)uploadingBoolean;
        }
    }

    /**
     * Merges an external map. Strings and archivable fields are always overwritten, becoming null
     * when their key is missing, while numbers and flags keep their current values when their key
     * is absent. For example, {"id":"abc","score":7} sets uid to "abc" and score to 7, sets
     * activityId, badges, type and the other string and archivable fields to null, and leaves
     * level, points and progress unchanged.
     */
    @Override
    public void updateWithMap(Map<String, Object> map) {
        this.activityId = (String)map.get(ACTIVITY_ID_KEY);
        this.badges = (ArchivableObject)map.get(BADGES_KEY);
        Object canBeUploadedBoolean = map.get(CAN_BE_UPLOADED_KEY);
        if(canBeUploadedBoolean != null) {
            this.canBeUploaded = (Boolean)canBeUploadedBoolean;
        }
        Object createdInteger = map.get(CREATED_KEY);
        if(createdInteger != null) {
            this.created = (Integer)createdInteger;
        }
        this.duelData = (ArchivableObject)map.get(DUEL_DATA_KEY);
        this.duelMessage = (String)map.get(DUEL_MESSAGE_KEY);
        this.hostSessionId = (String)map.get(HOST_SESSION_ID_KEY);
        this.learnerId = (String)map.get(LEARNER_ID_KEY);
        Object levelInteger = map.get(LEVEL_KEY);
        if(levelInteger != null) {
            this.level = (Integer)levelInteger;
        }
        this.opponentId = (String)map.get(OPPONENT_ID_KEY);
        Object pointsInteger = map.get(POINTS_KEY);
        if(pointsInteger != null) {
            this.points = (Integer)pointsInteger;
        }
        Object progressDouble = map.get(PROGRESS_KEY);
        if(progressDouble != null) {
            this.progress = (Double)progressDouble;
        }
        this.questions = (ArchivableObject)map.get(QUESTIONS_KEY);
        Object scoreInteger = map.get(SCORE_KEY);
        if(scoreInteger != null) {
            this.score = (Integer)scoreInteger;
        }
        Object timeDouble = map.get(TIME_KEY);
        if(timeDouble != null) {
            this.time = (Double)timeDouble;
        }
        this.trainingId = (String)map.get(TRAINING_ID_KEY);
        this.type = (String)map.get(TYPE_KEY);
        // The uid is taken from "id", not "uid".
        this.uid = (String)map.get(UID_KEY);
        Object uploadingBoolean = map.get(UPLOADING_KEY);
        if(uploadingBoolean != null) {
            this.uploading = (Boolean)uploadingBoolean;
        }
    }

    @Override
    public ContentValues contentValues() {
        // Builds on the parent's values and adds all 19 session columns, so a row written from
        // this object can be read back through the Cursor constructor.
        ContentValues values = super.contentValues();

        values.put(COL_ACTIVITY_ID_NAME, this.activityId);
        // Each ArchivableObject is stored as the string the archiver produces, the inverse of
        // unarchiveObject in the readers.
        values.put(COL_BADGES_NAME, SQLObjectArchiver.archiveObject(this.badges));
        // Encoding as 1 or 0 matches the "== 1" test in both database constructors.
        values.put(COL_CAN_BE_UPLOADED_NAME, this.canBeUploaded ? 1 : 0);
        values.put(COL_CREATED_NAME, this.created);
        values.put(COL_DUEL_DATA_NAME, SQLObjectArchiver.archiveObject(this.duelData));
        values.put(COL_DUEL_MESSAGE_NAME, this.duelMessage);
        values.put(COL_HOST_SESSION_ID_NAME, this.hostSessionId);
        values.put(COL_LEARNER_ID_NAME, this.learnerId);
        values.put(COL_LEVEL_NAME, this.level);
        values.put(COL_OPPONENT_ID_NAME, this.opponentId);
        values.put(COL_POINTS_NAME, this.points);
        values.put(COL_PROGRESS_NAME, this.progress);
        values.put(COL_QUESTIONS_NAME, SQLObjectArchiver.archiveObject(this.questions));
        values.put(COL_SCORE_NAME, this.score);
        values.put(COL_TIME_NAME, this.time);
        values.put(COL_TRAINING_ID_NAME, this.trainingId);
        values.put(COL_TYPE_NAME, this.type);
        values.put(COL_UID_NAME, this.uid);
        values.put(COL_UPLOADING_NAME, this.uploading ? 1 : 0);

        return values;
    }

    // region Accessors

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public ArchivableObject getBadges() {
        return badges;
    }

    public void setBadges(ArchivableObject badges) {
        this.badges = badges;
    }

    /**
     * getCanBeUploaded and isCanBeUploaded return the same field.
     */
    public boolean getCanBeUploaded() {
        return canBeUploaded;
    }

    public boolean isCanBeUploaded() {
        return canBeUploaded;
    }

    public void setCanBeUploaded(boolean canBeUploaded) {
        this.canBeUploaded = canBeUploaded;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public ArchivableObject getDuelData() {
        return duelData;
    }

    public void setDuelData(ArchivableObject duelData) {
        this.duelData = duelData;
    }

    public String getDuelMessage() {
        return duelMessage;
    }

    public void setDuelMessage(String duelMessage) {
        this.duelMessage = duelMessage;
    }

    public String getHostSessionId() {
        return hostSessionId;
    }

    public void setHostSessionId(String hostSessionId) {
        this.hostSessionId = hostSessionId;
    }

    public String getLearnerId() {
        return learnerId;
    }

    public void setLearnerId(String learnerId) {
        this.learnerId = learnerId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getOpponentId() {
        return opponentId;
    }

    public void setOpponentId(String opponentId) {
        this.opponentId = opponentId;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public ArchivableObject getQuestions() {
        return questions;
    }

    public void setQuestions(ArchivableObject questions) {
        this.questions = questions;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public String getTrainingId() {
        return trainingId;
    }

    public void setTrainingId(String trainingId) {
        this.trainingId = trainingId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * getUploading and isUploading return the same field.
     */
    public boolean getUploading() {
        return uploading;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    // endregion

    public static SQLObjectHelper<Session> helper() {
        // Calling this static method initializes the class, so the static block below has
        // registered the helper before the lookup; the cast is unchecked.
        return (SQLObjectHelper<Session>)classesHelpers.get(Session.class);
    }

    static {
        // Registers the row builder for table "Session", which creates each object through the
        // Cursor constructor; unlike the quiz configuration, no relationship class is registered.
        classesHelpers.put(Session.class, new SQLObjectHelper<Session>(getTableName()) {
            @Override
            public Session buildObject(Cursor cursor) {return new Session(cursor);}
        });
    }
}
