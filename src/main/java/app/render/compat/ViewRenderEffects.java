/*
 * Sets a View's render effect from the source, or clears it when the source is null.
 */
package app.render.compat;

import android.view.View;

import app.graphics.RenderEffectSource;

final class ViewRenderEffects {
    public static final ViewRenderEffects INSTANCE = new ViewRenderEffects();

    private ViewRenderEffects() {
    }

    public final void applyRenderEffect(View view, RenderEffectSource renderEffectSource) {
        view.setRenderEffect(renderEffectSource != null ? renderEffectSource.toRenderEffect() : null);
    }
}
