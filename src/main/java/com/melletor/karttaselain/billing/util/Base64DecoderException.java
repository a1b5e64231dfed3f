/*
 * Checked exception with no message or cause, so callers must declare or catch it.
 */
package com.melletor.karttaselain.billing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() { super(); }
}
