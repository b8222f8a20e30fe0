/*
 * Lists the groups of one type, loaded as XML from a server and cached in the default shared
 * preferences for use without a network. onCreate reads the URL and type extras, sets the title
 * and binds a GroupsAdapter to the static groupMaps; onStart calls loadGroups when that list is
 * empty, and the reload menu item calls it on demand. Online, loadGroups runs fetchGroups on a
 * background thread behind a progress dialog and notifies the adapter on the UI thread afterwards;
 * offline it runs fetchGroups directly. fetchGroups parses each group block into a map of six
 * fields and copies the result into the static list on the UI thread. Tapping a row opens
 * GroupsGroupActivity for that group.
 */
package ch.quanorex.android.iof;

import util.AppUtils;
import util.GroupsAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class GroupsActivity extends Activity {

	/**
	 * Static, so it outlives single activity instances; it records which type the static list was
	 * loaded for.
	 */
	static String currentType = "-";
	/**
	 * Shared by every instance and handed to the adapter; keys are list positions 0..n-1.
	 */
	static SparseArray groupMaps = new SparseArray();
	String appUrl = "";
	String groupsType = "";
    GroupsAdapter adapter;
    String locationLla = "";
    
    private ProgressDialog progressDialog = null;
    
	void loadGroups () {

    	final boolean online = AppUtils.isOnline(getApplicationContext());
		if (online) {

			// An indeterminate dialog the user can cancel; it is dismissed from the handler post
			// below.
			progressDialog = ProgressDialog.show(GroupsActivity.this, null, "Wird geladen...", true, true);
			// Created on the UI thread, so the posted Runnable runs there.
			final Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run () {
					fetchGroups(true);
					// This post is queued after the copy that fetchGroups queues with
					// runOnUiThread, so the adapter is notified only once the static list holds
					// the new entries.
					handler.post(new Runnable() {
						@Override
						  public void run() {
							adapter.notifyDataSetChanged();
					        // The window check keeps dismiss from running on a dialog whose window
					        // is gone.
					        if (GroupsActivity.this != null 
					        		&& GroupsActivity.this.progressDialog != null 
					        		&& GroupsActivity.this.progressDialog.getWindow() != null) {
					        	GroupsActivity.this.progressDialog.dismiss();
					        }	    				
						    }
					    });
				}
			};
			new Thread(runnable).start();
	
		} else {
			// Here fetchGroups runs on the UI thread, where runOnUiThread executes at once, so the
			// copy is finished before the notify below.
			fetchGroups(false);
			adapter.notifyDataSetChanged();
		}
	}
	
	void fetchGroups (boolean online) {

		 // Filled new and handed over on the UI thread: if neither the download nor the cache yields
		 // "<groups>", the list ends up empty.
		 final SparseArray groupMaps = new SparseArray();

        String data = "";
        
		if (online==true) {
			// The parameters start with "&", so appUrl must already carry a query string.
			data = AppUtils.downloadString(appUrl + "&action=groups&grp_type=" + groupsType);
		} 	
		
		// fall back to the cached list when no valid response is available
		if (data.indexOf("<groups>")<0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The cache key is per type, e.g. type "verein" uses "groups_content_verein".
			if (prefs.contains("groups_content_" + groupsType)) {
				data = prefs.getString("groups_content_" + groupsType, "");
				// The toast is shown only for the offline call, which runs on the UI thread.
				if (online==false) {
					Toast.makeText(this, "Ohne Netzwerkverbindung wird zwischengespeicherte Liste angezeigt", Toast.LENGTH_SHORT).show();
				}
			}
		}	
		
		if (data.indexOf("<groups>")>=0) {
			
			// Only a fresh download is written back; a value read from the cache is not saved
			// again.
			if (online==true) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putString("groups_content_" + groupsType, data);
				editor.commit();
			}
						
	        String xml = AppUtils.getTagValue(data, "groups");
	        
	        // Groups are parsed only when the status is 1 and at least one group exists; otherwise
	        // the list stays empty.
	        if (xml.contains("<status>1</status>") && xml.contains("<group>")) {
	        	
	        	// parts[0] holds the text before the first group and is skipped, e.g. two group
	        	// blocks give three parts and keys 0 and 1.
	        	String[] parts = xml.split("<group>");
	        	for (int i=1; i<parts.length; i++) {
	        		
	        	    Map<String, String> map = new HashMap<String, String>();
	        	    map.put("grp_id", AppUtils.getTagValue(parts[i], "grp_id"));
	        	    map.put("grp_name", AppUtils.getTagValue(parts[i], "grp_name"));
	        	    map.put("grp_nameshort", AppUtils.getTagValue(parts[i], "grp_nameshort"));
	        	    map.put("grp_image_l", AppUtils.getTagValue(parts[i], "grp_image_l"));
	        	    map.put("grp_image_m", AppUtils.getTagValue(parts[i], "grp_image_m"));
	        	    map.put("grp_image_s", AppUtils.getTagValue(parts[i], "grp_image_s"));
	        	    groupMaps.append(i-1, map);
	        	    
	        	}
	        }		
	        
		}
		// The adapter holds groupMaps itself, so it is refilled with the new entries.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GroupsActivity.groupMaps.clear();
				// Keys arrive in ascending order, so append keeps the SparseArray sorted.
				for (int i = 0; i < groupMaps.size(); i++) GroupsActivity.groupMaps.append(groupMaps.keyAt(i), groupMaps.valueAt(i));
			}
		});
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups);        
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        Intent intent = getIntent();
        appUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
        groupsType = intent.getStringExtra("ch.quanorex.android.iof.GROUPSTYPE");
        // The checks are separate ifs, so when a type contains several keywords the last match
        // sets the title, and with no match the title is left as it is.
        if (groupsType.contains("milvb")) { 
        	setTitle(getString(R.string.menu_grp_mili));
        } if (groupsType.contains("verein")) { 
        	setTitle(getString(R.string.menu_grp_club));
        } if (groupsType.contains("schule")) { 
        	setTitle(getString(R.string.menu_grp_schools));
        } if (groupsType.contains("pages")) { 
        	setTitle(getString(R.string.menu_grp_pages));
        }
        
        // the list is shared statically, so drop it when another group type is shown
        if (!(groupsType.contains(currentType))) {
        	groupMaps.clear();
        	currentType = intent.getStringExtra("ch.quanorex.android.iof.GROUPSTYPE");
        }
        
        locationLla = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");
    
        if (savedInstanceState != null) {
		    if (savedInstanceState.containsKey("groups")) {
		    }
        }
        
        // The adapter gets the static list itself, so fetchGroups' refill shows up after
        // notifyDataSetChanged.
        adapter = new GroupsAdapter(this, groupMaps);        
        ListView lv = findViewById(R.id.groups_list);
        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
		// One intent is reused for all clicks; each click overwrites its extras before starting
		// the activity.
		final Intent groupIntent = new Intent(this, GroupsGroupActivity.class);
        lv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int pos, long id) {
            	groupIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
            	groupIntent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", groupsType);
                // pos is used as the key, which works because keys equal list positions.
                groupIntent.putExtra("ch.quanorex.android.iof.GROUPSNAME", (String) ((Map) groupMaps.get(pos)).get("grp_nameshort"));
                groupIntent.putExtra("ch.quanorex.android.iof.GROUPSID", (String) ((Map) groupMaps.get(pos)).get("grp_id"));
                groupIntent.putExtra("ch.quanorex.android.iof.GROUPSSUBID", "");
                groupIntent.putExtra("ch.quanorex.android.iof.GROUPSRELOAD", "0");
                groupIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
                startActivity(groupIntent);
            }
        });        
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.groups, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.action_reload:
        	loadGroups();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}    	    

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
		
	@Override
	protected void onStart() {
		super.onStart();	
		
		// Loads only when the list is empty, e.g. on first start or after a type switch cleared
		// it; returning to this screen keeps the loaded list.
		if (groupMaps.size() == 0) {
			loadGroups();
		} 
		
	}
	
	
}
