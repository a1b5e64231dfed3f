/*
 * Sets an Outline's path from a shape. Only a PathShape is supported; any other shape throws
 * UnsupportedOperationException.
 */
package app.render.compat;

import android.graphics.Outline;

import app.graphics.PathShape;
import app.graphics.Shape;

public final class OutlineHelper {
    public static final OutlineHelper INSTANCE = new OutlineHelper();

    private OutlineHelper() {
    }

    public final void setOutlinePath(Outline outline, Shape shape) {
        if (shape instanceof PathShape) {
            outline.setPath(((PathShape) shape).toPath());
            return;
        }
        throw new UnsupportedOperationException("Unable to obtain android.graphics.Path");
    }
}
