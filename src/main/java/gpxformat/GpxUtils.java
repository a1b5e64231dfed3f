package gpxformat;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What GpxWriter writes and GpxFileImporter reads: the app's own elements inside wpt and trk, and
 * the time format.
 */
public class GpxUtils {

    /**
     * Prefix of the app's own elements, bound to NAMESPACE on the gpx element.
     */
    static final String PREFIX = "karttaselain";
    static final String NAMESPACE = "urn:com.melletor.karttaselain:gpx:1";

    /**
     * 1 when the place or route is shown on the map.
     */
    public static final String TAG_FLAG = PREFIX + ":flag";

    /**
     * One child element per keyword.
     */
    public static final String TAG_KEYWORDS = PREFIX + ":keywords";
    static final String TAG_KEYWORD = PREFIX + ":keyword";

    /**
     * UTC to the second, as in "2024-05-01T12:30:00Z". A new instance each time, since one
     * SimpleDateFormat must not be used by two threads at once.
     */
    public static SimpleDateFormat createDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
