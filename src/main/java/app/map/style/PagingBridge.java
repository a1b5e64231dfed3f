/*
 * Static entry point that passes a stream and a dispatcher to PagingStreams.a and returns its
 * result.
 */
package app.map.style;

public abstract class PagingBridge {
    public static final PagingStream wrap(PagingStream stream, l7.p_2 dispatcher) {
        return PagingStreams.a(stream, dispatcher);
    }
}
