/*
 * Declares the values a painter-based image needs: its description, loader, visibility flag,
 * alignment, content scale, alpha and colour filter.
 */
package app.layout.painter;

import base.ParamsBase;

import graphics.ColorFilter;

import layout.ContentScale;

import modifier.Alignment;

public interface PainterParams extends ParamsBase {
    String getContentDescription();

    ImageLoader getLoader();

    boolean isVisible();

    Alignment getAlignment();

    ContentScale getContentScale();

    float getAlpha();

    ColorFilter getColorFilter();
}
