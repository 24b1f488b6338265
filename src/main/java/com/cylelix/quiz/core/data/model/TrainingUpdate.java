/*
 * Keeps one pending update of a training as a row of the TrainingUpdate table. A row is built
 * either from a server entity dictionary through the map constructor, or from a database cursor,
 * and contentValues writes the same columns back. The three manifests are stored as archived
 * strings, and the status integer is read through TrainingUpdateStatus.
 * trainingUpdateToCompleteCondition selects the rows stuck at the last phase. Files are downloaded
 * into a folder named after the version; requiredAvailableSpace and cancelUpdate work on that
 * download through the sizes and the folder path.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.utils.FileUtils;

import java.io.File;
import java.util.Map;

/**
 * A training's data update in progress: its manifests, where it stands and what it downloaded.
 */
@SuppressWarnings("unused")
public class TrainingUpdate extends SQLObject {
    /**
     * Used both as the relationship name in get/setToOneRelationshipValue and, joined to the class
     * simple name, as the key "TrainingUpdate.training" in relationshipsClasses.
     */
    public static final String TRAINING_RELATIONSHIP = "training";

    /**
     * Keys of the entity dictionary read by the map constructor; they share their text with the
     * column names below but are looked up in a different place.
     */
    public static final String ASSETS_MANIFEST_ATTRIBUTE = "assetsManifest";
    public static final String CHANGELOG_ATTRIBUTE = "changelog";
    public static final String REQUIRED_PLATFORM_VERSION_ATTRIBUTE = "requiredPlatformVersion";
    public static final String ROOT_URL_ATTRIBUTE = "rootURL";
    public static final String STATUS_ATTRIBUTE = "status";
    public static final String TRAINING_MANIFEST_ATTRIBUTE = "trainingManifest";
    public static final String UPDATE_SIZE_ATTRIBUTE = "updateSize";
    public static final String USER_NOTIFIED_NOT_ENOUGH_SPACE_ATTRIBUTE = "userNotifiedNotEnoughSpace";
    public static final String VERSION_ATTRIBUTE = "version";

    /**
     * Each column name is used twice, in the cursor constructor and in contentValues, so renaming
     * one means changing both.
     */
    public static final String COL_ASSETS_MANIFEST_NAME = "assetsManifest";
    public static final String COL_CHANGELOG_NAME = "changelog";
    public static final String COL_DOWNLOADED_SIZE_NAME = "downloadedSize";
    public static final String COL_REQUIRED_PLATFORM_VERSION_NAME = "requiredPlatformVersion";
    public static final String COL_ROOT_URL_NAME = "rootURL";
    public static final String COL_STATUS_NAME = "status";
    public static final String COL_TRAINING_MANIFEST_NAME = "trainingManifest";
    public static final String COL_UPDATE_SIZE_NAME = "updateSize";
    public static final String COL_USER_NOTIFIED_NOT_ENOUGH_SPACE_NAME = "userNotifiedNotEnoughSpace";
    public static final String COL_VERSION_NAME = "version";
    /**
     * Foreign key holding the linked training's id, written from trainingID.
     */
    public static final String COL_TRAINING_ID_NAME = "Training_training_ID";

    /**
     * The update's version is appended to this prefix to name the download folder.
     */
    private static final String DOWNLOAD_FOLDER_PREFIX = "update-";

    public static String getTableName() {
        return "TrainingUpdate";
    }

    /**
     * Updates whose database step ended but whose completion step did not.
     */
    public static String trainingUpdateToCompleteCondition() {
        // With Completion valued 3, this gives the SQL condition "status = 3".
        return COL_STATUS_NAME + " = " + TrainingUpdateStatus.Completion.getValue();
    }

    /**
     * Archived into a string column by SQLObjectArchiver and unarchived when read back.
     */
    private ArchivableObject assetsManifest;
    private ArchivableObject changelog;
    private int downloadedSize;
    private int requiredPlatformVersion;
    private String rootURL;
    private int status;
    private ArchivableObject trainingManifest;
    private int updateSize;
    private boolean userNotifiedNotEnoughSpace;
    private int version;
    /**
     * -1 stands for no linked training, both in memory and in the stored column.
     */
    private long trainingID = -1;

