/*
 * Declares a drawable: a scale derived from a float, a frame result for a float and a time, and a
 * paint source.
 */
package drawing;

import render.FrameResult;

import paint.PaintSource;

public interface Drawing {

    // Kotlin companion object
    Companion COMPANION = Companion.INSTANCE;

    float getScale(float value);

    FrameResult getFrame(float value, long time);

    PaintSource getPaint();

    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {}
    }
}
