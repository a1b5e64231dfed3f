package geometry;

/**
 * A geometry that cannot be written as WKT.
 */
public class WktException extends RuntimeException {

    public WktException(Throwable cause) {
        super(cause);
    }
}
