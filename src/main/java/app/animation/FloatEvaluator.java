package app.animation;

/**
 * This evaluator can be used to perform type interpolation between float values.
 */
public class FloatEvaluator implements Evaluator {

    public FloatEvaluator() {
    }

    /**
     * This function returns the result of linearly interpolating the start and end values, with
     * <code>fraction</code> representing the proportion between the start and end values. The
     * calculation is a simple parametric calculation: <code>result = x0 + t * (x1 - x0)</code>,
     * where <code>x0</code> is <code>startValue</code>, <code>x1</code> is <code>endValue</code>,
     * and <code>t</code> is <code>fraction</code>.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value; should be of type <code>float</code> or
     *                   <code>Float</code>
     * @param endValue   The end value; should be of type <code>float</code> or <code>Float</code>
     * @return A linear interpolation between the start and end values, given the
     * <code>fraction</code> parameter.
     */
    public Float interpolate(float fraction, Number startValue, Number endValue) {
        // Fraction 0.25 from 10 to 20 gives 12.5. Fractions outside 0 to 1 extrapolate, so 1.5
        // gives 25.
        float startFloat = startValue.floatValue();
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }

    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values may be any kind of Number; any other type fails the cast.
        return interpolate(fraction, (Number)startValue, (Number)endValue);
    }
}
