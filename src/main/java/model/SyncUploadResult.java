package model;

/**
 * The outcome of a sync upload; result is the name of a BackendResult constant.
 */
public class SyncUploadResult {
    public String uploadId;
    public String result;
}
