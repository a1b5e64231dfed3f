package com.melletor.karttaselain;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the manifest's launcher activity, or the activity named by
 * -Dstart.activity, through the Application, then prints the screen's texts and writes
 * target/screen.png. -Dstart.action, -Dstart.data and -Dstart.extras (key=value,...) shape the
 * intent. Surefire runs it only when asked for by name. The backend stand-in (stubs/backend) serves
 * meanwhile on its default port, unless -Dstart.backend=off leaves it stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		if (!"off".equals(prop("start.backend", ""))) {
			BackendServer.start();
		}
		try {
			launch();
		} finally {
			BackendServer.stop();
		}
	}

	private void launch() throws Exception {
		Intent intent = new Intent(prop("start.action", Intent.ACTION_MAIN));
		String activity = prop("start.activity", "");
		if (activity.isEmpty()) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
			activity = info.activityInfo.name;
		}
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), activity));
		if (!prop("start.data", "").isEmpty()) {
			intent.setData(Uri.parse(prop("start.data", "")));
		}
		for (String pair : prop("start.extras", "").split(",")) {
			if (pair.contains("=")) {
				intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}

		Activity shown = show(activity, intent);
		// Screens that the app goes on to are followed, as a device would show them.
		for (int hop = 0; hop < 5; hop++) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				break;
			}
			shown = show(next.getComponent().getClassName(), next);
		}
		View root = shown.getWindow().getDecorView().getRootView();

		System.out.println("Screen of " + shown.getClass().getName() + ":");
		printTexts(root);

		int width = root.getWidth() > 0 ? root.getWidth() : 1080;
		int height = root.getHeight() > 0 ? root.getHeight() : 1920;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Map tiles load on background threads once the map is drawn: a first drawing asks for
		// them, and the main looper takes them in before the picture is drawn.
		root.draw(canvas);
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("Dialog:");
			printTexts(dialogView);
			canvas.drawColor(0x80000000);
			canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static Activity show(String activity, Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		ActivityController<Activity> controller = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(activity), intent).create();
		// As on a device, an activity that finishes in onCreate is never started or resumed.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		ShadowJobIntentService.idle();
		return controller.get();
	}

	private static String prop(String name, String fallback) {
		String value = System.getProperty(name);
		return value == null || value.isEmpty() ? fallback : value;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
