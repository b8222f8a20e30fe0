package ch.quanorex.android.iof;

import util.AppUtils;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The documents list from the server. A document with a file is downloaded into MainActivity's
 * document directory and opened (a PDF in PDFActivity); one without a file is a link, opened in
 * WebActivity. The lists are parallel, one element per document: DocsAdapter reads them at the index
 * of the document's id in allDocs.
 */
public class DocsActivity extends ListActivity {
	static ArrayList allDocs = new ArrayList();
	static ArrayList docTitles = new ArrayList();
	static ArrayList docFiles = new ArrayList();
	static ArrayList docInfos = new ArrayList();
	static ArrayList docSizes = new ArrayList();
	static ArrayList docLinks = new ArrayList();
	ArrayList items = new ArrayList();
	DocsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		final String appUrl = getIntent().getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		adapter = new DocsAdapter(this, items);
		setListAdapter(adapter);
		new Thread(new Runnable() {
			public void run() {
				final String data = AppUtils.downloadString(appUrl + "&action=docs");
				runOnUiThread(new Runnable() {
					public void run() {
						fillDocs(data);
					}
				});
			}
		}).start();
	}

	void fillDocs(String data) {
		allDocs.clear(); docTitles.clear(); docFiles.clear(); docInfos.clear(); docSizes.clear(); docLinks.clear(); items.clear();
		String xml = AppUtils.getTagValue(data, "docs");
		if (xml.contains("<status>1</status>")) {
			String[] parts = xml.split("<doc>");
			for (int i = 1; i < parts.length; i++) {
				allDocs.add(AppUtils.getTagValue(parts[i], "doc_id"));
				docTitles.add(AppUtils.getTagValue(parts[i], "doc_title"));
				docFiles.add(AppUtils.getTagValue(parts[i], "doc_file"));
				docInfos.add(AppUtils.getTagValue(parts[i], "doc_info"));
				docSizes.add(AppUtils.getTagValue(parts[i], "doc_size"));
				docLinks.add(AppUtils.getTagValue(parts[i], "doc_link"));
			}
		}
		items.addAll(allDocs);
		// Without documents the adapter shows one row from the first title and info.
		if (items.isEmpty()) {
			docTitles.add("Keine Dokumente gefunden");
			docInfos.add("");
			items.add("");
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (allDocs.isEmpty()) {
			return;
		}
		final String title = (String) docTitles.get(position);
		final String link = (String) docLinks.get(position);
		if (((String) docFiles.get(position)).equals("")) {
			startActivity(new Intent(this, WebActivity.class)
					.putExtra("ch.quanorex.android.iof.WEBURL", link)
					.putExtra("ch.quanorex.android.iof.WEBOPTIONS", "")
					.putExtra("ch.quanorex.android.iof.WEBTITLE", title));
			return;
		}
		final File file = new File(MainActivity.getDocumentDir(), (String) docFiles.get(position));
		if (file.exists()) {
			openDoc(title, file);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try (InputStream in = new URL(link).openStream()) {
					Files.copy(in, file.toPath());
				} catch (IOException e) {
					file.delete();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// the row's icon shows the file as downloaded
						adapter.notifyDataSetChanged();
						if (file.exists()) {
							openDoc(title, file);
						}
					}
				});
			}
		}).start();
	}

	void openDoc(String title, File file) {
		if (file.getName().endsWith(".pdf")) {
			startActivity(new Intent(this, PDFActivity.class)
					.putExtra("ch.quanorex.android.iof.PDF_TITLE", title)
					.putExtra("ch.quanorex.android.iof.PDF_URI", Uri.fromFile(file).toString()));
		} else {
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
