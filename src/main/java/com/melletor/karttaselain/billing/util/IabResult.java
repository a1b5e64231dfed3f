package com.melletor.karttaselain.billing.util;

/**
 * Result of a billing operation: the response code and its message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
}
