package app.animation;

/**
 * This adapter class provides empty implementations of the methods from {@link Animator2.AnimatorListener}.
 * Any custom listener that cares only about a subset of the methods of this listener can
 * simply subclass this adapter class instead of implementing AnimatorListener manually.
 */
public abstract class AnimatorListenerAdapter2 implements Animator2.AnimatorListener {
    /**
     * {@inheritDoc}
     */
    public void onAnimationCancel(Animator2 animation) {
    }

    /**
     * {@inheritDoc}
     */
    public void onAnimationEnd(Animator2 animation) {
    }

    /**
     * {@inheritDoc}
     */
    public void onAnimationRepeat(Animator2 animation) {
    }

    /**
     * {@inheritDoc}
     */
    public void onAnimationStart(Animator2 animation) {
    }
}
