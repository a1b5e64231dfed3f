package app.map2;

/**
 * Interface for callbacks that handle action results.
 */
public interface ActionCallback {
    /**
     * Accept and reject are separate calls, and implementers must provide both.
     */
    void onAccept();
    void onReject();
}
