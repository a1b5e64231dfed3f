package com.melletor.karttaselaincore.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.CreateTrackerRequest;
import com.melletor.karttaselaincore.routes.RouteRecordingServiceTest;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselain.ui.main.LoginActivityTest;
import com.melletor.karttaselain.ui.main.MainActivity;

import annotation.ui.AnnotationsFragmentTest;
import app.core.SettingsStore;
import app.groups.AnnotationGroup;
import app.resources.ids.IdResources;
import app.resources.ids.StringIds;
import app.sync.SyncDatabase;
import push.mqtt.MqttPushHelper;
import routes.RouteRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups, behind the login, confirmed e-mail and subscription gates,
 * reached from the menu tab; groups and their places through sync, for two users on the
 * backend stand-in; member rows, a route moved to a group, a new member's places.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	private static GroupsActivity groups() {
		return Robolectric.buildActivity(GroupsActivity.class).setup().get();
	}

	/** Taps the detail button of the list's only group, which opens it for editing. */
	private static GroupEditActivity openGroup(GroupsActivity groups) throws Exception {
		tapGroup(groups);
		return AppDriver.next();
	}

	private static void tapGroup(GroupsActivity groups) throws Exception {
		ListView list = groups.findViewById(R.id.group_list);
		// The list fills from the sync that the backend's push starts.
		AppDriver.idleUntil(() -> list.getAdapter().getCount() > 1);
		list.getAdapter().getView(1, null, list).findViewById(R.id.detail_button).performClick();
		ShadowJobIntentService.idle();
	}

	private static String text(GroupEditActivity edit, int id) {
		return ((TextView) edit.findViewById(id)).getText().toString();
	}

	/**
	 * Creates the group through the add menu of the screen that the menu tab's Groups row opens,
	 * and opens it, with a new join code, from the list.
	 */
	private static GroupEditActivity createGroup(String name) throws Exception {
		GroupsActivity groups = Screens.tapMenu(Screens.openMenu(), R.string.groups);
		shadowOf(groups).clickMenuItem(R.id.action_add_group);
		GroupEditActivity create = AppDriver.next();
		((EditText) create.findViewById(R.id.group_name)).setText(name);
		create.findViewById(R.id.button_save).performClick();
		ShadowJobIntentService.idle();
		assertTrue(create.isFinishing());

		GroupEditActivity edit = openGroup(groups());
		edit.findViewById(R.id.button_new_join_code).performClick();
		ShadowJobIntentService.idle();
		return edit;
	}

	@Test
	public void theGroupsScreenWithNoGroupsSaysSo() throws Exception {
		GroupsActivity groups = Screens.tapMenu(Screens.openMenu(), R.string.groups);
		TextView noGroups = groups.findViewById(R.id.no_groups_text);
		assertTrue(Screens.onScreen(noGroups));
		assertEquals(groups.getString(R.string.groups_no_groups_text), noGroups.getText().toString());
	}

	@Test
	public void createsAGroupRenamesItSharesATrackerToItAndDeletesIt() throws Exception {
		Screens.signUpBehindTheGates("owner@example.com");
		GroupEditActivity edit = createGroup("Hunters");
		assertEquals(6, text(edit, R.id.join_code).length());
		// The owner is listed once after the new join code's answer.
		assertEquals(1, ((ViewGroup) edit.findViewById(R.id.members_layout)).getChildCount());

		((EditText) edit.findViewById(R.id.group_name)).setText("Hunting club");
		edit.findViewById(R.id.button_save).performClick();
		ShadowJobIntentService.idle();
		assertEquals("Hunting club", SyncDatabase.getInstance(edit).getGroups(false).get(0).name);

		// A tracker shared to the group from the group picker.
		CreateTrackerRequest tracker = new CreateTrackerRequest("Dog", "123456789012345", null);
		tracker.perform(edit);
		GroupsActivity.startWithTracker(edit, tracker.getTracker().id);
		tapGroup(AppDriver.next());
		assertEquals(edit.getString(StringIds.tracker_shared), ShadowToast.getTextOfLatestToast());

		edit.findViewById(R.id.button_leave_or_delete).performClick();
		Screens.press(edit, "dialog_confirm_delete_group", AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertTrue(SyncDatabase.getInstance(edit).getGroups(false).isEmpty());
	}

	/**
	 * A new install of the app (its settings and database cleared, once the last one's changes are
	 * uploaded) on which the user signs in, registering first when new, behind the gates; its first
	 * full sync brings the whole database.
	 */
	private static void install(String email, boolean register) throws Exception {
		AppDriver.idleUntil(SyncHelper::hasNoUnsyncedChanges);
		MqttPushHelper.stop();
		SettingsStore.getPreferences(Screens.app()).edit().clear().commit();
		SyncDatabase.getInstance(Screens.app()).resetDatabase(Screens.app());
		AppDriver.startMain();
		LoginActivityTest.submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, "secret123", register);
		Screens.signUpBehindTheGates(null);
		// The sign-in's sync was for settings only while the e-mail was unconfirmed.
		SyncHelper.requestFullSync(Screens.app());
	}

	private static boolean hasGroups() {
		return !SyncDatabase.getInstance(Screens.app()).getGroups(false).isEmpty();
	}

	private static boolean hasGroupPlaces() {
		SyncDatabase db = SyncDatabase.getInstance(Screens.app());
		return !db.getAnnotations("place", null, null, db.getGroups(false).get(0).id, false, null).isEmpty();
	}

	/**
	 * The rows that the places tab lists on the page of that tab (1 places, 2 routes), with the
	 * group picked in its group filter when named.
	 */
	private static int listed(int tab, String group) throws Exception {
		MainActivity main = AppDriver.startMain();
		ListView list = AnnotationsFragmentTest.openPage(main, tab, tab == 1 ? "place" : "route");
		if (group != null) {
			main.findViewById(IdResources.groupFilter).performClick();
			pickInLatestDialog(group);
			list = AnnotationsFragmentTest.openPage(main, tab, tab == 1 ? "place" : "route");
		}
		return list.getAdapter().getCount();
	}

	/**
	 * Moves the first row of that page of the places tab to the group with its long press and
	 * Change group; once uploaded, the row is listed under the group only.
	 */
	private static void moveToGroup(int tab, String group) throws Exception {
		MainActivity main = AppDriver.startMain();
		ListView list = AnnotationsFragmentTest.openPage(main, tab, tab == 1 ? "place" : "route");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(main).clickMenuItem(IdResources.actionChangeGroup);
		pickInLatestDialog(group);
		AppDriver.idleUntil(SyncHelper::hasNoUnsyncedChanges);
		assertEquals(0, listed(tab, null));
		assertEquals(1, listed(tab, group));
	}

	private static void pickInLatestDialog(String group) throws Exception {
		ListView groups = ShadowDialog.getLatestDialog().findViewById(IdResources.itemListView);
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			if (group.equals(((AnnotationGroup) groups.getAdapter().getItem(i)).name)) {
				groups.performItemClick(null, i, i);
			}
		}
		AppDriver.idle();
	}

	@Test
	public void aSecondAccountJoinsByTheCodeAndGetsThePlaceAndRouteMovedToTheGroupOnce() throws Exception {
		// The owner saves a place and records a route, then signs up; the main screen takes the
		// subscription's change before the next one opens.
		AnnotationsFragmentTest.savePlace("Laavu", 60.2, 24.9);
		MainActivity main = AppDriver.startMain();
		RouteRecordingServiceTest.recordThreeFixes(main);
		RouteRecorder.getInstance(main).stopRecording();
		Screens.signUpBehindTheGates("owner@example.com");
		AppDriver.idle();
		String code = text(createGroup("Hunters"), R.id.join_code);
		moveToGroup(1, "Hunters");

		// A member who joins after the move gets the place at the next sync of the same
		// install.
		install("member@example.com", true);
		GroupsActivity groups = groups();
		shadowOf(groups).clickMenuItem(R.id.action_join_group);
		Screens.confirmDialog("000000".equals(code) ? "111111" : "000000");
		// A first join asks for the member's name, which the group shows.
		Screens.confirmDialog("Maija", "Meikäläinen");
		assertEquals(BackendResult.GroupNotFound.getErrorDescription(groups), Screens.shownText(groups, "dialog_joining_group"));
		Screens.press(groups, "dialog_joining_group", AlertDialog.BUTTON_POSITIVE);

		shadowOf(groups).clickMenuItem(R.id.action_join_group);
		Screens.confirmDialog(code);
		Screens.confirmDialog("Maija", "Meikäläinen");
		ViewGroup members = openGroup(groups).findViewById(R.id.members_layout);
		assertEquals(2, members.getChildCount());
		// The place comes with the sync after the join.
		SyncHelper.requestFullSync(groups);
		AppDriver.idleUntil(GroupsTest::hasGroupPlaces);
		assertEquals(1, listed(1, "Hunters"));

		// The owner's second install gets the group and the recorded route from the whole database,
		// and moves the route, with its points, to the group.
		install("owner@example.com", false);
		AppDriver.idleUntil(GroupsTest::hasGroups);
		moveToGroup(2, "Hunters");

		// The member's second install: the group is still there, with the owner's place and route
		// once.
		install("member@example.com", false);
		AppDriver.idleUntil(GroupsTest::hasGroups);
		assertEquals("Hunters", SyncDatabase.getInstance(main).getGroups(false).get(0).name);
		assertEquals(1, listed(1, "Hunters"));
		assertEquals(1, listed(2, "Hunters"));
	}
}
