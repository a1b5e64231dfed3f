/*
 * Drives the navigation drawer: populateMenu builds a list of DrawTarget entries from account,
 * subscription and feature state in SettingsStore and from Intercom, then hands it to a new
 * MenuAdapter. The list is rebuilt on every onResume and whenever a sync-success local broadcast
 * arrives, through a receiver registered in onCreate and unregistered in onDestroy. mapDisplayed,
 * read from the fragment arguments, decides whether the menu has any items; when it is false the
 * list gets an empty adapter. Taps are dispatched 250 ms later by the tapped item's id, which is
 * the string resource the item was built with.
 */
package app.drawer;

import ui.themed.ThemedActivity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.broadcast.LocalBroadcast;
import app.core.SettingsStore;
import permission.NotificationPermissionStore;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.about.AboutActivity;
import com.melletor.karttaselain.ui.account.AccountActivity;
import com.melletor.karttaselain.ui.account.WelcomeToAccountActivity;
import com.melletor.karttaselain.ui.license.LicenseActivity;
import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselain.ui.settings.SettingsActivity;
import com.melletor.karttaselaincore.groups.GroupsActivity;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.offline.OfflineActivity;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MenuFragment extends Fragment {

	Toolbar toolbar;
	private ListView listView;
	/**
	 * Holds the last value passed to populateMenu, initially the map_displayed argument; the
	 * receiver and onResume reuse it, so rebuilds keep the same mode.
	 */
	private boolean mapDisplayed;
	/**
	 * Either sync action rebuilds the menu, so the account, license and feature-dependent rows
	 * reflect freshly synced settings.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver()	{
		@Override public void onReceive(Context context, Intent intent)	{
			if (intent.getAction().equals("broadcast_sync_succeeded") ||
					intent.getAction().equals("broadcast_settings_sync_succeeded")){
				populateMenu(mapDisplayed);
			}
		}
	};

	/**
	 * The subtitle is the stored email, with an unconfirmed marker appended when signed in but not
	 * confirmed, or the sign-in prompt when no email is stored.
	 */
	private DrawTarget buildAccountItem(){
		String email = SettingsStore.getEmail(getContext());
		if(SettingsStore.hasAuthToken(getContext()) &&
				!SettingsStore.getEmailConfirmed(getContext())){
			email += " " + getString(R.string.unconfirmed_brackets);
		}
		return new DrawTarget(R.string.account, R.drawable.menu_account,
				getString(R.string.account),
				email == null ? getString(R.string.login_sign_in) : email,
				null, null);
	}

	/**
	 * Subtitle priority: expired status first, then a valid subscription with its remaining days,
	 * then no_license when the subscription type is empty; any other combination leaves the
	 * subtitle null.
	 */
	private DrawTarget buildLicenseItem(){
		String subTitle = null;
		if("expired".equals(SettingsStore.getSubscriptionStatus(getContext()))){
			subTitle = getString(R.string.subscription_has_expired);
		}else if("valid".equals(SettingsStore.getSubscriptionStatus(getContext()))){
			Date expDate = SettingsStore.getSubscriptionExpirationDate(getContext());
			// toDays truncates, and one is added so the day of expiry counts: 36 hours left gives
			// 1 + 1 = 2, and 10 hours left gives 0 + 1 = 1.
			long daysRemaining = TimeUnit.MILLISECONDS.toDays(expDate.getTime() - System.currentTimeMillis()) + 1;
			String subscriptionType = getString(R.string.active);
			if("trial".equals(SettingsStore.getSubscriptionType(getContext()))){
				subscriptionType = getString(R.string.trial);
			}
			subTitle = String.format(getString(R.string.subscription_status_remaining_days_format),
					subscriptionType,
					daysRemaining
			);
		}else if(TextUtils.isEmpty(SettingsStore.getSubscriptionType(getContext()))){
			subTitle = getString(R.string.no_license);
		}
		return new DrawTarget(R.string.license, R.drawable.menu_subscription, getString(R.string.license),
				subTitle,
				null,
				null);
	}
	
	/**
	 * Does nothing until onCreateView has set listView, so a broadcast arriving before the view
	 * exists is dropped; the mode is stored only when the call goes ahead.
	 */
	public void populateMenu(boolean displayed){
		if(listView == null) return;
		mapDisplayed = displayed;
		// The order of additions is the display order; Groups and Contact us appear only when
		// their feature flag or Intercom is enabled.
		ArrayList<DrawTarget> menuItems = new ArrayList<>();
		if(displayed){
			menuItems.add(buildAccountItem());
			menuItems.add(buildLicenseItem());
			menuItems.add(new DrawTarget(R.string.offline_maps, R.drawable.menu_offline, getString(R.string.offline_maps)));
			menuItems.add(new DrawTarget(R.string.trail_tracking, R.drawable.menu_trail_tracking,
					getString(R.string.trail_tracking)));
			// The unread Intercom conversation count becomes the Contact us subtitle only when it
			// is positive, so zero shows no subtitle.
			int unread = Intercom.client().getUnreadConversationCount();
			String unreadStr = null;
			if(unread > 0){
				unreadStr = Integer.toString(unread);
			}
			if(SettingsStore.isFeatureEnabled(getContext(), SettingsStore.FeatureKey.Groups)) {
				menuItems.add(new DrawTarget(R.string.groups, R.drawable.menu_groups, getString(R.string.groups)));
			}
			menuItems.add(new DrawTarget(R.string.settings, R.drawable.menu_settings, getString(R.string.settings)));
			if(SettingsStore.isIntercomEnabled(getContext())) {
				menuItems.add(new DrawTarget(R.string.contact_us, R.drawable.menu_contact_us, getString(R.string.contact_us),
						unreadStr));
			}
			menuItems.add(new DrawTarget(R.string.send_feedback, R.drawable.menu_feedback, getString(R.string.send_feedback)));
			menuItems.add(new DrawTarget(R.string.about, R.drawable.menu_about, getString(R.string.about)));
		}
		// A new adapter is set on each rebuild instead of updating the old one.
		MenuAdapter adapter = new MenuAdapter(getContext(), menuItems);
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments Bundle; a missing map_displayed key reads
		// as false.
		mapDisplayed = getArguments().getBoolean("map_displayed");
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("broadcast_sync_succeeded");
		intentFilter.addAction("broadcast_settings_sync_succeeded");
		// Registered here and unregistered in onDestroy, so the receiver spans the whole fragment
		// lifetime, including periods when no view exists.
		LocalBroadcast.getInstance(getContext()).registerReceiver(syncReceiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
		final View view = inflater.inflate(R.layout.fragment_menu, container, false);
		// The host activity must be a ThemedActivity, whose support action bar becomes this
		// toolbar.
		toolbar = (Toolbar) view.findViewById(R.id.menuToolbar);
		((ThemedActivity) getActivity()).setSupportActionBar(toolbar);
		LayoutInflater mInflater = LayoutInflater.from(getContext());
		// A text layout is added inside the toolbar, full width and vertically centred at the
		// left.
		View mCustomView = mInflater.inflate(R.layout.toolbar_text, null);
		Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
				Toolbar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.LEFT);
		toolbar.addView(mCustomView, layoutParams);

		// The background uses the stored custom colour for the main app bar, defaulting to the
		// light blue theme colour.
		toolbar.setBackground(new ColorDrawable(SettingsStore.getCustomColor(getContext(),
				SettingsStore.ThemeColorKey.MainViewAppBar,
				ContextCompat.getColor(getContext(), R.color.colorThemeLightBlue))));

		Toolbar top_tool_bar =  (Toolbar) view.findViewById(R.id.menuToolbar);
		// Top padding equal to the status bar height keeps the toolbar below the status bar.
		view.setPadding(0, ((ThemedActivity)getActivity()).getStatusBarHeight(),0,0);

		listView = view.findViewById(R.id.drawerList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, final View view, int position, long id) {
				final DrawTarget item = (DrawTarget) parent.getItemAtPosition(position);
				// Unchecks the tapped row so no checked state stays on it.
				listView.setItemChecked(position, false);
				// The action runs 250 ms later on the handler's thread; the context check skips it
				// if the fragment was detached in the meantime.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Context context = getContext();
						if (context != null) {
							// Cases match the string resource ids the items were built with in
							// populateMenu.
							switch (item.getId()) {
								case R.string.settings:
									startActivity(new Intent(context, SettingsActivity.class));
									break;
								case R.string.about:
									startActivity(new Intent(context, AboutActivity.class));
									break;
								case R.string.offline_maps:
									startActivity(new Intent(context, OfflineActivity.class));
									break;
								case R.string.license:
									startActivity(new Intent(context, LicenseActivity.class));
									break;
								case R.string.account:
									// With a stored auth token the account screen opens, otherwise
									// the login screen.
									if (SettingsStore.hasAuthToken(context)) {
										startActivity(new Intent(context, AccountActivity.class));
									} else {
										startActivity(new Intent(context, LoginActivity.class));
									}
									break;
								case R.string.contact_us:
									// On Android 13 and later, with notifications denied and the
									// permission prompt not yet recorded as shown, the welcome
									// screen opens instead of the Intercom messenger.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
											ContextCompat.checkSelfPermission(context,
													Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED &&
											!NotificationPermissionStore.wasShown(context)) {
										startActivity(new Intent(getActivity(),
												WelcomeToAccountActivity.class));
									} else {
										Intercom.client().present();
									}
									break;
								case R.string.groups:
									startActivity(new Intent(context, GroupsActivity.class));
									break;
								case R.string.trail_tracking:
									MapSessionManager.openTrackers(context);
									break;
								case R.string.send_feedback:
									// Feedback opens no form: it shows a text dialog tagged
									// dialog_feedback_moved in the child fragment manager.
									MessageDialogFragment.showTextDialog(getChildFragmentManager(),
											"dialog_feedback_moved",
											getString(R.string.feedback_moved),
											getString(R.string.redirect_to_feedback),
											null);
									break;
							}
						}
					}
				}, 250);
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; without it the broadcast registry would keep
		// the receiver, and through it this fragment, after destruction.
		LocalBroadcast.getInstance(getActivity()).unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Rebuilding on resume refreshes subtitles such as the license days left and the account
		// email after returning from screens launched from this menu.
		populateMenu(mapDisplayed);
	}
}
