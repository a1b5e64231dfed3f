package util;

import android.util.Pair;

import java.io.File;

/**
 * An installed features database file and its version number. version is the same value as
 * second.
 */
public class FeaturesVersion extends Pair<File, Integer> {
    public final Integer version;

    public FeaturesVersion(File file, Integer version) {
        super(file, version);
        this.version = version;
    }
}
