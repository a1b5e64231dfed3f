/*
 * Shows the feature categories described by the features_json argument as a checkable list. A
 * header reports whether the feature database needs downloading and drives that download.
 * onCreateView parses the JSON once, inflates the header and registers for status broadcasts;
 * onViewCreated attaches the header and fills the list. Download state lives in
 * FeaturesDbDownloadIntentService, and each status broadcast re-reads it through
 * updateDownloadState, repopulating the categories once the download finishes. Tapping a row
 * toggles whether that category is shown in SettingsStore and broadcasts the change.
 */
package com.melletor.karttaselaincore.features;

import app.ui.dialog.NetworkUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.broadcast.LocalBroadcast;
import app.core.MapSelection;
import app.core.SettingsStore;
import app.features.FeatureDatabase;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.ui.dialog.AppFolders;

import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.FeaturesVersion;

public class FeaturesFragment extends ListFragment
{
    private FeatureCategoryAdapter categoryAdapter;
    private List categories = new ArrayList();
    private View contentView;
    private boolean needsDownload;
    private TextView providerTextView;
    
    /**
     * Refreshes the header on every status broadcast. Once the download has finished, it also
     * rebuilds the categories so the adapter recounts features from the new database.
     */
    private BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("features_db_download_status"))
            {
                updateDownloadState();
                
                if (FeaturesDbDownloadIntentService.getDownloadStatus() != null && FeaturesDbDownloadIntentService.getDownloadStatus().finished)
                {
                    populateCategories();
                }
            }
        }
    };
    private ProgressBar progressBar;
    private TextView statusTextView;
    private LinearLayout actionLayout;
    private Button actionButton;
  
    private void onContinueDownloadClicked(View view)
    {
        showDownloadDialogOrStart(getFragmentManager(), getContext());
    }
    
    /**
     * Without Wi-Fi a confirmation dialog is shown instead of starting. With Wi-Fi the download
     * starts directly, and startDownload ignores the call if one is already running.
     */
    public static void showDownloadDialogOrStart(FragmentManager fragmentManager, Context context)
    {
        if (!NetworkUtils.isWifiConnected(context))
        {
            MessageDialogFragment.showTextDialog(fragmentManager, "dialog_continue_feature_db_download_no_wifi",
                context.getString(StringIds.noWifiDownloadMessage),
                context.getString(StringIds.continueDownloadText),
                context.getString(StringIds.cancelText));
        }
        else
        {
            FeaturesDbDownloadIntentService.startDownload(context);
        }
    }
    
    private void populateCategories()
    {
        // Cleared first so that repeated calls after a finished download do not duplicate rows.
        categories.clear();
        
        try
        {
            JSONArray categoriesArray = featuresJson.getJSONArray("feature_categories");
            
            for (int i = 0; i < categoriesArray.length(); i++)
            {
                JSONObject categoryObject = categoriesArray.getJSONObject(i);
                // Entries that fail to parse come back null and are skipped, so one bad category
                // does not hide the rest.
                FeatureCategory category = FeatureCategory.fromJson(categoryObject, getContext());
                if (category != null)
                {
                    categories.add(category);
                }
            }
            
            String language = getContext().getResources().getConfiguration().locale.getLanguage();
            String providerText = "";
            
            // Prefers a key suffixed with the device language, such as provider_text_fi, and falls
            // back to provider_text.
            if (featuresJson.has("provider_text_" + language))
            {
                providerText = featuresJson.getString("provider_text_" + language);
            }
            else
            {
                providerText = featuresJson.getString("provider_text");
            }
            
            providerTextView.setText(providerText != null ? "" + providerText : "");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // needsDownload is passed as the adapter's showCheckboxes flag, so the last value computed
        // by updateDownloadState applies.
        categoryAdapter = new FeatureCategoryAdapter(getContext(), categories, getFragmentManager(), needsDownload);
        setListAdapter(categoryAdapter);
    }
    
    private void onCancelButtonClicked(View view)
    {
        FeaturesDbDownloadIntentService.cancelDownload(getContext());
    }
    
    private TextView errorTextView;
  
    private void updateDownloadState()
    {
      // optInt returns 0 when server_version is missing. In that case only a missing local version
      // or update date forces a download.
      int serverVersion = featuresJson.optInt("server_version");
      
      FeaturesVersion featuresDbVersion = AppFolders.findLatestFeatures(getContext());
      FeaturesDbDownloadIntentService.DownloadStatus downloadStatus = FeaturesDbDownloadIntentService.getDownloadStatus();
      
      // A download is needed when no local features are found, when the local version is below the
      // server's (for example 3 against 5), or when the database has no updated date.
      needsDownload = featuresDbVersion == null || ((int) featuresDbVersion.version) < serverVersion || FeatureDatabase.getInstance(getContext()).getUpdatedDate() == null;
      
      if (needsDownload)
      {
        downloadContainer.setVisibility(View.VISIBLE);
        
        if (FeaturesDbDownloadIntentService.isDownloadRunning())
        {
          // Scrolls to the top only when switching into the running state. The newly shown
          // progress bar is then visible, and later progress updates do not make the list jump.
          if (progressBar.getVisibility() == View.GONE)
          {
            getListView().setSelection(0);
          }
        
          progressBar.setVisibility(View.VISIBLE);
          statusTextView.setText(getText(StringIds.downloadingFeatures));
          actionButton.setText(StringIds.cancelDownloadText);
          // While running, both the button and the whole row cancel; otherwise both start or
          // confirm the download. Listeners are replaced on every refresh.
          actionButton.setOnClickListener(view -> onCancelButtonClicked(view));
          actionLayout.setOnClickListener(view -> onCancelLayoutClicked(view));
        
          if (downloadStatus != null)
          {
            progressBar.setMax(downloadStatus.max);
            progressBar.setProgress(downloadStatus.progress);
          }
        }
        else
        {
          progressBar.setVisibility(View.GONE);
          statusTextView.setText(getText(StringIds.featuresDbMissing));
          actionButton.setText(StringIds.downloadFeaturesDb);
          actionButton.setOnClickListener(view -> onDownloadButtonClicked(view));
          actionLayout.setOnClickListener(view -> onContinueDownloadClicked(view));
        }
      
        // The error stays visible until a new download replaces the status, because startDownload
        // creates a status with no error.
        if (downloadStatus != null && downloadStatus.errorDescription != null)
        {
          errorTextView.setVisibility(View.VISIBLE);
          errorTextView.setText(getString(StringIds.downloadError) + " " + downloadStatus.errorDescription);
        }
        else
        {
          errorTextView.setVisibility(View.GONE);
        }
      }
      else
      {
        // An up-to-date database hides the whole download section, including any error.
        downloadContainer.setVisibility(View.GONE);
      }
    }
  
    private void onCancelLayoutClicked(View view)
    {
        FeaturesDbDownloadIntentService.cancelDownload(getContext());
    }
  
    private void onDownloadButtonClicked(View view)
    {
        showDownloadDialogOrStart(getFragmentManager(), getContext());
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The first list row is the header view
        FeatureCategory category = (FeatureCategory) categories.get(position - 1);
        FeatureDatabase db = FeatureDatabase.getInstance(getContext());
        int featuresCount = db.countByProviderTypes(category.featureTypeIds);
      
      // Categories with downloaded features toggle their shown state; those without open the
      // update dialog instead.
      if (featuresCount > 0)
        {
            Set<String> shownFeatureCategories = SettingsStore.getShownFeatureCategories(getContext());
            
            if (shownFeatureCategories.contains(category.id))
            {
                SettingsStore.setFeatureCategoryShown(getContext(), category.id, false);
                
                // Hiding any category clears the current selection whenever an outdoor feature
                // marker is selected, even one from another category.
                if (SettingsStore.getSelectedMarkerId(getContext(), MapSelection.SelectionType.OutdoorFeature) != null)
                {
                    SettingsStore.clearSelectedMarker(getContext());
                }
            }
            else
            {
                SettingsStore.setFeatureCategoryShown(getContext(), category.id, true);
            }
            
            // Redraws the rows so the checkbox reflects the new setting, then tells other
            // components the selection changed.
            categoryAdapter.notifyDataSetChanged();
            LocalBroadcast.getInstance(getContext()).sendBroadcast(new Intent("retkeilyaineistot_selections_changed"));
        }
        else
        {
            MessageDialogFragment.showTextDialog(getFragmentManager(), "dialog_update_features_db",
                getString(StringIds.updateFeaturesDbMessage),
                getString(StringIds.downloadFeaturesDb),
                getString(StringIds.cancelText));
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
  
    private View downloadContainer;
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Parsed before anything reads featuresJson; updateDownloadState below depends on it.
        parseFeaturesJson();
        // Inflated without a parent because it becomes the list header in onViewCreated, once the
        // list view exists.
        contentView = inflater.inflate(LayoutResources.featuresHeader, null, false);
      
        downloadContainer = contentView.findViewById(IdResources.featuresDownloadContainer);
        progressBar = (ProgressBar) contentView.findViewById(IdResources.featuresDownloadProgress);
        statusTextView = (TextView) contentView.findViewById(IdResources.featuresDownloadStatus);
        actionLayout = (LinearLayout) contentView.findViewById(IdResources.featuresDownloadLayout);
        actionButton = (Button) contentView.findViewById(IdResources.featuresDownloadButton);
        errorTextView = (TextView) contentView.findViewById(IdResources.featuresDownloadError);
        providerTextView = (TextView) contentView.findViewById(IdResources.featuresProviderText);
        providerTextView.setClickable(false);
      
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("features_db_download_status");
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        LocalBroadcast.getInstance(getActivity()).registerReceiver(downloadStatusReceiver, downloadFilter);

      updateDownloadState();
        
        // Returns the ListFragment's default list layout; the header is attached later in
        // onViewCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
  
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        LocalBroadcast.getInstance(getContext()).unregisterReceiver(downloadStatusReceiver);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The header is added while no adapter is set. This matters on older Android versions,
        // where addHeaderView after setAdapter throws.
        setListAdapter(null);
        getListView().addHeaderView(contentView, null, false);
        // Builds the categories and sets the adapter only after the header is in place.
        populateCategories();
    }
    
    private JSONObject featuresJson;
    
    public void parseFeaturesJson()
    {
        try
        {
            // Parsed once per fragment instance, and later view recreations reuse the object. A
            // parse failure leaves it null.
            if (featuresJson == null)
            {
                featuresJson = new JSONObject(getArguments().getString("features_json"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * One entry of feature_categories, with localized text and the feature type ids used to count
     * its downloaded features.
     */
    public static class FeatureCategory
    {
        public String id;
        public String name;
        public String description;
        public String downloadUrl;
        public List featureTypeIds = new ArrayList();
        
        public static FeatureCategory fromJson(JSONObject obj, Context context)
        {
            try
            {
                String language = context.getResources().getConfiguration().locale.getLanguage();
                FeatureCategory category = new FeatureCategory();
                category.id = obj.getString("id");
                // Uses the localized name_<language> when present, else name. A missing name
                // throws and drops the category.
                category.name = obj.getString(obj.has("name_" + language) ? ("name_" + language) : "name");
                category.description = obj.isNull("description") ? null : obj.optString("description");
                // Prefers description_<language>, then description, and is null when that key is
                // absent or JSON null. This assignment is the one that takes effect.
                category.description = obj.has("description_" + language) ? obj.getString("description_" + language) : (obj.isNull("description") ? null : obj.getString("description"));
                // optString yields an empty string when download_url is missing.
                category.downloadUrl = obj.optString("download_url");
                // A missing feature_type_ids array throws, so the method returns null for that
                // entry.
                JSONArray ids = obj.getJSONArray("feature_type_ids");
                
                for (int i = 0; i < ids.length(); i++)
                {
                    category.featureTypeIds.add(ids.getString(i));
                }
                
                return category;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }
}
