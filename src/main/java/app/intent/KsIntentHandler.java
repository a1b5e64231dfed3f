/*
 * Routes intents delivered to a themed activity into app actions: push-notification links,
 * snooze-end reminders, view intents carrying custom-scheme, coupon, map, geo or content URIs, and
 * multi-item shares. handleIntent resets lastMessage, asks isHandledIntent whether to go on, then
 * takes at most one branch, chosen by extras first and by action second, so an intent with the
 * push extra never reaches the view handling even when its action is VIEW. Branches act by writing
 * flags to SettingsStore, sending a local broadcast that requests the license view, showing
 * dialogs or starting another activity. When a view intent yields coordinates, the position is
 * saved as map center, any current map is moved there, and lastMessage receives a timestamped
 * note.
 */
package app.intent;

import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.SyncDatabase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.groups.GroupsActivity;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.notifications.SnoozeNotifier;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.broadcast.LocalBroadcast;
import ui.themed.ThemedActivity;

public abstract class KsIntentHandler {

    /**
     * Set only when a view intent produces a position; every handleIntent call first resets it to
     * null, so its value always belongs to the most recent intent.
     */
    public static String lastMessage = null;

    public static void handleIntent(final ThemedActivity activity, Intent intent) {
        // Reset before the gate check, so after an ignored or failed intent callers read null
        // rather than an older message.
        lastMessage = null;
        if (isHandledIntent(intent)) {
            // A push intent without a link, or with a null link, ends here with no effect.
            if (intent.hasExtra("karttaselain_push")) {
                if (intent.hasExtra("link")) {
                    String link = intent.getStringExtra("link");
                    if (link != null) {
                        try {
                            Uri uri = Uri.parse(link);
                            if ("karttaselain".equals(uri.getScheme())) {
                                if ("subscription_view".equals(uri.getHost())) {
                                    Intent licenseIntent = new Intent("license_view_requested");
                                    LocalBroadcast.getInstance(activity).sendBroadcast(licenseIntent);
                                }
                            } else if (Patterns.WEB_URL.matcher(link).matches()) {
                                Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
                                activity.startActivity(urlIntent);
                            } else {
                                Log.w(KsIntentHandler.class.getSimpleName(), "The provided link is not a valid URL: " + link);
                            }
                        } catch (Exception e) {
                            Log.w(KsIntentHandler.class.getSimpleName(), "The provided link is not a valid URI: " + link, e);
                        }
                    }
                }
            } else if (intent.hasExtra("snooze_end_id")) {
                SyncDatabase database = SyncDatabase.getInstance(activity);
                Annotation annotation = database.getAnnotation(intent.getStringExtra("snooze_end_id"), true);
                if (annotation != null) {
                    // Every creation mode is switched off and the selected marker cleared before
                    // the snooze dialog opens, so no editing mode stays active behind it.
                    SettingsStore.setMapFeedbackIsCreating(activity, false);
                    SettingsStore.setCreatingRoute(activity, false);
                    SettingsStore.setCreatingAnnotation(activity, false);
                    SettingsStore.clearSelectedMarker(activity);
                    DialogUtils.showSnoozeDialog(activity, activity.getSupportFragmentManager(), annotation);
                } else {
                    // When the annotation cannot be loaded, the user gets a warning and the
                    // notification for that id is cancelled as well.
                    DialogUtils.showMessageDialog(activity,
                            activity.getString(R.string.general_text_warning),
                            activity.getString(R.string.main_text_annotation_not_found));
                    SnoozeNotifier.cancelNotification(activity, intent.getStringExtra("snooze_end_id"));
                }
            } else if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null) {
                Uri uri = intent.getData();

                if (uri != null) {
                    LatLng position = null;
                    boolean validMapDataFound = false;

                    // For the coupon_code host the code is the path with every slash removed, e.g.
                    // "/ABC123" becomes "ABC123"; it is stored and the license view is requested.
                    // Hosts other than these two do nothing.
                    if (uri.getScheme().equals("karttaselain")) {
                        if ("subscription_view".equals(uri.getHost())) {
                            Intent licenseIntent = new Intent("license_view_requested");
                            LocalBroadcast.getInstance(activity).sendBroadcast(licenseIntent);
                        } else if (uri.getHost().equals("coupon_code")) {
                            SettingsStore.setCouponCode(activity, uri.getPath().replace("/", ""));
                            Intent licenseIntent = new Intent("license_view_requested");
                            LocalBroadcast.getInstance(activity).sendBroadcast(licenseIntent);
                        }
                    } else if (uri.getScheme().equals("https") && uri.getHost().equals("links.mapapp.example") && uri.getPath().startsWith("/coupon-code/")) {
                        String couponCode = uri.getPath().replace("/coupon-code/", "");
                        if (!couponCode.isEmpty()) {
                            SettingsStore.setCouponCode(activity, couponCode);
                            Intent licenseIntent = new Intent("license_view_requested");
                            LocalBroadcast.getInstance(activity).sendBroadcast(licenseIntent);
                        }
                    }
                    else if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && "maps.google.com".equals(uri.getHost())) {

                        String encodedQuery = uri.getEncodedQuery();
                        int posQ = encodedQuery == null ? -1 : encodedQuery.indexOf("q=");
                        if (posQ != -1) {
                            int posKoma = encodedQuery.indexOf("&", posQ + 2);
                            if (posKoma == -1) posKoma = encodedQuery.length();
                            String qValue = encodedQuery.substring(posQ + 2, posKoma);
                            // Exactly one "@" and then exactly one comma are required; any other
                            // shape leaves validMapDataFound false.
                            String[] qValueParts = qValue.split("@");
                            if (qValueParts.length == 2) {
                                URLDecoder.decode(qValueParts[0]);
                                String latLng = qValueParts[1];
                                String[] latLngParts = latLng.split(",");
                                if (latLngParts.length == 2) {
                                    Float lat = null;
                                    Float lng = null;
                                    try {
                                        lat = Float.parseFloat(latLngParts[0]);
                                        lng = Float.parseFloat(latLngParts[1]);
                                    } catch (NumberFormatException nfe) {
                                        // Unparsable coordinates are reported below
                                    }
                                    // Both numbers must parse; a NumberFormatException leaves at
                                    // least one null, so the failure dialog below is shown.
                                    if (lat != null && lng != null) {
                                        position = new LatLng(lat, lng);
                                        validMapDataFound = true;
                                    }
                                }
                            }
                        }

                        // Any failure on this host (no q, wrong shape, bad numbers) shows a dialog
                        // that cannot be cancelled and is closed only by its button.
                        if (!validMapDataFound) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.message_external_file_failed_import))
                                    .setCancelable(false)
                                    .setNeutralButton(activity.getString(R.string.general_close), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    }
                    else if ("geo".equals(uri.getScheme())) {
                        // For "geo:60.17,24.94?z=10" the scheme-specific part is
                        // "60.17,24.94?z=10"; dropping the query leaves "60.17,24.94", which must
                        // split into exactly two doubles.
                        String path = uri.getSchemeSpecificPart();
                        if (path.contains("?")) {
                            path = path.split("\\?")[0];
                        }

                        Double lat = null;
                        Double lng = null;
                        if (path.contains(",")) {
                            String[] parts = path.split(",");
                            if (parts.length == 2) {
                                String latString = parts[0];
                                String lngString = parts[1];
                                try {
                                    lat = Double.parseDouble(latString);
                                    lng = Double.parseDouble(lngString);
                                } catch (NumberFormatException nfe) {
                                    // Unparsable coordinates are reported below
                                }
                            }
                        }

                        // A geo URI without exactly two parsable numbers, e.g. one with only a
                        // query, shows the coordinate-import failure dialog instead.
                        if (lat != null && lng != null) {
                            position = new LatLng(lat, lng);
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.message_failed_import_coords))
                                    .setCancelable(false)
                                    .setNeutralButton(activity.getString(R.string.general_close), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                    else if ("content".equals(uri.getScheme())) {
                        // The content URI is not read in this method; it only shows a confirmation
                        // dialog tagged "dialog_confirm_importing_gpx" with the URI string among
                        // its arguments.
                        MessageDialogFragment.showDialogWithOptions(activity.getSupportFragmentManager(),
                                        "dialog_confirm_importing_gpx", uri.toString(), null,
                                        null, activity.getString(R.string.annotation_external_file), activity.getString(R.string.general_confirm),
                                        activity.getString(R.string.general_cancel), null, null, false, false);
                    }

                    if (position != null) {
                        // Timestamp uses day and month without leading zeros and 24-hour time,
                        // formatted with the device default locale and time zone.
                        DateFormat format = new SimpleDateFormat("d.M.yyyy HH:mm");
                        lastMessage = String.format("%s %s",
                                activity.getString(R.string.message_cordinates_position),
                                format.format(new Date()));

                        // The center is saved even when no map is active; a live map is also moved
                        // to it immediately.
                        SettingsStore.setMapCenter(activity, position);
                        if (MapSessionManager.getCurrentMap() != null) {
                            MapSessionManager.getCurrentMap().tryMoveTo(position, null);
                        }

                        // Unlike the snooze path, annotation creation is switched on here while
                        // route and feedback creation are switched off.
                        SettingsStore.setMapFeedbackIsCreating(activity, false);
                        SettingsStore.setCreatingRoute(activity, false);
                        SettingsStore.setCreatingAnnotation(activity, true);
                        SettingsStore.clearSelectedMarker(activity);
                    }

                }
            } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                // Annotations take precedence over a tracker link; with neither extra present the
                // share does nothing.
                if (intent.hasExtra("shared_annotations")) {
                    String[] annotations = (String[]) intent.getSerializableExtra("shared_annotations");
                    GroupsActivity.startWithAnnotations(activity, annotations);
                } else if (intent.hasExtra("shared_tracker")) {
                    String trackerLink = intent.getStringExtra("shared_tracker");
                    GroupsActivity.startWithTracker(activity, trackerLink);
                }
            }
        }
    }

    /**
     * Passing this gate does not guarantee an effect: a VIEW intent without data is accepted, but
     * no branch of handleIntent acts on it.
     */
    public static boolean isHandledIntent(Intent intent) {
        // A null intent is rejected. Otherwise the intent is accepted for the view and
        // send-multiple actions or for either of the two extras.
        if (intent == null) return false;

        return Intent.ACTION_VIEW.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())
                || intent.hasExtra("snooze_end_id")
                || intent.hasExtra("karttaselain_push");
    }
}
