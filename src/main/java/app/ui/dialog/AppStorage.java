/*
 * Chooses the directory for app-managed files: a fixed card path on one detected device model,
 * then the removable or emulated external files directory, and lastly the internal no-backup
 * directory. The two flags decide which candidates may be used, and the external ones must pass
 * isUsableDir, meaning mounted and present or creatable. getAppStorageDir allows every candidate,
 * while getRemovableDir accepts only non-emulated storage.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.mapboxlegacy.mapboxsdk.util.DeviceDetector;

import java.io.File;

public abstract class AppStorage {

	@SuppressLint("NewApi")
	public static File resolveStorageDir(Context context, boolean allow_removable, boolean allow_nobackup) {
		// Order of preference: Samsung XCover 2 SD card, removable external storage,
		// emulated external storage and finally the no-backup files dir
		boolean use_samsung_xcover_2 = allow_removable
				&& DeviceDetector.isDevice(DeviceDetector.DeviceModel.SamsungXCover2);
		String supplemental_path = "/Android/data/" + context.getApplicationInfo().packageName + "/files/";
		File dir = null;
		if (use_samsung_xcover_2) {
			dir = new File("/storage/extSdCard/", supplemental_path);
			if (!dir.exists() && !dir.mkdirs())
				dir = null;
		}
		if (dir == null) {
			File removable_dir = null;
			File emulated_dir = null;
			File[] dirs = context.getExternalFilesDirs(null);
			// Null entries are volumes that are not available; if several of one kind exist, the
			// last one wins.
			for (File d : dirs) {
				if (d != null) {
					if (Environment.isExternalStorageEmulated(d))
						emulated_dir = d;
					else
						removable_dir = d;
				}
			}
			if (allow_removable && isUsableDir(removable_dir))
				dir = removable_dir;
			if (dir == null && isUsableDir(emulated_dir))
				dir = emulated_dir;
		}
		if (dir == null && allow_nobackup) {
			dir = ContextCompat.getNoBackupFilesDir(context);
		}
		// The result is null when no candidate applies, e.g. removable and emulated both unusable
		// with allow_nobackup false.
		if (dir != null)
			dir.mkdirs();
		return dir;
	}

	public static File getAppStorageDir(Context context) {
		return resolveStorageDir(context, true, true);
	}

	public static File getRemovableDir(Context context) {
		// Return only if the removable storage is real removable storage (like SD-card)
		File removable_dir = resolveStorageDir(context, true, false);
		if (removable_dir != null) {
			// resolveStorageDir can still fall back to emulated storage, which is rejected here.
			if (Environment.isExternalStorageEmulated(removable_dir))
				return null;
		}
		return removable_dir;
	}

	public static boolean isUsableDir(File dir) {
		if (dir == null)
			return false;
		if (!"mounted".equals(EnvironmentCompat.getStorageState(dir)))
			return false;
		else if (!dir.exists() && !dir.mkdirs())
			return dir.exists();
		else
			return true;
	}
}
