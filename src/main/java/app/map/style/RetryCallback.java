/*
 * Pair of hooks, one called when a refresh starts and one when it ends.
 */
package app.map.style;

public interface RetryCallback {
    void onRefreshEnd();

    void onRefreshStart();
}
