/*
 * Wraps a failed client response in an unchecked exception whose message carries its status code
 * and message text.
 */
package http.cache;

import http.client.Response;

public final class HttpException extends RuntimeException {
    private final Response response;

    public HttpException(Response response) {
        super("HTTP " + response.code() + ": " + response.message());
        this.response = response;
    }
}
