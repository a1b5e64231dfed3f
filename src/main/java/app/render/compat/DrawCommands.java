/*
 * Static helpers that hand drawing state to a DrawTarget. applyBounds copies the context's width
 * and height as the viewport. drawClipShape draws a clip shape's geometry according to its
 * concrete type.
 */
package app.render.compat;

import app.drawing.DrawContext;
import app.geometry.CornerRadius;
import app.geometry.Offset;
import app.geometry.RoundRectData;
import app.geometry.Size;
import app.graphics.ClipShape;
import app.graphics.ClipShape.ClipRequest;
import app.graphics.ClipShape.PathClip;
import app.graphics.ClipShape.RoundRectClip;

public abstract class DrawCommands {
    public static final void applyBounds(DrawContext drawContext, DrawTarget drawTarget) {
        drawTarget.setViewport(drawContext.getSize().getWidth(), drawContext.getSize().getHeight());
    }

    /**
     * RoundRectClip is drawn as a plain rectangle, with no radius read. Shapes of any type not
     * tested here draw nothing.
     */
    public static final void drawClipShape(DrawTarget drawTarget, ClipShape clipShape) {
        if (clipShape instanceof RoundRectClip) {
            RoundRectClip roundRectClip = (RoundRectClip) clipShape;
            drawTarget.drawRect(Offset.of(roundRectClip.rect().left(), roundRectClip.rect().top()), Size.of(roundRectClip.rect().width(), roundRectClip.rect().height()));
        } else if (clipShape instanceof PathClip) {
            drawTarget.drawPath(((PathClip) clipShape).getPath());
        } else if (clipShape instanceof ClipRequest) {
            ClipRequest clipRequest = (ClipRequest) clipShape;
            // A request's path takes precedence. Only when it has no path is its round rect drawn,
            // so the round rect must then be non-null.
            if (clipRequest.getPath() != null) {
                drawTarget.drawPath(clipRequest.getPath());
                return;
            }
            RoundRectData roundRect = clipRequest.getRoundRect();
            drawTarget.drawRoundRect(Offset.of(roundRect.left(), roundRect.top()), Size.of(roundRect.width(), roundRect.height()), CornerRadius.circular(roundRect.radius()));
        }
    }
}
