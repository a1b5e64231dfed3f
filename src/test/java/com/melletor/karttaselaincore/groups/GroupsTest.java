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

import app.resources.ids.StringIds;
import app.sync.SyncDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 11, jobs 1 and 2: groups, behind the login, confirmed e-mail and subscription gates.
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

	/** Creates the group through the add menu and opens it, with a new join code, from the list. */
	private static GroupEditActivity createGroup(String name) throws Exception {
		GroupsActivity groups = groups();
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
	public void createsAGroupRenamesItSharesATrackerToItAndDeletesIt() throws Exception {
		Screens.signUpBehindTheGates("owner@example.com");
		GroupEditActivity edit = createGroup("Hunters");
		assertEquals(6, text(edit, R.id.join_code).length());

		((EditText) edit.findViewById(R.id.group_name)).setText("Hunting club");
		edit.findViewById(R.id.button_save).performClick();
		ShadowJobIntentService.idle();
		assertEquals("Hunting club", SyncDatabase.getInstance(edit).getGroups(false).get(0).name);

		// Job 1: a tracker shared to the group from the group picker.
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

	@Test
	public void aSecondAccountJoinsByTheCodeAndSeesTheMembers() throws Exception {
		Screens.signUpBehindTheGates("owner@example.com");
		String code = text(createGroup("Hunters"), R.id.join_code);

		Screens.signUpBehindTheGates("member@example.com");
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
	}
}
