package preferences;

import app.core.SettingsStore;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.melletor.karttaselain.R;

/**
 * The user's settings that no other screen sets, kept in SettingsStore's "KsCore" file under its
 * keys. A change there reaches the map through SettingsBroadcaster's broadcasts. The map's centre
 * mode, heading line and speed view are set in MapSettingsDialog instead.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName("KsCore");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        Context context = getPreferenceManager().getContext();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);

        PreferenceCategory mapCategory = addCategory(screen, R.string.settings_category_map);
        // The map type is cached with the scaling it was built for, so it is reset before the
        // broadcast rebuilds the map.
        addSwitch(mapCategory, "dpi_scaling_enabled", R.string.settings_dpi_scaling, R.string.settings_dpi_scaling_summary, false)
                .setOnPreferenceChangeListener((preference, newValue) -> {
                    SettingsStore.resetMapType();
                    return true;
                });
        addSwitch(mapCategory, "lighten_map_enabled", R.string.settings_lighten_map, R.string.settings_lighten_map_summary, false);
        addSwitch(mapCategory, "volume_buttons_zoom_enabled", R.string.settings_volume_buttons_zoom, R.string.settings_volume_buttons_zoom_summary, false);

        PreferenceCategory pushCategory = addCategory(screen, R.string.settings_category_notifications);
        addSwitch(pushCategory, "push_current_topics_enabled", R.string.settings_push_current_topics, R.string.settings_push_current_topics_summary, false);
        addSwitch(pushCategory, "push_benefits_and_offers_enabled", R.string.settings_push_benefits_and_offers, R.string.settings_push_benefits_and_offers_summary, false);
        addSwitch(pushCategory, "push_subscription_reminders_enabled", R.string.settings_push_subscription_reminders, R.string.settings_push_subscription_reminders_summary, false);
    }

    private PreferenceCategory addCategory(PreferenceScreen screen, int titleId) {
        PreferenceCategory category = new PreferenceCategory(screen.getContext());
        category.setTitle(titleId);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);
        return category;
    }

    /**
     * The default must be the one SettingsStore reads the key with, so an unset key shows what
     * the app does.
     */
    private SwitchPreferenceCompat addSwitch(PreferenceCategory category, String key, int titleId, int summaryId, boolean defaultValue) {
        SwitchPreferenceCompat preference = new SwitchPreferenceCompat(category.getContext());
        preference.setKey(key);
        preference.setTitle(titleId);
        preference.setSummary(summaryId);
        preference.setDefaultValue(defaultValue);
        preference.setIconSpaceReserved(false);
        category.addPreference(preference);
        return preference;
    }
}
