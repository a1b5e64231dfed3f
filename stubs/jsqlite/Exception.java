// Stand-in for jsqlite (SpatiaLite's JNI binding, not served): the error of a failed call.
package jsqlite;

public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }
}
