package app.animation;

import android.view.animation.Interpolator;

/**
 * This class holds a time/value pair for an animation: the value the animation should reach
 * and the time at which it should occur during the animation.
 */
public abstract class Keyframe implements Cloneable {

    // Time at which target value is set, as a proportion from 0 to 1
    float fraction;

    /**
     * The type of the target value if set.
     */
    Class valueType;

    /**
     * Used for the interval that ends at this keyframe when a KeyframeSet computes values.
     */
    private Interpolator interpolator = null;

    /**
     * Flag to indicate whether this keyframe has a valid target value. This flag is
     * needed because unlike in the case of floats, there's no type that we
     * can use to check for the presence of a typed target value: any type could
     * be null for an Object, so we cannot just check for null as we can for floats.
     */
    boolean hasValue = false;

    /**
     * Constructs a Keyframe object with the given time and no target value. The time
     * defines the time, as a proportion of an overall animation's duration. A value of 0
     * indicates the start of the animation, a value of 1 indicates the end of the
     * animation.
     *
     * @param fraction The time, expressed as a value on the range [0, 1], at which the
     * value targets this keyframe.
     */
    public static Keyframe ofFloat(float fraction) {
        // The value stays 0, and isValueSet reports false until setValue supplies a Float.
        return new FloatKeyframe(fraction);
    }

    /**
     * Constructs a Keyframe object with the given time and float target value.
     * The time defines the time, as a proportion of an overall animation's
     * duration, at which the target value is to be reached.
     *
     * @param fraction The time, expressed as a value on the range [0, 1], at which the
     * value targets this keyframe.
     * @param value The value for the animation at the time of this
     * keyframe.
     */
    public static Keyframe ofFloat(float fraction, float value) {
        // Always marked as having a value, even when the value is 0f.
        return new FloatKeyframe(fraction, value);
    }

    /**
     * Constructs a Keyframe object with the given time and no target value. The time defines the
     * time, as a proportion of an overall animation's duration. A value of 0 indicates the start
     * of the animation, a value of 1 indicates the end of the animation.
     *
     * @param fraction The time, expressed as a value on the range [0, 1], at which the
     * value targets this keyframe.
     */
    public static Keyframe ofObject(float fraction) {
        // valueType becomes Object.class because there is no value to take a class from.
        return new ObjectKeyframe(fraction, null);
    }

    /**
     * Constructs a Keyframe object with the given time and value. The time defines the
     * time, as a proportion of an overall animation's duration, at which the value is to have the
     * specified value. A value of 0 indicates the start of the animation, a value of 1 indicates
     * the end of the animation. A value of <code>null</code> leaves the keyframe without a
     * target value.
     *
     * @param fraction The time, expressed as a value on the range [0, 1], at which the
     * value targets this keyframe.
     * @param value The value for the animation at the time of this keyframe.
     */
    public static Keyframe ofObject(float fraction, Object value) {
        // A null value gives the same keyframe as ofObject(fraction).
        return new ObjectKeyframe(fraction, value);
    }

    /**
     * Gets the target value for the Keyframe.
     *
     * @return The target value for the Keyframe.
     */
    public abstract Object getValue();

    /**
     * Sets the target value for this Keyframe.
     *
     * @param value The target value for this Keyframe.
     */
    public abstract void setValue(Object value);

    /**
     * Gets the time for this keyframe, as a fraction of the overall animation duration.
     *
     * @return The time associated with this keyframe, as a fraction of the overall animation
     * duration. This should be a value between 0 and 1.
     */
    public float getFraction() {
        return fraction;
    }

    /**
     * Gets the Interpolator used when calculating the interpolated fraction
     * towards this Keyframe.
     * @see #setInterpolator(android.view.animation.Interpolator)
     *
     * @return The Interpolator associated with this Keyframe.
     */
    public Interpolator getInterpolator() {
        return interpolator;
    }

