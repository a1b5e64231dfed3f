package app.animation;

import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class holds a collection of Keyframe objects and calculates animated values
 * from those Keyframes. For performance reasons, animations with two values (that is, a
 * start and end value) are treated specially.
 */
class KeyframeSet {
    /**
     * The number of keyframes in this animation.
     */
    int count;

    /**
     * The first keyframe in the collection of keyframes for this animation.
     */
    Keyframe firstKeyframe;

    /**
     * The last keyframe in the collection of keyframes for this animation.
     */
    Keyframe lastKeyframe;

    /**
     * The Interpolator to be used if this object contains only two keyframes.
     * In the multi-keyframe case, the Interpolator is taken from each Keyframe.
     */
    Interpolator interpolator;

    /**
     * The type evaluator to be used when calculating the animated values of this object.
     */
    Evaluator evaluator;

    /**
     * The array of keyframes of this animation.
     */
    ArrayList keyframes;


    /**
     * Constructs an object with a given number of keyframes.
     *
     * @param keyframes The keyframes for the animation.
     */
    public KeyframeSet(Keyframe... keyframes) {

        // At least one keyframe is needed for get(0). getValue needs two, since it reads indices 1
        // and count - 2.
        this.count = keyframes.length;
        this.keyframes = new ArrayList();
        this.keyframes.addAll(Arrays.asList(keyframes));
        this.firstKeyframe = (Keyframe) this.keyframes.get(0);
        this.lastKeyframe = (Keyframe) this.keyframes.get(this.count - 1);
        // Read once, so an interpolator set on the last keyframe afterwards does not reach the
        // two-keyframe path.
        this.interpolator = lastKeyframe.getInterpolator();
    }
    public static KeyframeSet ofFloat(float... values) {
        // At least one value is required. A single value becomes the end, with a valueless start
        // at 0. Fractions are spread evenly, so 3 values sit at 0, 0.5 and 1.
        int numKeyframes = values.length;
        Keyframe.FloatKeyframe keyframes[] = new Keyframe.FloatKeyframe[Math.max(numKeyframes, 2)];
        if (numKeyframes == 1) {
            keyframes[0] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0f);
            keyframes[1] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(1f, values[0]);
        } else {
            keyframes[0] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0f, values[0]);
            for (int i = 1; i < numKeyframes; ++i) {
                keyframes[i] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(((float) i) / (numKeyframes - 1), values[i]);
            }
        }
        return new FloatKeyframeSet(keyframes);
    }

    /**
     * Sets the Evaluator to be used when interpolating between animation values.
     */
    public void setEvaluator(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Constructs a KeyframeSet object to store and modify keyframes with a given set of
     * object animation values, spread evenly over the animation.
     *
     * @param values The set of values to be animated between.
     */
    public static KeyframeSet ofObject(Object... values) {
        // Same layout as ofFloat. No evaluator is set here, so setEvaluator must be called before
        // getValue.
        int numKeyframes = values.length;
        Keyframe.ObjectKeyframe keyframes[] = new Keyframe.ObjectKeyframe[Math.max(numKeyframes, 2)];
        if (numKeyframes == 1) {
            keyframes[0] = (Keyframe.ObjectKeyframe) Keyframe.ofObject(0f);
            keyframes[1] = (Keyframe.ObjectKeyframe) Keyframe.ofObject(1f, values[0]);
        } else {
            keyframes[0] = (Keyframe.ObjectKeyframe) Keyframe.ofObject(0f, values[0]);
            for (int i = 1; i < numKeyframes; ++i) {
                keyframes[i] = (Keyframe.ObjectKeyframe) Keyframe.ofObject(((float) i) / (numKeyframes - 1), values[i]);
            }
        }
        return new KeyframeSet(keyframes);
    }

    @Override
    public KeyframeSet clone() {
        final ArrayList keyframes = this.keyframes;
        int numKeyframes = keyframes.size();
        Keyframe[] newKeyframes = new Keyframe[numKeyframes];
        for (int i = 0; i < numKeyframes; ++i) {
            newKeyframes[i] = ((Keyframe) keyframes.get(i)).copy();
        }
        // The clone starts without an evaluator and takes its interpolator from the copied last
        // keyframe.
        return new KeyframeSet(newKeyframes);
    }

    /**
     * Gets the animated value, given the elapsed fraction of the animation and the evaluator
     * used to calculate in-between values. This function maps the input fraction to the
     * appropriate keyframe interval and a fraction between them and returns the interpolated
     * value. Note that the input fraction may fall outside the [0-1] bounds. We handle this
     * situation by just using the two keyframes at the appropriate end when the value is
     * outside those bounds.
     *
     * @param fraction The elapsed fraction of the animation
     * @return The animated value.
     */
    public Object getValue(float fraction) {
        // Special-case optimization for the common case of only two keyframes
        if (count == 2) {
            // With two keyframes, the whole fraction is interpolated and evaluated directly
            // between the two ends.
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            return evaluator.evaluate(fraction, firstKeyframe.getValue(),
                    lastKeyframe.getValue());
        }
        // Outside 0 to 1, the nearest end interval is extended, so the evaluator receives an
        // interval fraction below 0 or above 1.
        if (fraction <= 0f) {
            final Keyframe nextKeyframe = (Keyframe) keyframes.get(1);
            final Interpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            final float prevFraction = firstKeyframe.getFraction();
            float intervalFraction = (fraction - prevFraction) /
                    (nextKeyframe.getFraction() - prevFraction);
            return evaluator.evaluate(intervalFraction, firstKeyframe.getValue(),
                    nextKeyframe.getValue());
        } else if (fraction >= 1f) {
            final Keyframe prevKeyframe = (Keyframe) keyframes.get(count - 2);
            final Interpolator interpolator = lastKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            final float prevFraction = prevKeyframe.getFraction();
            float intervalFraction = (fraction - prevFraction) /
                    (lastKeyframe.getFraction() - prevFraction);
            return evaluator.evaluate(intervalFraction, prevKeyframe.getValue(),
                    lastKeyframe.getValue());
        }
        Keyframe prevKeyframe = firstKeyframe;
        for (int i = 1; i < count; ++i) {
            Keyframe nextKeyframe = (Keyframe) keyframes.get(i);
            // Keyframe fractions must ascend; equal neighbouring fractions make the divisor zero.
            if (fraction < nextKeyframe.getFraction()) {
                float intervalFraction = (fraction - prevKeyframe.getFraction()) /
                        (nextKeyframe.getFraction() - prevKeyframe.getFraction());
                // Apply interpolator on the proportional duration.
                final Interpolator interpolator = nextKeyframe.getInterpolator();
                if (interpolator != null) {
                    intervalFraction = interpolator.getInterpolation(intervalFraction);
                }
                return evaluator.evaluate(intervalFraction, prevKeyframe.getValue(),
                        nextKeyframe.getValue());
            }
            prevKeyframe = nextKeyframe;
        }
        // shouldn't get here
        return lastKeyframe.getValue();
    }

    @Override
    public String toString() {
        // Lists each value followed by two spaces, after one leading space.
        String returnVal = " ";
        for (int i = 0; i < count; ++i) {
            returnVal += ((Keyframe) keyframes.get(i)).getValue() + "  ";
        }
        return returnVal;
    }

}
