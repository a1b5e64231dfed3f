/*
 * Names the three load kinds that PagingCallback.handleLoad receives: refresh, prepend and append.
 */
package app.map.style;

public enum LoadDirection {
    REFRESH,
    PREPEND,
    APPEND
}
