package app.ui.dialog;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ui.themed.ThemedActivity;

public abstract class LocationPermissions {

	// Requests the location permissions if fine location is not granted; returns true if a request was made
	public static boolean requestLocationPermission(ThemedActivity activity) {
		// Only fine location is checked, so a coarse-only grant requests again. Coarse is
		// requested alongside so either can be granted.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION },
                    1);
            return true;
		} else {
            return false;
        }
	}

}
