/*
 * Answers the system's download-complete broadcast by looking up the finished download by its id
 * and posting a DownloadEvent on the default EventBus. The event reports success, with the remote
 * URI and the local file name, only when the download's status is successful; any other status is
 * posted as a failure carrying the remote URI.
 */
package com.cylelix.quiz.core.data.dataUpdate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.cylelix.quiz.core.events.DownloadEvent;

import de.greenrobot.event.EventBus;

/**
 * Tells the update's download step that the system finished a download, as a DownloadEvent.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra yields id 0; if the query then finds no row, moveToFirst
        // is false and nothing is posted.
        long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadID));
        try {
            if (cursor.moveToFirst()) {
                // The remote URI is read before the status check so that both the success and the
                // failure events can name the download.
                String fileURI = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    String localFileURI = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    EventBus.getDefault().post(DownloadEvent.fileDownloadedEvent(downloadID, fileURI, localFileURI));
                } else {
                    EventBus.getDefault().post(DownloadEvent.fileDownloadDidFailEvent(downloadID, fileURI));
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a column read throws.
            cursor.close();
        }
    }
}
