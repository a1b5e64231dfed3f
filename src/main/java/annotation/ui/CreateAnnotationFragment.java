/*
 * Lets the user describe the point at the map centre and then either save it as an annotation or
 * start recording it as a route. It also offers location sharing and car directions. onCreateView
 * builds the screen from SettingsStore flags (compact layout, theme, feature keys, a custom-name
 * check) and wires each button. The chosen group, icon, color and keyword tokens live in fields
 * that the save and route handlers copy into the one annotation object. A local broadcast receiver
 * is registered in onCreateView and unregistered in onDestroyView; it refreshes the coordinate
 * text, starts the reverse-geocoding lookup and updates the icon preview. bindGroupSection always
 * ends in refreshTokens, because the collections offered as keywords depend on the selected group.
 */
package annotation.ui;

import app.ui.dialog.LocationPermissions;
import app.resources.ids.AppColors;
import app.resources.ids.AppDimens;
import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.resources.ids.ThemeResources;
import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.CollectionSummary;
import app.sync.SyncDatabase;
import app.groups.AnnotationGroup;
import routes.RouteRecorder;
import ui.themed.ImageTintUtils;
import ui.themed.ThemedActivity;
import app.broadcast.LocalBroadcast;
import app.util.Checks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.ShareLocationRequest;
import com.melletor.karttaselaincore.map.MapInfoDialogFragment;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;
import com.melletor.karttaselaincore.utils.CoordinateUtils;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Screen for creating an annotation or starting a route at the map center. As the token listener,
 * it keeps annotation.keywords in step with the keyword tokens.
 */
public class CreateAnnotationFragment extends Fragment implements TokenCompleteTextView.TokenListener<CollectionSummary> {

