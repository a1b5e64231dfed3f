/*
 * Callbacks driven by a paging snapshot: dispatch an event, load in a given direction, invalidate,
 * or retry.
 */
package app.map.style;

public interface PagingCallback {
    void dispatchEvent(PagingSnapshot state);

    void handleLoad(LoadDirection loadDirection, PagingSnapshot state);

    void invalidate();

    void retry(PagingSnapshot state);
}
