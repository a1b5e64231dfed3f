/*
 * Locates the app's files and folders on device storage and installs bundled data from the APK
 * assets. Most getters build a path under the files directory, its parent or the AppStorage
 * directory and call mkdirs, so asking for a path also creates its folder. The features database
 * is versioned by the number after features_ in its file name: findLatestFeatures picks the
 * highest, and updateFeaturesFromAssets copies a newer bundled zip in with copyStream, unzips it
 * and deletes the old files. copySyncDbFromAssets installs the sync database the same way when it
 * is missing.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.os.EnvironmentCompat;

import app.core.SettingsStore;
import app.resources.ids.StringIds;
import util.FeaturesVersion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class AppFolders {

	/**
	 * Collects the roots in order, primary external storage first and then each mounted point, and
	 * returns the first root that holds the file directly or in its Documents config subfolder;
	 * returns null if none does.
	 */
	public static File findConfigurationFile(Context context) {
		ArrayList<String> search_dirs = new ArrayList<String>();

		File default_storage_dir = Environment.getExternalStorageDirectory();
		// The primary storage may be listed again by getMountPoints and is then simply checked
		// twice.
		if ("mounted".equals(EnvironmentCompat.getStorageState(default_storage_dir)))
			search_dirs.add(default_storage_dir.getAbsolutePath());
		String[] mount_points = getMountPoints();
		// A null array, which comes from an unreadable /proc/mounts, is treated as empty.
		for (final String mount_point : mount_points != null ? mount_points : new String[0]) {
			if ("mounted".equals(EnvironmentCompat.getStorageState(new File(mount_point))))
				search_dirs.add(mount_point);
		}

		File conf_file = null;
		for (final String dir : search_dirs) {
			conf_file = new File(dir, "com.melletor.karttaselain.Configuration.xml");
			if (conf_file.exists())
				return conf_file;
			conf_file = new File(dir + "/Documents/Karttaselain/config",
					"com.melletor.karttaselain.Configuration.xml");
			if (conf_file.exists())
				return conf_file;
		}

		return null;
	}

	// Returns null if /proc/mounts could not be read
	public static String[] getMountPoints() {
		String[] result = null;
		final ArrayList<String> mountPoints = new ArrayList<String>();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Only lines mentioning vfat or /mnt are considered at all.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					String unused = tokens.nextToken(); //device
					String mountPoint = tokens.nextToken(); //mount point
					// The primary external storage path is kept regardless of its device and skips
					// the filters below.
					if (mountPoint.equals(Environment.getExternalStorageDirectory().getPath())) {
						mountPoints.add(mountPoint);
						continue;
					}
					// Other mounts count only when backed by a vold block device and not a secure,
					// asec, obb, device-mapper or tmpfs mount.
					if (line.contains("/dev/block/vold")) {
						if (!line.contains("/mnt/secure")
								&& !line.contains("/mnt/asec")
								&& !line.contains("/mnt/obb")
								&& !line.contains("/dev/mapper")
								&& !line.contains("tmpfs")) {
							mountPoints.add(mountPoint);
						}
					}
				}
			}
			// Reached only after the whole file was read, so a read error partway still yields
			// null, not a partial list.
			result = mountPoints.toArray(new String[mountPoints.size()]);
		}catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
				}
			}
		}

		return result;
	}

	public static File getConfDir(Context context) {
		String data_dir = context.getFilesDir().getPath();
		// Takes the parent of the files directory, e.g. /data/data/pkg/files gives
		// /data/data/pkg/conf.
		File conf_dir = new File(data_dir.substring(0, data_dir.lastIndexOf("/")) + "/conf");
		conf_dir.mkdirs();
		return conf_dir;
	}

	public static String getConfigFileName() {
		return "iotks";
	}

	public static File getConfigFile(Context context) {
		return new File(getConfDir(context), getConfigFileName());
	}

    public static File getPrefsFile(Context context) {
        String data_dir = context.getFilesDir().getPath();
        // Uses the same sibling path rule as the conf folder for shared_prefs, but unlike most
        // getters it creates nothing.
        return new File(data_dir.substring(0, data_dir.lastIndexOf("/")) + "/shared_prefs/KarttaselainPrefsFile.xml");
    }

    public static File getUserDataFile(Context context) {
        return new File(getDatabasesDir(context), "userdata");
    }

    public static File getMigrationFile(Context context) {
    	// The migration file and its backup share one name, derived from the installation id, in
    	// separate folders under the files directory.
    	File dir = new File(context.getFilesDir(), "/migration/");
    	dir.mkdirs();
        return new File(dir, "places_routes_" + SettingsStore.getInstallationId(context) + ".gpx");
    }
    public static File getMigrationBackupFile(Context context) {
    	File dir = new File(context.getFilesDir(), "/migration_backup/");
    	dir.mkdirs();
        return new File(dir, "places_routes_" + SettingsStore.getInstallationId(context) + ".gpx");
    }

    public static File getMigrationImportedDir(Context context) {
    	File dir = new File(context.getFilesDir(), "/migration_imported/");
    	dir.mkdirs();
    	return dir;
    }

    public static File getSyncDbFile(Context context) {
        return new File(getDatabasesDir(context), "Sync.db");
    }

    public static boolean hasSyncDb(Context context) {
        return getSyncDbFile(context).exists();
    }

    /**
     * Creates the app's own folders: app storage, databases and features.
     */
    public static void createFolders(Context context) {
        // Each getter creates its folder as a side effect, so the returned paths are not needed.
        AppStorage.getAppStorageDir(context);
        getDatabasesDir(context);
        getFeaturesDir(context);
    }

    public static File getSyncUploadFile(Context context) {
        File dir = new File(AppStorage.getAppStorageDir(context), "/sync/upload/");
        dir.mkdirs();
        return new File(dir, "sync_upload.json");
    }

    public static File getDatabasesDir(Context context) {
        String data_dir = context.getFilesDir().getPath();
        // Same sibling rule as getConfDir, so databases sits next to files.
        File conf_dir = new File(data_dir.substring(0, data_dir.lastIndexOf("/")) + "/databases");
        conf_dir.mkdirs();
        return conf_dir;
    }

    public static File getFeaturesDir(Context context) {
        File dir = new File(context.getFilesDir(), "/features/");
        dir.mkdirs();
        return dir;
    }

    public static File getLatestFeaturesFile(Context context) {
        FeaturesVersion latest = findLatestFeatures(context);
        if (latest != null) {
            return (File) latest.first;
        }
        return null;
    }

    public static FeaturesVersion findLatestFeatures(Context context) {
        // Find the latest features.db version installed on the device
        File[] feature_files = listFeatureFiles(context);

        // An empty listing returns null, which updateFeaturesFromAssets reads as nothing
        // installed.
        if (feature_files.length > 0) {
            // Find the file with latest version number in name
            int latest_version = 0;
            File latest_version_file = null;
            for (File feature_file : feature_files) {
                String file_name = feature_file.toString().substring(
                        feature_file.toString().lastIndexOf("/") + 1);
                // The version is the text between features_ and the first dot, e.g. features_12.db
                // gives 12.
                int file_version = Integer.parseInt(file_name.substring(file_name.indexOf("features_") + 9,
                        file_name.indexOf(".")));
                // The first file is taken unconditionally; after that, >= lets a later file with
                // an equal version replace the earlier one.
                if (latest_version_file == null || file_version >= latest_version) {
                    latest_version_file = feature_file;
                    latest_version = file_version;
                }
            }
            // Callers read the file as first and the version as second.
            return new FeaturesVersion(latest_version_file, latest_version);
        } else {
            return null;
        }
    }

    public static File[] listFeatureFiles(Context context) {
        return getFeaturesDir(context).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Matches e.g. features_12.db; a .zip archive in the same folder is not listed.
                return (filename.contains("features") && filename.endsWith(".db"));
            }
        });
    }

    public static File getAnnotationsDir(Context context, String layer_id) {
        File dir = new File(AppStorage.getAppStorageDir(context), "/annotations/" + layer_id + "/");
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns the entry names directly under assetDir, or an empty list when listing fails.
     */
    private static ArrayList listAssets(Context context, String assetDir) {

        ArrayList returnValues = new ArrayList();
        AssetManager assetManager = context.getAssets();

        String[] files;
        try {
            files = assetManager.list(assetDir);
            if (files.length > 0) {
                for (String file : files) {
                    returnValues.add(file);
                }
            }
        } catch (IOException e1) {}

        return returnValues;
    }

    public static void updateFeaturesFromAssets(Context context) {
        AssetManager am = context.getAssets();
        ArrayList feature_files = listAssets(context, "features");
        if (feature_files.size() > 0) {
            // Only the first listed asset is used, and its version is parsed like installed files,
            // e.g. features_7.zip gives 7.
            String feature_file_name = (String)feature_files.get(0);
            int version = Integer.parseInt(feature_file_name.substring(feature_file_name.indexOf("features_") + 9,
                    feature_file_name.indexOf(".")));
            FeaturesVersion current_version = findLatestFeatures(context);
            // Installs only when nothing is installed or the bundled version is strictly greater;
            // an equal version leaves things as they are.
            if (current_version == null || ((Integer) current_version.second).intValue() < version) {
                // Get the list of old feature db-files
                File[] old_files = listFeatureFiles(context);

                // Copy the .zip containing new version from assets and unzip it
                InputStream fin = null;
                OutputStream fout = null;
                try {
                    fin = am.open("features/" + feature_file_name);
                    // The zip is written into the features folder, unpacked there and deleted;
                    // old_files was listed before this, so only files present earlier are removed
                    // afterwards.
                    File new_zip = new File(getFeaturesDir(context), feature_file_name);
                    fout = new FileOutputStream(new_zip);
                    copyStream(fin, fout);
                    unzip(new_zip, getFeaturesDir(context));
                    new_zip.delete();
                    // Remove old feature db-files
                    for (File old_file : old_files) {
                        old_file.delete();
                    }
                } catch (IOException e) {
                    Log.e("Folders", "Failed to update features db from assets");
                    // Remove any new db-file left incomplete, so the update is tried again
                    for (File new_file : listFeatureFiles(context)) {
                        // Files present before the attempt are kept, so the previous version stays
                        // usable.
                        if (!Arrays.asList(old_files).contains(new_file))
                            new_file.delete();
                    }
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException ignore) {
                        }
                    }
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when this call installed the database; an existing Sync.db or a failure
     * gives false.
     */
    public static boolean copySyncDbFromAssets(Context context) {
        if (!hasSyncDb(context)) {
            File sync_db_file = getSyncDbFile(context);

            AssetManager am = context.getAssets();
            InputStream fin = null;
            OutputStream fout = null;
            try {
                // The archive is written beside the target and unpacked into the databases folder,
                // so it must hold an entry named Sync.db for hasSyncDb to find it.
                File sync_db_zip = new File(sync_db_file.getAbsolutePath() + ".zip");
                fin = am.open("sync/Sync.db.zip");
                fout = new FileOutputStream(sync_db_zip);
                copyStream(fin, fout);
                unzip(sync_db_zip, getDatabasesDir(context));
                sync_db_zip.delete();
                return true;
            } catch (IOException e) {
                Log.e("Folders", "Failed to copy sync base db from assets");
                // Removes a partial database so that a later call tries again, since hasSyncDb
                // only checks existence.
                sync_db_file.delete();
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException ignore) {}
                }
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException ignore) {}
                }
            }
        }
        return false;
    }

    public static void unzip(File zipfile, File directory) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // Canonical paths resolve .. segments and symbolic links, so the prefix test compares
            // real locations.
            String directory_path = directory.getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(directory, ze.getName());
                // Refuse entries that would be written outside the target directory
                String file_path = file.getCanonicalPath();
                // E.g. an entry named ../x resolves outside and aborts the whole extraction with
                // IOException; entries already written stay on disk.
                if (!file_path.equals(directory_path) && !file_path.startsWith(directory_path + File.separator))
                    throw new IOException("Zip entry outside target directory: " + ze.getName());
                // File entries also create their parent, because an archive need not list folders
                // before their files.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                // An existing file with the same name is overwritten.
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Copies until the end of input without closing or flushing either stream; the callers close
     * both.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        int read = 0;
        byte[] bytes = new byte[1024];

        while ((read = in.read(bytes)) != -1) {
            out.write(bytes, 0, read);
        }
    }

    /**
     * Deletes children first so that each directory is empty when its own delete runs; failed
     * deletes are ignored and null does nothing.
     */
    public static void deleteRecursively(File dir) {
        if (dir != null) {
            if (dir.isDirectory()) {
                File[] entries = dir.listFiles();
                if (entries != null) {
                    for (File entry : entries)
                        deleteRecursively(entry);
                }
            }
            dir.delete();
        }
    }

    public static String formatSize(Context fromContext, long sizeinB) {
        // Integer division floors to whole megabytes and anything under 1 MB is raised to 1, e.g.
        // 300 KB shows as 1 MB.
        long sizeInMB = sizeinB / 1024 / 1024;
        sizeInMB = Math.max(1, sizeInMB);
        String sizeText = null;
        // From 1024 MB up it shows gigabytes to one decimal with a US locale dot, e.g. 1500 MB
        // becomes 1.5.
        if (sizeInMB < 1024)
            sizeText = String.format(fromContext.getString(StringIds.sizeInMegabytes), sizeInMB);
        else
            sizeText = String.format(fromContext.getString(StringIds.sizeInGigabytes),
                    String.format(Locale.US, "%.1f", ((double) sizeInMB) / 1024d));
        return sizeText;
    }

}
