package ch.quanorex.android.iof;

import util.AppUtils;
import util.ByteEncoder;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Shows a tool of a tools list (TOOLSTOOL): the entries of its encoded payload, given in TOOLSFILE or,
 * when that is empty, in the private file named by TOOLSTEMP. An entry opens as an entry page.
 */
public class ToolsToolActivity extends ListActivity {
	ArrayList<String> entries = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("ch.quanorex.android.iof.TOOLSTOOL"));
		String file = intent.getStringExtra("ch.quanorex.android.iof.TOOLSFILE");
		if (file.equals("")) {
			try {
				file = new String(Files.readAllBytes(getFileStreamPath(intent.getStringExtra("ch.quanorex.android.iof.TOOLSTEMP")).toPath()));
			} catch (IOException e) {
			}
		}
		String s = new String(ByteEncoder.decode(file)).replaceAll("https://xml.vendor.example/", AppUtils.getAppServer(""));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// Part 0 is the text before the first entry.
		String[] parts = s.split("<entry>");
		for (int i = 1; i < parts.length; i++) {
			entries.add(parts[i]);
			adapter.add(AppUtils.getTagValue(parts[i], "title"));
		}
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String entry = entries.get(position);
		// The entry's own tags are its options: the entry page reads file, filelink, link, email,
		// phone, datestart, dateend and coords from them. The extras of this screen go along.
		startActivity(new Intent(this, EntryActivity.class).putExtras(getIntent())
				.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "tools")
				.putExtra("ch.quanorex.android.iof.ENTRYTITLE", AppUtils.getTagValue(entry, "title"))
				.putExtra("ch.quanorex.android.iof.ENTRYHEADER", AppUtils.getTagValue(entry, "header"))
				.putExtra("ch.quanorex.android.iof.ENTRYCONTENT", AppUtils.getTagValue(entry, "text"))
				.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", entry));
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
