/*
 * Checked exception that carries an IabResult. Every constructor funnels into the (IabResult,
 * Exception) one, which takes the exception message from the result's getMessage().
 */
package com.melletor.karttaselain.billing.util;

public class IabException extends Exception {
    /**
     * Holds the result given at construction; getResponse returns it unchanged.
     */
    IabResult response;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        response = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResponse() { return response; }
}
