package ch.quanorex.android.iof;

import java.io.File;
import java.util.ArrayList;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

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
		// The map, Command, the emergency page and the widget need the position, Command's notifications (SDK 33+) their permission.
		String[] wanted = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
		ArrayList<String> permissions = new ArrayList<>();
		for (int i = 0; i < (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 3 : 2); i++) {
			if (checkSelfPermission(wanted[i]) != PackageManager.PERMISSION_GRANTED) permissions.add(wanted[i]);
		}
		if (!permissions.isEmpty()) requestPermissions(permissions.toArray(new String[0]), 0);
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
	 * cmd_token); with the stored or the new code, the server's first answer (config and user record) is in before Command opens,
	 * with its alert, if any, as CMDALERT. A code the server refuses is forgotten and Command stays closed.
	 */
	void openCommand(final Intent intent) {
		if (!AppSession.getUserToken().equals("")) {
			startCommand(intent);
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
				startCommand(intent);
			}
		});
		builder.show();
	}

	/** Sends the first request with the stored code; an empty answer (no network) is no refusal. */
	void startCommand(final Intent intent) {
		new Thread(new Runnable() {
			public void run() {
				final String answer = AppSession.request("?cmdact=cfglst,attlst&cmdusr_token=" + AppSession.getUserToken());
				runOnUiThread(new Runnable() {
					public void run() {
						if (answer.contains("<error>usererror</error>")) {
							AppSession.setToken("");
							Toast.makeText(MainActivity.this, "Zugangscode ungültig", Toast.LENGTH_SHORT).show();
						} else {
							startActivity(intent.putExtra(EXTRA + "CMDALERT", AppUtils.getTagValue(answer, "alert")));
						}
					}
				});
			}
		}).start();
	}
}
