/*
 * Holds two int resource identifiers as constants assigned in a static initializer.
 */
package modifier;

public abstract class ResIds {
    public static final int themeId1;
    public static final int themeId2;

    static {
        themeId1 = 2132017448;
        themeId2 = 2132017485;
    }
}
