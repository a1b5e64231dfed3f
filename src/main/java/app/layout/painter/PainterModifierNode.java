/*
 * Sizes and draws a painter as a modifier node, acting both in layout and in drawing. During
 * measurement it narrows the incoming constraints toward the painter's intrinsic size, scaled by
 * the content scale, and places the child at the origin. The intrinsic-size queries follow the
 * same path and return the larger of the scaled and the child's values. In drawing, the painter is
 * scaled to the draw size and offset by the alignment, and the child's content is drawn after it.
 * The setters only replace fields, so the stored values take effect on the next measure or draw.
 */
package app.layout.painter;

import layout.ContentScale;
import layout.IntrinsicMeasurable;
import layout.IntrinsicMeasureScope;
import layout.LayoutBuilder;
import layout.MeasureResult;
import layout.MeasureScope;
import layout.Measurable;
import layout.PackedOffset;
import layout.PackedScaling;
import layout.Placeable;

import node.DrawModifier;
import node.LayoutModifier;
import node.ModifierNodeUtils;

import lang.Sentinel;

import unit.Constraints;
import unit.ConstraintsFactory;
import unit.IntOffsetUtils;

import geometry.SizeUtils;
import geometry.Sizes;

import graphics.ColorFilter;

import drawing.DrawScope;

import math.MathUtils;

import paint.Painter;

public final class PainterModifierNode extends modifier.Modifier.Node implements DrawModifier, LayoutModifier {
    private Painter painter;
    private modifier.Alignment alignment;
    private ContentScale contentScale;
    private float alpha;
    private ColorFilter colorFilter;

    public PainterModifierNode(final Painter painter, final modifier.Alignment alignment, final ContentScale contentScale, final float alpha, final ColorFilter colorFilter) {
        this.painter = painter;
        this.alignment = alignment;
        this.contentScale = contentScale;
        this.alpha = alpha;
        this.colorFilter = colorFilter;
    }

    public final Painter getPainter() {
        return this.painter;
    }

    public final void setAlignment(final modifier.Alignment value) {
        this.alignment = value;
    }

    public final void setColorFilter(final ColorFilter value) {
        this.colorFilter = value;
    }

    public final void setContentScale(final ContentScale value) {
        this.contentScale = value;
    }

    public final void setAlpha(final float value) {
        this.alpha = value;
    }

    public final void setPainter(final Painter value) {
        this.painter = value;
    }

    // Scales the painter's intrinsic size into the given size using the content scale.
    private final long scaleConstraints(final long constraints) {
        // The parameter is a size, not packed constraints. An unspecified size yields zero, and an
        // unspecified painter size returns the input unchanged.
        if (SizeUtils.isUnspecifiedSize(constraints)) {
            return SizeUtils.Companion.getZero();
        }
        final long intrinsicSize = this.painter.getIntrinsicSize();
        if (intrinsicSize == SizeUtils.Companion.getUnspecified()) {
            return constraints;
        } else {
            float w = SizeUtils.getWidth(intrinsicSize);
            // An infinite or NaN intrinsic dimension is replaced by the target's dimension, so the
            // scale factor is always computed from finite numbers on that axis.
            float dstWidth = Float.isInfinite(w) || Float.isNaN(w) ? SizeUtils.getWidth(constraints) : w;
            final float h = SizeUtils.getHeight(intrinsicSize);
            final float dstHeight = Float.isInfinite(h) || Float.isNaN(h) ? SizeUtils.getHeight(constraints) : h;
            final long srcSize = Sizes.of(dstWidth, dstHeight);
            final long scale = this.contentScale.computeScaleFactor(srcSize, constraints);
            final float scaleX = PackedOffset.getX(scale);
            // Example: an intrinsic 100x50 into 200x200, with a content scale that returns a
            // factor of 2 on both axes, gives 200x100. If either factor is infinite or NaN, the
            // unscaled target size is returned instead.
            if (!Float.isInfinite(scaleX) && !Float.isNaN(scaleX)) {
                final float scaleY = PackedOffset.getY(scale);
                if (!Float.isInfinite(scaleY) && !Float.isNaN(scaleY)) {
                    return PackedScaling.scaleSizeByFactor(scale, srcSize);
                }
            }
            return constraints;
        }
    }

