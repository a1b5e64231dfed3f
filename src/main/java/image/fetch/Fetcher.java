/*
 * Defines the fetch step that turns request data into a result, and a factory that builds a
 * fetcher from data, options and a loader.
 */
package image.fetch;

import image.request.DataSpec;

import coroutines.Continuation;

import image.ImageLoader;

public interface Fetcher {
    Object fetch(Continuation continuation);

    public interface Factory {
        Fetcher create(Object data, DataSpec options, ImageLoader imageLoader);
    }
}
