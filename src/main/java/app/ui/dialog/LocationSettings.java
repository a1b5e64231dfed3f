/*
 * Reads the secure location-mode setting and reports true only for high-accuracy or sensors-only
 * mode; battery-saving and off give false.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.provider.Settings;

public abstract class LocationSettings {

	@SuppressLint("InlinedApi")
	//Is GPS or AGPS enabled on the device
	public static boolean isLocationEnabled(ContentResolver contentResolver){
		int locationMode = 0;
		boolean enabled = false;

		try {
			locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
			enabled = (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
					locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY);

		} catch (Settings.SettingNotFoundException e) {
			// A missing setting is logged and reported as disabled.
			e.printStackTrace();
		}
		return enabled;
	};
}
