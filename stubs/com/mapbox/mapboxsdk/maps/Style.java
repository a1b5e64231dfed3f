// Stand-in for Mapbox GL's Style (its AAR is a native renderer that cannot run on a JVM): keeps
// the images that the app adds by name.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class Style {

    private final Map<String, Bitmap> images = new HashMap<>();

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addImage(String name, Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        addImage(name, bitmap);
    }
}
