/*
 * Downloads the asset files an update's manifest lists through Android's DownloadManager, checks
 * each one's size and MD5 against the manifest, moves the valid ones into the update's download
 * folder, and reports success or failure of the step over EventBus. startProcess registers for
 * events and then, on a background thread, builds the list of files to fetch, takes up downloads
 * that finished since an earlier launch, records URLs still queued, enqueues the rest and checks
 * for completion. Each later DownloadEvent goes to onEventAsync, which drops the URL from the
 * outstanding set, verifies a finished file and checks completion again. The file list, the
 * outstanding URL set and the URL-to-file map are shared by these paths, which is why the methods
 * that touch them are synchronized.
 */
package com.cylelix.quiz.core.data.dataUpdate.steps;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.events.DownloadEvent;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.utils.ArchivableList;
import com.cylelix.quiz.core.utils.CollectionUtils;
import com.cylelix.quiz.core.utils.FileUtils;
import com.cylelix.quiz.core.utils.StringFileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateManagerDownloadStep extends UpdateManagerStep {
    /**
     * Manifest entries, each a map whose "file", "size" and "md5" values this class reads.
     */
    private List<Map<String, Object>> filesUpdateAssetsManifest;
    private String updateDataFolder;
    private String rootURL;
    private List<String> filesToDownload;
    /**
     * URLs of downloads still queued or running; the step can only finish once this is empty.
     */
    private Set<String> currentDownloads;
    /**
     * Reverse lookup from a download URL to the manifest path it was requested for, so a finished
     * download can be matched to its file.
     */
    private Map<String, String> mapFilesURIs;
    /**
     * Holds only the entries chosen by computeFilesToBeDownloadedList, so size and MD5 lookups for
     * any other path fall back to their defaults.
     */
    private Map<String, Map<String, Object>> mapFilesUpdateAssetsManifest;
    /**
     * Set once completion or failure has been posted, so the result is posted a single time even
     * though both the background run and the event handler check for it.
     */
    private boolean complete;

    public UpdateManagerDownloadStep(TrainingUpdate update, Context context) {
        super(update, context);
        this.filesUpdateAssetsManifest = (ArchivableList)update.getAssetsManifest();
        this.updateDataFolder = update.downloadFolderPath();
        this.rootURL = update.getRootURL();
        this.filesToDownload = new ArrayList<>();
        this.currentDownloads = new HashSet<>();
        this.mapFilesURIs = new HashMap<>();
        this.mapFilesUpdateAssetsManifest = new HashMap<>();
        this.complete = false;
    }

    @Override
    public void startProcess() {
        // Registered before any download is enqueued so that no DownloadEvent for this step's URLs
        // is missed.
        EventBus.getDefault().register(this);

        // Runs off the calling thread because it queries DownloadManager and hashes files.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The order matters: checkCompletedFiles needs the URL map built here, and the
                    // queued URLs must be read before startDownloads so they are not enqueued a
                    // second time.
                    prepareFilesDownload();
                    checkCompletedFiles();
                    UpdateManagerDownloadStep.this.currentDownloads = extractCurrentlyDownloadingFiles();
                    startDownloads();
                    // With nothing left to fetch the outstanding set is already empty, so this
                    // posts the result straight away.
                    checkDownloadsCompletion();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in the sequence ends the step as a failure.
                    EventBus.getDefault().post(UpdateManagerEvent.stepFailure(UpdateManagerDownloadStep.this));
                }

                return null;
            }

        }.execute();


    }

    private synchronized void prepareFilesDownload() {
        Map mapFiles = CollectionUtils.listToMapUsingKey("file", filesUpdateAssetsManifest);

        List<Map<String, Object>> filesToBeDownloaded = computeFilesToBeDownloadedList(mapFiles);

        for (Map<String,Object> fileDescription : filesToBeDownloaded) {
            String file = (String) fileDescription.get("file");
            // Stored before shouldDownloadFile runs, because that check reads the expected size
            // and MD5 from this map.
            this.mapFilesUpdateAssetsManifest.put(file, fileDescription);
            if (shouldDownloadFile(file)) {
                this.filesToDownload.add(file);
                // Mapped before checkCompletedFiles runs, so that a download an earlier launch
                // finished is recognised.
                this.mapFilesURIs.put(downloadURLForFile(file), file);
            }
        }
    }

    /**
     * Takes the full files map from the assets manifest and returns a list containing every @2x asset (if any), and every non @2x asset if it has no @2x version in the manifest.
     * @param mapFiles The manifest file descriptions, keyed by file name
     * @return A new list, containing map objects representing every asset file to be downloaded
     */
    private List<Map<String, Object>> computeFilesToBeDownloadedList(Map<String, Map<String, Object>> mapFiles) {
        List<Map<String, Object>> filesToBeDownloaded = new ArrayList<>();
        Set<String> addedFiles = new HashSet<>();
        for (String key : mapFiles.keySet()) {
            if (!addedFiles.contains(key)) {
                String file;
                Map<String, Object> fileDescription;
                Map<String, Object> retinaFileDescription;
                if (key.contains("@2x.")) {
                    /* This is a retina file */
                    file = key.replace("@2x", "");
                    fileDescription = mapFiles.get(file);
                    retinaFileDescription = mapFiles.get(key);
                    addedFiles.add(file);
                } else {
                    /* This is a non @2x file */
                    String retinaFile = StringFileUtils.fileWithoutExtension(key) + "@2x." + StringFileUtils.fileExtension(key);
                    fileDescription = mapFiles.get(key);
                    retinaFileDescription = mapFiles.get(retinaFile);
                    addedFiles.add(retinaFile);
                }
                if (retinaFileDescription != null) {
                    filesToBeDownloaded.add(retinaFileDescription);
                } else {
                    filesToBeDownloaded.add(fileDescription);
                }
            }
        }
        return filesToBeDownloaded;
    }

    private synchronized void checkCompletedFiles() {
        Log.d(getClass().getSimpleName(), "Checking for downloaded files since last launch");

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only successful downloads are returned; each is verified and only then removed.
        Cursor c = manager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL));
        // On an empty cursor isAfterLast is already true, so the loop body never runs.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String fileURI = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
            String localFileURI =  c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            Log.d(getClass().getSimpleName(), "Checking for downloaded file <" + fileURI + ">");
            checkDownloadedFile(fileURI, localFileURI);
            // Removing a download from DownloadManager also deletes its local file, so this has to
            // come after checkDownloadedFile has moved a valid file away.
            manager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Where the content host serves a manifest file: both the request and the mapping that
     * recognises its download use it.
     */
    private String downloadURLForFile(String file) {
        // Gives rootURL followed by "/assets/" and the manifest path on Android, where
        // File.separator is "/".
        return this.rootURL + File.separator + "assets" + File.separator + file;
    }

    /**
     * Returns true only if the file is not already in the update folder and the installed asset,
     * looked up under its plain name, is missing or differs from the manifest in size or MD5.
     */
    private boolean shouldDownloadFile(String relativeFilePath) {
        boolean shouldDownload = false;
        File downloadedFile = new File(this.updateDataFolder + File.separator + AssetsManager.sharedInstance().assetsFileNameFromFile(relativeFilePath));
        if (downloadedFile.exists()) {
            Log.d(getClass().getName(), "File already downloaded " + relativeFilePath);

        } else {
            String updatedRelativeFilePath = relativeFilePath;
            if (relativeFilePath.contains("@2x.")) {
                updatedRelativeFilePath = relativeFilePath.replace("@2x", "");
            }
            AssetsManager manager = AssetsManager.sharedInstance();
            if (!manager.fileExists(updatedRelativeFilePath)) {
                shouldDownload = true;
            } else {
                // The expected values come from the chosen manifest entry, which may be the retina
                // one, while the installed asset is read under the plain name.
                long fileSize = expectedSizeForFile(relativeFilePath);
                if (fileSize != manager.sizeForFile(updatedRelativeFilePath)) {
                    shouldDownload = true;
                } else {
                    String md5 = expectedMD5ForFile(relativeFilePath);
                    if (!md5.equals(manager.md5ForFile(updatedRelativeFilePath))) {
                        shouldDownload = true;
                    }
                }
            }
        }
        return shouldDownload;
    }
    private synchronized void startDownloads() {
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        for (String file : this.filesToDownload) {
            String url = downloadURLForFile(file);
            // URLs already queued, from an earlier launch or an earlier call, are not enqueued
            // again.
            if (this.currentDownloads.contains(url)) {
                Log.d(getClass().getSimpleName(), "Skipping <" + file + "> because already being downloaded");
            } else {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Added before enqueueing so a later restartProcess skips this URL.
                this.currentDownloads.add(url);
                // The download is kept out of the system downloads list and shows no notification.
                request.setVisibleInDownloadsUi(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                Log.d(getClass().getName(), "File added to download queue : " + file);
                manager.enqueue(request);
            }
        }
    }

    @Override
    public void cancelProcess() {
        resetDownloads();
        EventBus.getDefault().unregister(this);
    }

    private void resetDownloads() {
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // As a status bitmask this matches every state except successful, so every unfinished
        // download the query returns is cancelled, not just this step's URLs.
        Cursor c = manager.query(new DownloadManager.Query().setFilterByStatus(~DownloadManager.STATUS_SUCCESSFUL));
        c.moveToFirst();
        while (!c.isAfterLast()) {
            manager.remove(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            c.moveToNext();
        }
        c.close();
    }

    @Override
    public void restartProcess() {
        // Runs on the caller's thread; URLs still outstanding are skipped and only files not yet
        // verified are fetched again.
        startDownloads();
        checkDownloadsCompletion();
    }

    @Override
    public void executeCompletion(TrainingUpdate update) {

        // The saved status moves the update on to the assets stage.
        update.setUpdateStatus(TrainingUpdateStatus.UpdatingAssets);
        update.save();
        // Stops DownloadEvents from reaching this finished step.
        EventBus.getDefault().unregister(this);
    }

    private Set<String> extractCurrentlyDownloadingFiles() {
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Set<String> currentDownloads = new HashSet<>();
        // Every status except failed
        final int runningFilter = ~DownloadManager.STATUS_FAILED;
        Cursor c = manager.query(new DownloadManager.Query().setFilterByStatus(runningFilter));
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String fileURL = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
            // The stored value is the requested URL, in the same form downloadURLForFile builds,
            // so startDownloads can match it.
            currentDownloads.add(fileURL);
            c.moveToNext();
        }
        c.close();
        return currentDownloads;
    }

    private synchronized void checkDownloadsCompletion() {
        if (!complete) {
            // Waits until every outstanding download has reported back.
            if (this.currentDownloads.size() == 0) {
                // filesToDownload shrinks only when a file passes the size and MD5 checks and is
                // moved. A file left in it failed, and so does the step: the update is cancelled
                // and fetched again at the next start.
                if (this.filesToDownload.size() == 0) {
                    // All files downloaded, pass to next step
                    EventBus.getDefault().post(UpdateManagerEvent.stepCompletedEvent(this));
                    Log.d(getClass().getSimpleName(), "All files downloaded");
                } else {
                    Log.d(getClass().getSimpleName(), "All downloads complete, but some errors did occur");
                    EventBus.getDefault().post(UpdateManagerEvent.stepFailure(this));
                }
                complete = true;
            }
        }
    }

    /**
     * EventBus calls onEventAsync methods on a background thread; events for URLs this step is not
     * waiting on are ignored.
     */
    public synchronized void onEventAsync(DownloadEvent event) {
        if (this.currentDownloads.contains(event.getFileURI())) {
            this.currentDownloads.remove(event.getFileURI());
            // Any other event type only counts as finished, so its file stays in filesToDownload
            // and the step ends as a failure.
            if (event.getEventType() == DownloadEvent.DownloadEventType.FileDownloaded) {
                checkDownloadedFile(event.getFileURI(), event.getLocalFileURI());
            }
            if (event.getDownloadID() != 0) {
                DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Removed after the check, because removal deletes the downloaded file.
                manager.remove(event.getDownloadID());
            }
            checkDownloadsCompletion();
        }
    }

    private synchronized void checkDownloadedFile(String fileURI, String localFileURI) {
        File downloadedFile = new File(localFileURI);
        if (!downloadedFile.exists()) {
            Log.d(getClass().getName(), "File dumped. No file found at <" + localFileURI + ">");
        } else {
            // A URL with no mapping was not requested by this step, and its file is deleted.
            String relativeFilePath = this.mapFilesURIs.get(fileURI);
            if (relativeFilePath == null) {
                Log.d(getClass().getName(), "Downloaded file <" + fileURI + "> not requested, skipping it");
                downloadedFile.delete();
            } else {
                long expectedFileSize = expectedSizeForFile(relativeFilePath);
                // With no size in the manifest the expected size is 0.
                if (downloadedFile.length() != expectedFileSize) {
                    Log.d(getClass().getName(), "Incorrect file size " + downloadedFile.length() + " instead of " + expectedFileSize + " for " + relativeFilePath);
                    downloadedFile.delete();
                } else {
                    String expectedMD5 = expectedMD5ForFile(relativeFilePath);
                    String downloadedFileMD5 = FileUtils.md5FromFile(downloadedFile);
                    // The comparison ignores case, so upper- and lower-case hex digests match.
                    if (!expectedMD5.equalsIgnoreCase(downloadedFileMD5)) {
                        downloadedFile.delete();
                        Log.d(getClass().getName(), "Incorrect md5 for file " + relativeFilePath + ", " + downloadedFileMD5 + "instead of " + expectedMD5);
                    } else {
                        try {
                            // The retina version is stored under the plain asset's name, with
                            // "@2x" stripped.
                            String destinationFile = this.updateDataFolder + File.separator + AssetsManager.sharedInstance().assetsFileNameFromFile(relativeFilePath.replace("@2x", ""));
                            FileUtils.moveFile(downloadedFile.getPath(), destinationFile);

                            Log.d(getClass().getName(), "File <" + relativeFilePath +"> is valid, copied to <" + destinationFile + ">");
                            EventBus.getDefault().post(UpdateManagerEvent.fileDownloadedEvent(this, new File(destinationFile)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returning here leaves the file in filesToDownload, so the step ends
                            // as a failure once no downloads are outstanding.
                            return;
                        }
                        // A file leaves the list only after it has been verified and moved.
                        this.filesToDownload.remove(relativeFilePath);
                    }
                }
            }
        }

    }

    private long expectedSizeForFile(String filePath) {
        long expectedSize = 0;
        Map<String, Object> fileDescription = this.mapFilesUpdateAssetsManifest.get(filePath);
        if (fileDescription != null) {
            Object tmp = fileDescription.get("size");
            if (tmp != null) {
                // Parsing the text form accepts a number or a string: a size of 1024 gives "1024"
                // and then 1024L; non-numeric text throws NumberFormatException.
                expectedSize = Long.valueOf(tmp.toString());
            }
        }
        return expectedSize;
    }

    private String expectedMD5ForFile(String filePath) {
        String md5;
        Map<String, Object> fileDescription = this.mapFilesUpdateAssetsManifest.get(filePath);
        // Falls back to "" so callers can call equals on the result without a null check.
        if (fileDescription == null) {
            md5 = "";
        } else {
            md5 = (String)fileDescription.get("md5");
            if (md5 == null) {
                md5 = "";
            }
        }
        return md5;
    }

}
