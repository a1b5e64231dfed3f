/*
 * Static helpers used by the dialogs: pending intents with flags that depend on the platform
 * level, short locale dates, equality that tolerates null, a name suffix taken from settings, map
 * tile scaling, reading asset text and a synthetic Enter press. The scaling methods chain
 * together. getScaledSize either keeps a tile's size, divides it by getScreenDensityRounded, or
 * multiplies it by getMapScale. getMapScale checks the forced factor and the scaling switch in
 * SettingsStore before it falls back to the display density.
 */
package app.ui.dialog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import app.core.MapSource;
import app.core.SettingsStore;
import app.resources.ids.MiscIds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DialogUtils {
	
	/**
	 * Adds PendingIntent.FLAG_IMMUTABLE on API 23 and later
	 */
	public static PendingIntent getActivityIntentCompat(Context context, int requestCode, Intent intent, int flags) {
		PendingIntent intentPopUpPrevented;
		if (Build.VERSION.SDK_INT >= 23) {
			// The OR keeps every flag the caller passed and only adds immutability.
			intentPopUpPrevented = PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
		}
		else {
			intentPopUpPrevented = PendingIntent.getActivity(context, requestCode, intent, flags);
		}
		return intentPopUpPrevented;
	}

	/**
	 * Adds PendingIntent.FLAG_IMMUTABLE on API 23 and later
	 */
	public static PendingIntent getBroadcastIntentCompat(Context context, int requestCode, Intent intent, int flags) {
		PendingIntent intentPopUpPrevented;
		if (Build.VERSION.SDK_INT >= 23) {
			intentPopUpPrevented = PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
		}
		else {
			intentPopUpPrevented = PendingIntent.getBroadcast(context, requestCode, intent, flags);
		}
		return intentPopUpPrevented;
	}

	public static String formatDateTime(Date date, boolean includeTime) {
		DateFormat dateFormat;
		// Both branches use the SHORT style in the default locale, so the output follows the
		// device's regional format; a new formatter is built on each call.
		if (includeTime)
			dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());
		else
			dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault());
		return dateFormat.format(date);
	}
	
	/**
	 * Utility method to compare with possible null values
	 */
	public static boolean objectsEqual(Object o1, Object o2) {
		// Reference equality covers both the same object and two nulls, so the next check only
		// sees null when exactly one side is null.
		if (o1 == o2)
			return true;
		if (o1 == null || o2 == null)
			return false;
		return o1.equals(o2);
	}
	
	/**
	 * Appends the map cache key override to the base name, or the installation ID if no override is set.
	 */
	public static String withLocaleSuffix(Context context, String baseName) {
		String mapCacheKey = SettingsStore.getMapCacheKeyOverride(context);
		// A settings override wins; otherwise the installation ID is used, so the result is always
		// baseName, a dot, then one of the two.
		if (mapCacheKey != null)
			return baseName + "." + mapCacheKey;
		return baseName + "." + SettingsStore.getInstallationId(context);
	}
	
	/**
	 * No dpi scaling for nautical maps
	 */
	public static double getMapScale(Context context, MapSource tileSource) {
		// A positive forced factor short-circuits everything else, including the nautical check;
		// zero or a negative value means no factor is forced.
		if (SettingsStore.getForceDpiScalingFactor(context) > 0.0) {
			return SettingsStore.getForceDpiScalingFactor(context);
		}
		double mapScale;
		if (tileSource.isNautical() || !SettingsStore.isDpiScalingEnabled(context)) {
			mapScale = 1.0;
		}
		else {
			double minScreenDensity = 1.5;
			double maxScreenDensity = 2.5;
			// Density is clamped to 1.5–2.5 before bucketing: 1.0 becomes 1.5, 1.75 maps to 2.0,
			// 2.2 maps to 2.5 and 3.0 is capped at 2.5.
			double screenDensity = Math.max(minScreenDensity, Math.min(context.getResources().getDisplayMetrics().density, maxScreenDensity));
			if (screenDensity > 1.0 && screenDensity <= 1.5)
				mapScale = 1.5;
			else if (screenDensity > 1.5 && screenDensity <= 2.0)
				mapScale = 2.0;
			else if (screenDensity > 2.0 && screenDensity <= 2.5)
				mapScale = 2.5;
			else
				mapScale = screenDensity;
		}
		return mapScale;
	}
	
	public static int getScreenDensityRounded(Context context) {
		float minScreenDensity = 1.0f;
		float maxScreenDensity = 2.0f;
		// Clamped to 1–2 and then rounded, so the result is 1 or 2: 1.3 gives 1, 1.5 rounds up to
		// 2 and 3.0 gives 2.
		float screenDensity = Math.max(minScreenDensity, Math.min(context.getResources().getDisplayMetrics().density, maxScreenDensity));
		return Math.round(screenDensity);
	}

	public static int getScaledSize(Context context, MapSource tileSource) {
		int size;
		if (tileSource.retinaTiles) {
			size = tileSource.tileSize;
		}
		else {
			// With the resource flag set, a 256-pixel tile on a density-2 screen becomes 128
			// (integer division); without the flag, a map scale of 2.0 makes it 512.
			if (context.getResources().getBoolean(MiscIds.divideTileSizeByDensity)) {
				size = tileSource.tileSize / getScreenDensityRounded(context);
			}
			else {
				size = (int) (tileSource.tileSize * DialogUtils.getMapScale(context, tileSource));
			}
		}
		return size;
	}

	public static String readAssetText(Context ctx, String fileName) {
		try {
			AssetManager manager = ctx.getAssets();
			InputStream in = manager.open(fileName);
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			in.close();	
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void simulateEnterKey(View v) {
	    // A down event followed by an up event, so views that react to either phase see a complete
	    // press.
	    v.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));   
	    v.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));   
	}
}
