/*
 * Robolectric tests for the list screens that Command's map buttons open. open() sets a last known
 * GPS position, taps Command on the launcher with CMD-4711, resets the session's coordinate system
 * and location update, sends the position and waits for it, runs one map refresh, waits for its
 * answer, then clicks a button and starts the activity that click launched. start() turns each
 * started intent into a built activity and keeps its controller so closeScreens() can tear them
 * all down. answers counts broadcasts on the local bus and answered(n) waits for an exact total,
 * so tests count every request the screens send.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The command screens, opened from Command's map as the app opens them, against the replacement command server. */
@Config(shadows = EntryTest.MediaScanner.class)
public class CommandScreensTest extends AppTestBase {

	/**
	 * Every screen start() builds, kept in start order for teardown.
	 */
	final List<ActivityController<?>> screens = new ArrayList<>();
	/** The server's answers that reached the screens (sendRequests(true)). */
	int answers;

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
	}

	/** Starts the activity that from started last, as the system does. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T start(Activity from) throws Exception {
		// Reading the next started intent consumes it, so each call picks up the following one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is loaded by the component's name, so any activity the app starts can be
		// built; setup() carries it through to resumed.
		ActivityController<?> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screens.add(screen);
		// The cast is unchecked: asking for the wrong type fails with a ClassCastException at the
		// caller.
		return (T) screen.get();
	}

	/**
	 * Opens Command from the launcher with user 1's access code at a known position, sends the position
	 * (as the profile's marker update does), lets the map's first refresh fill the session and taps a map button.
	 */
	<T extends Activity> T open(int button) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.947);
		here.setLongitude(7.444);
		// The screens take this as the device's position, as the route from 46.947,7.444 in the
		// first test shows.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MainActivity main = main();
		// Registered before the tap, so the answer to Command's first refresh is counted.
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				answers++;
			}
		}, new IntentFilter("CMDReportActivityReceiver"));
		tapCommand(main, "CMD-4711");
		CMDActivity cmd = start(main);
		// the session's statics as at the app's start
		AppSession.setCoordSystem("chlv95");
		AppSession.setLocationUpdate(0);
		// The wait ends once the session records a position update time.
		AppSession.sendPosition(here);
		waitFor(() -> AppSession.getLastPositionUpdate() > 0);
		cmd.refreshTask.run();
		// The first refresh's answer is answer 1; the tests count on from there.
		answered(1);
		cmd.findViewById(button).performClick();
		return start(cmd);
	}

	/** Waits until the server's answers to n requests have reached the screens. */
	void answered(int n) throws Exception {
		// Exact equality: if more answers arrive than expected, the wait never ends.
		waitFor(() -> answers == n);
	}

	static View row(ListActivity screen, int n) {
		ListView list = screen.getListView();
		// The row is built fresh from the adapter, so a row off screen can be checked as well.
		return list.getAdapter().getView(n, null, list);
	}

	static String text(ListActivity screen, int n, int id) {
		return ((TextView) row(screen, n).findViewById(id)).getText().toString();
	}

	static AlertDialog tap(ListActivity screen, int n) {
		// Clicks the row with position and id both n, then returns the latest dialog, which is the
		// row's own if the click opened one.
		screen.getListView().performItemClick(row(screen, n), n, n);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static List<CharSequence> items(AlertDialog dialog) {
		List<CharSequence> items = new ArrayList<>();
		// Items are read back from the dialog's list view, as the dialog shows them.
		for (int i = 0; i < dialog.getListView().getCount(); i++) items.add((CharSequence) dialog.getListView().getItemAtPosition(i));
		return items;
	}

	@Test
	public void usersGroupsAndTrackersAreListedSearchedFilteredOnlineAndActedOn() throws Exception {
		CMDListActivity list = open(R.id.profileButton);
		// The menu is built by hand because the action bar builds it only when drawn.
		list.onCreateOptionsMenu(new PopupMenu(list, list.getListView()).getMenu());
		assertEquals("Benutzer", list.getTitle());
		assertEquals(4, list.getListView().getCount());
		assertEquals("Hptm Muster Hans", text(list, 0, R.id.lbl_title));
		// The user's own row shows a fixed label in place of a distance.
		assertEquals("Ich", text(list, 0, R.id.lbl_distance));
		assertEquals(R.drawable.bullet_green, shadowOf(((ImageView) row(list, 0).findViewById(R.id.img_col2)).getDrawable()).getCreatedFromResId());
		// The search matches one user; the empty query below shows all four again.
		list.onQueryTextSubmit("KEL");
		assertEquals(1, list.getListView().getCount());
		list.onQueryTextSubmit("");
		// online: a position within the config's usertimeout; the others' positions are old
		shadowOf(list).clickMenuItem(R.id.onlineSwitch);
		assertEquals(1, list.getListView().getCount());
		shadowOf(list).clickMenuItem(R.id.onlineSwitch);
		AlertDialog user = tap(list, 2);
		// This user offers only a message and a phone number.
		assertEquals("[Nachricht senden, +41790000003]", items(user).toString());
		shadowOf(user).clickOnItem(1);
		assertEquals("tel:+41790000003", shadowOf(list).getNextStartedActivity().getDataString());
		user = tap(list, 0);
		assertEquals(7, items(user).size());
		// On the own row item 4 copies the coordinates in the metre form of chlv95, set in open().
		shadowOf(user).clickOnItem(4);
		ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("2,600,409 / 1,199,546", clipboard.getText().toString());
		shadowOf(tap(list, 0)).clickOnItem(6);
		// For the own row both ends of the route are the position set in open().
		assertEquals("http://maps.google.com/maps?saddr=46.947,7.444&daddr=46.947,7.444", shadowOf(list).getNextStartedActivity().getDataString());
		shadowOf(tap(list, 0)).clickOnItem(3);
		assertTrue(list.isFinishing());

		list.findViewById(R.id.trackersButton).performClick();
		assertEquals("Fahrzeug 1", shadowOf(tap(list, 0)).getTitle());
		list.findViewById(R.id.groupsButton).performClick();
		// The group's row shows 3, matching the three rows of the group's own screen.
		assertEquals("3", text(list, 1, R.id.lbl_distance));
		tap(list, 1);
		CMDListActivity group = start(list);
		assertEquals("Zug 1", ((Button) group.findViewById(R.id.usersButton)).getText().toString());
		assertEquals(View.GONE, group.findViewById(R.id.groupsButton).getVisibility());
		assertEquals(3, group.getListView().getCount());
	}

	@Test
	public void reportsDrawingsAndTheJournalWhoseEntriesAreAddedEndedAndDeleted() throws Exception {
		CMDReportActivity reports = open(R.id.reportsButton);
		// The report screen's own request is answer 2.
		answered(2);
		reports.onCreateOptionsMenu(new PopupMenu(reports, reports.getListView()).getMenu());
		assertEquals("Ereignisse", reports.getTitle());
		// A report without a title is shown with a placeholder.
		assertEquals("(kein Titel)", text(reports, 1, R.id.cmdleTitle));
		assertEquals(View.VISIBLE, row(reports, 0).findViewById(R.id.cmdle_status).getVisibility());
		AlertDialog report = tap(reports, 0);
		assertEquals("Route zu Adresse", items(report).get(4));
		shadowOf(report).clickOnItem(0);
		Intent details = shadowOf(reports).getNextStartedActivity();
		assertEquals(X + "CMDEntryActivity", details.getComponent().getClassName());
		assertEquals("1", details.getStringExtra(X + "CMDENTRYID"));
		reports.findViewById(R.id.cmdrbDrw).performClick();
		// On a drawing, item 3 opens the map app at its point.
		shadowOf(tap(reports, 0)).clickOnItem(3);
		assertEquals("geo:46.94900,7.44300?q=46.94900,7.44300", shadowOf(reports).getNextStartedActivity().getDataString());

		reports.findViewById(R.id.cmdrbJrn).performClick();
		// a header before the priority entries and one a day
		assertEquals("Prioritär", text(reports, 0, R.id.cmdjrd_date));
		assertEquals("01.06.2024", text(reports, 2, R.id.cmdjrd_date));
		// Four rows: headers at 0 and 2, each followed by an entry.
		assertEquals(4, reports.getListView().getCount());
		shadowOf(reports).clickMenuItem(R.id.action_add);
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		View form = shadowOf(add).getView();
		form.findViewById(R.id.cmdularJournaltype).performClick();
		// The journal type comes from its own list dialog, here item 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		((Button) form.findViewById(R.id.cmdularDateButton)).setText("5.6.25");
		((Button) form.findViewById(R.id.cmdularTimeButton)).setText("7:05");
		((RadioGroup) form.findViewById(R.id.cmdularPriority)).check(R.id.cmdularPriorityRight);
		((EditText) form.findViewById(R.id.cmdularText)).setText(" Lage ruhig ");
		press(add, AlertDialog.BUTTON_POSITIVE);
		answered(3);
		// The date is read from the button's text, 5.6.25 becoming 05.06.2025, and a new date gets
		// a header at row 4 before its entry at row 5.
		assertEquals("05.06.2025", text(reports, 4, R.id.cmdjrd_date));
		assertEquals("Lage ruhig", text(reports, 5, R.id.cmdjleText));
		assertEquals("Auftrag", text(reports, 5, R.id.cmdjleType));
		// The right priority button is stored as priority 2.
		assertEquals("2", text(reports, 5, R.id.cmdjlePriority));
		assertEquals("05.06. 07:05", text(reports, 5, R.id.cmdjleDate));
		// The negative button ends the entry, and the neutral button below deletes it, which
		// brings the list back to four rows.
		press(tap(reports, 5), AlertDialog.BUTTON_NEGATIVE);
		answered(4);
		assertEquals(View.VISIBLE, row(reports, 5).findViewById(R.id.cmdjleEnded).getVisibility());
		press(tap(reports, 5), AlertDialog.BUTTON_NEUTRAL);
		answered(5);
		assertEquals(4, reports.getListView().getCount());
		reports.onQueryTextSubmit("sperren");
		// The search narrows the journal to two rows; the refresh below shows all four again.
		assertEquals(2, reports.getListView().getCount());
		shadowOf(reports).clickMenuItem(R.id.action_refresh);
		answered(6);
		assertEquals(4, reports.getListView().getCount());
		// a report that another device sent without a place
		AppSession.request("?cmdact=repchg,msgpos&msgpos_type=rep,&cmdmsg_id=&cmdmsg_title=&cmdmsg_symbol=rep_info&cmdmsg_coords=&cmdusr_token=CMD-5522");
		reports.findViewById(R.id.cmdrbRep).performClick();
		// A report without coordinates has its distance hidden.
		assertEquals(View.GONE, row(reports, 2).findViewById(R.id.cmdleDistance).getVisibility());

		// the command notification's journal: no tabs, the back logo closes it
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(X + "APPACTION", "jrnonly")).setup().get();
		CMDReportActivity journal = start(main);
		assertEquals("Journal", journal.getTitle());
		assertEquals(View.GONE, journal.findViewById(R.id.cmdreportTabbar).getVisibility());
		ViewGroup bar = journal.findViewById(journal.getResources().getIdentifier("action_bar", "id", "android"));
		for (int i = 0; i < bar.getChildCount(); i++) {
			// The action bar's ImageButton is the back logo, and clicking it finishes the journal.
			if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
		}
		assertTrue(journal.isFinishing());
	}

	@Test
	public void mailsAreReadAnsweredAndDeletedAndTheChatSends() throws Exception {
		CMDMailsActivity mails = open(R.id.mailsButton);
		answered(2);
		assertEquals("Eingang", mails.getTitle());
		assertEquals("Oblt Beispiel Anna", text(mails, 0, R.id.txtCmdUserName));
		AlertDialog mail = tap(mails, 0);
		// The message shows the subject, a blank line, then the body.
		assertEquals("Lage Zug 1\n\nZug 1 ist am Einsatzort.", shadowOf(mail).getMessage());
		// Opening a mail hides its unread marker.
		assertEquals(View.GONE, row(mails, 0).findViewById(R.id.layUnread).getVisibility());
		press(mail, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Nachricht an Oblt Beispiel Anna", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		press(tap(mails, 0), AlertDialog.BUTTON_NEUTRAL);
		// The neutral button deletes the mail at once from the list, before answers 3 and 4
		// arrive.
		assertEquals(0, mails.getListView().getCount());
		answered(4);
		shadowOf(mails).clickMenuItem(R.id.menu_mlsSearch);
		answered(5);
		// After the search reload the deleted mail is still in the inbox data, with toflag -1 and
		// a read date set.
		assertEquals("-1", AppSession.getMails("in").get(0).get("cmdmls_toflag"));
		assertFalse(AppSession.getMails("in").get(0).get("cmdmls_readdate").equals("0"));

		mails.findViewById(R.id.btnMLSOutbox).performClick();
		assertEquals("Wm Keller Urs", text(mails, 0, R.id.txtCmdUserName));
		mails.findViewById(R.id.btnCHTMessages).performClick();
		assertEquals(View.VISIBLE, mails.findViewById(R.id.layChatSend).getVisibility());
		EditText message = mails.findViewById(R.id.txtChatMessage);
		message.setText("Zufahrt frei ");
		// The send action trims the trailing space, and the sent message appears at row 1 with its
		// unread marker shown.
		message.onEditorAction(EditorInfo.IME_ACTION_SEND);
		answered(6);
		assertEquals("Zufahrt frei", text(mails, 1, R.id.txtCmdSubject));
		assertEquals(View.VISIBLE, row(mails, 1).findViewById(R.id.layUnread).getVisibility());
	}

	@Test
	public void filesDownloadOnTheFirstTapOpenOnTheSecondAreDeletedAllAndFoldersOpen() throws Exception {
		CMDFilesActivity files = open(R.id.filesButton);
		assertEquals(2, files.getListView().getCount());
		File pdf = new File(MainActivity.getDocumentDir(), "einsatzbefehl.pdf");
		assertEquals("Einsatzbefehl", text(files, 0, R.id.textCmdEntryTitle));
		// a connection that drops partway leaves nothing that blocks the next download
		server.cutDownloads = true;
		// The first tap downloads; the wait ends once the progress dialog has closed.
		tap(files, 0);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(pdf.exists());
		server.cutDownloads = false;
		tap(files, 0);
		waitFor(() -> pdf.exists() && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
		// After the download the row's icon marks the file as stored.
		assertEquals(R.drawable.ic_action_storage, shadowOf(((ImageView) row(files, 0).findViewById(R.id.ivItemIcon)).getDrawable()).getCreatedFromResId());
		// A second tap on a stored file opens the PDF viewer.
		tap(files, 0);
		PDFActivity viewer = start(files);
		assertEquals("einsatzbefehl.pdf", viewer.getTitle());
		assertEquals(1, ((PDFView) viewer.findViewById(R.id.pdfView)).getPageCount());
		shadowOf(files).clickMenuItem(R.id.action_delete_all);
		// Confirming delete all removes the downloaded file.
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(pdf.exists());

		assertEquals("Befehle", text(files, 1, R.id.textCmdEntryTitle));
		tap(files, 1);
		// A folder row opens a new files screen titled after the folder.
		CMDFilesActivity folder = start(files);
		assertEquals("Befehle", folder.getTitle());
		assertEquals("Verbindungsliste", text(folder, 1, R.id.textCmdEntryTitle));
		folder.onCreateOptionsMenu(new PopupMenu(folder, folder.getListView()).getMenu());
		// The search matches one file in the folder.
		folder.onQueryTextSubmit("FUNK");
		assertEquals(1, folder.getListView().getCount());
		// another app opens a text file, shared by the provider with its own type
		tap(folder, 0);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		tap(folder, 0);
		Intent view = shadowOf(folder).getNextStartedActivity();
		assertEquals("content://ch.quanorex.android.iof.provider/documents/funkplan.txt", view.getDataString());
		assertEquals("text/plain", view.getType());
	}
}
