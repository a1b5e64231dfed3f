package gpxformat;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes places as waypoints and routes as tracks of one segment into a GPX 1.1 file, in the
 * order called: start, then writePlace or writeRoute, writeRoutePoint... and endRoute for each
 * item, then finish. The shown flag and the keywords go into the app's own elements that
 * GpxFileImporter reads back (GpxUtils). Null values are left out.
 */
public class GpxWriter {
    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

    private final OutputStream out;
    private final XmlSerializer serializer = Xml.newSerializer();
    private final SimpleDateFormat dateFormat = GpxUtils.createDateFormat();

    /**
     * Opens the document that the Uri names, replacing what it holds.
     */
    public GpxWriter(Context context, Uri file) throws FileNotFoundException {
        this.out = context.getContentResolver().openOutputStream(file, "wt");
    }

    public GpxWriter(File file) throws FileNotFoundException {
        this.out = new FileOutputStream(file);
    }

    public void start() throws IOException {
        serializer.setOutput(out, "UTF-8");
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startDocument("UTF-8", null);
        serializer.startTag(null, "gpx");
        serializer.attribute(null, "version", "1.1");
        serializer.attribute(null, "creator", "com.melletor.karttaselain");
        serializer.attribute(null, "xmlns", GPX_NAMESPACE);
        serializer.attribute(null, "xmlns:" + GpxUtils.PREFIX, GpxUtils.NAMESPACE);
    }

    /**
     * Time is in milliseconds.
     */
    public void writePlace(String title, double latitude, double longitude, Boolean flag, List<String> keywords, Long time) throws IOException {
        serializer.startTag(null, "wpt");
        serializer.attribute(null, "lat", String.valueOf(latitude));
        serializer.attribute(null, "lon", String.valueOf(longitude));
        writeTime(time);
        writeText("name", title);
        writeOwnElements(flag, keywords);
        serializer.endTag(null, "wpt");
    }

    /**
     * Opens a track and its segment; the points follow with writeRoutePoint and endRoute closes
     * both.
     */
    public void writeRoute(String title, Boolean flag, List<String> keywords, Long time) throws IOException {
        serializer.startTag(null, "trk");
        writeText("name", title);
        writeTime(time);
        writeOwnElements(flag, keywords);
        serializer.startTag(null, "trkseg");
    }

    public void writeRoutePoint(double latitude, double longitude, Double elevation, Long time) throws IOException {
        serializer.startTag(null, "trkpt");
        serializer.attribute(null, "lat", String.valueOf(latitude));
        serializer.attribute(null, "lon", String.valueOf(longitude));
        if (elevation != null) {
            writeText("ele", String.valueOf(elevation));
        }
        writeTime(time);
        serializer.endTag(null, "trkpt");
    }

    public void endRoute() throws IOException {
        serializer.endTag(null, "trkseg");
        serializer.endTag(null, "trk");
    }

    /**
     * Ends the document and closes the file.
     */
    public void finish() throws IOException {
        try {
            serializer.endTag(null, "gpx");
            serializer.endDocument();
        } finally {
            out.close();
        }
    }

    private void writeTime(Long time) throws IOException {
        if (time != null) {
            writeText("time", dateFormat.format(new Date(time)));
        }
    }

    private void writeOwnElements(Boolean flag, List<String> keywords) throws IOException {
        if (flag != null) {
            writeText(GpxUtils.TAG_FLAG, flag ? "1" : "0");
        }
        if (keywords != null) {
            serializer.startTag(null, GpxUtils.TAG_KEYWORDS);
            for (String keyword : keywords) {
                writeText(GpxUtils.TAG_KEYWORD, keyword);
            }
            serializer.endTag(null, GpxUtils.TAG_KEYWORDS);
        }
    }

    private void writeText(String tag, String text) throws IOException {
        if (text != null) {
            serializer.startTag(null, tag);
            serializer.text(text);
            serializer.endTag(null, tag);
        }
    }
}
