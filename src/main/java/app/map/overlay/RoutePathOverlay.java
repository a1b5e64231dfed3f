/*
 * Draws a list of points as a path in the route color and route width at overlay index 2, adding
 * all the points once at construction and keeping the list in points.
 */
package app.map.overlay;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.mapboxlegacy.mapboxsdk.overlay.PathOverlay;

import java.util.List;

import app.resources.ids.AppColors;
import app.resources.ids.AppDimens;

public class RoutePathOverlay extends PathOverlay {
    private List points;

    public RoutePathOverlay(Context context, List geoPoints) {
        super(ContextCompat.getColor(context, AppColors.routeColor), (int) (context.getResources().getDimension(AppDimens.routeWidth)));
        setOverlayIndex(2);
        points = geoPoints;
        addPoints(geoPoints);
    }
}
