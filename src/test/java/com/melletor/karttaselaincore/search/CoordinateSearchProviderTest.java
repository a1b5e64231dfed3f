/*
 * Checks that CoordinateSearchProvider recognizes each written form of one point and that the
 * first result it returns lies within 0.01 degrees of that point.
 */
package com.melletor.karttaselaincore.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every typed form of the same point in Helsinki (60.17 N, 24.94 E) finds that point. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateSearchProviderTest {

	@Test
	public void eachCoordinateSystemFindsThePoint() {
		// The metric systems take a decimal fraction too.
		String[] queries = {"60.17, 24.94", "6672127, 385700", "6672127.5, 385700.5", "6674953,3385649",
				"6674953.4,3385649.2", "M8400581, 2776308"};
		Context context = RuntimeEnvironment.getApplication();
		for (String query : queries) {
			CoordinateSearchProvider provider = new CoordinateSearchProvider();
			// The query is the assertion message, so a failure names the form that was not
			// recognized.
			assertTrue(query, provider.search(context, query, null, null));
			LatLng found = ((SearchResult) provider.getResults(context).get(0)).getPosition();
			// 0.01 degrees of latitude is about 1.1 km, so the rounding in each form's digits
			// stays well inside it.
			assertEquals(query, 60.17, found.getLatitude(), 0.01);
			assertEquals(query, 24.94, found.getLongitude(), 0.01);
		}
	}
}
