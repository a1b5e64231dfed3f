package app.animation;

import java.util.ArrayList;

public abstract class Animator2 implements Cloneable {

    ArrayList listeners = null;

    /**
     * A listener interface that will be called at different points in time during the lifetime
     * of an {@link Animator2} object.
     */
    public static interface AnimatorListener {
        /**
         * <p>Notifies the start of the animation.</p>
         *
         * @param animation The started animation.
         */
        public void onAnimationStart(Animator2 animation);

        /**
         * <p>Notifies the end of the animation.</p>
         *
         * @param animation The animation which reached its end.
         */
        public void onAnimationEnd(Animator2 animation);

        /**
         * <p>Notifies the cancellation of the animation.</p>
         *
         * @param animation The animation which was canceled.
         */
        public void onAnimationCancel(Animator2 animation);

        /**
         * <p>Notifies the repetition of the animation.</p>
         *
         * @param animation The animation which was repeated.
         */
        public void onAnimationRepeat(Animator2 animation);
    }

    /**
     * <p>Adds a listener to the set of listeners of this animation.</p>
     *
     * @param listener the listener to be added to the current set of listeners for this animation.
     */
    public void addListener(AnimatorListener listener) {
        // The list is created on the first add, so listeners stays null for an animation that
        // never had one.
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    /**
     * Creates a copy of an Animator2. The copy gets its own list holding the same listeners.
     *
     * @return A copy of the Animator2
     */
    public Animator2 copy() {
        try {
            // This class implements Cloneable, so super.clone cannot throw here; the catch exists
            // only for the checked exception.
            Animator2 anim = (Animator2) super.clone();
            // A plain clone would share the listeners list. A fresh list lets listeners be added
            // to either copy independently, while the listener objects themselves are still
            // shared.
            if (listeners != null) {
                anim.listeners = new ArrayList();
                for (int i = 0; i < listeners.size(); i++) {
                    anim.listeners.add(listeners.get(i));
                }
            }
            return anim;
        } catch (CloneNotSupportedException e) {throw new AssertionError();}

    }
}
