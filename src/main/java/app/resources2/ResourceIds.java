/*
 * Holds a single fixed resource id constant named tagId.
 */
package app.resources2;

public abstract class ResourceIds {
    public static final int tagId = 2131362065;
}
