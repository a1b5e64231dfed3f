/*
 * Single-method listener that receives a PagingResult through onResult.
 */
package app.map.style;

public interface ResultListener {
    void onResult(PagingResult style);
}
