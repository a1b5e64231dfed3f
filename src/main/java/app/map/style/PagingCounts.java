/*
 * Read-only int counts: items, placeholders, prefetch count and size.
 */
package app.map.style;

public interface PagingCounts {
    int getCount();

    int getPlaceholderCount();

    int getPrefetchCount();

    int getSize();
}
