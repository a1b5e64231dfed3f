package model;

/**
 * The values of the sync_status column of the sync tables: a row being sent to the server, or
 * waiting for the server's copy. A NULL column means no pending server state.
 */
public enum RowSyncStatus {
    upload, download
}
