package app.layout.painter;

/**
 * Equality and hashing supplied outside the values; equal values must return equal hash codes.
 */
public interface ObjectEquality {
    boolean equals(Object first, Object second);

    int hashCode(Object value);
}