    private final long modifyConstraints(final long constraints) {
        final boolean hasFixedWidth = Constraints.hasFixedWidth(constraints);
        final boolean hasFixedHeight = Constraints.hasFixedHeight(constraints);
        // When both dimensions are already fixed there is nothing to adjust, so the painter's size
        // is not consulted.
        if (hasFixedWidth && hasFixedHeight) return constraints;
        final boolean hasBoundedWidth = Constraints.hasBoundedWidth(constraints);
        final boolean hasBoundedHeight = Constraints.hasBoundedHeight(constraints);
        final boolean hasBoundedDimens = hasBoundedWidth && hasBoundedHeight;
        final long paintIntrinsicSize = this.painter.getIntrinsicSize();
        if (paintIntrinsicSize == SizeUtils.Companion.getUnspecified()) {
            return hasBoundedDimens ? Constraints.copy$default(constraints, Constraints.getMinWidth(constraints), 0, Constraints.getMinHeight(constraints), 0, 10, (Object) null) : constraints;
        } else {
            float w;
            float h;
            // When both axes are bounded and at least one is fixed, the minimum width and height
            // are used as the starting size. Otherwise each axis starts from the painter's
            // intrinsic dimension clamped to the constraints, or from the maximum when that
            // dimension is infinite or NaN.
            if (hasBoundedDimens && (hasFixedWidth || hasFixedHeight)) {
                w = (float) Constraints.getMinWidth(constraints);
                h = (float) Constraints.getMinHeight(constraints);
            } else {
                final float pvw = SizeUtils.getWidth(paintIntrinsicSize);
                final float pvh = SizeUtils.getHeight(paintIntrinsicSize);
                if (!Float.isInfinite(pvw) && !Float.isNaN(pvw)) {
                    w = ConstraintUtils.constrainWidth(constraints, pvw);
                } else {
                    w = (float) Constraints.getMaxWidth(constraints);
                }
                if (!Float.isInfinite(pvh) && !Float.isNaN(pvh)) {
                    h = ConstraintUtils.constrainHeight(constraints, pvh);
                } else {
                    h = (float) Constraints.getMaxHeight(constraints);
                }
            }
            // Example: constraints 0..300 on both axes with an intrinsic size of 100x50 start from
            // 100x50. With a scale factor of 1 this gives minimum width 100 and minimum height 50,
            // while the maximums stay at 300.
            final long scaledSize = this.scaleConstraints(Sizes.of(w, h));
            float scaledWidth = SizeUtils.getWidth(scaledSize);
            float scaledHeight = SizeUtils.getHeight(scaledSize);
            // The rounded scaled size is clamped back into the original constraints, so the result
            // never falls outside what the parent allowed.
            return Constraints.copy$default(constraints, ConstraintsFactory.constrainWidth(constraints, MathUtils.roundToInt(scaledWidth)), 0, ConstraintsFactory.constrainHeight(constraints, MathUtils.roundToInt(scaledHeight)), 0, 10, (Object) null);
        }
    }

    @Override
    public MeasureResult measure(final MeasureScope $this$measure, final Measurable measurable, final long constraints) {
        // The node takes the child's measured size as its own and places the child at offset zero,
        // so any alignment happens only in draw.
        final Placeable placeable = measurable.measure(this.modifyConstraints(constraints));
        return LayoutBuilder.layout$default($this$measure, placeable.getWidth(), placeable.getHeight(), null,
                placementScope -> PainterModifierNode.placeAtOrigin(placeable, (Placeable.PlacementScope) placementScope), 4, (Object) null);
    }

    @Override
    public boolean shouldAutoInvalidate() {
        return false;
    }

    @Override
    public int minIntrinsicWidth(final IntrinsicMeasureScope $this$minIntrinsicWidth, final IntrinsicMeasurable measurable, final int height) {
        if (this.painter.getIntrinsicSize() != SizeUtils.Companion.getUnspecified()) {
            // The constraints are built from the given height alone, and the child is then asked
            // about the minimum height those constraints produce.
            long modConstraints = this.modifyConstraints(ConstraintsFactory.create$default(0, 0, 0, height, 7, (Object) null));
            int intrinsicWidth = measurable.minIntrinsicWidth(Constraints.getMinHeight(modConstraints));
            float scaledWidth = SizeUtils.getWidth(this.scaleConstraints(Sizes.of((float) intrinsicWidth, (float) height)));
            return Math.max(MathUtils.roundToInt(scaledWidth), intrinsicWidth);
        } else {
            return measurable.minIntrinsicWidth(height);
        }
    }

