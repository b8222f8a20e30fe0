/*
 * Tests the documents list that launcher entry 8 opens, with rows from the test server. A tapped
 * document is downloaded into MainActivity.getDocumentDir() and then opened with the intent that
 * fits its kind: the PDF screen, a content URI view or the web screen. Downloads finish off the
 * main thread, so started() polls until an activity has been started before taking it.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DocsTest extends AppTestBase {

	Intent started(DocsActivity docs) throws Exception {
		// peek waits without taking the intent, so getNextStartedActivity still returns it.
		waitFor(() -> shadowOf(docs).peekNextStartedActivity() != null);
		return shadowOf(docs).getNextStartedActivity();
	}

	@Test
	public void documentsAreDownloadedAndOpenedAndLinksOpenOnTheWeb() throws Exception {
		DocsActivity docs = start(open(main(), 8));
		ListView list = docs.getListView();
		waitFor(() -> list.getAdapter().getCount() == 4);
		View row = list.getAdapter().getView(0, null, list);
		// The second line joins the edition and the file size with a bullet.
		assertEquals("Ausgabe 2024 \u2022 584 B", ((TextView) row.findViewById(R.id.docText2)).getText().toString());
		click(list, 0);
		Intent pdf = started(docs);
		File file = new File(MainActivity.getDocumentDir(), "merkblatt.pdf");
		assertEquals(X + "PDFActivity", pdf.getComponent().getClassName());
		// PDFs are opened from the downloaded file's file URI, and the full 584 bytes are kept.
		assertEquals(Uri.fromFile(file).toString(), pdf.getStringExtra(X + "PDF_URI"));
		assertEquals(584, file.length());
		click(list, 2);
		Intent text = started(docs);
		assertEquals(Intent.ACTION_VIEW, text.getAction());
		// The text file is shared through the app's content provider, not as a file URI.
		assertEquals("content://ch.quanorex.android.iof.provider/documents/adressen.txt", text.getData().toString());
		click(list, 3);
		Intent web = started(docs);
		assertEquals(X + "WebActivity", web.getComponent().getClassName());
		// A link row opens the server address in WebActivity instead of downloading.
		assertEquals(server.url() + "web/index.html", web.getStringExtra(X + "WEBURL"));
	}

	@Test
	public void aDownloadCutShortIsNotKept() throws Exception {
		// cutDownloads makes the server end downloads early.
		server.cutDownloads = true;
		DocsActivity docs = start(open(main(), 8));
		ListView list = docs.getListView();
		waitFor(() -> list.getAdapter().getCount() == 4);
		boolean[] done = {false};
		// The adapter reports a change when the failed download ends, and the test waits for that
		// before checking the file.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() { done[0] = true; }
		});
		click(list, 0);
		waitFor(() -> done[0]);
		// The partly downloaded file is deleted, so the next tap downloads it again.
		assertFalse(new File(MainActivity.getDocumentDir(), "merkblatt.pdf").exists());
	}

	@Test
	public void withoutDocumentsOneRowSaysSo() throws Exception {
		// An address with no documents gives one "Keine Dokumente gefunden" row. Tapping that row
		// starts nothing.
		Intent intent = new Intent().putExtra(X + "APPIOFURL", server.url() + "missing.php?lang=de");
		DocsActivity docs = Robolectric.buildActivity(DocsActivity.class, intent).setup().get();
		ListView list = docs.getListView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Keine Dokumente gefunden", ((TextView) row.findViewById(R.id.itemText)).getText().toString());
		click(list, 0);
		assertEquals(null, shadowOf(docs).getNextStartedActivity());
	}
}
