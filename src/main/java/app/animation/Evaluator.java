package app.animation;

/**
 * Interface for use with KeyframeSet.setEvaluator. Evaluators compute the animated value at a
 * fraction between a start and an end value.
 */
public interface Evaluator {

    /**
     * Returns the value at <code>fraction</code> between <code>startValue</code> (fraction 0) and
     * <code>endValue</code> (fraction 1). Fractions outside 0 to 1 extrapolate.
     */
    public Object evaluate(float fraction, Object startValue, Object endValue);
}
