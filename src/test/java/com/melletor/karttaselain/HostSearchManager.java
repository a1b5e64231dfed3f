package com.melletor.karttaselain;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * The device's part of the search framework, which Robolectric's SearchManager leaves out: an
 * activity that takes ACTION_SEARCH and names its searchable configuration in the
 * "android.app.searchable" meta-data gets the SearchableInfo that Android builds from that file.
 * A test that needs it registers this shadow with {@code @Config(shadows = HostSearchManager.class)}.
 */
@Implements(SearchManager.class)
public class HostSearchManager {

	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName component) {
		Context app = RuntimeEnvironment.getApplication();
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
		for (ResolveInfo found : app.getPackageManager().queryIntentActivities(search, PackageManager.GET_META_DATA)) {
			ActivityInfo activity = found.activityInfo;
			XmlResourceParser xml = activity.loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
			if (activity.name.equals(component.getClassName()) && xml != null) {
				return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
						ClassParameter.from(Context.class, app), ClassParameter.from(XmlPullParser.class, xml),
						ClassParameter.from(ComponentName.class, component));
			}
		}
		return null;
	}
}
