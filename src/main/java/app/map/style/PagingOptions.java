/*
 * Holds only the nested policy that chooses whether an initial refresh is launched or skipped.
 */
package app.map.style;

public abstract class PagingOptions {
    public enum InitialRefreshPolicy {
        LAUNCH_INITIAL_REFRESH,
        SKIP_INITIAL_REFRESH
    }
}
