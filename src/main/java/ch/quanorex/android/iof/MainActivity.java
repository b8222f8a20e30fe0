package ch.quanorex.android.iof;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import util.AppUtils;

/**
 * The launcher: the list of the app's sections, each opening its screen with the extras that screen
 * reads. The app reaches its server through one setting, the preference app_server (a base URL
 * ending in "/", by default the string resource app_server).
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

	static final String EXTRA = "ch.quanorex.android.iof.";

	/** The screens of the sections in the order of the string array main_sections. */
	static final Class<?>[] SCREENS = {NewsActivity.class, InfosActivity.class, ScheduleActivity.class, GroupsActivity.class,
		GroupsActivity.class, GroupsActivity.class, GroupsActivity.class, ToolsActivity.class, DocsActivity.class, GalleryActivity.class,
		EmergencyActivity.class, CHMapActivity.class, CMDActivity.class};
	static final String[] GROUPS_TYPES = {"milvb", "verein", "schule", "pages"};

	private static File documentDir;

	/** The directory that downloaded documents and files are kept in. */
	public static File getDocumentDir() {
		return documentDir;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setAppServer(PreferenceManager.getDefaultSharedPreferences(this).getString("app_server", getString(R.string.app_server)));
		documentDir = getExternalFilesDir("documents");
		AppSession.context = getApplicationContext();
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.main_sections)));
		list.setOnItemClickListener(this);
		setContentView(list);
		handleAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleAction(intent);
	}

	/** Hands on the action of a command notification: "jrnonly" opens the journal alone. */
	void handleAction(Intent intent) {
		if ("jrnonly".equals(intent.getStringExtra(EXTRA + "APPACTION"))) {
			startActivity(new Intent(this, CMDReportActivity.class).putExtra(EXTRA + "APPACTION", "jrnonly"));
		}
	}

	/** The last known position as "lat;lon;alt", or "" when there is none. */
	String locationLla() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					return location.getLatitude() + ";" + location.getLongitude() + ";" + location.getAltitude();
				}
			}
		} catch (SecurityException e) {
		}
		return "";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, SCREENS[position]);
		String iofUrl = AppUtils.getAppServer("iof.php?lang=de");
		switch (position) {
		case 0: case 1: case 8:
			intent.putExtra(EXTRA + "APPIOFURL", iofUrl);
			break;
		case 3: case 4: case 5: case 6:
			intent.putExtra(EXTRA + "APPIOFURL", iofUrl);
			intent.putExtra(EXTRA + "GROUPSTYPE", GROUPS_TYPES[position - 3]);
			intent.putExtra(EXTRA + "LOCATIONLLA", locationLla());
			break;
		case 7:
			intent.putExtra(EXTRA + "APPIOFURL", iofUrl);
			intent.putExtra(EXTRA + "TOOLSID", "tools");
			intent.putExtra(EXTRA + "TOOLSNAME", "Tools");
			intent.putExtra(EXTRA + "TOOLSRELOAD", "0");
			intent.putExtra(EXTRA + "TOOLSCOORDS", "0");
			intent.putExtra(EXTRA + "LOCATIONLLA", locationLla());
			break;
		case 9:
			int[] images = {R.drawable.gallery_1, R.drawable.gallery_2, R.drawable.gallery_3};
			intent.putExtra(EXTRA + "GALLERYIMAGES", images);
			intent.putExtra(EXTRA + "GALLERYTHUMBS", images);
			intent.putExtra(EXTRA + "GALLERYTITLE", "Galerie");
			intent.putExtra(EXTRA + "GALLERYPDF", R.raw.checkliste_einheit);
			break;
		case 12:
			openCommand(intent);
			return;
		}
		startActivity(intent);
	}

	/**
	 * Command needs an access code. Without one it is asked for ("Zugangscode") and kept (preference
	 * cmd_token), and the server's first answer (config and user record) is in before Command opens,
	 * with its alert, if any, as CMDALERT. A code the server refuses closes Command on its first refresh.
	 */
	void openCommand(final Intent intent) {
		if (!AppSession.getUserToken().equals("")) {
			startActivity(intent);
			return;
		}
		final EditText code = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Zugangscode");
		builder.setView(code);
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AppSession.setToken(code.getText().toString().trim());
				new Thread(new Runnable() {
					public void run() {
						final String alert = AppUtils.getTagValue(AppSession.request("?cmdact=cfglst,attlst&cmdusr_token=" + AppSession.getUserToken()), "alert");
						runOnUiThread(new Runnable() {
							public void run() {
								startActivity(intent.putExtra(EXTRA + "CMDALERT", alert));
							}
						});
					}
				}).start();
			}
		});
		builder.show();
	}
}
