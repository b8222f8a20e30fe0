package ch.quanorex.android.iof;

import util.AppUtils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * One group's page: the entries of group GROUPSID, or of its sub-group GROUPSSUBID, from the server.
 * An entry opens what its type says: "gallery" the gallery of its media, "group" the sub-group's page,
 * any other an entry page.
 */
public class GroupsGroupActivity extends ListActivity {
	String appUrl = "";
	String groupsId = "";
	String groupsSubId = "";
	ArrayList<String> entries = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		appUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		groupsId = intent.getStringExtra("ch.quanorex.android.iof.GROUPSID");
		groupsSubId = intent.getStringExtra("ch.quanorex.android.iof.GROUPSSUBID");
		setTitle(intent.getStringExtra("ch.quanorex.android.iof.GROUPSNAME"));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		new Thread(new Runnable() {
			public void run() {
				final String data = AppUtils.downloadString(appUrl + "&action=group&grp_id=" + groupsId + "&grp_subid=" + groupsSubId);
				runOnUiThread(new Runnable() {
					public void run() {
						String xml = AppUtils.getTagValue(data, "group");
						if (xml.contains("<status>1</status>")) {
							// Part 0 is the text before the first entry.
							String[] parts = xml.split("<entry>");
							for (int i = 1; i < parts.length; i++) {
								entries.add(parts[i]);
								adapter.add(AppUtils.getTagValue(parts[i], "title"));
							}
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String entry = entries.get(position);
		String type = AppUtils.getTagValue(entry, "type");
		// The screen opened gets this page's extras (APPIOFURL, GROUPS*, LOCATIONLLA, TOOLS*) and its own.
		Intent intent = new Intent().putExtras(getIntent());
		if (type.equals("gallery")) {
			intent.setClass(this, GroupsGalleryActivity.class);
			intent.putExtra("ch.quanorex.android.iof.GROUPSGALLERYTITLE", AppUtils.getTagValue(entry, "title"));
			intent.putExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES", entry);
		} else if (type.equals("group")) {
			intent.setClass(this, GroupsGroupActivity.class);
			intent.putExtra("ch.quanorex.android.iof.GROUPSNAME", AppUtils.getTagValue(entry, "title"));
			intent.putExtra("ch.quanorex.android.iof.GROUPSSUBID", AppUtils.getTagValue(entry, "id"));
		} else {
			intent.setClass(this, EntryActivity.class);
			intent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "groups");
			intent.putExtra("ch.quanorex.android.iof.ENTRYTITLE", AppUtils.getTagValue(entry, "title"));
			intent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", AppUtils.getTagValue(entry, "header"));
			intent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT", AppUtils.getTagValue(entry, "text"));
			intent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", AppUtils.getTagValue(entry, "options"));
		}
		startActivity(intent);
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
