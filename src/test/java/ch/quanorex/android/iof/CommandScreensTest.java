package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The command screens, opened as Command opens them, against the replacement command server. */
@Config(shadows = EntryTest.MediaScanner.class)
public class CommandScreensTest extends AppTestBase {

	int answers;

	/** Command opened from the launcher with user 1's access code and its lists in; then screen started with intent. */
	<T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		MainActivity main = main();
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent i) {
				answers++;
			}
		}, new IntentFilter("CMDReportActivityReceiver"));
		MainActivityTest.open(main, 12);
		AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(code).getView()).setText("CMD-4711");
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		AppSession.addRequest("?cmdact=cfglst,symlst,bcnlst,trklst,usrlst,grplst,msgpos,drwlst,jrnlst,fillst,shtlst,bkmlst,mlslst,rstlst&msgpos_type=usr,trk,rep,&cmdusr_token=CMD-4711");
		AppSession.sendRequests(true);
		waitAnswer();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the server's next answer to reach the screens. */
	void waitAnswer() throws Exception {
		int before = answers;
		waitFor(() -> answers > before);
	}

	static String row(ListActivity screen, int n, int id) {
		ListView list = screen.getListView();
		return ((TextView) list.getAdapter().getView(n, null, list).findViewById(id)).getText().toString();
	}

	static void tap(ListActivity screen, int n) {
		ListView list = screen.getListView();
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
	}

	/** Presses a button of the dialog shown last. */
	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mailsAreReadAnsweredAndDeletedAndTheChatSends() throws Exception {
		CMDMailsActivity mails = open(CMDMailsActivity.class, new Intent());
		waitFor(() -> answers == 2);
		assertEquals("Eingang", mails.getTitle());
		assertEquals("Oblt Beispiel Anna", row(mails, 0, R.id.txtCmdUserName));
		tap(mails, 0);
		assertEquals("Lage Zug 1\n\nZug 1 ist am Einsatzort.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(View.GONE, mails.getListView().getAdapter().getView(0, null, null).findViewById(R.id.layUnread).getVisibility());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Nachricht an Oblt Beispiel Anna", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		tap(mails, 0);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, mails.getListView().getCount());
		shadowOf(mails).clickMenuItem(R.id.menu_mlsSearch);
		waitAnswer();
		assertEquals("-1", AppSession.getMails("in").get(0).get("cmdmls_toflag"));
		assertFalse(AppSession.getMails("in").get(0).get("cmdmls_readdate").equals("0"));

		mails.findViewById(R.id.btnMLSOutbox).performClick();
		assertEquals("Wm Keller Urs", row(mails, 0, R.id.txtCmdUserName));
		mails.findViewById(R.id.btnCHTMessages).performClick();
		assertEquals(View.VISIBLE, mails.findViewById(R.id.layChatSend).getVisibility());
		EditText text = mails.findViewById(R.id.txtChatMessage);
		text.setText("Zufahrt frei ");
		text.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitAnswer();
		assertEquals("Zufahrt frei", row(mails, 1, R.id.txtCmdSubject));
		assertEquals(View.VISIBLE, mails.getListView().getAdapter().getView(1, null, null).findViewById(R.id.layUnread).getVisibility());
	}

	@Test
	public void filesOpenFoldersDownloadOnTheFirstTapOpenThePdfOnTheSecondAndAreDeletedAll() throws Exception {
		CMDFilesActivity files = open(CMDFilesActivity.class, new Intent().putExtra(X + "CMDENTRYID", ""));
		assertEquals(2, files.getListView().getCount());
		assertEquals("Befehle", row(files, 1, R.id.textCmdEntryTitle));

		File pdf = new File(MainActivity.getDocumentDir(), "einsatzbefehl.pdf");
		assertEquals("Einsatzbefehl", row(files, 0, R.id.textCmdEntryTitle));
		tap(files, 0);
		waitFor(() -> pdf.exists() && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
		assertEquals(R.drawable.ic_action_storage, shadowOf(((ImageView) files.getListView().getAdapter().getView(0, null, null)
			.findViewById(R.id.ivItemIcon)).getDrawable()).getCreatedFromResId());
		tap(files, 0);
		PDFActivity viewer = follow(files);
		assertEquals("einsatzbefehl.pdf", viewer.getTitle());
		assertEquals(1, ((PDFView) viewer.findViewById(R.id.pdfView)).getPageCount());

		shadowOf(files).clickMenuItem(R.id.action_delete_all);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !pdf.exists());
		assertFalse(pdf.exists());

		tap(files, 1);
		CMDFilesActivity folder = follow(files);
		assertEquals("Befehle", folder.getTitle());
		assertEquals("Verbindungsliste", row(folder, 1, R.id.textCmdEntryTitle));
		folder.onCreateOptionsMenu(new PopupMenu(folder, folder.getListView()).getMenu());
		folder.onQueryTextSubmit("FUNK");
		assertEquals(1, folder.getListView().getCount());
	}
}
