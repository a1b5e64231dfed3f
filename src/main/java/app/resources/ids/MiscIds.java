package app.resources.ids;

/**
 * The two values are two apart, 2131034118 and 2131034120, so they are not consecutive.
 */
public abstract class MiscIds
{
    public static final int miscIdFirst = 2131034118;

    public static final int miscIdSecond = 2131034120;

}
