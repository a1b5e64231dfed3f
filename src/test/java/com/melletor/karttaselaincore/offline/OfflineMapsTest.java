package com.melletor.karttaselaincore.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.core.SettingsStore;
import app.map2.MapFragment;
import app.map2.SessionStore;
import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapStore;
import app.resources.ids.IdResources;
import app.tiles.OfflineTileStore;
import app.ui.dialog.AppFolders;
import backend.BackendServer;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline maps, behind the subscription gate, which the test opens itself: capturing an
 * area on the map, downloading its tiles from the backend stand-in and drawing them with the tile
 * server stopped; the refusal of an area too large for the free space or the limit; renaming and
 * deleting in the list; moving a map to the removable storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The first start: the map screen hands over to the initial settings sync, which brings the
	 * layer list. The subscription is then set valid as the cloud settings would set it.
	 */
	private ActivityController<MainActivity> startApp() throws Exception {
		SettingsStore.setMapCenter(app, new LatLng(60.17, 24.94));
		SettingsStore.setZoomLevel(app, 14f);
		// It finishes in onCreate, so it is never resumed, as on a device.
		Robolectric.buildActivity(MainActivity.class).create();
		Intent initial = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(Class.forName(initial.getComponent().getClassName()).asSubclass(android.app.Activity.class), initial).setup();
		ShadowJobIntentService.idle();
		long expiry = System.currentTimeMillis() / 1000 + 3600;
		SettingsStore.updateCoreSettings(app, "[{\"key\":\"subscription_status\",\"stringValue\":\"valid\"},"
				+ "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"" + expiry + "\"},"
				+ "{\"key\":\"active_subscription_token\",\"stringValue\":\"token\"}]");
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void capturedAreaDownloadsAndDrawsOffline() throws Exception {
		ActivityController<MainActivity> main = startApp();

		// OfflineActivity's add item starts the capture and returns to the map.
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		shadowOf(offline).clickMenuItem(R.id.action_add_offline_map);
		assertTrue(offline.isFinishing());
		main.pause().resume();
		ShadowLooper.idleMainLooper();

		Screens.tap(AppDriver.withText(main.get().getWindow().getDecorView(), main.get().getString(R.string.download_selected_map_area)));
		clickPositive(main.get(), "dialog_start_offline_download");
		// Not on Wi-Fi: the download is confirmed first.
		clickPositive(main.get(), "dialog_start_offline_download_confirm_no_wifi");

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());
		List<OfflineMap> maps = OfflineMapStore.getInstance(app).getOfflineMaps(null, null);
		assertEquals(1, maps.size());
		assertEquals("downloading", maps.get(0).status);

		// The list starts the download service, which fetches the tiles from the stand-in.
		Robolectric.buildActivity(OfflineActivity.class, next).setup();
		Intent download = shadowOf(app).getNextStartedService();
		Robolectric.buildService(OfflineDownloadIntentService.class, download).create().startCommand(0, 1);
		OfflineMap map = maps.get(0);
		for (int i = 0; i < 600 && "downloading".equals(map.status); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			map = OfflineMapStore.getInstance(app).getOfflineMap(map.id);
		}
		assertEquals("ready", map.status);
		assertTrue(map.getTileCount(app) > 100);
		AppDriver.assertShownOnMadeChannels();

		// With the tile server stopped, the map (rebuilt on the new map's broadcast) draws the
		// area's zoom-14 tiles, cyan in the stand-in's colours, from the offline store.
		BackendServer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View mapView = ((MapFragment) main.get().getSupportFragmentManager().findFragmentByTag("map")).getActiveMapView();
		View root = main.get().getWindow().getDecorView();
		int[] at = new int[2];
		mapView.getLocationInWindow(at);
		Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		int corner = 0;
		for (int i = 0; i < 100 && Color.green(corner) - Color.red(corner) < 0x20; i++) {
			root.draw(new Canvas(drawn));
			corner = drawn.getPixel(at[0] + mapView.getWidth() - 20, at[1] + mapView.getHeight() - 20);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(Integer.toHexString(corner), Color.green(corner) - Color.red(corner) >= 0x20);
	}

	@Test
	public void tooLargeAreaCannotBeDownloaded() throws Exception {
		ActivityController<MainActivity> main = startApp();
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		// The device's storage is full: its files dir lies on a volume with no free space.
		Path files = app.getExternalFilesDir(null).toPath();
		Files.delete(files);
		Files.createSymbolicLink(files, Paths.get("/proc"));
		ShadowEnvironment.setExternalStorageState(files.toFile(), Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageEmulated(files.toFile(), true);
		shadowOf(offline).clickMenuItem(R.id.action_add_offline_map);
		main.pause().resume();

		// The small area does not fit in the free space.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(String.format(main.get().getString(R.string.estimated_storage_required), "5 MB", AppFolders.formatSize(app, 0)), SessionStore.getSessionId());
		assertNotNull(AppDriver.withText(main.get().getWindow().getDecorView(), SessionStore.getSessionId()));
		assertTrue(!main.get().findViewById(R.id.offline_download_start_fab).isEnabled());

		// Zoomed out over the whole country, the estimate is beyond what may be downloaded.
		((MapFragment) main.get().getSupportFragmentManager().findFragmentByTag("map")).getActiveMapView().setZoom(5f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(main.get().getString(R.string.region_selection_too_big), SessionStore.getSessionId());
		assertNotNull(AppDriver.withText(main.get().getWindow().getDecorView(), SessionStore.getSessionId()));
		assertTrue(!main.get().findViewById(R.id.offline_download_start_fab).isEnabled());
	}

	/** A downloaded map "m1" with one tile, in the storage the settings choose. */
	private OfflineMap readyMap() {
		OfflineMap map = new OfflineMap();
		map.id = "m1";
		map.name = "Lake";
		map.mapId = "standin_base";
		map.mapOverlayIds = new ArrayList<>();
		map.status = "ready";
		assertTrue(map.createDatabase(app));
		assertTrue(OfflineTileStore.forMap(app, map).saveTile("14/9326/4744", new byte[] {1, 2, 3}));
		return map;
	}

	@Test
	public void listRenamesAndDeletesAMap() throws Exception {
		OfflineMap map = readyMap();
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		ListView list = offline.findViewById(R.id.offline_maps_list);

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(offline).clickMenuItem(R.id.action_rename);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Island");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Island", OfflineMapStore.getInstance(app).getOfflineMap("m1").name);

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(offline).clickMenuItem(R.id.action_delete);
		Intent confirm = shadowOf(app).getNextStartedActivity();
		clickPositive(Robolectric.buildActivity(KarttaselainCoreDialogActivity.class, confirm).setup().get(), "delete_confirm_dialog");
		ShadowJobIntentService.idle();
		assertTrue(OfflineMapStore.getInstance(app).getOfflineMaps(null, null).isEmpty());
		assertTrue(!new java.io.File(map.tilesDbPath).exists());
	}

	/** The empty list says so; once a map is there, its row shows and the empty text does not. */
	@Test
	public void emptyListSaysSoAndRowsShowWithoutIt() {
		OfflineActivity empty = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		TextView text = empty.findViewById(R.id.no_offline_maps_text);
		assertTrue(Screens.onScreen(text));
		assertEquals(Html.fromHtml(empty.getString(R.string.no_offline_maps_html)).toString(), text.getText().toString());

		readyMap();
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		ListView list = offline.findViewById(R.id.offline_maps_list);
		assertTrue(Screens.onScreen(list));
		assertTrue(Screens.onScreen(list.getChildAt(0)));
		assertTrue(!offline.findViewById(R.id.no_offline_maps_text).isShown());
	}

	@Test
	public void downloadingRowShowsItsPercent() {
		OfflineMap map = readyMap();
		map.status = "downloading";
		map.tilesCount = 4;
		OfflineMapStore.getInstance(app).updateOfflineMap(map);
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		ListView list = offline.findViewById(R.id.offline_maps_list);

		// One of the four tiles is there.
		View row = list.getAdapter().getView(0, null, list);
		String status = ((TextView) row.findViewById(IdResources.itemStatus)).getText().toString();
		assertTrue(status, status.contains("25%"));
	}

	@Test
	public void mapMovesToRemovableStorage() throws Exception {
		// The device has a mounted memory card: its files dir is not emulated storage.
		ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		OfflineMap map = readyMap();
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		ListView list = offline.findViewById(R.id.offline_maps_list);

		// The system hands the dialog's binding (flags 0) the service once it runs.
		ServiceController<OfflineStorageTransferIntentService> service = Robolectric.buildService(OfflineStorageTransferIntentService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OfflineStorageTransferIntentService.class), service.get().onBind(null));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(offline).clickMenuItem(R.id.action_move_to_external);
		clickPositive(offline, "start_offline_map_transfer");
		shadowOf(app).getNextStartedService();  // the dialog's binding
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		for (int i = 0; i < 100 && service.get().isTransferring(); i++) {
			Thread.sleep(100);
		}
		ShadowLooper.idleMainLooper();

		OfflineMap moved = OfflineMapStore.getInstance(app).getOfflineMap("m1");
		assertEquals(OfflineMap.getExternalTilesFile(app, "m1").getPath(), moved.tilesDbPath);
		assertTrue(!new java.io.File(map.tilesDbPath).exists());
		assertEquals(1, moved.getTileCount(app));
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((OfflineMap) list.getAdapter().getItem(0)).inExternalStorage);
	}

	private static void clickPositive(FragmentActivity activity, String tag) {
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
