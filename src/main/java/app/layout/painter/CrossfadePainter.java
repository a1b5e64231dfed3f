/*
 * Cross-fades from one painter to another across successive draws, timing the fade against the
 * system uptime clock. The first onDraw records the start time, and each later draw derives a
 * progress fraction from the elapsed time. It draws both layers with alphas derived from that
 * fraction, centred in the draw area and scaled by the content scale. While the fade runs, each
 * draw bumps an integer state. Once progress reaches 1, the old painter is dropped and only the
 * new one is drawn. Alpha and colour filter live in state objects set through applyAlpha and
 * applyColorFilter and read on every draw.
 */
package app.layout.painter;

import layout.ContentScale;
import layout.PackedScaling;

import state.FloatStates;
import state.IntStates;
import state.MutableFloatState;
import state.MutableIntState;
import state.MutableState;
import state.StateFactory;

import android.os.SystemClock;

import geometry.SizeUtils;
import geometry.Sizes;

import graphics.ColorFilter;

import drawing.DrawContext;

import paint.Painter;

import ranges.Clamps;

public final class CrossfadePainter extends Painter {
    /**
     * Not final because onDraw sets it to null once the fade completes; drawLayer and
     * intrinsicSize both tolerate the null.
     */
    private Painter fromPainter;
    private final Painter toPainter;
    private final ContentScale contentScale;
    private final int durationMillis;
    private final boolean reverse;
    private final boolean sizeFromLargest;
    private final MutableIntState animationFrame;
    /**
     * Starts at -1 as a "not started" marker, so the clock begins on the first draw rather than at
     * construction.
     */
    private long startTimeMillis;
    private boolean finished;
    private final MutableFloatState alphaState;
    private final MutableState colorFilterState;

    public CrossfadePainter(final Painter fromPainter, final Painter toPainter, final ContentScale contentScale, final int durationMillis, final boolean reverse, final boolean sizeFromLargest) {
        this.fromPainter = fromPainter;
        this.toPainter = toPainter;
        this.contentScale = contentScale;
        this.durationMillis = durationMillis;
        this.reverse = reverse;
        this.sizeFromLargest = sizeFromLargest;
        this.animationFrame = IntStates.mutableIntStateOf(0);
        this.startTimeMillis = -1L;
        this.alphaState = FloatStates.mutableFloatStateOf(1.0f);
        this.colorFilterState = StateFactory.mutableStateOf(null, null, 2, null);
    }

    private final int getFrame() {
        return this.animationFrame.getIntValue();
    }

    private final float getAlpha() {
        return this.alphaState.getFloatValue();
    }

    private final ColorFilter getColorFilter() {
        return (ColorFilter)this.colorFilterState.getValue();
    }

    private final void setAlpha(final float alpha) {
        this.alphaState.setFloatValue(alpha);
    }

    private final void setColorFilter(final ColorFilter colorFilter) {
        this.colorFilterState.setValue(colorFilter);
    }

    private final void setFrame(final int frame) {
        this.animationFrame.setIntValue(frame);
    }

    @Override
    protected boolean applyAlpha(final float a) {
        this.setAlpha(a);
        return true;
    }

    @Override
    protected boolean applyColorFilter(final ColorFilter colorFilter) {
        this.setColorFilter(colorFilter);
        return true;
    }

    @Override
    public long getIntrinsicSize() {
        return this.intrinsicSize();
    }

