/*
 * Sets a RenderNode's render effect from the source, or clears it with null when the source is
 * null.
 */
package app.render.compat;

import android.graphics.RenderNode;

import app.graphics.RenderEffectSource;

public final class RenderNodeEffects {
    public static final RenderNodeEffects INSTANCE = new RenderNodeEffects();

    private RenderNodeEffects() {
    }

    public final void applyRenderEffect(RenderNode renderNode, RenderEffectSource renderEffectSource) {
        renderNode.setRenderEffect(renderEffectSource != null ? renderEffectSource.toRenderEffect() : null);
    }
}
