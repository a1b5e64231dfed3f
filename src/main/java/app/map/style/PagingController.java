/*
 * A PagingCallback that also exposes its state and a load method taking a continuation.
 */
package app.map.style;

public interface PagingController extends PagingCallback {
    y7.K_2 getState();

    Object load(d7.d_2 continuation);
}
