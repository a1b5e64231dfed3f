/*
 * Computes the float value of an animation at a given elapsed fraction from an ordered list of
 * float keyframes. calculateValue takes one of three routes: a cached two-keyframe path,
 * extrapolation along an end interval when the fraction is at or outside 0 or 1, or a scan for the
 * keyframe interval that holds the fraction. Each route blends two float values, either linearly
 * or through the evaluator set by setEvaluator, which must return a Number. getValue returns the
 * same result boxed, for callers that use the base type.
 */
package app.animation;

import android.animation.TimeInterpolator;

import java.util.ArrayList;

class FloatKeyframeSet extends KeyframeSet {

    /**
     * Cached end values for the two-keyframe path. They are filled on the first call with count 2,
     * guarded by firstTime, and are not refreshed if the keyframe values change afterwards.
     */
    private float firstValue;
    private float lastValue;
    private float deltaValue;
    private boolean firstTime = true;

    public FloatKeyframeSet(Keyframe.FloatKeyframe... keyframes) {
        super(keyframes);
    }

    /**
     * The keyframes are expected in ascending fraction order, because the scan below stops at the
     * first keyframe past the input.
     */
    public float calculateValue(float fraction) {
        final ArrayList kf = keyframes;
        // With exactly two keyframes, the set-wide interpolator (taken from the last keyframe at
        // construction) reshapes the whole fraction; values 10 and 40 at fraction 0.5 give 10 +
        // 0.5 * 30 = 25.
        if (count == 2) {
            if (firstTime) {
                firstTime = false;
                firstValue = ((Keyframe.FloatKeyframe)keyframes.get(0)).getFloatValue();
                lastValue = ((Keyframe.FloatKeyframe)keyframes.get(1)).getFloatValue();
                deltaValue = lastValue - firstValue;
            }
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            if (evaluator == null) {
                return firstValue + fraction * deltaValue ;
            } else {
                return ((Number) evaluator.evaluate(fraction, firstValue, lastValue)).floatValue();
            }
        }
        // At or below 0 the value is extrapolated along the first interval, and the next
        // keyframe's interpolator acts on the raw fraction before rescaling. With keyframes (0,
        // 10) and (0.5, 20), fraction -0.25 gives interval fraction -0.5 and value 10 + -0.5 * 10
        // = 5.
        if (fraction <= 0f) {
            final Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) kf.get(0);
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) kf.get(1);
            final float prevValue = prevKeyframe.getFloatValue();
            final float nextValue = nextKeyframe.getFloatValue();
            final float prevFraction = prevKeyframe.getFraction();
            final float nextFraction = nextKeyframe.getFraction();
            final TimeInterpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            final float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (evaluator == null) {
                return prevValue + (intervalFraction * (nextValue - prevValue));
            } else {
                return ((Number)evaluator.evaluate(intervalFraction, prevValue, nextValue)).
                        floatValue();
            }
        } else if (fraction >= 1f) {
            // At or above 1 the interval between the final two keyframes is extended the same way,
            // so an overshoot keeps that interval's slope.
            final Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) kf.get(count - 2);
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) kf.get(count - 1);
            final float prevValue = prevKeyframe.getFloatValue();
            final float nextValue = nextKeyframe.getFloatValue();
            final float prevFraction = prevKeyframe.getFraction();
            final float nextFraction = nextKeyframe.getFraction();
            final TimeInterpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            final float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (evaluator == null) {
                return prevValue + (intervalFraction * (nextValue - prevValue));
            } else {
                return ((Number)evaluator.evaluate(intervalFraction, prevValue, nextValue)).
                        floatValue();
            }
        }
        // prevKeyframe trails the loop index, so each pass tests the interval from prev up to but
        // excluding next.
        Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe)keyframes.get(0);
        // Finds the first keyframe whose fraction exceeds the input. The input is rescaled into
        // the interval, and that keyframe's interpolator is applied to the interval fraction.
        for (int i = 1; i < count; ++i) {
            Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe)keyframes.get(i);
            if (fraction < nextKeyframe.getFraction()) {
                // Unlike the end cases, the input is rescaled before the interpolator runs. With
                // keyframes at 0, 0.5 and 1 holding 10, 20 and 40, fraction 0.75 stops at i = 2,
                // gives (0.75 - 0.5) / 0.5 = 0.5 and returns 20 + 0.5 * 20 = 30.
                float intervalFraction = (fraction - prevKeyframe.getFraction()) /
                        (nextKeyframe.getFraction() - prevKeyframe.getFraction());
                final TimeInterpolator interpolator = nextKeyframe.getInterpolator();
                if (interpolator != null) {
                    intervalFraction = interpolator.getInterpolation(intervalFraction);
                }
                final float prevValue = prevKeyframe.getFloatValue();
                final float nextValue = nextKeyframe.getFloatValue();
                if (evaluator == null) {
                    return prevValue + (intervalFraction * (nextValue - prevValue));
                } else {
                    return ((Number)evaluator.evaluate(intervalFraction, prevValue, nextValue)).
                            floatValue();
                }
            }
            prevKeyframe = nextKeyframe;
        }
        // shouldn't happen
        return ((Number)((Keyframe) keyframes.get(count - 1)).getValue()).floatValue();
    }

    @Override
    public FloatKeyframeSet clone() {
        // Copies every keyframe, interpolator included, into a new set. The evaluator is not
        // carried over and the two-keyframe cache starts empty, so the copy uses the linear
        // formula until setEvaluator is called.
        final ArrayList keyframes = this.keyframes;
        int numKeyframes = keyframes.size();
        Keyframe.FloatKeyframe[] newKeyframes = new Keyframe.FloatKeyframe[numKeyframes];
        for (int i = 0; i < numKeyframes; ++i) {
            newKeyframes[i] = (Keyframe.FloatKeyframe) ((Keyframe) keyframes.get(i)).copy();
        }
        return new FloatKeyframeSet(newKeyframes);
    }

    @Override
    public Object getValue(float fraction) {
        return calculateValue(fraction);
    }
}