    private TextView locationText;
    private EditText nameInput;
    private TextView groupLabel;
    private ImageView iconView;
    private KeywordCompletitionView tokenView;
    private ImageButton addTagButton;
    RecyclerView iconList;
    RecyclerView colorList;
    LinearLayoutManager iconLayoutManager;
    IconColorAdapter iconAdapter;
    LinearLayoutManager colorLayoutManager;
    IconColorAdapter colorAdapter;
    EditText descriptionInput;
    private Context appContext;
    /**
     * Read once in onCreateView from SettingsStore. It picks which layout is shown, which header
     * strings are used, and which field receives the address hint: the name input when compact,
     * the description input otherwise.
     */
    private boolean useCompactLayout;
    /**
     * True only while the description hint holds a non-empty geocoded address. The save handler
     * then uses the hint as the description when the user typed none, so the placeholder hint must
     * never set this.
     */
    boolean hasGeocodedHint;
    /**
     * Null means no group. Restored from the saved-state id in onCreate and written back in
     * onSaveInstanceState. It is also set from the default share group in bindGroupSection.
     */
    AnnotationGroup selectedGroup;
    /**
     * One annotation object per fragment: the token listener writes its keywords, and both the
     * save and the route handlers fill in the remaining fields and store this same instance.
     */
    private Annotation annotation = new Annotation();
    /**
     * Zero means no icon or color was chosen. In that case the save handler leaves annotation.icon
     * and annotation.color unset and the preview shows the default drawable.
     */
    private int selectedIcon = 0;
    private int selectedColor = 0;
    /**
     * Raw list of AnnotationGroup items, reloaded by bindGroupSection. GroupClickListener reads it
     * directly as the choices of the group dialog.
     */
    List groups = new ArrayList();
    /**
     * Handles three local actions. A position change refreshes the coordinate text at once. The
     * delayed variant starts an address lookup, but only in the full layout. An icon-and-color
     * selection from the picker dialog updates the preview; missing extras read as 0, which counts
     * as no selection.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("map_position_changed")) {
                showLocationName((LatLng) intent.getParcelableExtra("location"));
            } else if (intent.getAction().equals("map_position_changed_delayed")) {
                if (!useCompactLayout)
                    fetchAddressHint((LatLng) intent.getParcelableExtra("location"));
            } else if (intent.getAction().equals("annotation_icon_and_color_selected")) {
                selectedIcon = intent.getIntExtra("annotation_icon", 0);
                selectedColor = intent.getIntExtra("annotation_color", 0);
                updateIconPreview();
            }
        }
    };

    /**
     * Fills the group row and re-runs itself after a reset or a pick, so the row always reflects
     * selectedGroup. It must run after tokenView and addTagButton are set, because it ends in
     * refreshTokens.
     */
    final void bindGroupSection(View rootView) {
        // Only fills an empty selection from the stored default; a group already chosen in this
        // session or restored from saved state is kept.
        if (selectedGroup == null && SettingsStore.getDefaultShareGroupId(getContext()) != null) {
            selectedGroup = SyncDatabase.getInstance(getContext()).getGroup(SettingsStore.getDefaultShareGroupId(getContext()));
        }
        groups = SyncDatabase.getInstance(getContext()).getGroups(true);
        View container = rootView.findViewById(IdResources.group_select_row);
        ImageButton button = (ImageButton) rootView.findViewById(IdResources.group_select_button);
        TextView label = (TextView) rootView.findViewById(IdResources.group_name_text);
        ImageButton resetBtn = (ImageButton) rootView.findViewById(IdResources.clear_group_button);
        // Reset clears both the stored default and the current choice. It then rebinds, so the
        // label, the reset icon and the keyword list follow the cleared group.
        resetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingsStore.setDefaultShareGroupId(getContext(), null);
                selectedGroup = null;
                updateGroupLabel();
                bindGroupSection(rootView);
            }
        });
        // With no groups to choose from, the row is hidden and any stale selection or stored
        // default is cleared, so a later save gets no group id.
        if (groups.size() == 0) {
            container.setVisibility(View.GONE);
            selectedGroup = null;
            SettingsStore.setDefaultShareGroupId(getContext(), null);
        } else {
            container.setVisibility(View.VISIBLE);
            container.setOnClickListener(new GroupClickListener(this, rootView));
            if (selectedGroup != null) {
                label.setText(selectedGroup.name);
                resetBtn.setImageResource(DefaultValues.ic_group_clear);
                resetBtn.setClickable(true);
            } else {
                label.setText(useCompactLayout ? StringIds.group_label_empty_compact : StringIds.group_label_empty);
                resetBtn.setImageResource(DefaultValues.ic_group_none);
                resetBtn.setClickable(false);
            }
        }
        // Collections are looked up per group id, so the keyword choices are recomputed whenever
        // the group changes.
        refreshTokens();
    }

    private void showLocationName(LatLng position) {
        String formattedLocation = CoordinateUtils.formatCoordinates(getContext(), position);
        locationText.setText(formattedLocation);
    }

    /**
     * Picks one of four header strings: with or without a group, each in a compact or a full form.
     */
    final void updateGroupLabel() {
        if (selectedGroup != null) {
            groupLabel.setText(this.getString(useCompactLayout ? StringIds.header_with_group_compact : StringIds.header_with_group));
        } else {
            groupLabel.setText(this.getString(useCompactLayout ? StringIds.header_compact : StringIds.header));
        }
    }

    /**
     * Expects a non-null name; any string of at least one character passes, so "" is rejected and
     * " " is accepted.
     */
    public static boolean isNameValid(String name) {
        return name.length() >= 1;
    }

    // Reverse-geocodes a position and shows the result as the hint of the target field.
    private class AddressLookupTask extends AsyncTask {

        /**
         * Stored by the constructor; the lookup itself builds its Geocoder from the fragment's
         * getContext().
         */
        Context context;
        EditText target;

        public AddressLookupTask(Context $context, EditText t) {
            context = $context;
            target = t;
        }

        /**
         * Looks up at most 5 addresses for the first position given. It returns null when the
         * geocoder throws an IOException, which the hint step treats like no result.
         */
        protected List geocode(LatLng... positions) {
            LatLng latLng = positions[0];
            Geocoder geocoder = new Geocoder(getContext());
            List<Address> geocodeList = null;

            try {
                geocodeList = geocoder.getFromLocation(latLng.getLatitude(), latLng.getLongitude(), 5);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return geocodeList;
        }

        /**
         * Runs on the main thread after the lookup. An empty or null result clears the description
         * hint and the flag; otherwise the hint is built from the first address.
         */
        protected void showAddressHint(List matches) {
            if (matches != null && matches.size() >= 1) {
                // The unconditional return at the end of the body means only the first address is
                // ever used, even though the geocoder may return up to five.
                for (Iterator iterator = matches.iterator(); iterator.hasNext(); ) {
                    Address match = (Address) iterator.next();
                    List addressLines = new ArrayList();

                    // The street line is the thoroughfare plus house number when there is one (for
                    // example "Main Street" and "5" give "Main Street 5"); without a thoroughfare
                    // the feature name is used instead.
                    if (match.getThoroughfare() != null) {
                        if (match.getSubThoroughfare() != null)
                            addressLines.add(match.getThoroughfare() + " " + match.getSubThoroughfare());
                        else
                            addressLines.add(match.getThoroughfare());
                    } else if (match.getFeatureName() != null) {
                        addressLines.add(match.getFeatureName());
                    }

                    String areaString = "";
                    // With neither a street nor a feature name there is no street line to differ from.
                    String streetLine = addressLines.isEmpty() ? null : (String) addressLines.get(0);

                    // The area part comes from the address line that sits just before the last
                    // one, when that line differs from the street line. Otherwise the postal code
                    // is used. With maxAddressLineIndex 0 and postal code "00100", areaString
                    // becomes "00100".
                    if (match.getMaxAddressLineIndex() == 2 && !TextUtils.equals(streetLine, match.getAddressLine(1))) {
                        areaString = match.getAddressLine(1);
                    } else if (match.getMaxAddressLineIndex() == 1 && !TextUtils.equals(streetLine, match.getAddressLine(0))) {
                        areaString = match.getAddressLine(0);
                    } else if (match.getPostalCode() != null) {
                        areaString = match.getPostalCode();
                    }

                    // At most one of sub-admin area and locality is added, and only when it is not
                    // already part of the area text. Continuing the example with sub-admin area
                    // "Town", areaString becomes "00100 Town".
                    if (match.getSubAdminArea() != null && !TextUtils.equals(streetLine, match.getSubAdminArea()) && !areaString.contains(match.getSubAdminArea())) {
                        if (areaString.length() > 0) {
                            areaString = areaString + " ";
                        }

                        areaString = areaString + match.getSubAdminArea();
                    } else if (match.getLocality() != null && !TextUtils.equals(streetLine, match.getLocality()) && !areaString.contains(match.getLocality())) {
                        if (areaString.length() > 0) {
                            areaString = areaString + " ";
                        }

                        areaString = areaString + match.getLocality();
                    }

                    if (areaString.length() > 0)
                        addressLines.add(areaString);

                    // The hint is only set when both coordinates of the match are positive;
                    // otherwise the hint and the flag keep their earlier values.
                    if (match.getLatitude() > 0.0D && match.getLongitude() > 0.0D) {
                        StringBuilder addressHint = new StringBuilder();

                        if (addressLines.size() > 0) {
                            try {
                                // A first line that parses as a whole integer, such as "12", is
                                // left out, as is "unnamed road" in any case. Any other first line
                                // is appended, giving for example "Main Street 5, 00100 Town".
                                Integer.parseInt((String) addressLines.get(0));
                            } catch (NumberFormatException e) {
                                if (!"unnamed road".equalsIgnoreCase((String) addressLines.get(0))) {
                                    addressHint.append((String) addressLines.get(0));
                                }
                            }
                            // The comma goes in only when a first part was kept, so a skipped
                            // street line gives just "00100 Town".
                            if (addressLines.size() > 1) {
                                if (addressHint.toString().length() > 0) {
                                    addressHint.append(", ");
                                }
                                addressHint.append((String) addressLines.get(1));
                            }
                        }

                        // The flag is true only for a non-empty hint, so an empty result is never
                        // taken as a description on save.
                        hasGeocodedHint = addressHint.toString().length() > 0;
                        target.setHint(addressHint);

                    }

                    return;
                }
            } else {
                descriptionInput.setHint("");
                hasGeocodedHint = false;
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The varargs array passed to executeOnExecutor arrives here and is handed to geocode
            // as LatLng[].
            return geocode((LatLng[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showAddressHint((List<Address>) result);
        }
    }

    // Rounds a coordinate to six decimals.
    private double roundCoordinate(double coordinate) {
        // Scales by a million, rounds to the nearest long and divides back in double arithmetic;
        // 60.12345678 becomes 60123456.78, then 60123457, then 60.123457.
        return (double) Math.round(coordinate * 1000000) / 1000000;
    }

    /**
     * A selected icon is drawn in the selected color at the annotation_icon_size dimension; icon 0
     * falls back to the default annotation drawable.
     */
    private void updateIconPreview() {
        if (selectedIcon != 0) {
            iconView.setImageDrawable(ImageTintUtils.createIconDrawable(getContext(), selectedIcon, selectedColor, (int) getContext().getResources().getDimension(AppDimens.annotation_icon_size)));
        } else {
            iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), DefaultValues.ic_annotation_default));
        }
    }

    /**
     * Rebuilds the color choices for an icon: icon 0 offers only the single color 0, any other
     * icon offers its allowed colors from SettingsStore.
     */
    private void refreshIconAndColorAdapters(int iconNumber) {
        if (iconNumber == 0) {
            ArrayList nullColor = new ArrayList();
            nullColor.add(0);
            colorAdapter.setItems(nullColor);
        } else {
            ArrayList allowedColors = SettingsStore.getAnnotationIconAllowedColors(getContext(), iconNumber);
            colorAdapter.setItems(allowedColors);
        }
        // The selection is reset to the first entry and its value copied into selectedColor, so
        // the stored color always belongs to the list now shown.
        colorAdapter.setSelectedPosition(0);
        selectedColor = colorAdapter.getSelectedValue();
        colorAdapter.notifyDataSetChanged();
    }

    /**
     * Null-tolerant so it can run while detaching. Nothing happens when no view has focus, and any
     * exception from the input manager is only logged.
     */
    private void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (activity.getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ex) {
            Log.e("AnnotationsCreate", "Error - hide soft keyboard", ex);
        }
    }

    /**
     * Used only on large screens, where the icon and color lists replace the preview icon and its
     * picker dialog.
     */
    private void setupPickers(final View rootView) {

        iconList = (RecyclerView) rootView.findViewById(IdResources.icon_list);
        colorList = (RecyclerView) rootView.findViewById(IdResources.color_list);

        iconList.setHasFixedSize(true);
        colorList.setHasFixedSize(true);

        // Orientation 0 with no reversal gives horizontally scrolling rows for both lists.
        iconLayoutManager = new LinearLayoutManager(getContext(), 0, false);
        iconList.setLayoutManager(iconLayoutManager);

        colorLayoutManager = new LinearLayoutManager(getContext(), 0, false);
        colorList.setLayoutManager(colorLayoutManager);

        colorAdapter = new IconColorAdapter(getContext(), true, new IconColorAdapter.OnIconColorSelectedListener() {
            @Override
            public void onSelected(int itemNumber) {
                selectedColor = itemNumber;
            }
        });

        // Read for the current icon before refreshIconAndColorAdapters resets the color selection,
        // and used afterwards to place the color selection.
        final ArrayList allowedColors = SettingsStore.getAnnotationIconAllowedColors(getContext(), selectedIcon);
        colorList.setAdapter(colorAdapter);

        iconAdapter = new IconColorAdapter(getContext(), false, new IconColorAdapter.OnIconColorSelectedListener() {
            @Override
            public void onSelected(int itemNumber) {
                selectedIcon = itemNumber;
                refreshIconAndColorAdapters(itemNumber);
            }
        });

        // The icon number itself is used as the adapter position to select.
        iconAdapter.setSelectedPosition(selectedIcon);
        iconList.setAdapter(iconAdapter);
        refreshIconAndColorAdapters(iconAdapter.getSelectedValue());
        // When SettingsStore gives no color list, the first color position is selected.
        if (allowedColors != null) {
            colorAdapter.setSelectedPosition(allowedColors.indexOf(selectedColor));
        } else {
            colorAdapter.setSelectedPosition(0);
        }
    }

    /**
     * Starts a background reverse-geocode of a map position whose result becomes the hint of an
     * input field.
     */
    private void fetchAddressHint(LatLng position) {
        // Address hints are only fetched when the stored custom name equals this one specific
        // value; every other configuration returns at once.
        if (!"kymppiremontit".equals(SettingsStore.getCustomName(getContext())))
            return;

        if (position == null)
            return;

        EditText infoField;
        // In the compact layout the address goes into the name input's hint, because the
        // description input is part of the hidden full layout.
        if (useCompactLayout)
            infoField = nameInput;
        else
            infoField = descriptionInput;

        // The placeholder is no address: save keeps it out until this lookup gives one.
        hasGeocodedHint = false;
        infoField.setHint(getString(StringIds.address_lookup_hint));
        (new AddressLookupTask(getContext(), infoField)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LatLng[]{position});
    }

    /**
     * Attaches the selected group id, if there is one, inserts the annotation, and then tells
     * listeners through a "marker_added" local broadcast. The broadcast carries the annotation id
     * and whether to ask about snoozing: true from save, false from the route start.
     */
    private void saveAnnotation(Annotation annotation, boolean showSnoozeQuery) {
        if (selectedGroup != null) {
            annotation.groupId = selectedGroup.id;
        }
        SyncDatabase.getInstance(appContext).insertAnnotation(annotation);
        Intent intent = new Intent("marker_added");
        intent.putExtra("id", annotation.id);
        intent.putExtra("query_snooze", showSnoozeQuery);
        LocalBroadcast.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Works out which collections can still be added as keywords: the selected group's collections
     * minus the current tokens.
     */
    private void refreshTokens() {
        SyncDatabase db = SyncDatabase.getInstance(getContext());
        ArrayList instanceTags = db.getCollections(selectedGroup != null ? selectedGroup.id : null);
        // Records whether the group had no collections at all, before the current tokens are
        // subtracted.
        boolean populated = instanceTags.isEmpty();
        Iterator iterator = tokenView.getObjects().iterator();

        while (iterator.hasNext()) {
            Object tag = iterator.next();
            instanceTags.remove(tag);
        }

        // The add button is hidden only when collections exist and every one is already a token.
        // With no collections at all it stays visible and opens an empty list.
        if (instanceTags.isEmpty() && !populated)
            addTagButton.setVisibility(View.GONE);
        else {
            addTagButton.setVisibility(View.VISIBLE);
            addTagButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DialogUtils.showRemovableListDialog(getContext(), new DialogUtils.OnStringSelectedListener() {
                        @Override
                        public void select(String collection) {
                            // Adding the chosen collection as a token also reaches onTokenAdded.
                            // The explicit refresh recomputes the remaining choices for the next
                            // open.
                            tokenView.addObjectAsync(new CollectionSummary(collection));
                            refreshTokens();
                        }
                    }, instanceTags);
                }
            });
        }

    }

    @Override
    public void onTokenAdded(CollectionSummary token) {
        Iterator iterator = tokenView.getObjects().iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Object t = iterator.next();
            if (token.equals(t))
                ++count;
        }
        if (count > 1)
            tokenView.removeObjectAsync(token);
        annotation.keywords = tokenView.getKeywordsJson();
        refreshTokens();
    }

    @Override
    public void onTokenRemoved(CollectionSummary token) {
        // Keeps annotation.keywords and the offered collections in step after a removal.
        annotation.keywords = tokenView.getKeywordsJson();
        refreshTokens();
    }

    /**
     * Intentionally empty: ignored tokens change neither the keywords nor the choices.
     */
    @Override
    public void onTokenIgnored(CollectionSummary token) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asserts that the host activity is an AppCompatActivity.
        Checks.checkEqual(true, getActivity() instanceof AppCompatActivity);

        // The application context is kept for the database and settings calls in click handlers.
        // It stays valid after the fragment is detached.
        appContext = getActivity().getApplicationContext();
        // Restores the group chosen before a recreation. The id is written in onSaveInstanceState;
        // an id with no match in the database gives whatever getGroup returns.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_group")) {
            selectedGroup = SyncDatabase.getInstance(getContext()).getGroup(savedInstanceState.getString("selected_group"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A "location" argument moves the map there before anything reads the map target below, so
        // the coordinate text and address lookup use the new position.
        if (getArguments() != null && getArguments().getParcelable("location") != null) {
            com.mapboxlegacy.mapboxsdk.geometry.LatLng location = getArguments().getParcelable("location");
            MapSessionManager.getCurrentMap().tryMoveTo(location, null);
        }

        useCompactLayout = SettingsStore.isCompactLayout(getContext());

        int themeTint;
        if (SettingsStore.isDarkTheme(getContext()))
            themeTint = ThemeResources.dark_theme;
        else
            themeTint = ThemeResources.light_theme;

        // Inflating through a theme wrapper applies the dark or light theme from settings to this
        // screen only, independent of the activity theme.
        Context wrapper = new ContextThemeWrapper(getActivity(), themeTint);
        LayoutInflater localInflater = inflater.cloneInContext(wrapper);
        View rootView = localInflater.inflate(LayoutResources.fragment_create_annotation, container, false);
        final LinearLayout headerLayout = (LinearLayout) rootView.findViewById(IdResources.header_layout);
        // The header uses the custom PrimaryDark color from settings, with theme_default as the
        // fallback.
        headerLayout.setBackground(new ColorDrawable(SettingsStore.getCustomColor(appContext, SettingsStore.ThemeColorKey.PrimaryDark, ContextCompat.getColor(appContext, AppColors.theme_default))));
        iconView = (ImageView) rootView.findViewById(IdResources.icon_preview);
        updateIconPreview();
        groupLabel = (TextView) headerLayout.findViewById(IdResources.header_title);
        iconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnnotationColorPickerDialog.show(getActivity().getSupportFragmentManager(), selectedIcon, selectedColor);
            }
        });
        final LinearLayout largeScreenSection = (LinearLayout) rootView.findViewById(IdResources.icon_color_pickers);
        // Without the specific custom name, the three customer sections, the preview icon and the
        // pickers are all hidden. With it, large screens get the inline pickers and other screens
        // get the tappable preview icon.
        if (!"kymppiremontit".equals(SettingsStore.getCustomName(getContext()))) {
            LinearLayout collectionsSection = (LinearLayout) rootView.findViewById(IdResources.customer_fields_section);
            LinearLayout group2 = (LinearLayout) rootView.findViewById(IdResources.customer_options_section);
            LinearLayout group3 = (LinearLayout) rootView.findViewById(IdResources.customer_extras_section);
            collectionsSection.setVisibility(View.GONE);
            group2.setVisibility(View.GONE);
            group3.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            largeScreenSection.setVisibility(View.GONE);
        } else {
            if (ImageTintUtils.isLargeScreen(getContext())) {
                largeScreenSection.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                setupPickers(rootView);
            } else {
                largeScreenSection.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
            }

            // Default to the first active company group when none is chosen yet
            if (SettingsStore.getDefaultShareGroupId(appContext) == null) {
                groups = SyncDatabase.getInstance(getContext()).getGroups(true);
                Iterator iterator = groups.iterator();
                while (iterator.hasNext()) {
                    AnnotationGroup candidate = (AnnotationGroup) iterator.next();
                    // Only a group that is active and whose type is exactly "company" qualifies;
                    // the loop stops at the first such group.
                    if (candidate.isActive() && candidate.type.equals("company")) {
                        SettingsStore.setDefaultShareGroupId(appContext, candidate.id);
                        break;
                    }
                }
            }
        }

        LinearLayout collectionsGroup = (LinearLayout) rootView.findViewById(IdResources.collections_section);
        // The keyword section is only shown when the Collections feature is enabled.
        if (SettingsStore.isFeatureEnabled(getContext(), SettingsStore.FeatureKey.Collections)) {
            collectionsGroup.setVisibility(View.VISIBLE);
        } else {
            collectionsGroup.setVisibility(View.GONE);
        }

        locationText = (TextView) rootView.findViewById(IdResources.location_text);
        showLocationName(MapSessionManager.getCurrentMap().getTarget());
        // Timestamp in day.month.two-digit-year, hours:minutes form. It is inserted into the
        // default annotation name and the default route name.
        String defaultName = (new SimpleDateFormat("dd.MM.yy, HH:mm")).format(new Date());
        nameInput = (EditText) rootView.findViewById(IdResources.name_input);
        String hint = String.format(appContext.getString(StringIds.default_annotation_name), defaultName);
        // A "default_name" argument replaces the formatted default as the name hint, which the
        // save handler uses when the name is left empty.
        if (getArguments() != null && getArguments().getString("default_name") != null)
            hint = getArguments().getString("default_name");
        nameInput.setHint(hint);
        tokenView = (KeywordCompletitionView) rootView.findViewById(IdResources.keyword_view);
        // This fragment is the token listener, so restoring the saved keywords below may already
        // reach onTokenAdded.
        tokenView.setupTokenView(getContext(), this);
        tokenView.addKeywordsFromJson(annotation.keywords);
        final EditText addressInput = (EditText) rootView.findViewById(IdResources.address_input);
        descriptionInput = (EditText) rootView.findViewById(IdResources.description_input);
        final EditText notesInput = (EditText) rootView.findViewById(IdResources.notes_input);
        // The full layout shows a placeholder at once and looks up the map target 400 ms later.
        // The compact layout looks up the map's position immediately.
        if (!useCompactLayout) {
            descriptionInput.setHint(getString(StringIds.address_lookup_hint));
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    // A screen closed within the delay looks nothing up.
                    if (isAdded())
                        fetchAddressHint(MapSessionManager.getCurrentMap().getTarget());
                }
            }, 400L);
        } else {
            fetchAddressHint(MapSessionManager.getCurrentMap().getPosition());
        }

        final Button cancelButton = (Button) rootView.findViewById(IdResources.cancel_button);
        Drawable drawableCancel = ImageTintUtils.getTintedDrawable(getContext(), DefaultValues.ic_cancel, SettingsStore.isDarkTheme(getContext()) ? ContextCompat.getColor(getContext(), AppColors.icon_tint_dark_theme) : ContextCompat.getColor(getContext(), AppColors.icon_tint_light_theme));
        cancelButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableCancel, null, null);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Typed keyword text or a typed name leads to a confirmation dialog tagged
                // "dialog_cancel_creation_confirm"; otherwise the map's long-press handler is
                // called directly.
                if (!TextUtils.isEmpty(tokenView.getText().toString()) || !TextUtils.isEmpty(nameInput.getText())) {
                    MessageDialogFragment.showTextDialog(getActivity().getSupportFragmentManager(), "dialog_cancel_creation_confirm", appContext.getString(StringIds.cancel_creation_title), appContext.getString(StringIds.cancel_creation_message), appContext.getString(StringIds.cancel_creation_confirm));
                } else {
                    MapSessionManager.onLongPress(getContext());
                }
            }
        });

        Button infoButton = (Button) rootView.findViewById(IdResources.info_button);
        if (SettingsStore.isFeatureEnabled(getContext(), SettingsStore.FeatureKey.LocationInfo)) {
            View infoDividerGroup = rootView.findViewById(IdResources.info_button_container);
            infoDividerGroup.setVisibility(View.VISIBLE);
            Drawable drawableInfo = ImageTintUtils.getTintedDrawable(getContext(), DefaultValues.ic_info, SettingsStore.isDarkTheme(getContext()) ? ContextCompat.getColor(getContext(), AppColors.icon_tint_dark_theme) : ContextCompat.getColor(getContext(), AppColors.icon_tint_light_theme));
            infoButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableInfo, null, null);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapInfoDialogFragment.show(getActivity().getSupportFragmentManager());
                }
            });
        } else {
            View infoDividerGroup = rootView.findViewById(IdResources.info_button_container);
            infoDividerGroup.setVisibility(View.GONE);
        }

        RelativeLayout compactLayout = (RelativeLayout) rootView.findViewById(IdResources.compact_layout);
        LinearLayout fullLayout = (LinearLayout) rootView.findViewById(IdResources.full_layout);
        if (useCompactLayout) {
            fullLayout.setVisibility(View.GONE);
            compactLayout.setVisibility(View.VISIBLE);
        } else {
            compactLayout.setVisibility(View.GONE);
            fullLayout.setVisibility(View.VISIBLE);
        }

        Button shareButton;
        shareButton = (Button) rootView.findViewById(IdResources.share_button);
        if (SettingsStore.isFeatureEnabled(getContext(), SettingsStore.FeatureKey.ShareLocation)) {
            View shareDividerGroup = rootView.findViewById(IdResources.share_button_container);
            shareDividerGroup.setVisibility(View.VISIBLE);
            Drawable drawableShare = ImageTintUtils.getTintedDrawable(getContext(), DefaultValues.ic_share, SettingsStore.isDarkTheme(getContext()) ? ContextCompat.getColor(getContext(), AppColors.icon_tint_dark_theme) : ContextCompat.getColor(getContext(), AppColors.icon_tint_light_theme));
            shareButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableShare, null, null);
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LatLng center = MapSessionManager.getCurrentMap().getTarget();
                    String shareGroup;

                    // The map type id is sent as the share group only for basemaps; other map
                    // types send null.
                    if (SettingsStore.getMapType(getContext()).isBasemap())
                        shareGroup = SettingsStore.getMapType(getContext()).id;
                    else
                        shareGroup = null;

                    // Share zoom is the rounded map zoom minus 5 for retina tiles or minus 3
                    // otherwise, never below 0. Zoom 14.6 rounds to 15 and gives 10 with retina
                    // tiles or 12 without, while zoom 2 with retina tiles gives -3, which is
                    // clamped to 0.
                    int shareZoom = Math.round(MapSessionManager.getCurrentMap().getZoom());

                    if (SettingsStore.getMapType(getContext()).retinaTiles)
                        shareZoom -= 5;
                    else
                        shareZoom -= 3;

                    shareZoom = Math.max(shareZoom, 0);
                    ShareLocationRequest shareRequest = new ShareLocationRequest(center, shareGroup, shareZoom, SettingsStore.getMapType(getContext()).freeUse);
                    // The progress dialog opens before the request is queued; the request is sent
                    // through the backend intent service under "task_share_location".
                    KarttaselainCoreDialogActivity.startProgressDialog(getActivity(), "dialog_share_location_progress", getString(StringIds.sharing_location), null, null);
                    KarttaselainBackendRequestIntentService.enqueueRequest(getContext(), "task_share_location", shareRequest);
                }
            });
        } else {
            View shareDividerGroup = rootView.findViewById(IdResources.share_button_container);
            shareDividerGroup.setVisibility(View.GONE);
        }

        final Button saveButton = (Button) rootView.findViewById(IdResources.save_button);
        Drawable drawableSave = ImageTintUtils.getTintedDrawable(getContext(), DefaultValues.ic_save, SettingsStore.isDarkTheme(getContext()) ? ContextCompat.getColor(getContext(), AppColors.icon_tint_dark_theme) : ContextCompat.getColor(getContext(), AppColors.icon_tint_light_theme));
        saveButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableSave, null, null);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Sends an enter key to the token view first, so pending keyword text is handled
                // before the fields are read.
                app.ui.dialog.DialogUtils.simulateEnterKey(tokenView);
                String name = nameInput.getText().toString();

                // An empty name falls back to the hint: the default timestamped name, the
                // "default_name" argument, or an address hint in the compact layout.
                if (TextUtils.isEmpty(name))
                    name = nameInput.getHint().toString();

                if (!isNameValid(name)) {
                    MessageDialogFragment.showTextDialog(getActivity().getSupportFragmentManager(), "dialog_info", appContext.getString(StringIds.invalid_name_title), appContext.getString(StringIds.invalid_name_message), null);
                    return;
                }

                annotation.name = name;
                annotation.userId = SettingsStore.getUserId(getContext());
                // Icon and color are only written when chosen; 0 leaves the annotation's existing
                // values alone.
                if (selectedIcon != 0)
                    annotation.icon = String.valueOf(selectedIcon);

                if (selectedColor != 0)
                    annotation.color = String.valueOf(selectedColor);

                if (!TextUtils.isEmpty(addressInput.getText().toString()))
                    annotation.address = addressInput.getText().toString();

                // Typed description text wins. With none, the hint is used only when it holds a
                // real geocoded address, never the placeholder.
                if (!TextUtils.isEmpty(descriptionInput.getText().toString()) || hasGeocodedHint) {
                    if (!TextUtils.isEmpty(descriptionInput.getText().toString()))
                        annotation.description = descriptionInput.getText().toString();
                    else
                        annotation.description = descriptionInput.getHint().toString();
                }

                // Notes follow the description on a line of their own.
                if (!TextUtils.isEmpty(notesInput.getText().toString()))
                    annotation.description = TextUtils.isEmpty(annotation.description) ? notesInput.getText().toString() : annotation.description + "\n" + notesInput.getText().toString();

                if (annotation.name.length() != 0) {
                    // The annotation is placed at the current map target, rounded to six decimals,
                    // and is not taken from the earlier location argument.
                    LatLng position = MapSessionManager.getCurrentMap().getTarget();
                    double latitude = position.getLatitude();
                    double longitude = position.getLongitude();
                    double roundedLatitude = roundCoordinate(latitude);
                    double roundedLongitude = roundCoordinate(longitude);
                    annotation.location = new LatLng(roundedLatitude, roundedLongitude);
                    saveAnnotation(annotation, true);
                    // After insertion the annotation is marked visible, and the creating flag is
                    // cleared in settings.
                    SyncDatabase.getInstance(appContext).setAnnotationVisible(annotation.id, true);
                    SettingsStore.setCreatingAnnotation(getContext(), false);
                }

            }
        });

        Button startRouteButton = (Button) rootView.findViewById(IdResources.route_button);
        startRouteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.ui.dialog.DialogUtils.simulateEnterKey(tokenView);
                String name;
                name = nameInput.getText().toString();

                // An empty name becomes the default route name built from the same timestamp; the
                // name hint is not used here.
                if (TextUtils.isEmpty(name)) {
                    name = String.format(appContext.getString(StringIds.default_route_name), defaultName);
                }

                if (!isNameValid(name)) {
                    MessageDialogFragment.showTextDialog(getActivity().getSupportFragmentManager(), "dialog_info", appContext.getString(StringIds.invalid_name_title), appContext.getString(StringIds.invalid_name_message), null);
                    return;
                }
                // Recording starts only when the permission request call returns false; any other
                // result leaves the route unstarted.
                if (!LocationPermissions.requestLocationPermission((ThemedActivity) getActivity())) {
                    annotation.type = "route";
                    annotation.name = name;
                    annotation.userId = SettingsStore.getUserId(getContext());
                    if (annotation.name.length() != 0) {
                        // Recording starts with the annotation before it is stored. Tracking is
                        // switched on and the creating-route flag is cleared, and the save sends
                        // no snooze query.
                        RouteRecorder.getInstance(getContext()).startRecording(annotation);
                        SettingsStore.setTrackLocationEnabled(getActivity(), true);
                        SettingsStore.setCreatingRoute(getContext(), false);
                        saveAnnotation(annotation, false);
                    }
                }
            }
        });

        Button directionsButton = (Button) rootView.findViewById(IdResources.directions_button);
        LinearLayout directionSection = (LinearLayout) rootView.findViewById(IdResources.directions_container);
        // Directions are offered only when the CarDirections feature is enabled and the screen
        // counts as large.
        if (SettingsStore.isFeatureEnabled(getContext(), SettingsStore.FeatureKey.CarDirections) && ImageTintUtils.isLargeScreen(getContext())) {
            directionSection.setVisibility(View.VISIBLE);
        } else {
            directionSection.setVisibility(View.GONE);
        }

        directionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LatLng center = MapSessionManager.getCurrentMap().getTarget();
                if (center != null) {
                    // The centre is sent as "latitude,longitude" in the default double formatting,
                    // for example "60.17,24.94", as an argument of the "car_directions_confirm"
                    // dialog.
                    String coord = String.valueOf(center.getLatitude()) + "," + String.valueOf(center.getLongitude());
                    MessageDialogFragment.showDialogWithOptions(getActivity().getSupportFragmentManager(), "car_directions_confirm", coord, null, null, "Avataan Google Maps -reititys sijaintiin.", "Jatka", "Peruuta", null, null, false, true);
                }
            }
        });
        Drawable drawableDirections = ImageTintUtils.getTintedDrawable(getContext(), DefaultValues.ic_directions, SettingsStore.isDarkTheme(getContext()) ? ContextCompat.getColor(getContext(), AppColors.icon_tint_dark_theme) : ContextCompat.getColor(getContext(), AppColors.icon_tint_light_theme));
        directionsButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableDirections, null, null);

        // In the compact layout the name hint becomes the default route name. The customer
        // sections, preview icon and pickers are hidden whatever the custom-name branch above
        // chose.
        if (SettingsStore.isCompactLayout(getContext())) {
            nameInput.setHint(String.format(appContext.getString(StringIds.default_route_name), defaultName));
            LinearLayout collectionsGroupc = (LinearLayout) rootView.findViewById(IdResources.customer_fields_section);
            LinearLayout group2c = (LinearLayout) rootView.findViewById(IdResources.customer_options_section);
            LinearLayout group3c = (LinearLayout) rootView.findViewById(IdResources.customer_extras_section);
            collectionsGroupc.setVisibility(View.GONE);
            group2c.setVisibility(View.GONE);
            group3c.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            largeScreenSection.setVisibility(View.GONE);
        }

        // Colors the rounded background drawable with the custom Primary color, or theme_default
        // when none is set.
        GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(wrapper, DefaultValues.background_rounded);
        background.setColor(SettingsStore.getCustomColor(wrapper, SettingsStore.ThemeColorKey.Primary, ContextCompat.getColor(wrapper, AppColors.theme_default)));


        // Must be bound before refreshTokens and bindGroupSection, both of which change this
        // button's visibility and listener.
        addTagButton = (ImageButton) rootView.findViewById(IdResources.add_keyword_button);
        refreshTokens();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("map_position_changed");
        intentFilter.addAction("map_position_changed_delayed");
        intentFilter.addAction("annotation_icon_and_color_selected");

        // Registered here and unregistered in onDestroyView, so position and picker broadcasts
        // only reach a fragment that has views.
        LocalBroadcast.getInstance(getContext()).registerReceiver(refreshReceiver, intentFilter);
        bindGroupSection(rootView);
        updateGroupLabel();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView; without it the receiver would keep updating
        // views that no longer exist.
        LocalBroadcast.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach, while getActivity still returns the host whose focused view
        // owns the keyboard.
        hideKeyboard(getActivity());
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a chosen group is saved; onCreate looks it up again by this id.
        if (selectedGroup != null) {
            outState.putString("selected_group", selectedGroup.id);
        }

        super.onSaveInstanceState(outState);
    }
}
