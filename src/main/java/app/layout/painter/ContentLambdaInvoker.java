/*
 * Holds the fifteen image-rendering arguments captured when this function object is built and
 * replays them on each call. invoke takes the composer and an integer from the caller and passes
 * all seventeen values to ImageContent.renderImage: first the fields in constructor order, then
 * those two. It returns renderImage's result unchanged. Every field is final, so every call
 * renders with the same captured settings.
 */
package app.layout.painter;

import function.ComposableFunction;
import function.StateProvider;
import function.TransitionProvider;

import graphics.ColorFilter;

import layout.ContentScale;

import modifier.Alignment;
import modifier.Modifier;

import state.Composer;

public final class ContentLambdaInvoker implements ComposableFunction {
    public final ImageKey key;
    public final String label;
    public final Modifier modifier;
    public final TransitionProvider onSuccess;
    public final TransitionProvider onFailure;
    public final Alignment alignment;
    public final ContentScale contentScale;
    public final float alpha;
    public final ColorFilter colorFilter;
    public final int sizeMode;
    public final boolean filterable;
    public final StateProvider onLoad;
    public final int widthPx;
    public final int heightPx;
    public final int flags;

    public ContentLambdaInvoker(final ImageKey key, final String label, final Modifier modifier, final TransitionProvider onSuccess, final TransitionProvider onFailure, final Alignment alignment, final ContentScale contentScale, final float alpha, final ColorFilter colorFilter, final int sizeMode, final boolean filterable, final StateProvider onLoad, final int widthPx, final int heightPx, final int flags) {
        this.key = key;
        this.label = label;
        this.modifier = modifier;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.alignment = alignment;
        this.contentScale = contentScale;
        this.alpha = alpha;
        this.colorFilter = colorFilter;
        this.sizeMode = sizeMode;
        this.filterable = filterable;
        this.onLoad = onLoad;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.flags = flags;
    }

    @Override
    public final Object invoke(final Object p1, final Object p2) {
        return ImageContent.renderImage(this.key, this.label, this.modifier, this.onSuccess, this.onFailure, this.alignment, this.contentScale, this.alpha, this.colorFilter, this.sizeMode, this.filterable, this.onLoad, this.widthPx, this.heightPx, this.flags, (Composer)p1, (Integer)p2);
    }
}
