/*
 * Tests for the content screens that the launcher opens: news, infos, schedule, gallery, PDF, the
 * emergency page and the coordinate widget. They run against the test server, with positions set
 * through Robolectric's location shadow. section(n) starts launcher entry n, and silent() gives a
 * socket that accepts connections but never answers, so a screen can be checked while its request
 * is still pending. NewsActivity and ScheduleActivity keep their rows in static lists. Tests poll
 * these lists with waitFor, and the lists keep their contents from one activity instance to the
 * next.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;


/** The content screens as the launcher opens them, against the replacement server and with a position from the platform. */
public class ContentTest extends AppTestBase {

	<T extends android.app.Activity> T section(int n) throws Exception {
		// open builds the intent that tapping launcher entry n would send, and start launches the
		// activity it names.
		return start(open(main(), n));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity activity, int id) {
		// Looks the view up from the decor view, so it works with any view in the activity's
		// window.
		return text(activity.getWindow().getDecorView(), id);
	}

	static AlertDialog dialog() {
		// Returns null when no alert dialog has been shown yet, which the test of the unanswered
		// infos requests relies on.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newsListTheServersEntriesAndOpenThem() throws Exception {
		NewsActivity news = section(0);
		ListView list = news.findViewById(R.id.news_list);
		// Loading runs in the background. newsIds reaches 2 once both server entries have been
		// read.
		waitFor(() -> NewsActivity.newsIds.size() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("01.12.2026", text(row, R.id.itemText2));
		assertEquals("Neue Checklisten", text(row, R.id.itemText));
		assertEquals(View.VISIBLE, row.findViewById(R.id.newsImage).getVisibility());
		list.performItemClick(row, 0, 0);
		Intent entry = shadowOf(news).getNextStartedActivity();
		assertEquals("<link>https://www.quanorex.ch/iof</link>", entry.getStringExtra(X + "ENTRYOPTIONS"));
		assertTrue(entry.getStringExtra(X + "ENTRYCONTENT").contains(server.url() + "news1.png"));

		// The server loses its first entry before the refresh, so the refreshed list holds one id.
		server.content.news.remove(0);
		shadowOf(news).clickMenuItem(R.id.news_refresh);
		waitFor(() -> NewsActivity.newsIds.size() == 1);
		// The server is emptied, then the screen is opened again. The latest dialog stays the same
		// object, which shows no new loading dialog and no fetch happened.
		server.content.news.clear();
		Dialog loading = ShadowDialog.getLatestDialog();
		Robolectric.buildActivity(NewsActivity.class, news.getIntent()).setup();
		assertSame("fetched today, not again", loading, ShadowDialog.getLatestDialog());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(news);
		// Lowering the stored news_newsupdate by one makes the last fetch look older, so the next
		// opening loads again. It gets no entries, which leaves newsIds empty and one placeholder
		// title.
		settings.edit().putInt("news_newsupdate", settings.getInt("news_newsupdate", 0) - 1).commit();
		Robolectric.buildActivity(NewsActivity.class, news.getIntent()).setup();
		waitFor(() -> NewsActivity.newsIds.isEmpty());
		assertEquals(1, NewsActivity.newsTitles.size());
	}

	@Test
	public void newsWithoutAnswerShowThePlaceholder() throws Exception {
		// An address that gives no news makes the screen show a single placeholder row without an
		// image.
		Intent intent = new Intent().putExtra(X + "APPIOFURL", server.url() + "gone.php?lang=de");
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		waitFor(() -> NewsActivity.newsIds.isEmpty() && NewsActivity.newsTitles.size() == 1);
		ListView list = news.findViewById(R.id.news_list);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(text(row, R.id.itemText).startsWith("Derzeit keine Neuigkeiten"));
		assertEquals(View.GONE, row.findViewById(R.id.newsImage).getVisibility());
	}

	@Test
	public void newsStayWhileARefreshWaitsForTheServer() throws Exception {
		// The static list may still hold ids from an earlier test. Clearing it makes the wait
		// below depend on this test's own load.
		NewsActivity.newsIds.clear();
		section(0);
		waitFor(() -> NewsActivity.newsIds.size() == 2);
		// The refresh connects to the silent socket. Once accept returns, the request is pending,
		// and the list still shows the earlier entries.
		try (ServerSocket silent = silent()) {
			NewsActivity news = Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra(X + "APPIOFURL", url(silent) + "iof.php?lang=de")).setup().get();
			shadowOf(news).clickMenuItem(R.id.news_refresh);
			try (Socket request = silent.accept()) {
				ListView list = news.findViewById(R.id.news_list);
				assertEquals("Neue Checklisten", text(list.getAdapter().getView(0, null, list), R.id.itemText));
			}
		}
		// Closing the socket ends the refresh without data, and that empties newsIds.
		waitFor(() -> NewsActivity.newsIds.isEmpty());
	}

