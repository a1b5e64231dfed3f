/*
 * Adds one method to its two parent interfaces: fetchPage takes a block and a continuation and
 * returns an Object.
 */
package app.map.style;

public interface PagingRequester extends v7.I_2, x7.u_2 {
    Object fetchPage(l7.a_2 block, d7.d_2 continuation);
}
