/*
 * Parses a GPX stream with an XmlPullParser and stores each waypoint as a place annotation and
 * each track segment or rte route as a route annotation in the sync database. importGpx walks the
 * children of the gpx root and hands each wpt, trk or rte element to a parse method. That method
 * reads the element's children through the small read helpers and leaves the parser on the
 * element's end tag, so the outer loop continues with the next sibling. The static name counters
 * and the cancel flag are reset at the start of each importGpx call. An optional ImportListener
 * receives running place and route counts and the ids of flagged waypoints and track segments.
 */
package com.melletor.karttaselaincore.gpx;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import app.core.SettingsStore;
import app.resources.ids.StringIds;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import app.ui.dialog.AppFolders;

import gpxformat.GpxUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class GpxFileImporter {
    private static final String LOG_TAG = GpxFileImporter.class.getSimpleName();

    /**
     * Running numbers for generated default names; routeCount is shared by tracks and rte routes,
     * so unnamed ones of both kinds are numbered in a single sequence per import.
     */
    private static int waypointCount = 0;
    private static int routeCount = 0;
    /**
     * A null namespace makes require skip the namespace check, and with namespace processing
     * turned off, element names are matched exactly as written, including any prefix.
     */
    private static final String NAMESPACE = null;
    /**
     * One formatter is shared by every readTime call; its pattern comes from GpxUtils.
     */
    private static SimpleDateFormat dateFormat = GpxUtils.createDateFormat();
    /**
     * Volatile because cancel is called from another thread; it is checked only between top-level
     * elements, so a long track or route is parsed to its end before the import stops.
     */
    private static volatile boolean cancelled = false;

    /**
     * onProgress receives counts of elements handled so far in the current stream, and
     * onItemImported receives ids of items whose flag element read as 1.
     */
    public interface ImportListener {
        void onProgress(String filePath, int placesImported, int routesImported);
        void onItemImported(String annotationId);
    }

    /**
     * Holds one trkpt: lat and lon are always set from attributes, while elevation and time stay
     * null when their child elements are absent.
     */
    private static class TrackPoint {
        public Double lat, lon, elevation;
        public Long time;
    }

    /**
     * Same shape as TrackPoint, filled from an rtept element by parseRoutePoint.
     */
    private static class RtePoint {
        public Double lat, lon, elevation;
        public Long time;
    }

    /**
     * filePath holds only the file name, or null for URI sources, and is passed unchanged to every
     * onProgress call.
     */
    public static void importGpx(Context context, InputStream file, File sourceFile, String keyword, ImportListener importListener) throws IOException, XmlPullParserException {
        String filePath = sourceFile != null ? sourceFile.getName() : null;

        // Reset on every call, so default names start again at 1 and a cancel left over from an
        // earlier import does not stop this one.
        waypointCount = 0;
        routeCount = 0;
        cancelled = false;

        if(file != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(file, null);
                // nextTag skips the prolog and whitespace to the first element, and require throws
                // unless that element is gpx, which the catch below turns into a closed stream and
                // a rethrow.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, NAMESPACE, "gpx");

                // These locals shadow the static routeCount; they exist only for progress reports
                // and advance only when a listener is present.
                int placeCount = 0;
                int routeCount = 0;

                // Each parse method and skipTag return on the child's own end tag, so the first
                // END_TAG reached at this level is the closing gpx tag; non-start events such as
                // whitespace are skipped.
                while (parser.next() != XmlPullParser.END_TAG && !cancelled) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    switch (parser.getName()) {
                        // The count rises even when the element fails to import, because the parse
                        // methods catch their own errors; for example, a wpt without a lat
                        // attribute still increases placeCount.
                        case "wpt":
                            parseWaypoint(context, parser, keyword, importListener);
                            if(importListener != null) {
                                placeCount++;
                                importListener.onProgress(filePath, placeCount, routeCount);
                            }
                            break;
                        case "trk":
                            parseTrack(context, parser, keyword, importListener);
                            if(importListener != null) {
                                routeCount++;
                                importListener.onProgress(filePath, placeCount, routeCount);
                            }
                            break;
                        // parseRoute takes no listener, so rte routes are never reported through
                        // onItemImported.
                        case "rte":
                            parseRoute(context, parser, keyword);
                            if(importListener != null) {
                                routeCount++;
                                importListener.onProgress(filePath, placeCount, routeCount);
                            }
                            break;
                        default:
                            // Elements that are not wpt, trk or rte, such as metadata, are skipped
                            // together with their whole subtree.
                            skipTag(parser);
                            break;
                    }
                }

                // This method closes the stream on both the normal and the exception path, so
                // callers do not reuse it.
                file.close();

                // Move the imported file to the imported folder
                if(sourceFile != null && !cancelled) {
                    // Only file sources are moved, and only after the whole document parsed
                    // without throwing or being cancelled.
                    sourceFile.renameTo(new File(AppFolders.getMigrationImportedDir(context), sourceFile.getName()));
                }
            } catch (Exception e) {
                // The stream is closed before the exception is rethrown, and in this case the
                // source file is not moved.
                file.close();
                throw e;
            }
        }
    }

    /**
     * Errors never leave this method: a failure logs a warning and skipToEndTag moves the parser
     * to the wpt end tag, so importGpx continues with the next element.
     */
    private static void parseWaypoint(Context context, XmlPullParser parser, String keyword, ImportListener importListener) {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "wpt");

            // A missing lat or lon attribute makes parseDouble throw, which drops the whole
            // waypoint through the catch below.
            Double lat = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lat"));
            Double lon = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lon"));

            String placeName = null;
            String placeKeywords = null;
            Long placeCreatedTime = null;
            // Without a flag element the place is still stored but is not reported through
            // onItemImported.
            boolean visible = false;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if(name.equals("name")) {
                    placeName = readName(parser);
                } else if(name.equals("time")) {
                    placeCreatedTime = readTime(parser);
                } else if(name.equals(GpxUtils.TAG_FLAG)) {
                    visible = readBoolean(parser);
                } else if(name.equals(GpxUtils.TAG_KEYWORDS)) {
                    placeKeywords = readStringList(parser);
                } else {
                    skipTag(parser);
                }
            }

            // Persist the place
            Annotation annotation = new Annotation();
            annotation.userId = SettingsStore.getUserId(context);
            annotation.name = placeName;
            annotation.type = "place";
            annotation.location = new LatLng(lat, lon);
            annotation.keywords = placeKeywords;

            // The import keyword is appended to any keywords read from the file, so ["a","b"] plus
            // trip gives ["a","b","trip"]; readStringList already produces the JSON array string
            // this parses.
            if (!TextUtils.isEmpty(keyword)) {
                JSONArray annotationKeywords = !TextUtils.isEmpty(annotation.keywords) ? new JSONArray(annotation.keywords) : new JSONArray();
                annotationKeywords.put(keyword);
                annotation.keywords = annotationKeywords.toString();
            }
            // When there is no time element, or its text did not parse, both the creation and
            // modification times take the current time.
            if(placeCreatedTime == null) placeCreatedTime = new Date().getTime();
            annotation.createdTimestamp = placeCreatedTime;
            annotation.modifiedTimestamp = placeCreatedTime;

            // If no specified name for place, generate it
            if (TextUtils.isEmpty(annotation.name)) {
                // Only unnamed waypoints advance the counter, so the third unnamed waypoint in an
                // import is formatted with 3.
                waypointCount++;
                annotation.name = String.format(context.getString(StringIds.defaultPlaceName), waypointCount);
            }

            // The id passed to the listener is read from the annotation after insertAnnotationRow
            // returns.
            SyncDatabase.getInstance(context).insertAnnotationRow(annotation, false);

            if(visible && importListener != null) {
                importListener.onItemImported(annotation.id);
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to import waypoint.");
            skipToEndTag(parser, "wpt");
        }
    }

    /**
     * Each trkseg becomes its own route annotation carrying the track's name, time and keywords,
     * so a track with two segments yields two routes with the same name. The flag is applied only
     * after the whole track has been read, so it may appear anywhere inside trk.
     */
    private static void parseTrack(Context context, XmlPullParser parser, String keyword, ImportListener importListener) {
        List<String> importedAnnotationIds = new ArrayList<>();
        // Declared outside the try, so ids of segments stored before a later failure are still
        // reported after the catch.
        boolean trackVisible = false;
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "trk");

            String trackName = null;
            String trackKeywords = null;
            Long trackCreatedTime = null;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals("name")) {
                    trackName = readName(parser);
                } else if (name.equals("time")) {
                    trackCreatedTime = readTime(parser);
                } else if (name.equals(GpxUtils.TAG_FLAG)) {
                    trackVisible = readBoolean(parser);
                } else if(name.equals(GpxUtils.TAG_KEYWORDS)) {
                    trackKeywords = readStringList(parser);
                } else if (name.equals("trkseg")) {
                    // Name, time and keywords are used as read so far, so they apply only to
                    // segments that come after them in the document.
                    String segmentKeywords = trackKeywords;
                    if (!TextUtils.isEmpty(keyword)) {
                        JSONArray annotationKeywords = !TextUtils.isEmpty(trackKeywords) ? new JSONArray(trackKeywords) : new JSONArray();
                        annotationKeywords.put(keyword);
                        segmentKeywords = annotationKeywords.toString();
                    }
                    // A null id means the segment had no points or failed, and nothing was stored
                    // for it.
                    String importedAnnotationId = parseTrackSegment(context, trackName, trackCreatedTime, segmentKeywords, parser);
                    if(importedAnnotationId != null) {
                        importedAnnotationIds.add(importedAnnotationId);
                    }
                } else {
                    skipTag(parser);
                }
            }
        } catch (Exception e) {
            // This catch handles failures in the track's own child elements; segments already
            // stored are kept, and the parser is moved to the trk end tag.
            Log.w(LOG_TAG, "Failed to import route.");
            skipToEndTag(parser, "trk");
        }

        // Ids are reported only when the track's flag read as 1 and a listener exists.
        for(String id : importedAnnotationIds) {
            if(trackVisible && importListener != null) {
                importListener.onItemImported(id);
            }
        }
    }

    /**
     * Returns the id of the stored annotation, or null when the segment had no trkpt elements or
     * parsing failed.
     */
    private static String parseTrackSegment(Context context, String trackName, Long createdTime, String keywords, XmlPullParser parser) {
        String importedAnnotationId = null;
        Annotation annotation = new Annotation();

        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "trkseg");

            annotation.userId = SettingsStore.getUserId(context);
            annotation.type = "route";
            annotation.name = trackName;
            annotation.keywords = keywords;
            // createdTime is a local copy, so the current-time fallback affects only this segment.
            if(createdTime == null) createdTime = new Date().getTime();
            annotation.createdTimestamp = createdTime;
            annotation.modifiedTimestamp = createdTime;

            // These arrays build two parallel JSON shapes: GeoJSON coordinates as [lon, lat]
            // pairs, and per-point triples of elevation, time and a constant 0.
            JSONArray segments = new JSONArray();
            JSONArray segmentLines = new JSONArray();

            JSONArray lines = new JSONArray();
            JSONArray points = new JSONArray();
            TrackPoint firstPoint = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if(name.equals("trkpt")) {
                    TrackPoint trackPoint = parseTrackPoint(parser);

                    JSONArray point = new JSONArray();
                    // Missing elevation or time is stored as 0, so the property array stays
                    // aligned with the coordinate array.
                    point.put(trackPoint.elevation != null ? trackPoint.elevation : 0);
                    point.put(trackPoint.time != null ? trackPoint.time : 0);
                    point.put(0);
                    points.put(point);

                    JSONArray line = new JSONArray();
                    line.put(trackPoint.lon);
                    line.put(trackPoint.lat);
                    segmentLines.put(line); // Points for geoJson

                    // The first point of the segment becomes the annotation's location.
                    if(firstPoint == null) {
                        annotation.location = new LatLng(trackPoint.lat, trackPoint.lon);
                        firstPoint = trackPoint;
                    }
                } else {
                    skipTag(parser);
                }
            }

            // For example, the points (lat 60.1, lon 24.9, ele 10) and (lat 60.2, lon 25.0, with
            // no ele or time) give coordinates [[[24.9,60.1],[25.0,60.2]]] and properties
            // [[[10.0,t,0],[0,0,0]]], where t is the first point's parsed time or 0.
            if(points.length() > 0) { // Save only if has new points
                segments.put(segmentLines);

                JSONObject geoJson = new JSONObject();
                geoJson.put("type", "MultiLineString");
                geoJson.put("coordinates", segments);
                annotation.geometry = geoJson.toString();

                lines.put(points);
                annotation.geometryPointProperties = lines.toString();

                // Default names continue the static route sequence that parseRoute also uses.
                if (TextUtils.isEmpty(annotation.name)) {
                    routeCount++;
                    annotation.name = String.format(context.getString(StringIds.defaultRouteName), routeCount);
                }

                // Persist the route
                SyncDatabase.getInstance(context).insertAnnotationRow(annotation, false);

                importedAnnotationId = annotation.id;
            }
        } catch (Exception ex) {
            // Any failure, including a single malformed trkpt, drops the whole segment: the row
            // keyed by the annotation's id is deleted and the parser moves to the trkseg end tag
            // so the enclosing track can continue.
            Log.w(LOG_TAG, "Failed to import GPX Track (TRK) fully. Deleting possible partial route");
            SyncDatabase.getInstance(context).deleteAnnotationById(annotation.id, false);
            skipToEndTag(parser, "trkseg");
        }
        return importedAnnotationId;
    }

    /**
     * Unlike the element parsers, this method throws instead of recovering, so parseTrackSegment's
     * catch handles errors; unknown children are skipped.
     */
    private static TrackPoint parseTrackPoint(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "trkpt");
        TrackPoint trackPoint = new TrackPoint();
        trackPoint.lat = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lat"));
        trackPoint.lon = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lon"));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals("ele")) {
                trackPoint.elevation = readElevation(parser);
            } else if(name.equals("time")) {
                trackPoint.time = readTime(parser);
            } else {
                skipTag(parser);
            }
        }
        return trackPoint;
    }


    /**
     * An rte becomes a single route annotation. Its name may come before or after the points, its
     * creation time is always the import time, and its only keyword is the import keyword.
     */
    private static String parseRoute(Context context, XmlPullParser parser, String keyword) {
        String importedAnnotationId = null;
        Annotation annotation = new Annotation();
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "rte");

            annotation.userId = SettingsStore.getUserId(context);
            annotation.type = "route";

            JSONArray segments = new JSONArray();
            JSONArray segmentLines = new JSONArray();

            JSONArray lines = new JSONArray();
            JSONArray points = new JSONArray();
            RtePoint firstPoint = null;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if(name.equals("name")) {
                    annotation.name = readName(parser);
                } else if(name.equals("rtept")) {
                    // Points are collected the same way as in parseTrackSegment, into coordinates
                    // and property triples.
                    RtePoint routePoint = parseRoutePoint(parser);

                    JSONArray point = new JSONArray();
                    point.put(routePoint.elevation != null ? routePoint.elevation : 0);
                    point.put(routePoint.time != null ? routePoint.time : 0);
                    point.put(0);
                    points.put(point);

                    JSONArray line = new JSONArray();
                    line.put(routePoint.lon);
                    line.put(routePoint.lat);
                    segmentLines.put(line); // Points for geoJson

                    if(firstPoint == null) {
                        annotation.location = new LatLng(routePoint.lat, routePoint.lon);
                        firstPoint = routePoint;
                    }
                } else {
                    skipTag(parser);
                }
            }

            if(points.length() > 0) { // Save only if has new points
                segments.put(segmentLines);

                JSONObject geoJson = new JSONObject();
                geoJson.put("type", "MultiLineString");
                geoJson.put("coordinates", segments);
                annotation.geometry = geoJson.toString();

                lines.put(points);
                annotation.geometryPointProperties = lines.toString();

                if (TextUtils.isEmpty(annotation.name)) {
                    routeCount++;
                    annotation.name = String.format(context.getString(StringIds.defaultRouteName), routeCount);
                }

                // A time element on the rte itself falls to skipTag, so the creation time is
                // always the moment of import.
                annotation.createdTimestamp = new Date().getTime();
                annotation.modifiedTimestamp = annotation.createdTimestamp;

                if(!TextUtils.isEmpty(keyword)) {
                    JSONArray keywords = new JSONArray();
                    keywords.put(keyword);
                    annotation.keywords = keywords.toString();
                }

                // Persist the route
                SyncDatabase.getInstance(context).insertAnnotationRow(annotation, false);

                importedAnnotationId = annotation.id;
            }
        } catch (Exception ex) {
            // If importing fails, remove the partial route
            Log.w(LOG_TAG, "Failed to import GPX Route (RTE) fully. Deleting possible partial route");
            // As with segments, one malformed rtept discards the whole route, and the parser
            // resumes after the rte end tag.
            SyncDatabase.getInstance(context).deleteAnnotationById(annotation.id, false);
            skipToEndTag(parser, "rte");
        }
        return importedAnnotationId;
    }

    /**
     * Reads an rtept the same way parseTrackPoint reads a trkpt, throwing on a missing lat or lon.
     */
    private static RtePoint parseRoutePoint(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "rtept");
        RtePoint routePoint = new RtePoint();
        routePoint.lat = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lat"));
        routePoint.lon = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lon"));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals("ele")) {
                routePoint.elevation = readElevation(parser);
            } else if(name.equals("time")) {
                routePoint.time = readTime(parser);
            } else {
                skipTag(parser);
            }
        }
        return routePoint;
    }

    /**
     * Called on a start tag: for an empty element the next event is the end tag and null is
     * returned; otherwise the text is parsed and nextTag moves on, so the caller's END_TAG require
     * holds in both cases. Non-numeric text throws NumberFormatException.
     */
    private static Double readDouble(XmlPullParser parser) throws IOException, XmlPullParserException {
        Double double_ = null;
        if (parser.next() == XmlPullParser.TEXT) {
            double_ = Double.parseDouble(parser.getText());
            parser.nextTag();
        }
        return double_;
    }

    private static Double readElevation(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "ele");
        Double elevation = readDouble(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "ele");
        return elevation;
    }

    /**
     * Text that does not parse, including the empty string from an empty element, yields null
     * instead of an error, so callers fall back to the current time for places and segments, or to
     * 0 for points.
     */
    private static Long readTime(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "time");
        String timeStr = readText(parser);
        Long time;
        try {
            time = dateFormat.parse(timeStr).getTime();
        } catch (ParseException e) {
            time = null;
            e.printStackTrace();
        }
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "time");
        return time;
    }

    /**
     * Mirrors readDouble for integers, so text such as true makes parseInt throw.
     */
    private static Integer readInteger(XmlPullParser parser) throws IOException, XmlPullParserException {
        Integer integer = null;
        if (parser.next() == XmlPullParser.TEXT) {
            integer = Integer.parseInt(parser.getText());
            parser.nextTag();
        }
        return integer;
    }

    /**
     * Only the integer 1 counts as true, and an empty element or 0 gives false; non-integer text
     * throws to the element parser that called this.
     */
    private static boolean readBoolean(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, GpxUtils.TAG_FLAG);
        Integer bool = readInteger(parser);
        boolean result = bool != null && bool == 1;
        parser.require(XmlPullParser.END_TAG, NAMESPACE, GpxUtils.TAG_FLAG);
        return result;
    }

    /**
     * The text of every child element is collected, whatever the child's name, into a JSON array
     * string; two children holding a and b give ["a","b"], and no children give [].
     */
    private static String readStringList(XmlPullParser parser) throws IOException, XmlPullParserException {
        JSONArray list = new JSONArray();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, GpxUtils.TAG_KEYWORDS);
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            list.put(readText(parser));
        }
        parser.require(XmlPullParser.END_TAG, NAMESPACE, GpxUtils.TAG_KEYWORDS);
        return list.toString();
    }

    private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name;
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "name");
        name = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "name");
        return name;
    }

    /**
     * For an element with no text this returns the empty string and leaves the parser on the end
     * tag; otherwise nextTag moves past the text to the following tag.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Counting depth consumes the element's whole subtree and stops on its matching end tag; for
     * <a><b/></a> the depth goes 1, 2, 1, 0. It must be called while the parser is on a start tag.
     */
    private static void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Advances until an end tag with the given name or the document end, so the caller's loop
     * resumes after the failed element; the first end tag with that name wins, and errors while
     * advancing are ignored.
     */
    private static void skipToEndTag(XmlPullParser parser, String tag) {
        try {
            while (!(parser.getEventType() == XmlPullParser.END_TAG && tag.equals(parser.getName()))
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                parser.next();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only sets the flag, and importGpx clears it on entry, so a cancel issued before an import
     * starts has no effect on that import.
     */
    public static void cancel() {
        cancelled = true;
    }
}
