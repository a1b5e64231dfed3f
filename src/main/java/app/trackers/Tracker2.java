package app.trackers;

import android.content.Context;
import android.text.format.DateUtils;

import app.core.SettingsStore;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

/**
 * A row of the trackers table with its latest tracking location. The boxed fields stay null when
 * the row has no value; location is null when no location has been received.
 */
public class Tracker2 {
    public String id;
    public String name;
    /**
     * The device type, such as "karttaselain", "teltonika", "h02" or "watch".
     */
    public String type;
    public String mode;
    public Long timestamp;
    /**
     * Seconds between location reports.
     */
    public Integer reportingInterval;
    /**
     * The route the tracker is being recorded into, or null.
     */
    public String recordingRouteId;
    public LatLng location;
    public Double speed;
    public Integer battery;
    public Long trackingTimestamp;
    public Long liveTrackingActiveUntil;
    /**
     * Shown on the tracker's map marker; a marker is rebuilt when one of them changes.
     */
    public String serial;
    public String status;
    public String group;
    public String color;

    public Tracker2(String id, String name, String type, String mode) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.mode = mode;
    }

    public boolean isPowerSaving() {
        return "power_saving".equals(mode);
    }

    public String getDisplayId() {
        return id;
    }

    /**
     * True when the tracker is shown on the map.
     */
    public boolean isLeftIconVisible(Context context) {
        return SettingsStore.getShownTrackerIds(context).contains(id);
    }

    /**
     * True while a route is being recorded from the tracker.
     */
    public boolean isRightIconVisible() {
        return recordingRouteId != null;
    }

    /**
     * True when a tracker with a reporting interval has sent no location for more than two
     * intervals.
     */
    public boolean isLocationUpdatesStopped(Context context) {
        return reportingInterval != null && trackingTimestamp != null
                && System.currentTimeMillis() - trackingTimestamp > 2000L * reportingInterval;
    }

    /**
     * When the last location was received, as a relative time ("5 minutes ago") or as date and
     * time; null when no location has been received.
     */
    public String getStatusText(Context context, boolean relative) {
        if (trackingTimestamp == null) {
            return null;
        }
        if (relative) {
            return DateUtils.getRelativeTimeSpanString(trackingTimestamp).toString();
        }
        return DateUtils.formatDateTime(context, trackingTimestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
