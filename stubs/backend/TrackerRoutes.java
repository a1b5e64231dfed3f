package backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracker endpoints (trackers/*) as CreateTrackerRequest, EditTrackerRequest,
 * DeleteTrackerRequest, SetTrackerModeRequest, SetTrackingIntervalRequest, the live-tracking and
 * route-recording requests and FetchSharedTrackerRequest call them. A tracker belongs to the user
 * who added it; a device id can be added once. A tracker added without a type takes it from its
 * device id: an IMEI (15 digits, as GPS trackers of that kind use) is a "teltonika" tracker, any
 * other code the app's own kind ("karttaselain"). Its device's position reports
 * (report) become its tracking location in its owner's journal, and a route recorded from it
 * starts at its last reported position.
 */
public final class TrackerRoutes {

    static final int DEFAULT_REPORTING_INTERVAL = 60;

    private static final class Tracker {
        String id;
        String ownerId;
        String type;
        String deviceId;
        String name;
        long created;
        long modified;
        int interval = DEFAULT_REPORTING_INTERVAL;
        String mode;
        long liveUntil;
        String recordingRouteId;
        // The last reported position as GeoJSON, or null.
        String position;
    }

    private static final Map<String, Tracker> trackers = new HashMap<>();
    private static int nextId;

    private TrackerRoutes() {
    }

    static void register() {
        synchronized (TrackerRoutes.class) {
            trackers.clear();
            nextId = 1;
        }
        BackendServer.route("POST", "/trackers/add", TrackerRoutes::add);
        BackendServer.route("POST", "/trackers/edit/{id}", call -> {
            Map<String, String> form = call.form();
            withTracker(call, call.pathParam("id"), tracker -> {
                if (form.get("name") == null || form.get("name").trim().isEmpty()) {
                    call.error(400, "NameRequired");
                    return;
                }
                tracker.name = form.get("name");
                tracker.modified = System.currentTimeMillis();
                call.json(response(tracker));
            });
        });
        BackendServer.route("GET", "/trackers/delete/{id}", call -> withTracker(call, call.pathParam("id"), tracker -> {
            trackers.remove(tracker.id);
            ok(call);
        }));
        BackendServer.route("POST", "/trackers/set-mode", call -> {
            Map<String, String> form = call.form();
            withTracker(call, form.get("tracker_id"), tracker -> {
                // An absent mode is the default one.
                tracker.mode = form.get("mode");
                ok(call);
            });
        });
        BackendServer.route("POST", "/trackers/set-tracking-interval", call -> {
            Map<String, String> form = call.form();
            withTracker(call, form.get("tracker_id"), tracker -> {
                try {
                    int interval = Integer.parseInt(form.get("tracking_interval"));
                    if (interval <= 0) {
                        throw new NumberFormatException();
                    }
                    tracker.interval = interval;
                    ok(call);
                } catch (NumberFormatException e) {
                    call.error(400, "InvalidTrackingInterval");
                }
            });
        });
        BackendServer.route("POST", "/trackers/start-live-tracking", call -> {
            Map<String, String> form = call.form();
            withTracker(call, form.get("tracker_id"), tracker -> {
                long seconds = Long.parseLong(form.getOrDefault("duration_seconds", "0"));
                // 0 = until stopped.
                tracker.liveUntil = seconds == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
                Map<String, Object> body = new HashMap<>();
                body.put("tracker_id", tracker.id);
                body.put("live_tracking_active_until", tracker.liveUntil);
                call.json(BackendState.json(body));
            });
        });
        BackendServer.route("GET", "/trackers/stop-live-tracking/{id}", call -> withTracker(call, call.pathParam("id"), tracker -> {
            tracker.liveUntil = 0;
            ok(call);
        }));
        BackendServer.route("POST", "/trackers/record-route", call -> {
            Map<String, String> form = call.form();
            withTracker(call, form.get("tracker_id"), tracker -> {
                if (form.get("route_name") == null || form.get("route_name").trim().isEmpty()) {
                    call.error(400, "NameRequired");
                    return;
                }
                tracker.recordingRouteId = "tracker-route-" + tracker.id + "-" + System.currentTimeMillis();
                String now = String.valueOf(System.currentTimeMillis());
                Map<String, Object> body = new HashMap<>();
                body.put("id", tracker.recordingRouteId);
                body.put("type", "route");
                body.put("user_id", tracker.ownerId);
                body.put("name", form.get("route_name"));
                body.put("created_timestamp", now);
                body.put("modified_timestamp", now);
                body.put("location", tracker.position);
                call.json(BackendState.json(body));
            });
        });
        BackendServer.route("GET", "/trackers/stop-recording-route/{id}", call -> withTracker(call, call.pathParam("id"), tracker -> {
            tracker.recordingRouteId = null;
            ok(call);
        }));
        // The share key is taken as given; the tracker must exist (either path segment may hold it).
        BackendServer.route("GET", "/share/tracker/{a}/{b}", call -> {
            if (AccountRoutes.requireUser(call) == null) {
                return;
            }
            synchronized (TrackerRoutes.class) {
                if (trackers.containsKey(call.pathParam("a")) || trackers.containsKey(call.pathParam("b"))) {
                    ok(call);
                } else {
                    call.error(404, "TrackerNotFound");
                }
            }
        });
    }

    private interface TrackerAction {
        void run(Tracker tracker) throws IOException;
    }

    /** Runs the action on the signed-in user's tracker of that id, else answers TrackerNotFound. */
    private static void withTracker(BackendServer.Call call, String id, TrackerAction action) throws IOException {
        AccountRoutes.User user = AccountRoutes.requireUser(call);
        if (user == null) {
            return;
        }
        synchronized (TrackerRoutes.class) {
            Tracker tracker = id == null ? null : trackers.get(id);
            if (tracker == null || !tracker.ownerId.equals(user.id)) {
                call.error(404, "TrackerNotFound");
            } else {
                action.run(tracker);
                journal(tracker);
            }
        }
    }

    /**
     * The tracker as its owner's sync journal holds it (the trackers table of SyncData), so that
     * a sync download keeps what these routes changed; a removed tracker stays as a deleted entry.
     */
    private static void journal(Tracker tracker) {
        JsonObject row = new JsonObject();
        row.addProperty("id", tracker.id);
        if (!trackers.containsKey(tracker.id)) {
            row.addProperty("deleted", true);
        } else {
            row.addProperty("user_id", tracker.ownerId);
            row.addProperty("device_id", tracker.deviceId);
            row.addProperty("type", tracker.type);
            row.addProperty("name", tracker.name);
            row.addProperty("created_timestamp", String.valueOf(tracker.created));
            row.addProperty("mode", tracker.mode);
            row.addProperty("setting_reporting_interval", String.valueOf(tracker.interval));
            row.addProperty("recording_route_id", tracker.recordingRouteId);
            row.addProperty("live_tracking_active_until", String.valueOf(tracker.liveUntil));
            row.addProperty("sync_method", "replace");
        }
        BackendState.putInJournal(tracker.ownerId, "trackers", tracker.id, row);
    }

    private static void ok(BackendServer.Call call) throws IOException {
        call.reply(200, "text/plain", new byte[0]);
    }

    private static void add(BackendServer.Call call) throws IOException {
        AccountRoutes.User user = AccountRoutes.requireUser(call);
        if (user == null) {
            return;
        }
        Map<String, String> form = call.form();
        String deviceId = form.get("tracker_device_id");
        if (form.get("name") == null || form.get("name").trim().isEmpty()) {
            call.error(400, "NameRequired");
            return;
        }
        if (deviceId == null || deviceId.trim().isEmpty()) {
            call.error(400, "InvalidCode");
            return;
        }
        synchronized (TrackerRoutes.class) {
            for (Tracker other : trackers.values()) {
                if (other.deviceId.equals(deviceId)) {
                    call.error(400, "TrackerAlreadyExists");
                    return;
                }
            }
            Tracker tracker = new Tracker();
            tracker.id = String.valueOf(nextId++);
            tracker.ownerId = user.id;
            tracker.type = form.getOrDefault("tracker_type", deviceId.matches("\\d{15}") ? "teltonika" : "karttaselain");
            tracker.deviceId = deviceId;
            tracker.name = form.get("name");
            tracker.created = tracker.modified = System.currentTimeMillis();
            trackers.put(tracker.id, tracker);
            journal(tracker);
            call.json(response(tracker));
        }
    }

    /**
     * A tracker's position report, as its device sends it to the backend; there is no device here,
     * so only a test reports. It becomes the tracker's tracking location in its owner's journal,
     * and the owner is told of the journal update.
     */
    public static void report(String trackerId, double latitude, double longitude) {
        String owner;
        synchronized (TrackerRoutes.class) {
            Tracker tracker = trackers.get(trackerId);
            tracker.position = "{\"type\":\"Point\",\"coordinates\":[" + longitude + "," + latitude + "]}";
            owner = tracker.ownerId;
            JsonObject row = new JsonObject();
            row.addProperty("id", tracker.id);
            row.addProperty("user_id", owner);
            row.add("location", SyncRoutes.wkb(tracker.position));
            row.addProperty("tracking_timestamp", String.valueOf(System.currentTimeMillis()));
            row.addProperty("sync_method", "replace");
            BackendState.putInJournal(owner, "tracking_locations", tracker.id, row);
        }
        PushBroker.publish("kscore/u/" + owner, Map.of("type", "kscore.journal_update"));
    }

    private static String response(Tracker tracker) {
        Map<String, Object> body = new HashMap<>();
        body.put("id", tracker.id);
        body.put("type", tracker.type);
        body.put("device_id", tracker.deviceId);
        body.put("name", tracker.name);
        body.put("timestamp", String.valueOf(tracker.modified));
        body.put("created_timestamp", String.valueOf(tracker.created));
        body.put("setting_reporting_interval", tracker.interval);
        return BackendState.json(body);
    }
}