    @Override
    protected void onDraw(final DrawContext $this$onDraw) {
        // After completion only the new painter is drawn, at the full stored alpha, and no further
        // frame bumps are made.
        if (this.finished) {
            this.drawLayer($this$onDraw, this.toPainter, this.getAlpha());
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (this.startTimeMillis == -1L) {
            this.startTimeMillis = now;
        }

        // Fade the new painter in over the duration; bumping the frame state requests the next frame.
        float t = (float)(now - this.startTimeMillis) / (float)this.durationMillis;
        // Example: with durationMillis 300 and 150 ms elapsed, t is 0.5, so at a stored alpha of 1
        // the new layer draws at 0.5. The old layer draws at 0.5 when reverse is set, and at 1.0
        // otherwise.
        float toAlpha = Clamps.clamp(t, 0.0f, 1.0f) * this.getAlpha();
        float fromAlpha = this.reverse ? this.getAlpha() - toAlpha : this.getAlpha();
        // Computed before drawing, so the frame on which t first reaches 1 still draws both
        // layers, with the new one at full alpha.
        this.finished = t >= 1.0f;
        this.drawLayer($this$onDraw, this.fromPainter, fromAlpha);
        this.drawLayer($this$onDraw, this.toPainter, toAlpha);
        if (!this.finished) {
            this.setFrame(this.getFrame() + 1);
        } else {
            // Releasing the old painter here also changes intrinsicSize, which from then on sees a
            // zero size for it.
            this.fromPainter = null;
        }

    }

    /**
     * Skips null painters and layers with an alpha of zero or less, so a layer is never drawn
     * invisibly.
     */
    private final void drawLayer(final DrawContext $this$drawLayer, final Painter layerPainter, final float alpha) {
        if (layerPainter == null) return;

        if (alpha <= 0.0f) return;

        long size = $this$drawLayer.getSize();
        long srcSize = this.resolveSize(layerPainter.getIntrinsicSize(), size);
        // With no known draw size the layer is drawn at the resolved size without any centring
        // offset.
        if (size == SizeUtils.Companion.getUnspecified() || SizeUtils.isUnspecifiedSize(size)) {
            layerPainter.drawPainter($this$drawLayer, srcSize, alpha, this.getColorFilter());
        } else {
            // Center the scaled layer within the draw area.
            float dx = (SizeUtils.getWidth(size) - SizeUtils.getWidth(srcSize)) / (float)2;
            float dy = (SizeUtils.getHeight(size) - SizeUtils.getHeight(srcSize)) / (float)2;
            $this$drawLayer.getDrawContext().getTransform().inset(dx, dy, dx, dy);
            layerPainter.drawPainter($this$drawLayer, srcSize, alpha, this.getColorFilter());
            $this$drawLayer.getDrawContext().getTransform().inset(-dx, -dy, -dx, -dy);
        }
    }

    /**
     * Falls back to the destination size whenever either size is unspecified. Only when both are
     * known does it apply the content scale's factor to the source size.
     */
    private final long resolveSize(final long srcSize, final long dstSize) {
        if (srcSize == SizeUtils.Companion.getUnspecified() || SizeUtils.isUnspecifiedSize(srcSize)) {
            return dstSize;
        } else if (dstSize != SizeUtils.Companion.getUnspecified() && !SizeUtils.isUnspecifiedSize(dstSize)) {
            long scale = this.contentScale.computeScaleFactor(srcSize, dstSize);
            return PackedScaling.scaleSize(srcSize, scale);
        } else {
            return dstSize;
        }
    }

    /**
     * A null painter counts as size zero, not unspecified, so after the fade completes the result
     * is the larger of zero and the new painter's size on each axis.
     */
    private final long intrinsicSize() {
        long fromIntrinsic = this.fromPainter != null ? this.fromPainter.getIntrinsicSize() : SizeUtils.Companion.getZero();
        long toIntrinsic = this.toPainter != null ? this.toPainter.getIntrinsicSize() : SizeUtils.Companion.getZero();
        boolean hasFrom = fromIntrinsic != SizeUtils.Companion.getUnspecified();
        boolean hasTo = toIntrinsic != SizeUtils.Companion.getUnspecified();
        // Example: intrinsic sizes 100x40 and 60x80 give 100x80. If one is unspecified, the other
        // is returned only when sizeFromLargest is set; otherwise the result is unspecified.
        if (hasFrom && hasTo) {
            float w = Math.max(SizeUtils.getWidth(fromIntrinsic), SizeUtils.getWidth(toIntrinsic));
            float h = Math.max(SizeUtils.getHeight(fromIntrinsic), SizeUtils.getHeight(toIntrinsic));
            return Sizes.of(w, h);
        } else if (this.sizeFromLargest) {
            if (hasFrom) {
                return fromIntrinsic;
            }

            if (hasTo) {
                return toIntrinsic;
            }

        }
        return SizeUtils.Companion.getUnspecified();
    }
}
