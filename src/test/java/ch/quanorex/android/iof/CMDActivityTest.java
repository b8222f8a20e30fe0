/*
 * Robolectric tests drive the Command map screen from launch to logout. Each test opens it through
 * open(), which taps Command on the launcher, builds CMDActivity from the intent that tap started,
 * builds its options menu by hand, captures the GoogleMap and runs one refresh until 14 markers
 * are present. Tests then tap markers, buttons, dialog items and menu items, and check the
 * dialogs, started intents, clipboard and camera that result. AppSession's static state is reset
 * before each test and the screen is torn down after it. A receiver on the local broadcast bus
 * counts server answers in answered, so tests can wait for a request to come back.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.AppUtils;

public class CMDActivityTest extends AppTestBase {

	/**
	 * Set only by open(); close() tears it down only when a test got that far, so a test that
	 * failed earlier leaves it null.
	 */
	ActivityController<CMDActivity> screen;
	CMDActivity cmd;
	/**
	 * Filled by the getMapAsync callback in open(), which only runs once the main looper has been
	 * idled.
	 */
	GoogleMap map;
	Menu menu;
	/** The session's requests sent with sendRequests(true) that are answered. */
	int answered;
	/** The config that Command opens with in place of the server's, if set. */
	String config;

	/** The session keeps its lists in static fields: each test starts with none. */
	@Before
	@SuppressWarnings("unchecked")
	public void emptySession() throws Exception {
		// The field is private, so it is reached by reflection; get(null) works because it is
		// static, and clearing the map leaves the same map object in place.
		java.lang.reflect.Field lists = AppSession.class.getDeclaredField("lists");
		lists.setAccessible(true);
		((Map<String, ?>) lists.get(null)).clear();
		AppSession.shortcuts = new SparseArray<>();
		// A zero location update for each test, so no earlier test's value carries over.
		AppSession.setLocationUpdate(0);
	}

	/** Ends the screen: its timer and its broadcast receivers (the local broadcast bus outlives a test). */
	@After
	public void close() {
		// The lifecycle is walked back in order, which stops the refresh timer and unregisters the
		// screen's receivers on the bus shared across tests.
		if (screen != null) screen.pause().stop().destroy();
	}

	/**
	 * Opens Command from the launcher, with the access code when one is given (else with the stored
	 * one), and lets the refresh timer's first round fill the map.
	 */
	void open(String code) throws Exception {
		MainActivity main = main();
		tapCommand(main, code);
		// The intent MainActivity started is reused, so CMDActivity gets the same extras a real
		// tap gives it.
		Intent started = shadowOf(main).getNextStartedActivity();
		// Written after the tap and before setup(), so the config is already stored when
		// CMDActivity is created.
		if (config != null) prefs().edit().putString("cmd_cfglst", config).commit();
		// Registered before the screen exists, so answers to its very first requests are counted
		// too.
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				answered++;
			}
		}, new IntentFilter("CMDReportActivityReceiver"));
		// setup() carries the activity through creation up to resumed and visible.
		screen = Robolectric.buildActivity(CMDActivity.class, started).setup();
		cmd = screen.get();
		// the platform action bar builds its menu only when drawn
		menu = new PopupMenu(cmd, cmd.findViewById(R.id.map)).getMenu();
		cmd.onCreateOptionsMenu(menu);
		((MapFragment) cmd.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
		// Idling delivers the getMapAsync callback, so map is set before the refresh below uses
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		// The refresh is run directly rather than waiting for the timer's first round.
		cmd.refreshTask.run();
		// 14 markers: the seven keyed entries plus the seven grid labels of the 4 x 3 grid, as the
		// first test counts.
		waitFor(() -> map.getMarkers().size() == 14);
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	View view(AlertDialog dialog) {
		// The custom content view of the dialog is the first child of the frame the shadow
		// reports.
		return ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
	}

	/** Clicks the item of that label in the dialog's list. */
	void pick(AlertDialog dialog, String item) {
		// The item is found by its label, so a change in item order does not break tests; a label
		// that is absent gives index -1.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
		// Idling runs work the click posted to the main thread, so a started intent or new dialog
		// exists before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the marker of that key and returns the dialog it opens. */
	AlertDialog tap(String key) {
		// Every marker with that title is clicked; when several match, the returned dialog is the
		// one opened last.
		for (Marker marker : map.getMarkers()) {
			if (key.equals(marker.getTitle())) cmd.onMarkerClick(marker);
		}
		return dialog();
	}

	/** The keys of the markers on the map (grid labels have none). */
	TreeSet<String> keys() {
		// A sorted set, so the string form is stable for comparison, for example [drw-1, drw-2,
		// rep-1, ...], and untitled grid labels are left out.
		TreeSet<String> keys = new TreeSet<>();
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle() != null) keys.add(marker.getTitle());
		}
		return keys;
	}

	/** Waits until the map shows the markers of these keys (their images are made in the background). */
	void await(String keys) throws Exception {
		waitFor(() -> keys().toString().equals(keys));
		// After the wait this assert reports the keys actually present if they never matched.
		assertEquals(keys, keys().toString());
	}

	Intent next() {
		// Reading the next started intent consumes it, so each call returns a newer one or null.
		return shadowOf(cmd).getNextStartedActivity();
	}

	String clip() {
		// Reads the first item of the primary clip; with nothing copied getPrimaryClip() is null
		// and this throws.
		return ((ClipboardManager) cmd.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	String text(int id) {
		return ((TextView) cmd.findViewById(id)).getText().toString();
	}


	/** Another device sends its position, as the location service does. */
	void position(String token, String coords) {
		// The position goes through AppSession as the location service's would, so the next map
		// refresh sees it; coords is latitude,longitude, to which a fixed suffix is appended.
		AppSession.request("?cmdact=usrpos&cmdusr_token=" + token + "&cmdbcn_mm=&cmdmsg_date=" + AppUtils.formatDate("") + "&cmdmsg_coords=" + coords + ",5");
	}

	@Test
	public void theMapShowsTheSessionsEntriesAndGridAndTheTimerBringsNewPositions() throws Exception {
		open("CMD-4711");
		// Seven keyed markers; the other seven of the fourteen are grid labels, which have no
		// title.
		assertEquals("[drw-1, drw-2, rep-1, rep-2, trk-1, usr-2, usr-3]", keys().toString());
		// 4 x 3 squares: 7 labels and 9 lines
		assertEquals(9, cmd.polylines.size());
		// With the default config every map button is enabled, unlike the gisenabled 0 case
		// further down.
		for (int button : new int[] {R.id.adhocButton, R.id.listButton, R.id.reportButton, R.id.drawButton, R.id.profileButton,
				R.id.reportsButton, R.id.mailsButton, R.id.filesButton}) {
			assertTrue(cmd.findViewById(button).isEnabled());
		}
		// CMD-0815 has no marker yet; after the refresh it appears as usr-4.
		position("CMD-0815", "46.95,7.44");
		// and a report without a place, which the map leaves out
		AppSession.request("?cmdact=repchg&cmdmsg_id=&cmdmsg_title=&cmdmsg_symbol=rep_info&cmdmsg_coords=&cmdusr_token=CMD-5522");
		// lastRefreshTime is reset before running the refresh again; only usr-4 is added, because
		// the report without coordinates gets no marker.
		cmd.lastRefreshTime = 0;
		cmd.refreshTask.run();
		await("[drw-1, drw-2, rep-1, rep-2, trk-1, usr-2, usr-3, usr-4]");
	}

	@Test
	public void markerTapsOpenTheEntriesDialogsAndTheChooserForMarkersCloseTogether() throws Exception {
		open("CMD-4711");
		// At zoom 18 the entries lie apart, so a tap opens that one entry's dialog rather than the
		// chooser.
		CMDActivity.moveCameraZoom(new LatLng(46.95, 7.44), 18);
		// no route before the first fix
		pick(tap("usr-2"), "Route zu Adresse");
		// Without an own position the route item starts no activity.
		assertNull(next());
		fix(cmd, 46.95, 7.44);
		CMDActivity.moveCameraZoom(new LatLng(46.95, 7.44), 18);
		AlertDialog user = tap("usr-2");
		assertEquals("Oblt Beispiel Anna", shadowOf(user).getTitle());
		assertEquals("[Nachricht senden, anna.beispiel@example.org, +41790000002, Koordinaten kopieren, In Karten-App anzeigen, Route zu Adresse]",
			Arrays.toString(shadowOf(user).getItems()));
		pick(user, "+41790000002");
		assertEquals("tel:+41790000002", next().getDataString());
		pick(tap("usr-2"), "anna.beispiel@example.org");
		assertEquals("[anna.beispiel@example.org]", Arrays.toString(next().getStringArrayExtra(Intent.EXTRA_EMAIL)));
		pick(tap("usr-2"), "Route zu Adresse");
		// The route runs from the position set above, 46.95,7.44, to the user's position written
		// with five decimals.
		assertEquals("http://maps.google.com/maps?saddr=46.95,7.44&daddr=46.94810,7.44740", next().getDataString());
		pick(tap("usr-2"), "Nachricht senden");
		assertEquals("Nachricht an Oblt Beispiel Anna", shadowOf(dialog()).getTitle());
		pick(tap("drw-2"), "In Karten-App anzeigen");
		assertEquals("geo:46.95200,7.45000?q=46.95200,7.45000", next().getDataString());
		pick(tap("trk-1"), "Koordinaten kopieren");
		// Matched by pattern because only the whole part of the copied coordinates is fixed.
		assertTrue(clip(), clip().matches("601\\.\\d{3} / 199\\.\\d{3}"));

		// zoomed out, every entry lies under the finger
		CMDActivity.moveCameraZoom(new LatLng(46.95, 7.44), 8);
		AlertDialog chooser = tap("usr-2");
		// Seven items: one for each keyed entry on the map.
		assertEquals(7, shadowOf(chooser).getItems().length);
		pick(chooser, "Brand Lagerhalle");
		AlertDialog report = dialog();
		assertEquals("Brand Lagerhalle", shadowOf(report).getTitle());
		pick(report, "Details/Aktualisieren");
		// The details intent names the entry by symbol type and id, here rep and 1.
		Intent details = next();
		assertEquals(X + "CMDEntryActivity", details.getComponent().getClassName());
		assertEquals("rep", details.getStringExtra(X + "CMDSYMBOLTYPE"));
		assertEquals("1", details.getStringExtra(X + "CMDENTRYID"));
	}

	@Test
	public void theLayersDialogHidesLayersAndRequestsTheHistory() throws Exception {
		open("CMD-4711");
		// Two positions from the same token, which become a track of two points.
		position("CMD-0815", "46.95,7.44");
		position("CMD-0815", "46.951,7.441");
		cmd.findViewById(R.id.optionsButton).performClick();
		AlertDialog layers = dialog();
		View view = view(layers);
		assertTrue(((TextView) view.findViewById(R.id.markerupdate)).getText().toString().matches("Letztes Update: \\d\\d\\.\\d\\d\\.\\d{4} .*"));
		((Switch) view.findViewById(R.id.markerreportsswitch)).setChecked(false);
		view.findViewById(R.id.markerhistory1).performClick();
		view.findViewById(R.id.markersizel).performClick();
		press(layers, AlertDialog.BUTTON_POSITIVE);
		// usr-4 is present because the two positions above are shown as well.
		await("[drw-1, drw-2, trk-1, usr-2, usr-3, usr-4]");
		// the track of the last 15 minutes, before the grid's lines
		assertEquals(10, cmd.polylines.size());
		// The track's two points are the two positions sent at the start of this test.
		assertEquals(2, ((Polyline) cmd.polylines.get(0)).getPoints().size());
	}

	@Test
	public void theMapDialogSetsTilesCoordinatesAndIdleModeAndGoesToBookmarksAndGrids() throws Exception {
		open("CMD-4711");
		CMDActivity.moveCameraZoom(new LatLng(46.9511, 7.4386), 15);
		// Before the map dialog the coordinates show in metres with thousands separators.
		assertEquals("2,599,998 / 1,200,002", text(R.id.coordinatesView));
		cmd.findViewById(R.id.mapButton).performClick();
		AlertDialog dialog = dialog();
		View view = view(dialog);
		view.findViewById(R.id.tiletypechco).performClick();
		view.findViewById(R.id.coordsystemc03).performClick();
		((Switch) view.findViewById(R.id.idlemodeswitch)).setChecked(false);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// With chco tiles the base map is switched off and a tile overlay drawn in its place.
		assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
		assertEquals("chco", cmd.mapType);
		assertTrue(cmd.tileOverlay != null);
		// After choosing coordsystemc03 the same point shows in kilometres with three decimals,
		// 2,599,998 becoming 599.998.
		assertEquals("599.998 / 200.002", text(R.id.coordinatesView));
		// With the idle mode switch turned off, the screen is kept on.
		assertTrue(cmd.findViewById(R.id.positionView).getKeepScreenOn());
		cmd.findViewById(R.id.copyCoordinatesButton).performClick();
		// The copy button copies the displayed string as it stands.
		assertEquals(text(R.id.coordinatesView), clip());

		cmd.findViewById(R.id.mapButton).performClick();
		view(dialog()).findViewById(R.id.bookmarkButton).performClick();
		pick(dialog(), "Einsatzraum");
		// A bookmark sets the camera to its point and zoom exactly, hence the zero tolerance.
		assertEquals(46.9481, map.getCameraPosition().target.latitude, 0);
		assertEquals(7.4474, map.getCameraPosition().target.longitude, 0);
		assertEquals(15, map.getCameraPosition().zoom, 0);
		cmd.findViewById(R.id.mapButton).performClick();
		view(dialog()).findViewById(R.id.gridButton).performClick();
		pick(dialog(), "Raster Altstadt");
		// Choosing a grid centres the camera on it, checked within a tolerance.
		assertEquals(46.948, map.getCameraPosition().target.latitude, 1e-3);
		assertEquals(7.445, map.getCameraPosition().target.longitude, 1e-6);
	}

	@Test
	public void theProfileStartsTheServiceWithItsAccuracyAndLogsOut() throws Exception {
		open("CMD-4711");
		// ABS_auto opens the profile dialog.
		shadowOf(cmd).clickMenuItem(R.id.ABS_auto);
		AlertDialog profile = dialog();
		View view = view(profile);
		assertEquals("Hptm Muster Hans", ((TextView) view.findViewById(R.id.profileName)).getText().toString());
		assertEquals("Letztes Update: n/a", ((TextView) view.findViewById(R.id.positionUpdate)).getText().toString());
		// The accuracy choice stays disabled until auto update is switched on.
		assertFalse(view.findViewById(R.id.accuracyAsap).isEnabled());
		((Switch) view.findViewById(R.id.autoupdateswitch)).setChecked(true);
		view.findViewById(R.id.accuracyAsap).performClick();
		press(profile, AlertDialog.BUTTON_POSITIVE);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(X + "CMDService", service.getComponent().getClassName());
		// The service gets the server URL, the access code and the chosen accuracy as extras.
		assertEquals(server.url(), service.getStringExtra(X + "APPAPPSRV"));
		assertEquals("CMD-4711", service.getStringExtra(X + "CMDTOKEN"));
		assertEquals("asap", service.getStringExtra(X + "CMDACCURACY"));
		assertTrue(prefs().getBoolean("cmd_autoupdate", false));
		// The asap menu item is visible only while auto update is on.
		assertTrue(menu.findItem(R.id.ABS_asap).isVisible());

		shadowOf(cmd).clickMenuItem(R.id.ABS_auto);
		((Switch) view(dialog()).findViewById(R.id.autoupdateswitch)).setChecked(false);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Turning auto update off and confirming stops the service.
		assertEquals(X + "CMDService", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(menu.findItem(R.id.ABS_asap).isVisible());

		shadowOf(cmd).clickMenuItem(R.id.ABS_auto);
		// The neutral button is logout, which asks for confirmation first.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Abmelden?", shadowOf(dialog()).getTitle());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Logout empties the token, drops the stored config and finishes the screen.
		assertEquals("", AppSession.getUserToken());
		assertFalse(prefs().contains("cmd_cfglst"));
		assertTrue(cmd.isFinishing());
	}

	@Test
	public void theProfileSendsAndClearsThePositionAndCopiesTheAccessCode() throws Exception {
		open("CMD-4711");
		fix(cmd, 46.95, 7.44);
		shadowOf(cmd).clickMenuItem(R.id.ABS_auto);
		View profile = view(dialog());
		// Sends the current position as the user's marker; the wait ends once the session records
		// an update time.
		profile.findViewById(R.id.logupmarkerbutton).performClick();
		waitFor(() -> AppSession.getLastPositionUpdate() > 0);
		// ABS_positions reloads the positions, after which usr-1 shows.
		shadowOf(cmd).clickMenuItem(R.id.ABS_positions);
		await("[drw-1, drw-2, rep-1, rep-2, trk-1, usr-1, usr-2, usr-3]");

		profile.findViewById(R.id.clearSession).performClick();
		// The count is taken before pressing, so the wait is for this request's answer only.
		int before = answered;
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		waitFor(() -> answered > before);
		shadowOf(cmd).clickMenuItem(R.id.ABS_positions);
		// After clearing, usr-1 is gone again.
		await("[drw-1, drw-2, rep-1, rep-2, trk-1, usr-2, usr-3]");

		profile.findViewById(R.id.copyToken).performClick();
		assertEquals("CMD-4711", clip());
	}

	@Test
	public void theAdhocButtonShowsTheServersNewAccessCodeAsQrCode() throws Exception {
		open("CMD-4711");
		cmd.findViewById(R.id.adhocButton).performClick();
		AlertDialog adhoc = dialog();
		assertEquals("Ad-hoc Benutzer", shadowOf(adhoc).getTitle());
		ImageView qr = (ImageView) view(adhoc);
		// The QR image is made in the background; the wait ends once it is set, and it is 300
		// pixels wide.
		waitFor(() -> qr.getDrawable() != null);
		assertEquals(300, qr.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void searchFindsPostcodesSwissCoordinatesAndPlaces() throws Exception {
		open("CMD-4711");
		SearchView search = (SearchView) menu.findItem(R.id.ABS_search).getActionView();
		// A four-digit query is looked up as a postcode: the toast names the place and the camera
		// goes there at zoom 13.
		search.setQuery("3600", true);
		assertEquals("Thun/BE", ShadowToast.getTextOfLatestToast());
		assertEquals(46.758, map.getCameraPosition().target.latitude, 1e-3);
		assertEquals(13, map.getCameraPosition().zoom, 0);
		// Thousands separators are accepted in coordinates, and the toast gives the point in
		// degrees.
		search.setQuery("2'600'000 / 1'200'000", true);
		assertEquals("46.95108° N 7.43864° E", ShadowToast.getTextOfLatestToast());
		search.setQuery("zürich", true);
		assertEquals("Zürich/ZH", ShadowToast.getTextOfLatestToast());
		// A successful place search empties the query.
		assertEquals("", search.getQuery().toString());
	}

	/** Swiss coordinates are read in any order and form, LV95 or LV03, in metres or kilometres. */
	@Test
	public void swissCoordinatesAreReadEastingOrNorthingFirst() throws Exception {
		open("CMD-4711");
		// All five strings name the same point, in either order and in metres or kilometres.
		for (String bern : new String[] {"1200000/2600000", "600.000 / 200.000", "200000 600000", "600 200", "200/600"}) {
			assertTrue(bern, cmd.onQueryTextSubmit(bern));
			assertEquals(bern, "46.95108° N 7.43864° E", ShadowToast.getTextOfLatestToast());
		}
		// Eight digits without a separator, and a word too short to match a place, are both
		// rejected.
		assertFalse(cmd.onQueryTextSubmit("12345678"));
		assertFalse(cmd.onQueryTextSubmit("Ber"));
	}

	@Test
	public void withoutGisTheShortcutListOpensItsPages() throws Exception {
		// The access code is stored beforehand because open(null) passes none.
		prefs().edit().putString("cmd_token", "CMD-4711").commit();
		config = "<addservices>usr,fil</addservices><gisenabled>0</gisenabled>";
		open(null);
		// With GIS off the ad-hoc button is hidden and the report button disabled, while the files
		// service stays enabled.
		assertEquals(View.GONE, cmd.findViewById(R.id.adhocButton).getVisibility());
		assertFalse(cmd.findViewById(R.id.reportButton).isEnabled());
		assertTrue(cmd.findViewById(R.id.filesButton).isEnabled());
		ListView list = cmd.findViewById(R.id.lv);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Row 0 is a section header; row 1 is the first shortcut.
		assertEquals("Führung", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Aktuelle Lage", ((TextView) row.findViewById(R.id.entrylistsubtitle)).getText().toString());
		// Position 1 and id 1 open that shortcut's page in WebActivity with its URL and title.
		list.performItemClick(row, 1, 1);
		Intent web = next();
		assertEquals(X + "WebActivity", web.getComponent().getClassName());
		assertEquals("https://example.org/lage.html", web.getStringExtra(X + "WEBURL"));
		assertEquals("Lagebild", web.getStringExtra(X + "WEBTITLE"));
	}

	@Test
	public void aUserWithoutNameIsAskedForItAndTheServerKeepsIt() throws Exception {
		// CMD-0815 has no name on the server, so Command asks for it at once.
		open("CMD-0815");
		AlertDialog alert = dialog();
		assertEquals("Bitte geben Sie Ihren Namen an.", shadowOf(alert).getMessage());
		LinearLayout names = (LinearLayout) view(alert);
		((EditText) names.getChildAt(0)).setText(" Meier ");
		((EditText) names.getChildAt(1)).setText("Eva");
		press(alert, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> AppSession.getUserValue("4", "cmdusr_lastname").equals("Meier"));
		assertEquals("Eva", AppSession.getUserValue("4", "cmdusr_firstname"));
	}

	@Test
	public void theBadgeMenuAndButtonsShowMailsReloadAndOpenTheScreens() throws Exception {
		open("CMD-4711");
		assertEquals(View.VISIBLE, cmd.findViewById(R.id.cmdBadge).getVisibility());
		// The badge shows the count of unread mails, here one.
		assertEquals("1", text(R.id.cmdBadge));
		shadowOf(cmd).clickMenuItem(R.id.ABS_refresh);
		// A refresh clears the markers first and then makes them again.
		assertEquals(0, map.getMarkers().size());
		waitFor(() -> map.getMarkers().size() == 14);
		// a second refresh while the first one's markers are still being made
		cmd.refreshMap();
		cmd.refreshMap();
		// The sleep gives both refreshes time to add their markers, so a second set would show as
		// more than 14.
		Thread.sleep(1000);
		waitFor(() -> map.getMarkers().size() >= 14);
		assertEquals(14, map.getMarkers().size());
		// With the stored user data removed, ABS_profup fetches it again from the server.
		prefs().edit().remove("cmd_usrdat").commit();
		shadowOf(cmd).clickMenuItem(R.id.ABS_profup);
		waitFor(() -> prefs().contains("cmd_usrdat"));
		assertEquals("Hans", AppUtils.getTagValue(prefs().getString("cmd_usrdat", ""), "cmdusr_firstname"));

		CMDActivity.moveCameraZoom(new LatLng(46.951089, 7.438637), 15);
		cmd.findViewById(R.id.listButton).performClick();
		// The list button toggles the add buttons: shown after the first press, hidden after the
		// second.
		assertEquals(View.VISIBLE, cmd.findViewById(R.id.add_wrapper).getVisibility());
		cmd.findViewById(R.id.reportButton).performClick();
		Intent report = next();
		assertEquals(X + "CMDEntryActivity", report.getComponent().getClassName());
		// A new report starts at the camera's target, written with five decimals.
		assertEquals("46.95108,7.43863", report.getStringExtra(X + "CMDCOORDS"));
		cmd.findViewById(R.id.drawButton).performClick();
		assertEquals("drw", next().getStringExtra(X + "CMDSYMBOLTYPE"));
		cmd.findViewById(R.id.listButton).performClick();
		assertEquals(View.GONE, cmd.findViewById(R.id.add_wrapper).getVisibility());
		int[] buttons = {R.id.profileButton, R.id.reportsButton, R.id.filesButton, R.id.mailsButton};
		String[] screens = {"CMDListActivity", "CMDReportActivity", "CMDFilesActivity", "CMDMailsActivity"};
		// Each of the four buttons opens its own screen, checked pairwise from the two arrays.
		for (int i = 0; i < 4; i++) {
			cmd.findViewById(buttons[i]).performClick();
			assertEquals(X + screens[i], next().getComponent().getClassName());
		}
	}
}