	@Test
	public void infosSendFeedbackAndRegistration() throws Exception {
		InfosActivity infos = section(1);
		ViewGroup feedback = infos.findViewById(R.id.tab2);
		// Child 2 of the feedback tab is its send button. With empty fields, it shows err_fields
		// and sends nothing.
		feedback.getChildAt(2).performClick();
		assertEquals(infos.getString(R.string.err_fields), shadowOf(dialog()).getMessage());
		((EditText) infos.findViewById(R.id.feed_email)).setText("a@b.ch");
		((EditText) infos.findViewById(R.id.feed_text)).setText("Gut & schnell");
		feedback.getChildAt(2).performClick();
		// The second dialog shown is the thanks that comes after the server answers.
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
		assertEquals(infos.getString(R.string.feed_thanks), shadowOf(dialog()).getMessage());
		Map<String, String> sent = server.content.feedback.get(0);
		// The server receives "&" as "&amp;", so the feedback text is escaped before it is sent.
		assertEquals("Gut &amp; schnell", sent.get("feedtext"));

		((EditText) infos.findViewById(R.id.reg_email)).setText("a@b.ch");
		((EditText) infos.findViewById(R.id.reg_lastname)).setText("Muster");
		((EditText) infos.findViewById(R.id.reg_firstname)).setText("Hans");
		((ViewGroup) infos.findViewById(R.id.tab3)).getChildAt(4).performClick();
		// The third dialog shown is the registration thanks. Child 4 of tab3 is the send button.
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 3);
		assertEquals(infos.getString(R.string.reg_thanks), shadowOf(dialog()).getMessage());
		assertEquals("Muster", server.content.registrations.get(0).get("reglastname"));

