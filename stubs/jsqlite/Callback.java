// Stand-in for jsqlite (SpatiaLite's JNI binding, not served): what Database.exec hands each
// result row to, its values as strings.
package jsqlite;

public interface Callback {

    void columns(String[] coldata);

    void types(String[] types);

    /**
     * Returns true to stop the query.
     */
    boolean newrow(String[] rowdata);
}
