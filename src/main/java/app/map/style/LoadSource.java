/*
 * Tags where a load comes from: the initial load, a receiver, or anything else.
 */
package app.map.style;

public enum LoadSource {
    INITIAL,
    RECEIVER,
    OTHER
}