    static {
        // Runs when the class is first loaded, which is also the case when helper() is first
        // called, so the helper it fetches is always registered by then.
        relationshipsClasses.put(TrainingUpdate.class.getSimpleName() + "." + TRAINING_RELATIONSHIP, Training.class);
        classesHelpers.put(TrainingUpdate.class, new SQLObjectHelper<TrainingUpdate>(getTableName()) {
            @Override
            public TrainingUpdate buildObject(Cursor c) {
                return new TrainingUpdate(c);
            }
        });
    }

    /**
     * The cast is needed because classesHelpers is keyed by class and holds helpers of every model
     * type.
     */
    public static SQLObjectHelper<TrainingUpdate> helper() {
        return (SQLObjectHelper<TrainingUpdate>) classesHelpers.get(TrainingUpdate.class);
    }

    public TrainingUpdate(Cursor c) {
        super(c);
        // Every column must be present in the cursor's query, since getColumnIndex gives -1 for a
        // missing one.
        this.assetsManifest = SQLObjectArchiver.unarchiveObject(c.getString(c.getColumnIndex(COL_ASSETS_MANIFEST_NAME)));
        this.changelog = SQLObjectArchiver.unarchiveObject(c.getString(c.getColumnIndex(COL_CHANGELOG_NAME)));
        this.downloadedSize = c.getInt(c.getColumnIndex(COL_DOWNLOADED_SIZE_NAME));
        this.requiredPlatformVersion = c.getInt(c.getColumnIndex(COL_REQUIRED_PLATFORM_VERSION_NAME));
        this.rootURL = c.getString(c.getColumnIndex(COL_ROOT_URL_NAME));
        this.status = c.getInt(c.getColumnIndex(COL_STATUS_NAME));
        this.trainingManifest = SQLObjectArchiver.unarchiveObject(c.getString(c.getColumnIndex(COL_TRAINING_MANIFEST_NAME)));
        this.updateSize = c.getInt(c.getColumnIndex(COL_UPDATE_SIZE_NAME));
        // Booleans are stored as 1 or 0, matching what contentValues writes.
        this.userNotifiedNotEnoughSpace = c.getInt(c.getColumnIndex(COL_USER_NOTIFIED_NOT_ENOUGH_SPACE_NAME)) == 1;
        this.version = c.getInt(c.getColumnIndex(COL_VERSION_NAME));
        this.trainingID = c.getLong(c.getColumnIndex(COL_TRAINING_ID_NAME));
    }

    /**
     * downloadedSize is not in the dictionary and starts at 0, and trainingID stays -1 until
     * setTraining is called.
     */
    public TrainingUpdate(Map<String, Object> entityDictionary) {
        super(entityDictionary);
        this.assetsManifest = (ArchivableObject) entityDictionary.get(ASSETS_MANIFEST_ATTRIBUTE);
        this.changelog = (ArchivableObject) entityDictionary.get(CHANGELOG_ATTRIBUTE);
        // Each integer and boolean key must be present, because unboxing a null value throws
        // NullPointerException.
        this.requiredPlatformVersion = (Integer) entityDictionary.get(REQUIRED_PLATFORM_VERSION_ATTRIBUTE);
        this.rootURL = (String) entityDictionary.get(ROOT_URL_ATTRIBUTE);
        this.status = (Integer) entityDictionary.get(STATUS_ATTRIBUTE);
        this.trainingManifest = (ArchivableObject) entityDictionary.get(TRAINING_MANIFEST_ATTRIBUTE);
        this.updateSize = (Integer) entityDictionary.get(UPDATE_SIZE_ATTRIBUTE);
        this.userNotifiedNotEnoughSpace = (Boolean) entityDictionary.get(USER_NOTIFIED_NOT_ENOUGH_SPACE_ATTRIBUTE);
        this.version = (Integer) entityDictionary.get(VERSION_ATTRIBUTE);
    }

