/*
 * Runs the backend request service against a local BackendServer that is started before and
 * stopped after each test. An account is registered first, then a login with the wrong password is
 * queued, and exactly one completion broadcast must arrive carrying the request's tag and the
 * email-or-password-invalid result.
 */
package com.melletor.karttaselaincore.backend;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melletor.karttaselain.ShadowJobIntentService;

import app.broadcast.LocalBroadcast;
import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KarttaselainBackendRequestIntentServiceTest {

	@Before
	public void startBackend() throws Exception {
		BackendServer.start();
	}

	@After
	public void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void aWrongPasswordIsBroadcastAsEmailOrPasswordInvalid() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Registering synchronously first makes the email known, so the later failure comes from
		// the password alone.
		assertEquals(BackendResult.Success, new RegisterTask("hiker@example.com", "secret123").perform(context));

		List<Intent> received = new ArrayList<>();
		// The receiver is registered before the request is queued so the completion broadcast
		// cannot be missed.
		LocalBroadcast.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("karttaselain_backend_request_complete"));
		KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_login", new LoginTask("hiker@example.com", "wrong"));
		// Draining the job queue runs the login and sends its broadcast before the assertions.
		ShadowJobIntentService.idle();

		assertEquals(1, received.size());
		assertEquals("task_login", received.get(0).getStringExtra("extra_tag"));
		assertEquals(BackendResult.EmailOrPasswordInvalid, received.get(0).getSerializableExtra("extra_result"));
	}
}
