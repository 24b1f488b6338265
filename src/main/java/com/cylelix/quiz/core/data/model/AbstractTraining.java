/*
 * Maps a row of the "Training" table to fields and back, and registers how Training objects are
 * built and which class the "update" link points to. Fields come from one of three sources: a
 * cursor row, an entity dictionary keyed by the *_ATTRIBUTE names, or server data keyed by the
 * *_KEY names through updateWithMap. contentValues writes them back for SQLObjectHelper. The
 * static block must run before helper() or getUpdate are used, because both read the shared
 * registries it fills.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.cylelix.quiz.core.utils.ArchivableList;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class AbstractTraining extends SQLObject {
    /**
     * Joined to the class's simple name, this forms the registry key "Training.update" that
     * SQLObject uses to find the target class of the link.
     */
    public static final String UPDATE_RELATIONSHIP = "update";
    /**
     * Keys read from server data by updateWithMap; they differ from the attribute and column names
     * below.
     */
    public static final String UID_KEY = "id";
    public static final String DEFAULT_LANGUAGE_CODE_KEY = "default_language";
    public static final String AVAILABLE_LANGUAGES_CODES_KEY = "languages";

    /**
     * Keys of the entity dictionary read by the Map constructor.
     */
    public static final String UID_ATTRIBUTE = "uid";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String ACCESSIBLE_ATTRIBUTE = "accessible";
    public static final String CURRENT_LANGUAGE_CODE_ATTRIBUTE = "currentLanguageCode";
    public static final String DEFAULT_LANGUAGE_CODE_ATTRIBUTE = "defaultLanguageCode";
    public static final String AVAILABLE_LANGUAGES_CODES_ATTRIBUTE = "availableLanguagesCodes";

    public static final String COL_UID_NAME = "uid";
    public static final String COL_VERSION_NAME = "version";
    public static final String COL_ACCESSIBLE_NAME = "accessible";
    public static final String COL_CURRENT_LANGUAGE_CODE_NAME = "currentLanguageCode";
    public static final String COL_DEFAULT_LANGUAGE_CODE_NAME = "defaultLanguageCode";
    public static final String COL_AVAILABLE_LANGUAGES_CODES_NAME = "availableLanguagesCodes";
    /**
     * Foreign key to TrainingUpdate. setUpdate(null) stores -1 here.
     */
    public static final String COL_UPDATE_ID_NAME = "TrainingUpdate_update_ID";

    public static String getTableName() {
        return "Training";
    }

    private String uid;
    private int version;
    private boolean accessible;
    private String currentLanguageCode;
    private String defaultLanguageCode;
    /**
     * Kept as an ArchivableObject so the whole list fits in one text column as JSON through
     * SQLObjectArchiver.
     */
    private ArchivableObject availableLanguagesCodes;
    /**
     * -1 means no linked update, and it is written to the foreign-key column as is.
     */
    private long updateID = -1;

    static {
        // SQLObject looks this up with getClass().getSimpleName() + "." + relationship, so this
        // entry only matches objects whose runtime class is Training.
        relationshipsClasses.put(Training.class.getSimpleName() + "." + AbstractTraining.UPDATE_RELATIONSHIP, TrainingUpdate.class);
        // Training objects are built from cursor rows of the "Training" table through this helper.
        classesHelpers.put(Training.class, new SQLObjectHelper<Training>(AbstractTraining.getTableName()) {
            @Override
            public Training buildObject(Cursor c) {
                return new Training(c);
            }
        });
    }

    public static SQLObjectHelper<Training> helper() {
        // Calling this static method initialises the class, so the static block has already stored
        // the helper by the time the cast runs.
        return (SQLObjectHelper<Training>) classesHelpers.get(Training.class);
    }

    public AbstractTraining() {
        super();
    }

    public AbstractTraining(Cursor c) {
        super(c);
        this.uid = c.getString(c.getColumnIndex(COL_UID_NAME));
        this.version = c.getInt(c.getColumnIndex(COL_VERSION_NAME));
        // Booleans are stored as 1 or 0, and any other stored value reads as false.
        this.accessible = c.getInt(c.getColumnIndex(COL_ACCESSIBLE_NAME)) == 1;
        this.currentLanguageCode = c.getString(c.getColumnIndex(COL_CURRENT_LANGUAGE_CODE_NAME));
        this.defaultLanguageCode = c.getString(c.getColumnIndex(COL_DEFAULT_LANGUAGE_CODE_NAME));
        // An empty or unreadable archive gives null rather than an exception.
        this.availableLanguagesCodes = SQLObjectArchiver.unarchiveObject(c.getString(c.getColumnIndex(COL_AVAILABLE_LANGUAGES_CODES_NAME)));
        // A row with no link holds -1 here, the same value a new object starts with.
        this.updateID = c.getLong(c.getColumnIndex(COL_UPDATE_ID_NAME));
    }

    public AbstractTraining(Map<String, Object> entityDictionary) {
        super(entityDictionary);
        this.uid = (String) entityDictionary.get(UID_ATTRIBUTE);
        // Version and accessible keep 0 and false when their keys are absent.
        Object intVersion = entityDictionary.get(VERSION_ATTRIBUTE);
        if (intVersion != null) {
            this.version = (Integer) intVersion;
        }
        Object booleanAccessible = entityDictionary.get(ACCESSIBLE_ATTRIBUTE);
        if (booleanAccessible != null) {
            this.accessible = (Boolean) booleanAccessible;
        }
        this.currentLanguageCode = (String) entityDictionary.get(CURRENT_LANGUAGE_CODE_ATTRIBUTE);
        this.defaultLanguageCode = (String) entityDictionary.get(DEFAULT_LANGUAGE_CODE_ATTRIBUTE);
        // The value must already be an ArchivableObject, not a raw list; updateID is not read from
        // the dictionary and stays -1.
        this.availableLanguagesCodes = (ArchivableObject) entityDictionary.get(AVAILABLE_LANGUAGES_CODES_ATTRIBUTE);
    }

    /**
     * Server keys: the uid, the default language and the list of languages.
     */
    @Override
    public void updateWithMap(Map<String, Object> map) {
        // Only keys present with a non-null value overwrite a field; version, accessibility and
        // the current language are never touched here.
        if (map.get(UID_KEY) != null) {
            // String.valueOf also accepts a numeric id, e.g. 42 becomes "42".
            this.uid = String.valueOf(map.get(UID_KEY));
        }
        if (map.get(DEFAULT_LANGUAGE_CODE_KEY) != null) {
            this.defaultLanguageCode = (String) map.get(DEFAULT_LANGUAGE_CODE_KEY);
        }
        if (map.get(AVAILABLE_LANGUAGES_CODES_KEY) != null) {
            // The raw list is wrapped in an ArchivableList so that contentValues can archive it.
            this.availableLanguagesCodes = new ArchivableList<>((List<?>) map.get(AVAILABLE_LANGUAGES_CODES_KEY));
        }
    }

    @Override
    public ContentValues contentValues() {
        ContentValues contentValues = super.contentValues();
        contentValues.put(COL_UID_NAME, this.uid);
        contentValues.put(COL_VERSION_NAME, this.version);
        contentValues.put(COL_ACCESSIBLE_NAME, this.accessible ? 1 : 0);
        contentValues.put(COL_CURRENT_LANGUAGE_CODE_NAME, this.currentLanguageCode);
        contentValues.put(COL_DEFAULT_LANGUAGE_CODE_NAME, this.defaultLanguageCode);
        // Written as JSON text together with the class name; a null list stores null.
        contentValues.put(COL_AVAILABLE_LANGUAGES_CODES_NAME, SQLObjectArchiver.archiveObject(this.availableLanguagesCodes));
        // Always written, so a link cleared with setUpdate(null) is saved as -1.
        contentValues.put(COL_UPDATE_ID_NAME, this.updateID);
        return contentValues;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public String getCurrentLanguageCode() {
        return currentLanguageCode;
    }

    public void setCurrentLanguageCode(String currentLanguageCode) {
        this.currentLanguageCode = currentLanguageCode;
    }

    public String getDefaultLanguageCode() {
        return defaultLanguageCode;
    }

    public void setDefaultLanguageCode(String defaultLanguageCode) {
        this.defaultLanguageCode = defaultLanguageCode;
    }

    public ArchivableObject getAvailableLanguagesCodes() {
        return availableLanguagesCodes;
    }

    public void setAvailableLanguagesCodes(ArchivableObject availableLanguagesCodes) {
        this.availableLanguagesCodes = availableLanguagesCodes;
    }

    public TrainingUpdate getUpdate() {
        // Returns the cached update while its id still equals updateID; otherwise it loads the
        // update by id, or gives null when updateID is not positive.
        return (TrainingUpdate) getToOneRelationshipValue(UPDATE_RELATIONSHIP, updateID);
    }

    /**
     * A null update clears the link by storing -1 as the id.
     */
    public void setUpdate(TrainingUpdate update) {
        if (update == null) {
            this.updateID = -1;
        }
        else {
            // An update that has not been saved yet has id -1, so the link only persists if the
            // update was saved first.
            this.updateID = update.getId();
        }
        // Caching the object lets getUpdate return it without a query while the ids match.
        setToOneRelationshipValue(UPDATE_RELATIONSHIP, update);
    }
}
