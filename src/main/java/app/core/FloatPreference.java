/*
 * Reads and writes one float, the zoom level, through SettingsStore using the context it was
 * given.
 */
package app.core;

import android.content.Context;

public class FloatPreference {

    public FloatPreference(Context context) {
        this.context = context;
    }

    private Context context;

    public float getValue() {
        return SettingsStore.getZoomLevel(context);
    }

    public void setValue(float obj) {
        SettingsStore.setZoomLevel(context, obj);
    }

}
