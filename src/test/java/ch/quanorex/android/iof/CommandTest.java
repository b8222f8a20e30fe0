/*
 * Robolectric tests for the command part of the app, run against the test server that AppTestBase
 * provides. The launcher opens the command screen with an access code or a stored token, and
 * requests queued in AppSession are then sent while the session fills from the answers.
 * openCommand registers a local receiver for the "CMDActivityReceiver" action, and send waits on
 * what that receiver records. Each test must therefore call openCommand before send, because only
 * then does the messages list grow when an answer arrives.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.AppUtils;

public class CommandTest extends AppTestBase {

	/**
	 * Each local broadcast is stored as its action, a colon and its "message" extra, for example
	 * "CMDActivityReceiver:refreshmap". Tests take the size before an action and wait for it to
	 * grow, which tells them a server round trip has finished.
	 */
	final List<String> messages = new ArrayList<>();

	/** Opens Command from the launcher; without a token, enters code in the access code dialog. */
	MainActivity openCommand(String code) throws Exception {
		MainActivity main = main();
		// The receiver is registered before tapCommand, so broadcasts sent while the launcher
		// opens Command are already recorded.
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getAction() + ":" + intent.getStringExtra("message"));
			}
		}, new IntentFilter("CMDActivityReceiver"));
		tapCommand(main, code);
		return main;
	}

	/** Sends a request as the screens do and waits for its answer. */
	void send(String query) throws Exception {
		// Any new broadcast ends the wait, not only the one that belongs to this query.
		int before = messages.size();
		// The query must begin with "?" and carry its own parameters, because the current session
		// token is always appended as "&cmdusr_token=".
		AppSession.addRequest(query + "&cmdusr_token=" + AppSession.getUserToken());
		AppSession.sendRequests(true);
		waitFor(() -> messages.size() > before);
	}

	@Test
	public void accessCodeOpensCommandWithTheServersAlertAndTheFirstRefreshFillsTheSession() throws Exception {
		// When the code is accepted, it is stored as cmd_token and the server's config and user
		// data go to preferences. The intent for CMDActivity carries the server's alert XML as an
		// extra.
		MainActivity main = openCommand("CMD-0815");
		Intent command = shadowOf(main).getNextStartedActivity();
		assertEquals(X + "CMDActivity", command.getComponent().getClassName());
		assertTrue(command.getStringExtra(X + "CMDALERT").contains("<type>namechange</type>"));
		assertEquals("CMD-0815", prefs().getString("cmd_token", ""));
		assertEquals("1", AppUtils.getTagValue(prefs().getString("cmd_cfglst", ""), "adhocenabled"));
		assertEquals("4", AppUtils.getTagValue(prefs().getString("cmd_usrdat", ""), "cmdusr_id"));

		// Every list is requested in one query, as the command screen does. msgpos_type names the
		// position kinds with a trailing comma.
		send("?cmdact=cfglst,symlst,bcnlst,trklst,usrlst,grplst,msgpos,drwlst,jrnlst,fillst,shtlst,bkmlst,mlslst,rstlst&msgpos_type=usr,trk,rep,");
		assertTrue(messages.contains("CMDActivityReceiver:refreshmap"));
		assertEquals("Beispiel", AppSession.getUserValue("2", "cmdusr_lastname"));
		assertEquals("3600", AppSession.getConfigValue("usertimeout"));
		SparseArray<Map<String, String>> positions = AppSession.getPositions();
		// The five positions mix user, track and report kinds. A report has an empty cmdtrk_id,
		// not a missing one.
		assertEquals(5, positions.size());
		assertEquals("rep", positions.get(3).get("msgpos_type"));
		assertEquals("", positions.get(3).get("cmdtrk_id"));
		assertEquals("Brand Lagerhalle", AppSession.getReports().get(0).get("cmdmsg_title"));
		assertEquals("Unfall", AppSession.getSymbolName("rep_unfall"));
		assertEquals(2, AppSession.getSymbols("drw").size());
		assertEquals("Meldung", AppSession.getJournals().get(0).get("cmdjrt_name"));
		assertEquals(2, AppSession.getJournalTypes().size());
		assertEquals("Lagebild", AppSession.shortcuts.get(0).get("cmdsht_title"));
		// The top level shows the loose file and one entry for the folder
		assertEquals(2, AppSession.getFiles("").size());
		assertEquals(2, AppSession.getFiles("Befehle").size());
		assertEquals(3, AppSession.getAllFiles().size());
		// A width above zero shows that the loaded symbols are enough to draw a report marker.
		assertTrue(AppSession.createMarkerBitmap(main, "rep_brand", "", "Brand", "priority", "", true, false, "negative").getWidth() > 0);
	}

	@Test
	public void aStoredCodeOfANamelessUserOpensCommandWithTheNameChangeAlert() throws Exception {
		// With a token already stored, openCommand(null) skips the access code dialog, and the
		// server still answers with the name change alert.
		prefs().edit().putString("cmd_token", "CMD-0815").commit();
		MainActivity main = openCommand(null);
		Intent command = shadowOf(main).getNextStartedActivity();
		assertEquals(X + "CMDActivity", command.getComponent().getClassName());
		assertTrue(command.getStringExtra(X + "CMDALERT").contains("<type>namechange</type>"));
	}

	@Test
	public void aRefusedCodeIsForgottenWithoutOpeningCommandAndMailsGoToTheInbox() throws Exception {
		// A refused code starts no activity and shows a toast.
		MainActivity main = openCommand("FALSCH");
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Zugangscode ungültig", ShadowToast.getTextOfLatestToast());
		// The default here is null, yet "" comes back, so the refused token is overwritten with an
		// empty string rather than removed.
		assertEquals("", prefs().getString("cmd_token", null));
		assertEquals("", prefs().getString("cmd_cfglst", ""));

		// The session has no token after the refusal, so the test sets a token and a user id
		// directly before asking for the user and mail lists.
		AppSession.setToken("CMD-4711");
		AppSession.setUserId("1");
		send("?cmdact=usrlst,mlslst");
		assertTrue(messages.contains("CMDActivityReceiver:mails"));
		assertEquals(1, AppSession.getMailCount());
		assertEquals("Lage Zug 1", AppSession.getMails("in").get(0).get("cmdmls_subject"));
		// The dialog for user "3" holds a subject field at child 0 and a text field at child 1.
		AppSession.openMessage(main, "3");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Nachricht an Wm Keller Urs", shadowOf(dialog).getTitle());
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("Sperre <Nord>");
		((EditText) fields.getChildAt(1)).setText("Bitte öffnen & melden.");
		int before = messages.size();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> messages.size() > before);
		// The sent mail is read back from the "out" box at index 1. The characters < and & survive
		// the round trip unchanged.
		Map<String, String> sent = AppSession.getMails("out").get(1);
		assertEquals("Sperre <Nord>", sent.get("cmdmls_subject"));
		assertEquals("Bitte öffnen & melden.", sent.get("cmdmls_text"));
		assertEquals("3", sent.get("cmdusr_toid"));
	}

	@Test
	public void theServiceReportsThePositionTheServerThenListsAndShowsItsNotification() throws Exception {
		prefs().edit().putString("cmd_token", "CMD-4711").commit();
		openCommand(null);
		// The X prefix is used for extra keys just as it is for class names. The service gets the
		// server URL, the token and the accuracy setting.
		Intent start = new Intent().putExtra(X + "APPAPPSRV", server.url()).putExtra(X + "CMDTOKEN", "CMD-4711").putExtra(X + "CMDACCURACY", "high");
		// create() alone does not run onStartCommand, so startCommand(0, 1) is called to make the
		// service begin its work.
		Robolectric.buildService(CMDService.class, start).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.95);
		fix.setLongitude(7.45);
		fix.setAccuracy(8);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The simulated fix reaches the location listeners that the service has registered.
		shadowOf(locations).simulateLocation(fix);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 0 appears only after the service's exchange with the server, so
		// it is polled.
		waitFor(() -> shadowOf(notifications).getNotification(0) != null);
		Notification note = shadowOf(notifications).getNotification(0);
		assertEquals("my_channel_id", note.getChannelId());
		assertEquals("Neuer Auftrag im Journal", note.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("jrnonly", shadowOf(note.contentIntent).getSavedIntent().getStringExtra(X + "APPACTION"));

		send("?cmdact=msgpos&msgpos_type=usr,");
		assertEquals("1", AppSession.getPositions().get(0).get("cmdusr_id"));
		// The reported fix shows up in the user position list as latitude and longitude joined by
		// a comma.
		assertEquals("46.95,7.45", AppSession.getPositions().get(0).get("cmdmsg_coords"));
	}

	@Test
	public void reportsAndDrawingsAreMadeAndChangedWithTheirSymbols() throws Exception {
		prefs().edit().putString("cmd_token", "CMD-4711").commit();
		openCommand(null);
		// The symbols, report positions and drawings are loaded first, because the entry screen
		// reads its symbol choices and existing entries from the session.
		send("?cmdact=symlst,msgpos,drwlst&msgpos_type=rep,");
		// An empty CMDENTRYID makes a new report placed at the given coordinates.
		Intent newReport = new Intent().putExtra(X + "CMDSYMBOLTYPE", "rep").putExtra(X + "CMDENTRYID", "").putExtra(X + "CMDCOORDS", "46.9,7.4");
		CMDEntryActivity entry = Robolectric.buildActivity(CMDEntryActivity.class, newReport).setup().get();
		((EditText) entry.findViewById(R.id.entryTitle)).setText("Wasser im Keller");
		entry.findViewById(R.id.entrySymbol).performClick();
		CMDSymbolsActivity symbols = follow(entry);
		ListView list = symbols.getListView();
		// The list shows five rows: row 3 reads "Meldungen" and row 4 is the symbol that gets
		// picked.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Meldungen", ((TextView) list.getAdapter().getView(3, null, list)).getText().toString());
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		assertTrue(symbols.isFinishing());
		// Robolectric does not pass an activity result back by itself, so the symbols screen's
		// result code and intent are handed to the entry screen here.
		shadowOf(entry).receiveResult(new Intent(entry, CMDSymbolsActivity.class), shadowOf(symbols).getResultCode(), shadowOf(symbols).getResultIntent());
		assertEquals("Information", ((Button) entry.findViewById(R.id.entrySymbol)).getText().toString());
		int before = messages.size();
		entry.findViewById(R.id.entrySave).performClick();
		waitFor(() -> messages.size() > before);
		// The saved report sits at index 2, after the reports already listed.
		Map<String, String> report = AppSession.getReports().get(2);
		assertEquals("Wasser im Keller", report.get("cmdmsg_title"));
		assertEquals("rep_info", report.get("cmdmsg_symbol"));
		assertEquals("46.9,7.4", report.get("cmdmsg_coords"));

		// Entry id "1" with empty coordinates edits an existing drawing. Its title and symbol are
		// filled from the session.
		Intent drawing = new Intent().putExtra(X + "CMDSYMBOLTYPE", "drw").putExtra(X + "CMDENTRYID", "1").putExtra(X + "CMDCOORDS", "");
		entry = Robolectric.buildActivity(CMDEntryActivity.class, drawing).setup().get();
		EditText title = entry.findViewById(R.id.entryTitle);
		assertEquals("KP Front", title.getText().toString());
		assertEquals("Kommandoposten", ((Button) entry.findViewById(R.id.entrySymbol)).getText().toString());
		title.setText("KP Mitte");
		int sent = messages.size();
		entry.findViewById(R.id.entrySave).performClick();
		waitFor(() -> messages.size() > sent);
		assertEquals("KP Mitte", AppSession.getDrawings().get(0).get("cmddrw_title"));
		// No coordinates were given, so the drawing keeps the server's coordinates, formatted with
		// five decimals.
		assertEquals("46.94900,7.44300", AppSession.getDrawings().get(0).get("cmddrw_coords"));
	}
}
