// Stand-in for Mapbox GL's Style (its AAR is a native renderer that cannot run on a JVM): keeps
// the sources, layers and images that the app adds by name.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();

    Style(Builder builder) {
        for (Source source : builder.sources) {
            sources.put(source.getId(), source);
        }
        layers.addAll(builder.layers);
    }

    /**
     * Nothing checks that this style is still the map's current one. Mapbox's Style throws
     * IllegalStateException when it is used after a newer style is set.
     */
    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Called with the style once it is set on the map.
     */
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {

        private final List<Source> sources = new ArrayList<>();
        private final List<Layer> layers = new ArrayList<>();

        public Builder withSource(Source source) {
            sources.add(source);
            return this;
        }

        public Builder withLayer(Layer layer) {
            layers.add(layer);
            return this;
        }
    }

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
