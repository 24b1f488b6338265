/*
 * Robolectric shadow of DownloadManager that records enqueued requests in a static map from id to
 * URI, status and local path, and answers query and remove from that map. A test reads pendingURLs
 * to see what the app asked for, then calls completeDownloads to fetch each pending URI and
 * broadcast its completion. This lets the app's own receiver and query code run as they would on a
 * device. Robolectric calls reset between tests to empty the map.
 */
package com.cylelix.quiz.core;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's download service, which belongs to the device: it keeps the app's requests and,
 * when a test lets the downloads run, fetches each file and broadcasts its completion as the
 * system does.
 */
@Implements(DownloadManager.class)
public class DownloadServiceShadow {

    /**
     * Insertion order is kept, so queries and pendingURLs list downloads in the order they were
     * enqueued. Each value is {URI string, status, local path or null}.
     */
    private static final Map<Long, Object[]> downloads = new LinkedHashMap<>();
    /**
     * reset does not clear this, so ids keep growing across tests and an id from an earlier test
     * never names a new download.
     */
    private static long lastId;

    @Resetter
    public static synchronized void reset() {
        downloads.clear();
    }

    @Implementation
    protected synchronized long enqueue(DownloadManager.Request request) {
        // The request keeps its URI in a private field, read here by reflection.
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        downloads.put(++lastId, new Object[]{uri.toString(), DownloadManager.STATUS_PENDING, null});
        return lastId;
    }

    @Implementation
    protected synchronized int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            removed += downloads.remove(id) != null ? 1 : 0;
        }
        return removed;
    }

    @Implementation
    protected synchronized Cursor query(DownloadManager.Query query) {
        // A null id array matches every download, and a null status filter matches every status.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME});
        for (Map.Entry<Long, Object[]> download : downloads.entrySet()) {
            boolean idMatches = ids == null;
            for (int i = 0; ids != null && i < ids.length; i++) {
                idMatches |= ids[i] == download.getKey();
            }
            int status = (Integer) download.getValue()[1];
            // DownloadManager statuses are bit flags. For example, a filter of SUCCESSFUL|FAILED
            // (8|16 = 24) matches a successful row because 24 & 8 is 8.
            if (idMatches && (statusFlags == null || (statusFlags & status) != 0)) {
                cursor.addRow(new Object[]{download.getKey(), download.getValue()[0], status, download.getValue()[2]});
            }
        }
        return cursor;
    }

    /** The URLs the app asked for and that are still pending. */
    public static synchronized List<String> pendingURLs() {
        List<String> urls = new ArrayList<>();
        for (Object[] download : downloads.values()) {
            if ((Integer) download[1] == DownloadManager.STATUS_PENDING) {
                urls.add((String) download[0]);
            }
        }
        return urls;
    }

    /** Fetches every pending file into the service's folder and tells the app, as the system does. */
    public static void completeDownloads(Context context) throws Exception {
        List<Long> completed = new ArrayList<>();
        synchronized (DownloadServiceShadow.class) {
            for (Map.Entry<Long, Object[]> download : downloads.entrySet()) {
                Object[] value = download.getValue();
                // Only pending downloads are fetched, so a second call neither refetches nor
                // rebroadcasts finished ones.
                if ((Integer) value[1] != DownloadManager.STATUS_PENDING) {
                    continue;
                }
                File file = new File(context.getCacheDir(), "download-" + download.getKey());
                try (InputStream in = new URL((String) value[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    // read returns -1 at the end of the stream, which ends the copy.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    value[1] = DownloadManager.STATUS_SUCCESSFUL;
                    value[2] = file.getAbsolutePath();
                } catch (Exception e) {
                    // Any failure, such as an unreachable URI, marks the download failed and
                    // leaves its local path null. It is still broadcast below.
                    value[1] = DownloadManager.STATUS_FAILED;
                }
                completed.add(download.getKey());
            }
        }
        // Broadcasts go out after the synchronized block, so receiver code never runs while the
        // class lock is held. Setting the package limits delivery to the app itself.
        for (long id : completed) {
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(context.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }
}
