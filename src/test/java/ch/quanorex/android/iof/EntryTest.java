/*
 * Drives EntryActivity with the extras a tools row would pass, and checks each command button and
 * the screen or intent it starts. The helper entry starts the launcher and then builds the entry
 * screen. The only thing that varies is the options string of tag-wrapped values, which points at
 * the shared test server. File downloads finish asynchronously, so their results are awaited with
 * waitFor before any assertion. Clicks are followed into PDFActivity, PlayerActivity and
 * WebActivity, or checked through the intents the activity starts.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Calendar;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The entry page and the screens it opens, with the extras ToolsActivity and NewsActivity send. */
@Config(shadows = EntryTest.MediaScanner.class)
public class EntryTest extends AppTestBase {

	/** Robolectric's media scanner never reports back; the platform's reports each scanned path. */
	@Implements(MediaScannerConnection.class)
	public static class MediaScanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener callback) {
			// Runs the callback at once, inside scanFile, for every path in order, handing back a
			// file URI made from that path; an empty paths array means no callback at all.
			for (String path : paths) callback.onScanCompleted(path, Uri.fromFile(new File(path)));
		}
	}

	EntryActivity entry(String options) {
		main();
		// Every extra key carries the X prefix; the header is empty and the content is HTML, while
		// options carries the tags under test, such as file with filelink, or link, email and
		// phone.
		Intent intent = new Intent().putExtra(X + "ENTRYTYPE", "tools").putExtra(X + "ENTRYTITLE", "Übung")
			.putExtra(X + "ENTRYHEADER", "").putExtra(X + "ENTRYCONTENT", "<b>Text</b>").putExtra(X + "ENTRYOPTIONS", options);
		return Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
	}

	@Test
	public void fileIsDownloadedThenOpenedAndShared() throws Exception {
		// The file tag names the local copy in the document directory, and filelink is where it is
		// downloaded from.
		EntryActivity entry = entry("<file>merkblatt.pdf</file><filelink>" + server.url() + "merkblatt.pdf</filelink>");
		File file = new File(MainActivity.getDocumentDir(), "merkblatt.pdf");
		// Saving starts disabled, while the file does not exist locally yet.
		assertFalse(entry.findViewById(R.id.iof_cmd_save).isEnabled());
		entry.findViewById(R.id.iof_cmd_file).performClick();
		// The download completes asynchronously, so both the saved file and the viewer start are
		// awaited; peek leaves the started intent in place.
		waitFor(() -> file.exists() && shadowOf(entry).peekNextStartedActivity() != null);
		PDFActivity pdf = follow(entry);
		assertEquals("merkblatt.pdf", pdf.getTitle());
		// PDFView counts the page objects in the bytes it read, so the served document must yield
		// exactly one.
		assertEquals(1, ((PDFView) pdf.findViewById(R.id.pdfView)).getPageCount());
		assertEquals(View.GONE, pdf.findViewById(R.id.container_loading).getVisibility());

		entry.findViewById(R.id.iof_cmd_save).performClick();
		// Save goes through a chooser, so the real share intent sits in its EXTRA_INTENT; the
		// stream is a content URI under the provider's documents path, not a file path.
		Intent share = shadowOf(entry).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", share.getType());
		assertEquals("content://ch.quanorex.android.iof.provider/documents/merkblatt.pdf", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void otherFilesOpenInAViewerForTheirType() throws Exception {
		// The link's path differs from the file tag, so the expected URI shows that the local name
		// comes from the file tag.
		EntryActivity entry = entry("<file>adressen.txt</file><filelink>" + server.url() + "docs/adressen.txt</filelink>");
		entry.findViewById(R.id.iof_cmd_file).performClick();
		waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
		Intent view = shadowOf(entry).getNextStartedActivity();
		assertEquals("content://ch.quanorex.android.iof.provider/documents/adressen.txt", view.getDataString());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void aDownloadCutShortIsNotKept() throws Exception {
		// With cutDownloads set, the served body ends early, and the partial file must not be left
		// behind.
		server.cutDownloads = true;
		EntryActivity entry = entry("<file>merkblatt.pdf</file><filelink>" + server.url() + "merkblatt.pdf</filelink>");
		entry.findViewById(R.id.iof_cmd_file).performClick();
		// The latest dialog closing marks the end of the attempt; only then does the missing file
		// prove anything.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(MainActivity.getDocumentDir(), "merkblatt.pdf").exists());
	}

	@Test
	public void mediaFilePlaysFromItsLink() throws Exception {
		// A media file is not downloaded: the player is expected to get the remote link itself.
		EntryActivity entry = entry("<file>film.mp4</file><filelink>" + server.url() + "film.mp4</filelink>");
		entry.findViewById(R.id.iof_cmd_file).performClick();
		PlayerActivity player = follow(entry);
		assertEquals(server.url() + "film.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
	}

	@Test
	public void buttonsOpenLinkMailPhoneCalendarAndMap() throws Exception {
		EntryActivity entry = entry("<link>" + server.url() + "merkblatt.pdf</link><email>info@iof.ch</email><phone>0313244444</phone>"
			+ "<datestart>202703011400</datestart><dateend>20270302</dateend><coords>600000/200000</coords>");
		// With no file tag in the options, the file button is disabled.
		assertFalse(entry.findViewById(R.id.iof_cmd_file).isEnabled());
		entry.findViewById(R.id.iof_cmd_link).performClick();
		WebActivity web = follow(entry);
		assertEquals(server.url() + "merkblatt.pdf", ((EditText) web.findViewById(R.id.webAddressField)).getText().toString());
		assertEquals(server.url() + "merkblatt.pdf", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		((android.view.ViewGroup) web.findViewById(R.id.webAddressLayout)).getChildAt(1).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());

		entry.findViewById(R.id.iof_cmd_email).performClick();
		assertEquals("info@iof.ch", shadowOf(entry).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		entry.findViewById(R.id.iof_cmd_phone).performClick();
		assertEquals("tel:0313244444", shadowOf(entry).getNextStartedActivity().getDataString());
		entry.findViewById(R.id.iof_cmd_date).performClick();
		Intent date = shadowOf(entry).getNextStartedActivity();
		Calendar begin = Calendar.getInstance();
		// beginTime is in epoch milliseconds; read back in the default time zone, its hour must
		// match the 1400 at the end of datestart, while allDay is still set.
		begin.setTimeInMillis(date.getLongExtra("beginTime", 0));
		assertEquals(14, begin.get(Calendar.HOUR_OF_DAY));
		assertTrue(date.getBooleanExtra("allDay", false));
		entry.findViewById(R.id.iof_cmd_coords).performClick();
		// The coords pair is turned into latitude and longitude for the geo URI; only the first
		// four decimals of each are checked.
		String geo = shadowOf(entry).getNextStartedActivity().getDataString();
		assertTrue(geo, geo.startsWith("geo:46.9510") && geo.contains(",7.4386"));
	}
}
