package state;

/**
 * The values of the local_change column of the sync tables. A NULL column means no local change.
 */
public enum SyncState {
    created, updated, deleted
}
