package app.resources.ids;

/**
 * Both fields are compile-time constants, and attrIdSecond is exactly attrIdFirst plus one.
 */
public abstract class AttrIds
{
    public static final int attrIdFirst = 0x7f010032;

    public static final int attrIdSecond = 0x7f010033;

}