    @Override
    public int minIntrinsicHeight(final IntrinsicMeasureScope $this$minIntrinsicHeight, final IntrinsicMeasurable measurable, final int width) {
        if (this.painter.getIntrinsicSize() != SizeUtils.Companion.getUnspecified()) {
            long modConstraints = this.modifyConstraints(ConstraintsFactory.create$default(0, width, 0, 0, 13, (Object) null));
            int intrinsicHeight = measurable.minIntrinsicHeight(Constraints.getMinWidth(modConstraints));
            float scaledHeight = SizeUtils.getHeight(this.scaleConstraints(Sizes.of((float) width, (float) intrinsicHeight)));
            return Math.max(MathUtils.roundToInt(scaledHeight), intrinsicHeight);
        } else {
            return measurable.minIntrinsicHeight(width);
        }
    }

    @Override
    public int maxIntrinsicWidth(final IntrinsicMeasureScope $this$maxIntrinsicWidth, final IntrinsicMeasurable measurable, final int height) {
        if (this.painter.getIntrinsicSize() != SizeUtils.Companion.getUnspecified()) {
            long modConstraints = this.modifyConstraints(ConstraintsFactory.create$default(0, 0, 0, height, 7, (Object) null));
            int intrinsicWidth = measurable.maxIntrinsicWidth(Constraints.getMinHeight(modConstraints));
            float scaledWidth = SizeUtils.getWidth(this.scaleConstraints(Sizes.of((float) intrinsicWidth, (float) height)));
            return Math.max(MathUtils.roundToInt(scaledWidth), intrinsicWidth);
        } else {
            return measurable.maxIntrinsicWidth(height);
        }
    }

    @Override
    public int maxIntrinsicHeight(final IntrinsicMeasureScope $this$maxIntrinsicHeight, final IntrinsicMeasurable measurable, final int width) {
        if (this.painter.getIntrinsicSize() != SizeUtils.Companion.getUnspecified()) {
            long modConstraints = this.modifyConstraints(ConstraintsFactory.create$default(0, width, 0, 0, 13, (Object) null));
            int intrinsicHeight = measurable.maxIntrinsicHeight(Constraints.getMinWidth(modConstraints));
            float scaledHeight = SizeUtils.getHeight(this.scaleConstraints(Sizes.of((float) width, (float) intrinsicHeight)));
            return Math.max(MathUtils.roundToInt(scaledHeight), intrinsicHeight);
        } else {
            return measurable.maxIntrinsicHeight(width);
        }
    }

    @Override
    public void draw(final DrawScope $this$draw) {
        // The same scaling used in layout is applied to the actual draw size. The alignment then
        // positions that scaled size inside the full draw size, using the layout direction.
        long scaledSize = this.scaleConstraints($this$draw.getSize());
        long srcSize = ConstraintUtils.toSize(scaledSize);
        long dstSize = ConstraintUtils.toSize($this$draw.getSize());
        long offset = this.alignment.align(srcSize, dstSize, $this$draw.getLayoutDirection());
        int offX = IntOffsetUtils.getX(offset);
        int offY = IntOffsetUtils.getY(offset);

        // Draw the painter at its aligned position, then restore the transform for the content.
        $this$draw.getDrawContext().getTransform().translate((float) offX, (float) offY);
        this.painter.drawPainter($this$draw, scaledSize, this.alpha, this.colorFilter);
        $this$draw.getDrawContext().getTransform().translate(-(float) offX, -(float) offY);

        // Drawing the content after the painter puts the child above the painted image.
        $this$draw.drawContent();

    }

    @Override
    public void onLayoutInvalidated() {
        ModifierNodeUtils.invalidateLayout(this);
    }

    /**
     * Serves as the placement lambda for measure; returning the sentinel fills the lambda's
     * required return value.
     */
    private static final Sentinel placeAtOrigin(final Placeable $placeable, final Placeable.PlacementScope $this$layout) {
        Placeable.PlacementScope.placeRelative($this$layout, $placeable, 0, 0, 0.0f, 4, (Object) null);
        return Sentinel.UNIT;
    }
}