		infos.findViewById(R.id.button4).performClick();
		// button4 opens the project page over plain http.
		assertEquals("http://www.quanorex.ch/iof", shadowOf(infos).getNextStartedActivity().getDataString());
	}

	@Test
	public void infosSendWhileTheServerDoesNotAnswer() throws Exception {
		// No try block closes this socket. The thread below closes it after one second, so both
		// pending requests fail.
		ServerSocket silent = silent();
		InfosActivity infos = Robolectric.buildActivity(InfosActivity.class, new Intent().putExtra(X + "APPIOFURL", url(silent) + "iof.php?lang=de")).setup().get();
		for (int id : new int[] {R.id.feed_email, R.id.feed_text, R.id.reg_email, R.id.reg_lastname, R.id.reg_firstname}) ((EditText) infos.findViewById(id)).setText("a");
		new Thread(() -> { try { Thread.sleep(1000); silent.close(); } catch (Exception e) { } }).start();
		((ViewGroup) infos.findViewById(R.id.tab2)).getChildAt(2).performClick();
		((ViewGroup) infos.findViewById(R.id.tab3)).getChildAt(4).performClick();
		// Both clicks return before any answer and show no dialog, so sending runs off the main
		// thread.
		assertNull("the screen waits for no answer", dialog());
		// Two dialogs appear once the socket closes, and the latest one carries err_update.
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
		assertEquals(infos.getString(R.string.err_update), shadowOf(dialog()).getMessage());
	}

	@Test
	public void scheduleSearchesTheServiceDates() throws Exception {
		// schedule_server points the schedule search at the test server.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("schedule_server", server.url()).commit();
		ScheduleActivity schedule = section(2);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		((EditText) schedule.findViewById(R.id.scheduleField)).setText("bat 56");
		schedule.findViewById(R.id.radioButton2).performClick();
		((ViewGroup) schedule.findViewById(R.id.scheduleField).getParent()).getChildAt(1).performClick();
		// The server's dates depend on the current year, so the expected text is built from it.
		// Here the hit starts on 1 March of next year.
		waitFor(() -> ScheduleActivity.startDates.contains("01.03." + (year + 1)));
		ListView list = schedule.findViewById(R.id.scheduleList);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("01.03." + (year + 1) + " - 19.03." + (year + 1), text(row, android.R.id.text2));

		list.performItemClick(row, 0, 0);
		// The positive button copies the unit name and the date range, joined by a newline. idle()
		// runs the work posted to the main looper before the clipboard is read.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) schedule.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Inf Bat 56\n01.03." + (year + 1) + " - 19.03." + (year + 1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		list.performItemClick(row, 0, 0);
		// The neutral button starts a calendar insert. beginTime is in milliseconds and falls in
		// March of next year, as an all-day event.
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent calendar = shadowOf(schedule).getNextStartedActivity();
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(calendar.getLongExtra("beginTime", 0));
		assertEquals(year + 1, begin.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, begin.get(Calendar.MONTH));
		assertTrue(calendar.getBooleanExtra("allDay", false));
	}

	/**
	 * Types the text into the search field and presses the button next to it, as the user would.
	 */
	static void search(ScheduleActivity schedule, String text) {
		((EditText) schedule.findViewById(R.id.scheduleField)).setText(text);
		((ViewGroup) schedule.findViewById(R.id.scheduleField).getParent()).getChildAt(1).performClick();
	}

	@Test
	public void scheduleRowsKeepTheirOwnDatesWhileASearchWaits() throws Exception {
		prefs().edit().putString("schedule_server", server.url()).commit();
		ScheduleActivity schedule = section(2);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		search(schedule, "inf bat 56");
		// Waiting for a given start date ties the wait to this search's answer, because startDates
		// is static.
		waitFor(() -> ScheduleActivity.startDates.contains("26.10." + year));
		ListView list = schedule.findViewById(R.id.scheduleList);
		click(list, 1);
		assertEquals("26.10." + year + " - 13.11." + year, shadowOf(dialog()).getMessage());

		try (ServerSocket silent = silent()) {
			// The next search goes to the silent socket. While it waits, row 1 still shows its
			// earlier title.
			prefs().edit().putString("schedule_server", url(silent)).commit();
			search(schedule, "inf bat 56");
			try (Socket request = silent.accept()) {
				assertEquals("Inf Bat 56", text(list.getAdapter().getView(1, null, list), android.R.id.text1));
			}
		}
		// Once the socket closes, startDates holds an empty entry. That row has no date, and its
		// neutral button starts no calendar activity.
		waitFor(() -> ScheduleActivity.startDates.contains(""));
		click(list, 0);
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertNull("no calendar entry without a date", shadowOf(schedule).getNextStartedActivity());
	}

	/**
	 * Turns GPS on and sets a last known fix with an altitude of 273 m. The emergency page reads
	 * this fix when it opens.
	 */
	static void position(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(273);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@Test
	public void galleryShowsTheTappedImageAndItsPdf() throws Exception {
		GalleryActivity gallery = section(9);
		LinearLayout strip = gallery.findViewById(R.id.thumb_strip);
		// The strip has five thumbnails. The tapped one gets the fully opaque colour, and the
		// others get the same colour with alpha 0.
		assertEquals(5, strip.getChildCount());
		strip.getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xFFDE3353, ((ColorDrawable) strip.getChildAt(4).getBackground()).getColor());
		assertEquals(0x00DE3353, ((ColorDrawable) strip.getChildAt(0).getBackground()).getColor());
		IBitmapDrawable image = (IBitmapDrawable) ((ImageView) gallery.findViewById(R.id.view)).getDrawable();
		// The fifth thumbnail shows R.drawable.gallery_3, and the PDF menu item then opens a
		// one-page document.
		assertEquals(R.drawable.gallery_3, shadowOf(image.getBitmap()).getCreatedFromResId());
		shadowOf(gallery).clickMenuItem(R.id.action_pdf);
		PDFActivity pdf = follow(gallery);
		assertEquals(1, ((PDFView) pdf.findViewById(R.id.pdfView)).getPageCount());
	}

	@Test
	public void pdfFromAnAddressIsLoaded() throws Exception {
		// granted as the app is installed
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// PDF_URL makes the screen download the file first. The loading container is hidden once
		// the file has loaded.
		Intent intent = new Intent().putExtra(X + "PDF_TITLE", "Merkblatt").putExtra(X + "PDF_URL", server.url() + "merkblatt.pdf");
		PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
		waitFor(() -> pdf.findViewById(R.id.container_loading).getVisibility() == View.GONE);
		assertEquals(1, ((PDFView) pdf.findViewById(R.id.pdfView)).getPageCount());
	}

	@Test
	public void emergencyDialsShowsPositionAndChecklist() throws Exception {
		// This fix converts to the Swiss grid value "600.001 / 200.000" and shows as WGS84 degrees
		// with five decimals.
		position(46.95108, 7.43864);
		EmergencyActivity emergency = section(10);
		assertEquals("600.001 / 200.000", text(emergency, R.id.textGpsSwiss));
		assertEquals("46.95108° N 7.43864° E", text(emergency, R.id.textGpsWgs84));
		assertEquals("273 m", text(emergency, R.id.textGpsAlt));
		emergency.findViewById(R.id.textI2Lawi).performClick();
		// The avalanche item dials 1414 through a tel: URI.
		assertEquals("tel:1414", shadowOf(emergency).getNextStartedActivity().getDataString());
		emergency.findViewById(R.id.textButtonKom).performClick();
		PDFActivity pdf = follow(emergency);
		assertEquals("Checkliste Trp Kö", pdf.getTitle());
		assertEquals(1, ((PDFView) pdf.findViewById(R.id.pdfView)).getPageCount());
	}

	@Test
	public void emergencyShowsThePositionOnceLocationIsTurnedOnInTheSettings() throws Exception {
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// With location off, the page shows "n/a" and a dialog whose positive button is pressed.
		shadowOf(manager).setLocationEnabled(false);
		ActivityController<EmergencyActivity> emergency = Robolectric.buildActivity(EmergencyActivity.class, open(main(), 10)).setup();
		assertEquals("n/a", text(emergency.get(), R.id.textGpsSwiss));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Pausing and resuming after location is turned back on lets the page register again, so
		// the next fix fills the grid.
		emergency.pause();
		shadowOf(manager).setLocationEnabled(true);
		emergency.resume();
		fix(emergency.get(), 46.95108, 7.43864);
		assertEquals("600.001 / 200.000", text(emergency.get(), R.id.textGpsSwiss));
	}

	@Test
	public void widgetShowsTheSameGridAsTheEmergencyPageAndRefreshes() throws Exception {
		position(46.0, 8.95);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// The widget is created with its layout, and its view is then read like any other view.
		View widget = widgets.getViewFor(widgets.createWidget(WidgetCoords.class, R.layout.widget_coords));
		EmergencyActivity emergency = section(10);
		assertEquals(text(emergency, R.id.textGpsSwiss), text(widget, R.id.wiSuiss));

		// the target SDK requires a PendingIntent to say whether it is mutable
		Intent update = new Intent(emergency, WidgetCoords.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// FLAG_NO_CREATE returns only a PendingIntent that already exists, so this checks both
		// that the widget registered its update intent and that the intent is immutable.
		assertTrue(shadowOf(PendingIntent.getBroadcast(emergency, 0, update, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE)).isImmutable());
		// Changing the fix and tapping refresh updates the widget's text once the posted work has
		// run.
		position(46.95108, 7.43864);
		widget.findViewById(R.id.wiRefresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("46.95108° N 7.43864° E", text(widget, R.id.wiWgs84));
		// the next fix reaches the widget, whose listeners then end
		fix(emergency, 47.0, 8.0);
		assertEquals("47.00000° N 8.00000° E", text(widget, R.id.wiWgs84));
		// After the widget has taken one fix, the emergency page is the only listener left.
		assertEquals(List.of(emergency), shadowOf(emergency.getSystemService(LocationManager.class)).getLocationUpdateListeners());
	}
}