    /**
     * Tells whether a target value for this Keyframe has been set.
     *
     * @return <code>boolean</code> Whether a target value has been set for this Keyframe,
     * via either {@link #ofFloat(float, float)}, {@link #ofObject(float, Object)} or
     * {@link #setValue(Object)}.
     */
    public boolean isValueSet() {
        return hasValue;
    }

    public abstract Keyframe copy();

    /**
     * Sets the Interpolator used when calculating the interpolated fraction
     * towards this Keyframe.
     *
     * @param interpolator The Interpolator associated with this Keyframe.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Keyframe holding a float value.
     */
    static class FloatKeyframe extends Keyframe {

        /**
         * The value of the animation at the time of this Keyframe.
         */
        float value;

        /**
         * Constructs a FloatKeyframe with no target value. This constructor is called
         * from the static factory method {@link #ofFloat(float)}.
         * @param fraction The time, expressed as a value on the range [0, 1], at which the
         * value targets this keyframe.
         */
        FloatKeyframe(float fraction) {
            // valueType is the primitive float class for every FloatKeyframe, whether or not a
            // value is set.
            this.fraction = fraction;
            valueType = Float.TYPE;
        }

        /**
         * Constructor, called from static factory method
         *
         * @param fraction The time, expressed as a value on the range [0, 1], at which the
         * value targets this keyframe.
         * @param value The value for the animation at the time of this keyframe.
         */
        FloatKeyframe(float fraction, float value) {
            this.fraction = fraction;
            this.value = value;
            valueType = Float.TYPE;
            hasValue = true;
        }

        /**
         * Gets the value for this Keyframe.
         *
         * @return float The value of this Keyframe.
         */
        public float getFloatValue() {
            return value;
        }

        /**
         * Gets the value for this Keyframe.
         *
         * @return The value of this Keyframe.
         */
        @Override
        public Object getValue() {
            return value;
        }

        /**
         * Sets the float value of this Keyframe; values that are not a Float are ignored.
         *
         * @param value The target value for this Keyframe.
         */
        @Override
        public void setValue(Object value) {
            // Only a boxed Float is accepted. A Double, an Integer or null leaves both the value
            // and the set flag unchanged.
            if (value != null && value.getClass() == Float.class) {
                this.value = (Float) value;
                hasValue = true;
            }
        }

        public FloatKeyframe copy() {
            // Carries over fraction, value and interpolator; the interpolator object is shared,
            // not copied.
            FloatKeyframe kf = new FloatKeyframe(getFraction(), value);
            kf.setInterpolator(getInterpolator());
            return kf;
        }

        @Override
        public Object clone() {
            // Delegates to copy instead of super.clone, so no CloneNotSupportedException can
            // arise.
            return this.copy();
        }
    }


    /**
     * Keyframe holding an object value.
     */
    static class ObjectKeyframe extends Keyframe {

        /**
         * The value of the animation at the time of this Keyframe.
         */
        Object value;

        /**
         * Constructor, called from factory methods.
         *
         * @param fraction The time, expressed as a value on the range [0, 1], at which the
         * value targets this keyframe.
         * @param value The value for the animation at the time of this keyframe.
         */
        ObjectKeyframe(float fraction, Object value) {
            this.fraction = fraction;
            this.value = value;
            hasValue = (value != null);
            // valueType is fixed here from the class of the initial value.
            valueType = hasValue ? value.getClass() : Object.class;
        }

        /**
         * Gets the value for this Keyframe.
         *
         * @return The value of this Keyframe.
         */
        @Override
        public Object getValue() {
            return value;
        }

        /**
         * Sets the value for this Keyframe.
         *
         * @param value value of this Keyframe.
         */
        @Override
        public void setValue(Object value) {
            // Unlike the float variant, this accepts any type, and null clears the set flag.
            // valueType keeps the value it got in the constructor.
            this.value = value;
            hasValue = (value != null);
        }

        @Override
        public ObjectKeyframe copy() {
            // The copy shares the value object with the original.
            ObjectKeyframe kf = new ObjectKeyframe(getFraction(), value);
            kf.setInterpolator(getInterpolator());
            return kf;
        }

        @Override
        public Object clone() {
            return this.copy();
        }
    }
}
