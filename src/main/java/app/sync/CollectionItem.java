package app.sync;

/**
 * A row of the collections table: a named collection that annotations are linked to.
 */
public class CollectionItem {
    public String id;
    public String name;
}
