/*
 * Builds one default color once, at class load, and returns that shared instance.
 */
package color;

public abstract class MapColors {
    private static final d8.h_2 defaultColor = d8.h_2.d.b("000000ffff");

    public static final d8.h_2 getDefaultColor() {
        return defaultColor;
    }
}
