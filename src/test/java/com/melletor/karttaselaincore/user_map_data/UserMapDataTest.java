package com.melletor.karttaselaincore.user_map_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.core.MapSource;
import app.core.SettingsStore;
import com.melletor.karttaselain.AppDriver;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselaincore.backend.RegisterTask;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.layers.MapDataListFragment;
import com.melletor.karttaselaincore.sync.SyncIntentService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * User map data: a layer made by its code shows up in the layer list once the settings
 * sync brings it, and the layer list deletes it again. Sign-in, confirmed e-mail and subscription are set here.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMapDataTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	/** A settings sync, as the backend's push would start it, then the main looper for a while. */
	private void syncAndWait() throws Exception {
		SyncIntentService.enqueueSync(app, true, false);
		ShadowJobIntentService.idle();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	private MapSource layer() throws Exception {
		JSONObject user = SettingsStore.getMapLayerList(app).getJSONArray("categories").optJSONObject(1);
		return user == null || !user.has("user_map_datas") ? null : MapSource.findById(app, user.getJSONArray("user_map_datas").getJSONObject(0).getString("id"));
	}

	/** A registered user with a confirmed e-mail and a valid subscription. */
	private void signIn() {
		RegisterTask register = new RegisterTask("maija@example.com", "salasana1");
		register.perform(app);
		SettingsStore.setAuthToken(app, register.getLoginResponse().auth_token);
		SettingsStore.setUserId(app, register.getLoginResponse().user_id);
		SettingsStore.setEmailConfirmed(app, true);
		long expiry = System.currentTimeMillis() / 1000 + 3600;
		SettingsStore.updateCoreSettings(app, "[{\"key\":\"subscription_status\",\"stringValue\":\"valid\"},"
				+ "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"" + expiry + "\"}]");
	}

	@Test
	public void creationNeedsASubscriptionAndAName() {
		UserMapDataCreateActivity create = Robolectric.buildActivity(UserMapDataCreateActivity.class).setup().get();
		create.findViewById(R.id.create_button).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(create.getSupportFragmentManager().findFragmentByTag("ModifyUserMapLayers"));

		signIn();
		create.findViewById(R.id.create_button).performClick();
		assertEquals(create.getString(R.string.name_required), ((EditText) create.findViewById(R.id.name_input)).getError().toString());
	}

	@Test
	public void layerIsCreatedByCodeAndDeleted() throws Exception {
		AppDriver.startMain();
		signIn();

		UserMapDataCreateActivity create = Robolectric.buildActivity(UserMapDataCreateActivity.class).setup().get();
		((EditText) create.findViewById(R.id.name_input)).setText("HIRVI1");
		create.findViewById(R.id.create_button).performClick();
		for (int i = 0; i < 30 && !create.isFinishing(); i++) {
			syncAndWait();
		}
		assertTrue(create.isFinishing());
		assertEquals("HIRVI1", layer().name);

		ActivityController<LayersActivity> screen = Robolectric.buildActivity(LayersActivity.class).setup();
		LayersActivity layers = screen.get();
		ShadowLooper.idleMainLooper();
		// A sync that comes while the list shows the one map group, after the user's layers and the
		// features, keeps that page.
		syncAndWait();
		ViewPager pages = layers.findViewById(R.id.view_pager);
		assertEquals(2, pages.getCurrentItem());
		// The user swipes to the first page, the user's layers.
		pages.setCurrentItem(0);
		ShadowLooper.idleMainLooper();
		MapDataListFragment list = null;
		for (Fragment f : layers.getSupportFragmentManager().getFragments()) {
			list = f instanceof MapDataListFragment ? (MapDataListFragment) f : list;
		}
		// Its checkbox puts the layer on the map.
		list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.map_data_checkbox).performClick();
		assertTrue(SettingsStore.getMapOverlays(app).contains(layer()));
		list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.map_data_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 10 && layers.getSupportFragmentManager().findFragmentByTag("dialog_deleting") != null; i++) {
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
		}
		// Back on the map, the next settings sync no longer lists the layer.
		screen.pause().stop().destroy();
		syncAndWait();
		assertNull(layer());
	}
}