    @Override
    public void updateWithMap(Map<String, Object> map) {
    }

    @Override
    public ContentValues contentValues() {
        ContentValues contentValues = super.contentValues();
        // Each archived field is the inverse of the unarchiveObject call in the cursor
        // constructor.
        contentValues.put(COL_ASSETS_MANIFEST_NAME, SQLObjectArchiver.archiveObject(this.assetsManifest));
        contentValues.put(COL_CHANGELOG_NAME, SQLObjectArchiver.archiveObject(this.changelog));
        contentValues.put(COL_DOWNLOADED_SIZE_NAME, this.downloadedSize);
        contentValues.put(COL_REQUIRED_PLATFORM_VERSION_NAME, this.requiredPlatformVersion);
        contentValues.put(COL_ROOT_URL_NAME, this.rootURL);
        contentValues.put(COL_STATUS_NAME, this.status);
        contentValues.put(COL_TRAINING_MANIFEST_NAME, SQLObjectArchiver.archiveObject(this.trainingManifest));
        contentValues.put(COL_UPDATE_SIZE_NAME, this.updateSize);
        // Stored as 1 or 0 so the cursor constructor can compare with 1.
        contentValues.put(COL_USER_NOTIFIED_NOT_ENOUGH_SPACE_NAME, this.userNotifiedNotEnoughSpace ? 1 : 0);
        contentValues.put(COL_VERSION_NAME, this.version);
        contentValues.put(COL_TRAINING_ID_NAME, this.trainingID);
        return contentValues;
    }

    /**
     * The folder, beside the data folder, where this update's files are downloaded.
     */
    public String downloadFolderPath() {
        // For version 7, with the data folder at /x/data, this gives /x/update-7.
        return new File(AssetsManager.sharedInstance().dataFolder().getParentFile(), DOWNLOAD_FOLDER_PREFIX + this.version).getPath();
    }

    /**
     * The bytes still to download.
     */
    public long requiredAvailableSpace() {
        // The int subtraction is done before widening: with updateSize 5000 and downloadedSize
        // 1200 it gives 3800, and if downloadedSize reached 5200 it gives 0 instead of -200.
        return Math.max(0, this.updateSize - this.downloadedSize);
    }

    /**
     * Removes the downloaded files.
     */
    public void cancelUpdate() {
        File folder = new File(downloadFolderPath());
        // Nothing is deleted when the folder was never created; the database row is left as it is.
        if (folder.exists()) {
            FileUtils.deleteFile(folder);
        }
    }

    public ArchivableObject getAssetsManifest() {
        return assetsManifest;
    }

    public ArchivableObject getChangelog() {
        return changelog;
    }

    public ArchivableObject getTrainingManifest() {
        return trainingManifest;
    }

    public String getRootURL() {
        return rootURL;
    }

    public int getVersion() {
        return version;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public TrainingUpdateStatus getUpdateStatus() {
        // Maps the stored integer back to the enum, so a status of 2 gives UpdatingDatabase.
        return TrainingUpdateStatus.trainingUpdateStatusFromInteger(status);
    }

    public void setUpdateStatus(TrainingUpdateStatus updateStatus) {
        this.status = updateStatus.getValue();
    }

    public boolean isUserNotifiedNotEnoughSpace() {
        return userNotifiedNotEnoughSpace;
    }

    public void setUserNotifiedNotEnoughSpace(boolean userNotifiedNotEnoughSpace) {
        this.userNotifiedNotEnoughSpace = userNotifiedNotEnoughSpace;
    }

    public Training getTraining() {
        return (Training) getToOneRelationshipValue(TRAINING_RELATIONSHIP, trainingID);
    }

    public void setTraining(Training training) {
        // Keeps the id column in step with the cached relationship; a null training stores -1.
        this.trainingID = training == null ? -1 : training.getId();
        setToOneRelationshipValue(TRAINING_RELATIONSHIP, training);
    }
}
