package app.sync;

import android.content.Context;
import android.text.TextUtils;

import app.core.SettingsStore;
import app.resources.ids.DefaultValues;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.utils.CoordinateUtils;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One row of the annotations table: a place (a point) or a route (a line in geometry). The
 * fields follow the columns that SyncDatabase reads and writes. keywords is a JSON array of
 * collection names, geometry is GeoJSON text.
 */
public class Annotation implements CoordinateUtils.Clusterable {
    public String id;
    public String name;
    public String userId;
    public long createdTimestamp;
    public long modifiedTimestamp;
    /**
     * A new annotation is a place; routes set "route" and rows read back set their own.
     */
    public String type = "place";
    public String keywords;
    public String icon;
    public String color;
    public String address;
    public String phoneNumber;
    public String description;
    public boolean sharedWithTeam;
    public boolean readOnly;
    /**
     * Milliseconds, or null when the annotation is not snoozed.
     */
    public Long snoozeUntilTimestamp;
    public String geometry;
    public String geometryPointProperties;
    public LatLng location;
    public String groupId;
    /**
     * True when the row has neither a pending server status nor a local change.
     */
    public boolean synced;

    /**
     * A new annotation gets a fresh id, which callers read after inserting it, and is created and
     * changed now.
     */
    public Annotation() {
        this(UUID.randomUUID().toString());
        createdTimestamp = System.currentTimeMillis();
        modifiedTimestamp = createdTimestamp;
    }

    public Annotation(String id) {
        this.id = id;
    }

    public boolean isRoute() {
        return "route".equals(type);
    }

    public boolean isPlace() {
        return "place".equals(type);
    }

    @Override
    public LatLng getLatLng() {
        return location;
    }

    /**
     * The list icon of a route or a place.
     */
    public int getIconResId() {
        return isRoute() ? DefaultValues.ICON_ROUTE : DefaultValues.ICON_DEFAULT;
    }

    public LatLng getLocation() {
        return location;
    }

    /**
     * True while the row has changes that the server has not confirmed.
     */
    public boolean isPending() {
        return !synced;
    }

    /**
     * Snoozed until a time that has not come yet.
     */
    public boolean isHidden() {
        return snoozeUntilTimestamp != null && snoozeUntilTimestamp > System.currentTimeMillis();
    }

    /**
     * Snoozed until a time that has passed.
     */
    public boolean isExpired() {
        return snoozeUntilTimestamp != null && snoozeUntilTimestamp <= System.currentTimeMillis();
    }

    public boolean hasExtraFields() {
        return !TextUtils.isEmpty(address) || !TextUtils.isEmpty(phoneNumber) || !TextUtils.isEmpty(description);
    }

    /**
     * The collection names of keywords. Text that is not a JSON array gives the names read so far.
     */
    public List<String> getKeywords() {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(keywords)) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(keywords);
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Read-only rows, and rows of another user, cannot be changed.
     */
    public boolean isEditable(Context context) {
        return !readOnly && (userId == null || userId.equals(SettingsStore.getUserId(context)));
    }

    public boolean canDelete(Context context) {
        return isEditable(context);
    }

    public void delete(Context context) {
        SyncDatabase.getInstance(context).deleteAnnotation(id);
    }

    /**
     * Clears the snooze and stores the row.
     */
    public void dismiss(Context context) {
        snoozeUntilTimestamp = null;
        SyncDatabase.getInstance(context).updateAnnotation(this, true);
    }

    /**
     * The name, which the map's cluster list (DialogUtils.showAnnotationsDialog) shows as a row's text.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * The same values under the same id: the row written from the copy updates the stored one,
     * which keeps the geometry and snooze that the copy lacks (build/sync-db.sql).
     */
    public Annotation copy() {
        Annotation copy = new Annotation(id);
        copy.name = name;
        copy.userId = userId;
        copy.createdTimestamp = createdTimestamp;
        copy.modifiedTimestamp = modifiedTimestamp;
        copy.type = type;
        copy.keywords = keywords;
        copy.icon = icon;
        copy.color = color;
        copy.address = address;
        copy.phoneNumber = phoneNumber;
        copy.description = description;
        copy.sharedWithTeam = sharedWithTeam;
        copy.readOnly = readOnly;
        copy.snoozeUntilTimestamp = snoozeUntilTimestamp;
        copy.geometry = geometry;
        copy.geometryPointProperties = geometryPointProperties;
        copy.location = location;
        copy.groupId = groupId;
        return copy;
    }

    /**
     * Metres as text: above 1000 m in kilometres, otherwise in metres.
     */
    public static String formatLength(Context context, double length) {
        if (length > 1000) {
            return String.format(context.getString(StringIds.distanceKilometersFormat), length / 1000);
        }
        return String.format(context.getString(StringIds.distanceMetersFormat), length);
    }
}
