/*
 * Picks a directory for the app's external files by trying candidates in order until one is
 * usable: a fixed path on the one detected device, then the secondary external files directory,
 * then a package path under primary external storage, and finally the internal no-backup files
 * directory. Each candidate except the first and last is kept only if its storage is mounted and
 * the folder exists or can be created.
 */
package com.mapboxlegacy.mapboxsdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.File;

public class FolderUtils {

    @SuppressLint("NewApi")
    public static File getExternalFilesDir(Context context) {
        String path = "/Android/data/" + context.getApplicationInfo().packageName + "/files/";
        File file = null;
        boolean isSamsungXCover2 = DeviceDetector.isDevice(DeviceDetector.DeviceModel.SamsungXCover2);
        if (isSamsungXCover2) {
            // on the Samsung XCover2, prefer the fixed external SD card path
            File theFile = new File("/storage/extSdCard/", path);
            // The path is kept if it already existed or mkdirs succeeded; only a missing folder
            // that cannot be created is rejected.
            boolean wasntExist = !theFile.exists();
            boolean created = wasntExist && theFile.mkdirs();
            if (!(wasntExist && !created)) {
                file = theFile;
            }
        }
        File[] fs;
        // Index 1 is the second storage volume, so there must be more than one entry, and that
        // entry may be null when the volume is unavailable.
        if (file == null && (fs = context.getExternalFilesDirs(null)).length > 1) {
            file = fs[1];
            if (file != null && !verifyExternalStorageFolderMountedAndCreated(file)) {
                file = null;
            }
        }
        if (file == null) {
            file = new File(Environment.getExternalStorageDirectory(), path);
            if (!verifyExternalStorageFolderMountedAndCreated(file)) {
                file = ContextCompat.getNoBackupFilesDir(context);
            }
        }
        file.mkdirs();
        return file;
    }

    public static boolean verifyExternalStorageFolderMountedAndCreated(File f) {
        // the folder must be on mounted storage and exist or be creatable
        String es = EnvironmentCompat.getStorageState(f);
        if (!Environment.MEDIA_MOUNTED.equals(es)) {
            return false;
        }
        else if ((!f.exists() && !f.mkdirs()) && !f.exists()) {
            return false;
        }
        return true;
    }
}
