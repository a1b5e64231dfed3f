package app.sync;

import android.text.TextUtils;

/**
 * A collection with its annotation counts, one row of the collection list. A null id stands for
 * the annotations that are in no collection. As a keyword token it holds only the name, and two
 * summaries are equal when their names are.
 */
public class CollectionSummary {
    public String id;
    public String name;
    public long visibleCount;
    public long placeCount;
    public long routeCount;

    public CollectionSummary(String name) {
        this.name = name;
    }

    public CollectionSummary(String id, String name, long visibleCount, long placeCount, long routeCount) {
        this.id = id;
        this.name = name;
        this.visibleCount = visibleCount;
        this.placeCount = placeCount;
        this.routeCount = routeCount;
    }

    /**
     * True when at least one of its annotations is shown on the map.
     */
    public boolean isVisible() {
        return visibleCount > 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CollectionSummary && TextUtils.equals(name, ((CollectionSummary) o).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    /**
     * The token view shows this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
