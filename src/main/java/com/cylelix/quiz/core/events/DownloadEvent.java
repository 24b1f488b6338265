/*
 * Carries the result of one file download, either success or failure, with its download id and
 * remote URI. It is built only through its two factory methods, and only the success factory sets
 * a local file URI.
 */
package com.cylelix.quiz.core.events;

public class DownloadEvent {

    public enum DownloadEventType
    {
        FileDownloaded,
        FileDownloadDidFail
    }

    private DownloadEventType eventType;
    private String fileURI;
    /**
     * Null in failure events, since only fileDownloadedEvent sets it.
     */
    private String localFileURI;
    private long downloadID;

    private DownloadEvent(long downloadID, DownloadEventType eventType, String fileURI) {
        this.eventType = eventType;
        this.fileURI = fileURI;
        this.downloadID = downloadID;
    }

    public static DownloadEvent fileDownloadedEvent(long downloadID, String fileURI, String localURI) {
        DownloadEvent event =  new DownloadEvent(downloadID, DownloadEventType.FileDownloaded, fileURI);
        event.localFileURI = localURI;
        return event;
    }

    public static DownloadEvent fileDownloadDidFailEvent(long downloadID, String fileURI) {
        return new DownloadEvent(downloadID, DownloadEventType.FileDownloadDidFail, fileURI);
    }

    public DownloadEventType getEventType() {
        return eventType;
    }

    public String getFileURI() {
        return fileURI;
    }

    public String getLocalFileURI()
    {
        return localFileURI;
    }

    public long getDownloadID() {
        return downloadID;
    }
}
