package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CHMapActivityTest extends AppTestBase {

	/** swisstopo's example for its approximate formulas: 46°2'38.87" N 8°43'49.79" E is LV03 700000 / 100000. */
	static final double LAT = 46 + 2 / 60.0 + 38.87 / 3600, LON = 8 + 43 / 60.0 + 49.79 / 3600;

	/** Opens the launcher's Map section (the location permission, which the map's own layer needs, granted as the app started). */
	CHMapActivity open() {
		Intent intent = open(main(), 11);
		assertEquals(X + "CHMapActivity", intent.getComponent().getClassName());
		CHMapActivity activity = Robolectric.buildActivity(CHMapActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static GoogleMap map(CHMapActivity activity) {
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** A GPS fix 5 s after the last one (the map asks for one each 5 s). */
	static void fix(CHMapActivity activity, double lat, double lon) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AppTestBase.fix(activity, lat, lon);
	}

	@Test
	public void firstFixCentresTheMapAndTheCoordinateMenuSwitchesTheReadouts() {
		CHMapActivity activity = open();
		fix(activity, LAT, LON);
		TextView location = activity.findViewById(R.id.location);
		TextView camera = activity.findViewById(R.id.cameraPosition);
		assertEquals(LAT, map(activity).getCameraPosition().target.latitude, 1e-9);
		assertEquals("700.000 / 100.000", location.getText().toString());
		assertEquals("700.000 / 100.000", camera.getText().toString());
		shadowOf(activity).clickMenuItem(R.id.chlv95);
		assertEquals("2,700,000 / 1,100,000", location.getText().toString());
		shadowOf(activity).clickMenuItem(R.id.wgs84);
		assertEquals("46.04413° N 8.73050° E", location.getText().toString());
		assertEquals("46.04413° N 8.73050° E", camera.getText().toString());
		// outside Switzerland the Swiss grid has no value; later fixes leave the camera alone
		shadowOf(activity).clickMenuItem(R.id.chlv03);
		fix(activity, 48.85660, 2.35220);
		assertEquals("n/a", location.getText().toString());
		assertEquals("700.000 / 100.000", camera.getText().toString());
	}

	@Test
	public void mapTypeMenuSetsTheMapType() {
		CHMapActivity activity = open();
		int[] items = {R.id.satellite, R.id.hybrid, R.id.terrain, R.id.normal};
		int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(types[i], map(activity).getMapType());
		}
	}

	@Test
	public void eachSearchKindMovesTheCameraThereAndTellsWhere() {
		CHMapActivity activity = open();
		GoogleMap map = map(activity);
		SearchView search = activity.findViewById(R.id.search);
		String here = "46.04413° N 8.73050° E";
		String[][] searches = {
			{"3011", "Bern/BE", "46.94797", "7.44745"},
			{"luzern", "Luzern/LU", "47.05017", "8.30931"},
			{"2 700 000 / 1 100 000", here, "46.04413", "8.73050"},
			// a leading 1 or 2 puts the northing first
			{"100'000/700'000", here, "46.04413", "8.73050"},
			{"700.000, 100.000", here, "46.04413", "8.73050"},
			{"700/100", here, "46.04413", "8.73050"},
		};
		for (String[] s : searches) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2));
			search.setQuery(s[0], true);
			assertEquals(s[0], s[1], ShadowToast.getTextOfLatestToast());
			assertEquals(s[0], Double.parseDouble(s[2]), map.getCameraPosition().target.latitude, 1e-4);
			assertEquals(s[0], Double.parseDouble(s[3]), map.getCameraPosition().target.longitude, 1e-4);
		}
		// a name must match whole; no hit leaves the camera and says nothing
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2));
		int toasts = ShadowToast.shownToastCount();
		search.setQuery("Luz", true);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(0, map.getCameraPosition().target.latitude, 0);
	}

	@Test
	public void swissGridConversions() {
		CHMapActivity rules = new CHMapActivity();
		// the grid's origin, the old observatory of Bern
		assertEquals(600000, rules.toSwissEasting(46.95108, 7.43864), 1);
		assertEquals(200000, rules.toSwissNorthing(46.95108, 7.43864), 1);
		assertEquals(46.95108, rules.swissToLatitude(600000, 200000), 1e-5);
		assertEquals(7.43864, rules.swissToLongitude(600000, 200000), 1e-5);
		// 100 km south the squared latitude term of the northing counts (cubed it was 11 m short)
		assertEquals(700000, rules.toSwissEasting(LAT, LON), 1);
		assertEquals(100000, rules.toSwissNorthing(LAT, LON), 1);
		assertEquals(LAT, rules.swissToLatitude(700000, 100000), 1e-5);
		assertEquals(LON, rules.swissToLongitude(700000, 100000), 1e-5);
	}
}
