package config;

import android.content.Context;
import android.util.Log;

import com.melletor.karttaselain.legacy.LegacyPrefs;

import app.ui.dialog.AppFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Provisioning of a legacy install: the configuration file com.melletor.karttaselain.Configuration.xml
 * that AppFolders.findConfigurationFile finds on external storage, read as an XML properties file.
 */
public abstract class Provisioning {

    private static final String TAG = "Provisioning";

    public static class Info {
        /** Text to show to the user, or null. */
        public final String message;

        Info(String message) {
            this.message = message;
        }
    }

    /**
     * Null when provisioning is no longer pending or no readable configuration file exists.
     */
    public static Info getInfo(Context context) {
        if (!LegacyPrefs.isProvisioningPending(context)) {
            return null;
        }
        File file = AppFolders.findConfigurationFile(context);
        if (file == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.loadFromXML(in);
        } catch (IOException e) {
            Log.w(TAG, "Unreadable configuration file " + file, e);
            return null;
        }
        return new Info(properties.getProperty("message"));
    }
}
