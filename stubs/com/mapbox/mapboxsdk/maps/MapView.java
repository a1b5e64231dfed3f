// Stand-in for Mapbox GL's MapView (its AAR is a native renderer that cannot run on a JVM): a
// plain FrameLayout that draws no map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
