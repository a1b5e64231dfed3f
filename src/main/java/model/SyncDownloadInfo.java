package model;

/**
 * A sync download announced by a push notice or read from the backend.
 */
public class SyncDownloadInfo {
    public String id;
    public String type;
    public String url;
}
