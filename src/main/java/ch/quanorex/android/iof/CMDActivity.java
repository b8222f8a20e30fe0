/*
 * Runs the main map screen. It draws positions, reports, tracks, drawings, history lines and grids
 * on a Google map. It also keeps two live readouts, one for the device position and one for the
 * map centre, in the chosen coordinate system, and opens the dialogs and activities behind the
 * toolbar buttons. All map data comes from AppSession. A TimerTask started in onResume queues
 * server requests through AppSession.addRequest and sendRequests, and a local broadcast with the
 * message "refreshmap" makes refreshMap redraw from cloned AppSession lists. The display filters
 * (the show flags, historyMinutes and markerSize) are shared by the dialogs, refreshMap and every
 * request builder, so one setting decides both what is drawn and which types are requested.
 */
package ch.quanorex.android.iof;

import util.AppUtils;
import imageloader.ImageLoader;
import imagebuilder.ImageViewLoader;
import util.ByteEncoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Acts as its own callback for the location client, the location listener, the map, camera moves,
 * search submissions and marker taps. All of these flows therefore read and write the same
 * instance fields, such as lastLocation, coordSystem and the show flags.
 */
public class CMDActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,OnMapReadyCallback, GoogleMap.OnCameraChangeListener, SearchView.OnQueryTextListener, GoogleMap.OnMarkerClickListener {

	/**
	 * Set in onCreate and returned by getInstance. onDestroy does not clear it, so it keeps
	 * pointing at the last created activity even after that activity has finished.
	 */
	private static CMDActivity instance;


	/**
	 * Assigned only in onCreateOptionsMenu, so it is null until the options menu has been built.
	 * onQueryTextSubmit uses it to reset the search field after a hit.
	 */
	private SearchView searchView;

	/**
	 * Built in onCreate, connected in onResume and disconnected in onPause. On each connect,
	 * onConnected registers this activity for location updates again.
	 */
	private GoogleApiClient apiClient;
	/**
	 * Shows the device position written by onLocationChanged. Its keep-screen-on flag also stores
	 * the idle-mode setting that the map dialog reads and writes.
	 */
	private TextView positionView;
	/**
	 * Shows the map centre, written by onCameraChange and once by onMapReady before the first
	 * camera move.
	 */
	private TextView coordinatesView;
	/**
	 * Latest non-null location from onLocationChanged, and null until the first one arrives. The
	 * route, list and reports actions check it, while profileAction and the profile dialog pass it
	 * to AppSession.sendPosition as it is.
	 */
	private Location lastLocation;
	/**
	 * The older android.text ClipboardManager, used through setText for copied coordinates and
	 * readouts. The copy-token button uses the android.content variant with ClipData instead.
	 */
	ClipboardManager clipboard;
	/**
	 * Set in onCreateOptionsMenu. cmdReceiver, RefreshTask and the profile dialog swap its icon to
	 * show whether automatic updating is off, on, active or in error.
	 */
	MenuItem serviceMenuItem;
	/**
	 * Visible only while automatic updating is on with accuracy "asap". onCreateOptionsMenu and
	 * the profile dialog both apply this rule.
	 */
	MenuItem asapMenuItem;

	/**
	 * A fresh Timer and task are created in every onResume and the timer is cancelled in onPause,
	 * because a cancelled Timer cannot schedule again.
	 */
	Timer refreshTimer;
	RefreshTask refreshTask;

	/**
	 * Hidden for an empty count or "0". Counts longer than one digit are shown as "+", both from
	 * the receiver and from onResume.
	 */
	TextView mailBadge;

	/**
	 * Holds the map settings dialog returned by builder.show, so the bookmark and grid choosers
	 * can close it before opening their own lists.
	 */
	AlertDialog mapDialog;

	/**
	 * Each of the three providers is built in onMapReady and serves 256 px URL tiles. They are
	 * only used while the map type is MAP_TYPE_NONE.
	 */
	TileProvider osmOverlayProvider;
	TileProvider chcoOverlayProvider;
	TileProvider chbwOverlayProvider;
	/**
	 * The one tile overlay currently on the map. Every place that adds an overlay removes the
	 * previous one first, so overlays do not stack.
	 */
	TileOverlay tileOverlay;

	/**
	 * Raw tagged text from preference "cmd_usrdat", read with AppUtils.getTagValue for the user id
	 * and the profile fields.
	 */
	String userData = "";
	/**
	 * Raw tagged text from preference "cmd_cfglst". The "adhocenabled", "addservices" and
	 * "gisenabled" tags read from it decide which buttons are enabled and whether the list or the
	 * map is shown.
	 */
	String config = "";
	/**
	 * "0" shows the shortcut list in front of the map and "1" hides it. onCreate and refreshMap
	 * set it from the "gisenabled" config tag.
	 */
	String gisEnabled = "1";
	String services = "usr,rep,drw,mls,cht,fil";
	/**
	 * "1" lets adhocAction ask the server for an ad-hoc registration code, and any other value
	 * makes that action do nothing.
	 */
	String adhocEnabled = "0";

	String defaultInterval = "86400";
	String shortInterval = "900";
	String longInterval = "7200";
	String dayInterval = "86400";

	/**
	 * "s", "m" or "l", which refreshMap maps to bitmap scale factors 0.5, 0.8 and 1.0. Other
	 * values fall back to 0.8.
	 */
	String markerSize = "m";
	/**
	 * One of "0", "15", "30" or "60" minutes. Any non-zero value adds the "msghis" action with a
	 * time offset of minutes times -60 seconds to requests, and lets refreshMap draw history
	 * polylines.
	 */
	String historyMinutes = "0";

	/**
	 * Code of the chosen base map. The refresh menu item reads it to put the matching tile overlay
	 * back after googleMap.clear has removed everything.
	 */
	String mapType = "std";
	/**
	 * "chlv03", "chlv95", "wgs84" or "utm". The three readout blocks show "n/a" for any other
	 * value.
	 */
	String coordSystem = "chlv95";

	/**
	 * RefreshTask sends the full list request once while this is true, then clears it and sends
	 * only position and drawing requests from then on.
	 */
	boolean firstRefresh = true;
	boolean firstFix = true;

	/**
	 * Each flag hides or shows one kind of map object in refreshMap and in the marker dialogs, and
	 * adds its type code to request type lists. showGrids only affects drawing, and showGroups
	 * only affects group history lines. markerAction forces groups, reports and drawings off when
	 * the config does not list those services.
	 */
	boolean showUsers = true;
	boolean showGroups = true;
	boolean showBeacons = true;
	boolean showTracks = true;
	boolean showDrawings = true;
	boolean showGrids = true;
	boolean showReports = true;

	/**
	 * Holds AppUtils.unixTime() values and is compared in the same units.
	 */
	int lastRefreshTime = 0;
	/**
	 * onCameraChange clamps the zoom to this level on tile-only maps, and the tile providers
	 * return no tile above it.
	 */
	float maxZoom  = 18.0f;

	/**
	 * Filled by loadCities under keys 0 to n-1, in step with cityNames and cityNamesLower. A
	 * search finds an index in one of the two name lists and reads the entry stored under that
	 * same key here.
	 */
	static SparseArray<Map<String, String>> cityEntries = new SparseArray<>();
	/**
	 * Second field of each city line, which the four-digit search in onQueryTextSubmit matches
	 * exactly.
	 */
	static ArrayList<String> cityNames = new ArrayList<>();
	/**
	 * First field of each city line in lower case, matched against the lower-cased query as the
	 * last search step.
	 */
	static ArrayList<String> cityNamesLower = new ArrayList<>();

	/**
	 * Asks the fused provider for high-accuracy updates about every 5000 ms, no faster than every
	 * 1000 ms, and only after a move of at least 2 m.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
		.setInterval(5000)
		.setFastestInterval(1000)
		.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
		.setSmallestDisplacement((float) 2.0);

	/**
	 * Raw list of the Marker objects refreshMap added, including grid labels. The next refresh
	 * removes them one by one, so only objects in this list are taken off the map.
	 */
	final List markers = new ArrayList();
	/**
	 * Raw list of the Polyline objects from history and grid drawing, removed at the start of the
	 * next refreshMap.
	 */
	final List polylines = new ArrayList();

	/** Counts the refreshMap runs; markers made for an earlier one are not added. */
	int refreshes;
	/**
	 * Clone of AppSession.getHistory taken by each refreshMap run, used to draw the history
	 * polylines.
	 */
	static SparseArray<Map<String, String>> historyEntries = new SparseArray<>();
	/**
	 * Clone of AppSession.getGrids. It is reassigned by refreshMap and by the grid chooser, and
	 * the chooser's click handler reads it by the selected position.
	 */
	static SparseArray<Map<String, String>> gridEntries = new SparseArray<>();

	/**
	 * One "type-id|title|lat,lng" string per drawn object, for example "rep-42|Title|46.95,7.44".
	 * onMarkerClick splits on "|" and "," to find other objects near a tapped marker.
	 */
	static ArrayList<String> entryKeys = new ArrayList<>();

	/**
	 * Shortcut list that covers the map when gisEnabled is "0". It is filled by rebuildList
	 * through EntryListAdapter.
	 */
	static ListView listView;
	EntryListAdapter listAdapter;
	/**
	 * Set in onMapReady and null before that. The static camera helpers and refreshMap check for
	 * null, while the action methods use it directly.
	 */
	static private GoogleMap googleMap;

	/**
	 * Handles the local broadcast "CMDActivityReceiver". The "message" extra selects the handling
	 * and the "value" extra carries the data. Each message is checked independently, and an absent
	 * extra counts as an empty string.
	 */
	private BroadcastReceiver cmdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action != null && action.equals("CMDActivityReceiver")) {
				String message = "";
				if (intent.hasExtra("message")) {
					message = intent.getStringExtra("message");
				}
				String value = "";
				if (intent.hasExtra("value")) {
					value = intent.getStringExtra("value");
				}

				// Marks automatic updating as active, then redraws everything from the current
				// AppSession data.
				if (message.equals("refreshmap")) {
					if(AppSession.isAutoUpdate()) {
						serviceMenuItem.setIcon(R.drawable.cmd_auto_active);
					}
					refreshMap();
				}

				if (message.equals("mails")) {
					// A count longer than one character becomes "+". For example "12" shows "+"
					// and "7" shows "7".
					if (value.length() > 1) {
						value = "+";
					}
					mailBadge.setText(value);
					// An empty value or "0" hides the badge. Any other value shows it on a red
					// background.
					if (value.equals("") || value.equals("0")) {
						mailBadge.setVisibility(View.GONE);
					} else {
						GradientDrawable badge = (GradientDrawable) mailBadge.getBackground();
						badge.setColor(Color.parseColor("#de3353"));
						mailBadge.setVisibility(View.VISIBLE);
					}
				}

				if (message.equals("locationupdate") && !value.equals("")) {
					// Only an empty value is skipped. The value must parse as an int, otherwise
					// parseInt throws a NumberFormatException out of onReceive.
					AppSession.setLocationUpdate(Integer.parseInt(value));
				}

				// Stops the background service, deletes the stored token, config, user data and
				// update settings, clears the session token and closes the screen. The logout
				// button in showProfile runs the same steps.
				if (message.equals("usererror")) {
					Intent cmdserviceintent = new Intent(CMDActivity.this,CMDService.class);
					stopService(cmdserviceintent);

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CMDActivity.this);
					SharedPreferences.Editor preferencesEditor = settings.edit();
					preferencesEditor.remove("cmd_token");
					preferencesEditor.remove("cmd_cfglst");
					preferencesEditor.remove("cmd_usrdat");
					preferencesEditor.remove("cmd_autoupdate");
					preferencesEditor.remove("cmd_accuracy");
					preferencesEditor.remove("cmd_idlemode");
					// commit writes synchronously, so the preferences are already removed when
					// finish runs.
					preferencesEditor.commit();
					AppSession.setAutoUpdate(false);
					AppSession.setToken("");

					finish();
				}
			}
		}
	};

	/**
	 * Registered in onCreate as a non-exported receiver. It only handles "locationupdate" and
	 * passes the integer value to AppSession.
	 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action != null && action.equals("CMDServiceReceiver")) {

				String message = "";
				if (intent.hasExtra("message")) {
					message = intent.getStringExtra("message");
				}
				String value = "";
				if (intent.hasExtra("value")) {
					value = intent.getStringExtra("value");
				}

				if (message.equals("locationupdate") && !value.equals("")) {
					AppSession.setLocationUpdate(Integer.parseInt(value));
				}
			}

		}
	};

	/**
	 * Called from onCreateOptionsMenu right after searchView is assigned. It routes query
	 * submissions to onQueryTextSubmit in this activity.
	 */
	private void setupSearchView() {
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint("Koordinate / Ort / PLZ");
	}

	public static CMDActivity getInstance(){
		return instance;
	}

	/**
	 * Centres on the point and zooms to at least 13 without zooming out. For example, zoom 10
	 * becomes 13 and zoom 15 stays 15. Nothing happens before the map is ready.
	 */
	public static void moveCamera(LatLng point) {
		if(googleMap != null) {
			if (googleMap.getCameraPosition().zoom < 13.0f) {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 13.0f));
			} else {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, googleMap.getCameraPosition().zoom));
			}
		}
	}

	/**
	 * Centres on the point at exactly the given zoom. The bookmark chooser uses it with the zoom
	 * stored in the bookmark.
	 */
	public static void moveCameraZoom(LatLng point, float zoom) {
		if(googleMap != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));
		}
	}

	/**
	 * Toggles the add panel. Hiding it also clears the selected symbol and resets both add buttons
	 * to their normal icons, the same state onResume shows when no symbol is selected.
	 */
	public void addAction(View view) {
		LinearLayout addLayout = findViewById(R.id.add_wrapper);
		if(addLayout.getVisibility() == View.VISIBLE) {
			addLayout.setVisibility(View.GONE);
			AppSession.setSelectedSymbol("");

			ImageButton reportImageButton = findViewById(R.id.reportButton);
			ImageButton drawImageButton = findViewById(R.id.drawButton);
			reportImageButton.setImageResource(R.drawable.cmd_report);
			drawImageButton.setImageResource(R.drawable.cmd_draw);
		} else {
			addLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Makes a blocking request on the UI thread, which the permitAll thread policy allows. The
	 * hash is computed over the parameter string only, not over the server URL. The QR dialog
	 * appears only if the reply contains a cmd block with a usradh block, status 1 and a non-empty
	 * token. Any other reply ends the method with no message.
	 */
	public void adhocAction(View view) {
		if(adhocEnabled.equals("1")) {
			String parameters = "";

			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			parameters = "?cmdact=usradh&cmdusr_token="+AppSession.getUserToken();
			String result = AppUtils.downloadString(AppSession.getServerUrl() + parameters + "&cmdhash=" + AppUtils.hash(parameters));
			if(result.contains("<cmd>")) {
				result = AppUtils.getTagValue(result,"cmd");

				if(result.contains("<usradh>")) {
					if(result.contains("<status>1</status>")) {
						String token = AppUtils.getTagValue(result,"cmdusa_token");
						if(!token.equals("")) {

							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Ad-hoc Benutzer");
							ImageView qrDialogImage = new ImageView(getApplicationContext());

							// Converts 1 dp to pixels. For example, at density 2 the 300 dp image
							// becomes 600 by 600 px.
							final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
							int size = (int) (300 * scale);
							// Loads the QR image from the app server's QR endpoint, with the
							// returned token as its code, resized to the square size computed
							// above.
							ImageLoader imageRequest = ImageLoader.with(qrDialogImage);
							((ImageViewLoader) imageRequest.resize(size, size))
								.load(AppUtils.getAppServer("") + "iof_qrcode.php?type=iofcmdregister&code="+token);

							FrameLayout container = new FrameLayout(this);
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT
							);

							// Insets the content 24 dp left and right and 10 dp from the top
							// inside a FrameLayout. The marker, name-change, map and profile
							// dialogs use the same wrapper.
							params.rightMargin = params.leftMargin = (int) (24 * scale);
							params.topMargin = (int) (10 * scale);
							qrDialogImage.setLayoutParams(params);

							container.addView(qrDialogImage);

							builder.setView(container);

							builder.setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});

							builder.create().show();

						}
					}
				}
			}
		}
	}

	/**
	 * Opens a new drawing entry at the map centre. Each coordinate is cut to five decimals by
	 * truncation toward zero, so 46.948765 becomes 46.94876. Reading the camera needs googleMap to
	 * be set.
	 */
	public void drawAction(View view) {
		Intent entryActivity = new Intent(this,CMDEntryActivity.class);
		entryActivity.putExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE", "drw");
		entryActivity.putExtra("ch.quanorex.android.iof.CMDENTRYID", "");

		double lat = googleMap.getCameraPosition().target.latitude;
		double lng = googleMap.getCameraPosition().target.longitude;
		entryActivity.putExtra("ch.quanorex.android.iof.CMDCOORDS", String.valueOf(((int)(lat * 100000))/100000.0) + "," + String.valueOf(((int)(lng * 100000))/100000.0));
		startActivity(entryActivity);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * Opens the files screen with an empty entry id.
	 */
	public void filesAction(View view) {
		Intent entryActivity = new Intent(this,CMDFilesActivity.class);
		entryActivity.putExtra("ch.quanorex.android.iof.CMDENTRYID", "");
		startActivity(entryActivity);
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Marker titles carry "type-id", for example "usr-7". A leading "_" marks a title already
	 * chosen from the overlap list, which skips the neighbour search. Then at most one dialog
	 * opens for the user, drawing, report or track the title names. A null title does nothing. The
	 * method always returns true, which tells the map the tap is handled, so no default info
	 * window or camera move follows.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		boolean openMarkerDialog = true;
		if (marker.getTitle() != null) {
			if(marker.getTitle().length() >= 1) {
				if (!marker.getTitle().substring(0, 1).equals("_")) {
					// Builds a box reaching 24 dp in every direction from the marker on screen.
					// For example, at density 2 a marker at pixel (500, 800) gives corners (548,
					// 752) north-east and (452, 848) south-west, which are turned back into map
					// coordinates.
					final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
					int offset = (int) (24 * scale);
					Point point = googleMap.getProjection().toScreenLocation(marker.getPosition());
					LatLng neCoords = googleMap.getProjection().fromScreenLocation(new Point(point.x + offset, point.y - offset));
					LatLng swCoords = googleMap.getProjection().fromScreenLocation(new Point(point.x - offset, point.y + offset));
					LatLngBounds bounds = new LatLngBounds(swCoords, neCoords);

					if (entryKeys.size() > 0) {
						final List<String> elementNames = new ArrayList<String>();
						final List<String> elementKeys = new ArrayList<String>();

						// Only keys with at least three "|" fields take part. Their third field
						// must be "lat,lng", because parseDouble throws on anything else.
						for (int k = 0; k < entryKeys.size(); k++) {
							String[] val = entryKeys.get(k).split("\\|");
							if (val.length >= 3) {
								String[] coords = val[2].split(",");
								LatLng llc = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
								if (bounds.contains(llc)) {
									elementNames.add(val[1]);
									elementKeys.add(entryKeys.get(k));
								}
							}
						}
						// The tapped object itself is normally among the hits. So only two or more
						// hits show a chooser, and one hit falls through to that object's own
						// dialog.
						if (elementNames.size() >= 2) {
							openMarkerDialog = false;

							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setItems(elementNames.toArray(new CharSequence[elementNames.size()]), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int selection) {

									// Re-enters this method with the chosen key behind "_", so the
									// neighbour search is skipped and the dialog for the chosen
									// entry opens. The stripped title then stays on the tapped
									// marker.
									String[] val = elementKeys.get(selection).split("\\|");
									marker.setTitle("_"+val[0]);
									onMarkerClick(marker);

								}
							});
							builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
							builder.create().show();
						}
					}
				}
			}

			// Strips the "_" marker added by the chooser, so the prefix checks below see the plain
			// "type-id" form.
			if(marker.getTitle().length() >= 1) {
				if (marker.getTitle().substring(0, 1).equals("_")) {
					marker.setTitle(marker.getTitle().substring(1));
				}
			}

			// Looks up the user id after "usr-" in a shallow clone of AppSession.getUsers, whose
			// maps are shared. Entries are read by keys 0 to size-1, so the list must use
			// consecutive keys from 0. Every matching entry opens its own dialog, titled by rank,
			// last name and first name with empty parts left out.
			if (openMarkerDialog && showUsers && marker.getTitle().length() >= 4) {
				if (marker.getTitle().substring(0, 4).equals("usr-")) {
					String usrid = marker.getTitle().substring(4);
					String dialogTitle = "";
					int usrindex = 0;

					SparseArray<Map<String, String>> userArray = new SparseArray<>();
					userArray = AppSession.getUsers().clone();
					if (userArray.size() > 0) {
						for (int i = 0; i < userArray.size(); i++) {
							if (userArray.get(i).get("cmdusr_id").equals(usrid)) {
								dialogTitle = "";
								usrindex = i;
								if (!userArray.get(i).get("cmdusr_rank").equals("")) {
									dialogTitle += userArray.get(i).get("cmdusr_rank") + " ";
								}
								if (!userArray.get(i).get("cmdusr_lastname").equals("")) {
									dialogTitle += userArray.get(i).get("cmdusr_lastname") + " ";
								}
								if (!userArray.get(i).get("cmdusr_firstname").equals("")) {
									dialogTitle += userArray.get(i).get("cmdusr_firstname");
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(dialogTitle);
								builder.setIcon(R.drawable.cmd_marker_user);

								// The first item is always "Nachricht senden". The email and phone
								// number follow when present, and the three coordinate items
								// appear only when the entry has both a date and coordinates. The
								// click handler compares item text, not position, so it matches
								// labels and the actual email and phone values.
								final List<String> elementNames = new ArrayList<String>();
								elementNames.add("Nachricht senden");
								if (!userArray.get(i).get("cmdusr_email").equals("")) {
									elementNames.add(userArray.get(i).get("cmdusr_email"));
								}
								if (!userArray.get(i).get("cmdusr_mobile").equals("")) {
									elementNames.add(userArray.get(i).get("cmdusr_mobile"));
								}
								if (!userArray.get(i).get("cmdmsg_date").equals("") && !userArray.get(i).get("cmdmsg_coords").equals("")) {
									elementNames.add("Koordinaten kopieren");
									elementNames.add("In Karten-App anzeigen");
									elementNames.add("Route zu Adresse");
								}

								final int index = usrindex;
								builder.setItems(elementNames.toArray(new CharSequence[elementNames.size()]), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int selection) {

										// Clones the users again when the item is clicked and
										// reads the entry stored under the key saved when the
										// dialog was built.
										SparseArray<Map<String, String>> userArray = new SparseArray<>();
										userArray = AppSession.getUsers().clone();
										if (elementNames.get(selection).equals("Nachricht senden")) {

											AppSession.openMessage(CMDActivity.this,userArray.get(index).get("cmdusr_id"));
										}
										if (elementNames.get(selection).equals(userArray.get(index).get("cmdusr_email"))) {
											Intent emailIntent = new Intent(Intent.ACTION_SEND);
											emailIntent.setType("text/plain");
											emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { userArray.get(index).get("cmdusr_email") });
											startActivity(emailIntent);
										}
										if (elementNames.get(selection).equals(userArray.get(index).get("cmdusr_mobile"))) {
											Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + userArray.get(index).get("cmdusr_mobile")));
											startActivity(callIntent);
										}
										if (elementNames.get(selection).equals("Koordinaten kopieren")) {
											String[] coords = userArray.get(index).get("cmdmsg_coords").split(",");
											double llaLatitude = Double.parseDouble(coords[0]);
											double llaLongitude = Double.parseDouble(coords[1]);
											// Copies Swiss easting and northing from AppUtils in
											// thousands with three decimals, as "E / N". For
											// example, an easting of 600123.4 is copied as
											// "600.123".
											NumberFormat formatter = new DecimalFormat("0.000");
											clipboard.setText(formatter.format(AppUtils.wgsToSwissEasting(llaLatitude, llaLongitude) / 1000) + " / " + formatter.format(AppUtils.wgsToSwissNorthing(llaLatitude, llaLongitude) / 1000));
										}
										if (elementNames.get(selection).equals("In Karten-App anzeigen")) {
											String[] coords = userArray.get(index).get("cmdmsg_coords").split(",");
											// A geo URI with the same coordinates as location and
											// as query, which map apps show as a pin.
											String uri = "geo:" + coords[0] + "," + coords[1] + "?q=" + coords[0] + "," + coords[1];
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
											startActivity(it);
										}
										// Works only when a device position is known. Without one,
										// choosing this item does nothing.
										if (elementNames.get(selection).equals("Route zu Adresse") && lastLocation != null) {
											double llaLatitude = lastLocation.getLatitude();
											double llaLongitude = lastLocation.getLongitude();
											// The start is written as "lat;lng;" and split again,
											// so coordsFrom[0] and coordsFrom[1] are the device
											// latitude and longitude.
											String startCoords = String.valueOf(llaLatitude) + ";" + String.valueOf(llaLongitude) + ";";

											String[] coordsFrom = startCoords.split(";");
											String[] coordsTo = userArray.get(index).get("cmdmsg_coords").split(",");
											// Opens a web maps route URL from the device position
											// to the entry's "lat,lng" coordinates.
											String uri = "http://maps.google.com/maps?saddr=" + coordsFrom[0] + "," + coordsFrom[1] + "&daddr=" + coordsTo[0] + "," + coordsTo[1];
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
											startActivity(it);
										}
									}
								});
								builder.setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
								builder.create().show();
							}
						}
					}

				}
			}

			// Same flow for drawings, keyed by cmddrw_id in a clone of AppSession.getDrawings. An
			// empty title is replaced by a single space, so the dialog keeps a title row with its
			// icon.
			if (openMarkerDialog && showDrawings && marker.getTitle().length() >= 4) {
				if (marker.getTitle().substring(0, 4).equals("drw-")) {
					final String markerid = marker.getTitle().substring(4);
					SparseArray<Map<String, String>> entryArray = new SparseArray<>();
					entryArray = AppSession.getDrawings().clone();
					if (entryArray.size() > 0) {
						for (int i = 0; i < entryArray.size(); i++) {
							if (entryArray.get(i).get("cmddrw_id").equals(markerid)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								if(!entryArray.get(i).get("cmddrw_title").equals("")) {
									builder.setTitle(entryArray.get(i).get("cmddrw_title"));
								} else {
									builder.setTitle(" ");
								}
								builder.setIcon(R.drawable.cmd_draw_symbol);

								final List<String> elementNames = new ArrayList<String>();
								elementNames.add("Details/Aktualisieren");
								if (!entryArray.get(i).get("cmddrw_coords").equals("")) {
									elementNames.add("Koordinaten kopieren");
									elementNames.add("In Karten-App anzeigen");
									elementNames.add("Route zu Adresse");
								}

								final int index = i;
								builder.setItems(elementNames.toArray(new CharSequence[elementNames.size()]), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int selection) {

										SparseArray<Map<String, String>> entryArray = new SparseArray<>();
										entryArray = AppSession.getDrawings().clone();
										// Opens the drawing for editing by id. The coordinates
										// extra stays empty here, while a new drawing from
										// drawAction gets the map centre.
										if (elementNames.get(selection).equals("Details/Aktualisieren")) {
											Intent entryActivity = new Intent(CMDActivity.this,CMDEntryActivity.class);
											entryActivity.putExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE", "drw");
											entryActivity.putExtra("ch.quanorex.android.iof.CMDENTRYID", markerid);
											entryActivity.putExtra("ch.quanorex.android.iof.CMDCOORDS", "");
											startActivity(entryActivity);
										}
										if (elementNames.get(selection).equals("Koordinaten kopieren")) {
											String[] coords = entryArray.get(index).get("cmddrw_coords").split(",");
											double llaLatitude = Double.parseDouble(coords[0]);
											double llaLongitude = Double.parseDouble(coords[1]);
											NumberFormat formatter = new DecimalFormat("0.000");
											clipboard.setText(formatter.format(AppUtils.wgsToSwissEasting(llaLatitude, llaLongitude) / 1000) + " / " + formatter.format(AppUtils.wgsToSwissNorthing(llaLatitude, llaLongitude) / 1000));
										}
										if (elementNames.get(selection).equals("In Karten-App anzeigen")) {
											String[] coords = entryArray.get(index).get("cmddrw_coords").split(",");
											String uri = "geo:" + coords[0] + "," + coords[1] + "?q=" + coords[0] + "," + coords[1];
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
											startActivity(it);
										}
										if (elementNames.get(selection).equals("Route zu Adresse") && lastLocation != null) {

											double llaLatitude = lastLocation.getLatitude();
											double llaLongitude = lastLocation.getLongitude();
											String startCoords = String.valueOf(llaLatitude) + ";" + String.valueOf(llaLongitude) + ";";

											String[] coordsFrom = startCoords.split(";");
											String[] coordsTo = entryArray.get(index).get("cmddrw_coords").split(",");
											String uri = "http://maps.google.com/maps?saddr=" + coordsFrom[0] + "," + coordsFrom[1] + "&daddr=" + coordsTo[0] + "," + coordsTo[1];
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
											startActivity(it);
										}
									}
								});
								builder.setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
								builder.create().show();
							}
						}
					}

				}
			}

			// Same flow for reports, keyed by cmdmsg_id in a clone of AppSession.getReports.
			// "Details/Aktualisieren" opens the entry screen with type "rep".
			if (openMarkerDialog && showReports && marker.getTitle().length() >= 4) {
				if (marker.getTitle().substring(0, 4).equals("rep-")) {
					final String markerid = marker.getTitle().substring(4);
					SparseArray<Map<String, String>> entryArray = new SparseArray<>();
					entryArray = AppSession.getReports().clone();
					if (entryArray.size() > 0) {
						for (int i = 0; i < entryArray.size(); i++) {
							if (entryArray.get(i).get("cmdmsg_id").equals(markerid)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								if (!entryArray.get(i).get("cmdmsg_title").equals("")) {
									builder.setTitle(entryArray.get(i).get("cmdmsg_title"));
								} else {
									builder.setTitle(" ");
								}
								builder.setIcon(R.drawable.cmd_marker_report);

								final List<String> elementNames = new ArrayList<String>();
								elementNames.add("Details/Aktualisieren");
								if (!entryArray.get(i).get("cmdmsg_coords").equals("")) {
									elementNames.add("Koordinaten kopieren");
									elementNames.add("In Karten-App anzeigen");
									elementNames.add("Route zu Adresse");
								}

								final int index = i;
								builder.setItems(elementNames.toArray(new CharSequence[elementNames.size()]), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int selection) {

										SparseArray<Map<String, String>> entryArray = new SparseArray<>();
										entryArray = AppSession.getReports().clone();
										if (elementNames.get(selection).equals("Details/Aktualisieren")) {
											Intent entryActivity = new Intent(CMDActivity.this,CMDEntryActivity.class);
											entryActivity.putExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE", "rep");
											entryActivity.putExtra("ch.quanorex.android.iof.CMDENTRYID", markerid);
											entryActivity.putExtra("ch.quanorex.android.iof.CMDCOORDS", "");
											startActivity(entryActivity);
										}
										if (elementNames.get(selection).equals("Koordinaten kopieren")) {
											String[] coords = entryArray.get(index).get("cmdmsg_coords").split(",");
											double llaLatitude = Double.parseDouble(coords[0]);
											double llaLongitude = Double.parseDouble(coords[1]);
											NumberFormat formatter = new DecimalFormat("0.000");
											clipboard.setText(formatter.format(AppUtils.wgsToSwissEasting(llaLatitude, llaLongitude) / 1000) + " / " + formatter.format(AppUtils.wgsToSwissNorthing(llaLatitude, llaLongitude) / 1000));
										}
										if (elementNames.get(selection).equals("In Karten-App anzeigen")) {
											String[] coords = entryArray.get(index).get("cmdmsg_coords").split(",");
											String uri = "geo:" + coords[0] + "," + coords[1] + "?q=" + coords[0] + "," + coords[1];
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
											startActivity(it);
										}
										if (elementNames.get(selection).equals("Route zu Adresse") && lastLocation != null) {
											double llaLatitude = lastLocation.getLatitude();
											double llaLongitude = lastLocation.getLongitude();
											String startCoords = String.valueOf(llaLatitude) + ";" + String.valueOf(llaLongitude) + ";";

											String[] coordsFrom = startCoords.split(";");
											String[] coordsTo = entryArray.get(index).get("cmdmsg_coords").split(",");
											String uri = "http://maps.google.com/maps?saddr=" + coordsFrom[0] + "," + coordsFrom[1] + "&daddr=" + coordsTo[0] + "," + coordsTo[1];
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
											startActivity(it);
										}
									}
								});
								builder.setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
								builder.create().show();
							}
						}
					}

				}
			}

			// Tracks have no details item. When date or coordinates are empty the item list is
			// empty and the dialog shows only its title and OK button.
			if (openMarkerDialog && showTracks && marker.getTitle().length() >= 4) {
				if (marker.getTitle().substring(0, 4).equals("trk-")) {
					final String markerid = marker.getTitle().substring(4);
					SparseArray<Map<String, String>> entryArray = new SparseArray<>();
					entryArray = AppSession.getTrackers().clone();
					if (entryArray.size() > 0) {
						for (int i = 0; i < entryArray.size(); i++) {
							if (entryArray.get(i).get("cmdtrk_id").equals(markerid)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(entryArray.get(i).get("cmdtrk_title"));
								builder.setIcon(R.drawable.cmd_marker_user);

								final List<String> elementNames = new ArrayList<String>();
								if (!entryArray.get(i).get("cmdmsg_date").equals("") && !entryArray.get(i).get("cmdmsg_coords").equals("")) {
									elementNames.add("Koordinaten kopieren");
									elementNames.add("In Karten-App anzeigen");
									elementNames.add("Route zu Adresse");
								}

								final int index = i;
								builder.setItems(elementNames.toArray(new CharSequence[elementNames.size()]), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int selection) {

										SparseArray<Map<String, String>> entryArray = new SparseArray<>();
										entryArray = AppSession.getTrackers().clone();
										if (elementNames.get(selection).equals("Koordinaten kopieren")) {
											String[] coords = entryArray.get(index).get("cmdmsg_coords").split(",");
											double llaLatitude = Double.parseDouble(coords[0]);
											double llaLongitude = Double.parseDouble(coords[1]);
											NumberFormat formatter = new DecimalFormat("0.000");
											clipboard.setText(formatter.format(AppUtils.wgsToSwissEasting(llaLatitude, llaLongitude) / 1000) + " / " + formatter.format(AppUtils.wgsToSwissNorthing(llaLatitude, llaLongitude) / 1000));
										}
										if (elementNames.get(selection).equals("In Karten-App anzeigen")) {
											String[] coords = entryArray.get(index).get("cmdmsg_coords").split(",");
											String uri = "geo:" + coords[0] + "," + coords[1] + "?q=" + coords[0] + "," + coords[1];
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
											startActivity(it);
										}
										if (elementNames.get(selection).equals("Route zu Adresse") && lastLocation != null) {
											double llaLatitude = lastLocation.getLatitude();
											double llaLongitude = lastLocation.getLongitude();
											String startCoords = String.valueOf(llaLatitude) + ";" + String.valueOf(llaLongitude) + ";";

											String[] coordsFrom = startCoords.split(";");
											String[] coordsTo = entryArray.get(index).get("cmdmsg_coords").split(",");
											String uri = "http://maps.google.com/maps?saddr=" + coordsFrom[0] + "," + coordsFrom[1] + "&daddr=" + coordsTo[0] + "," + coordsTo[1];
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
											startActivity(it);
										}
									}
								});
								builder.setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
								builder.create().show();
							}
						}
					}

				}
			}
		}

		return true;
	}

	// Approximate conversion of Swiss grid coordinates (LV03) to WGS84 latitude
	public double swissToLatitude (double x, double y) {
		x = (x - 600000) / 1000000;
		y = (y - 200000) / 1000000;
		double latitude = 16.9023892
			+ (3.238272 * y)
			+ (-0.270978 * Math.pow(x,2))
			+ (-0.002528 * Math.pow(y,2))
			+ (-0.0447 * Math.pow(x,2) * y)
			+ (-0.0140 * Math.pow(y,3));

		latitude = latitude * 100 / 36;
		return latitude;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {

		NumberFormat formatter;

		if(googleMap.getMapType() == GoogleMap.MAP_TYPE_NONE) {
			if(cameraPosition.zoom > maxZoom) {
				googleMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
			}
		}
		LatLng pos = cameraPosition.target;
		double latitude = pos.latitude;
		double longitude = pos.longitude;

		if(coordSystem.equals("chlv03") || coordSystem.equals("chlv95")) {
			if(swissEasting(latitude,longitude) >= 465000 && swissEasting(latitude,longitude) <= 850000 && swissNorthing(latitude,longitude) >= 55000 && swissNorthing(latitude,longitude) <= 315000) {
				if(coordSystem.equals("chlv03")) {
					formatter = new DecimalFormat("0.000");
					coordinatesView.setText(formatter.format(swissEasting(latitude,longitude) / 1000) + " / " + formatter.format(swissNorthing(latitude,longitude) / 1000));
				} else {
					// LV95 adds 2000000 to the easting and 1000000 to the northing with digit
					// grouping, so an easting of 600000 shows as 2,600,000. The grouping character
					// comes from the default locale.
					formatter =new DecimalFormat("0,000,000");
					coordinatesView.setText(formatter.format(swissEasting(latitude,longitude) + 2E6) + " / " + formatter.format(swissNorthing(latitude,longitude) + 1E6));
				}

			} else {
				formatter = new DecimalFormat("0.00000");
				coordinatesView.setText(formatter.format(latitude) + "° N " + formatter.format(longitude) + "° E");
			}
		} else if(coordSystem.equals("wgs84")) {
			formatter = new DecimalFormat("0.00000");
			coordinatesView.setText(formatter.format(latitude) + "° N " + formatter.format(longitude) + "° E");
		} else if(coordSystem.equals("utm")) {
			coordinatesView.setText(AppUtils.formatUtm(latitude,longitude));
		} else {
			coordinatesView.setText("n/a");
		}
	}

	// Approximate conversion of Swiss grid coordinates (LV03) to WGS84 longitude
	public double swissToLongitude (double x, double y) {
		x = (x - 600000) / 1000000;
		y = (y - 200000) / 1000000;
		double longitude = 2.6779094
			+ (4.728982 * x)
			+ (0.791484 * x * y)
			+ (0.1306 * x * Math.pow(y,2))
			+ (-0.0436 * Math.pow(x,3));

		longitude = longitude * 100 / 36;
		return longitude;
	}

	public double toSexagesimal(double value) {
		int v1 = (int) value;
		double v2 = value-v1;
		int v3 = (int) v2 * 60;
		double v4 = v2 * 60 - v3;
		double v5 = v3 / 100 + v4 * 60 / 10000;
		return v1 + v5;
	}

	/**
	 * Passes the device position as "lat;lng;" when one is known. Otherwise the list screen starts
	 * without it.
	 */
	public void listAction(View view) {
		Intent messageIntent = new Intent(this,CMDListActivity.class);
		if(lastLocation != null) {
			double llaLatitude = lastLocation.getLatitude();
			double llaLongitude = lastLocation.getLongitude();
			messageIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", String.valueOf(llaLatitude) + ";" + String.valueOf(llaLongitude) + ";");
		}
		startActivity(messageIntent);
	}

	public double toSeconds(double value) {
		int v1 = (int) value;
		double v2 = value-v1;
		int v3 = (int) v2;
		double v4 = v2 * 100 - v3 * 100;
		double v5 = v1 * 3600 + 100 * v3 * 60 + v4 * 100;
		return v5;
	}

	public void mailsAction(View view) {
		Intent messageIntent = new Intent(this,CMDMailsActivity.class);
		startActivity(messageIntent);
	}

	/**
	 * All changes apply only on Save. Groups, reports and drawings rows are hidden, and their
	 * flags set to false, when "addservices" lacks the matching code, and that reset stays even if
	 * the dialog is cancelled. Saving copies the switches into the flags, redraws from the data
	 * already held, then requests the lists again with the new type filter.
	 */
	public void markerAction(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Marker");

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.cmd_marker,null);

		final LinearLayout userLayout = dialogView.findViewById(R.id.markerusersrow);
		final Switch userSwitch = dialogView.findViewById(R.id.markerusersswitch);
		userSwitch.setChecked(showUsers);

		final LinearLayout groupLayout = dialogView.findViewById(R.id.markergroupsrow);
		final Switch groupSwitch = dialogView.findViewById(R.id.markergroupsswitch);
		String serviceList = AppSession.getConfigValue("addservices");
		if(serviceList.contains("grp")) {
			groupLayout.setVisibility(View.VISIBLE);
		} else {
			groupLayout.setVisibility(View.GONE);
			showGroups = false;
		}
		groupSwitch.setChecked(showGroups);

		final LinearLayout beaconLayout = dialogView.findViewById(R.id.markerbeaconsrow);
		final Switch beaconSwitch = dialogView.findViewById(R.id.markerbeaconswitch);
		beaconSwitch.setChecked(showBeacons);

		final LinearLayout trackLayout = dialogView.findViewById(R.id.markertracksrow);
		final Switch trackSwitch = dialogView.findViewById(R.id.markertracksswitch);
		trackSwitch.setChecked(showTracks);

		final LinearLayout reportLayout = dialogView.findViewById(R.id.markerreportsrow);
		final Switch reportSwitch = dialogView.findViewById(R.id.markerreportsswitch);
		if(serviceList.contains("rep")) {
			reportLayout.setVisibility(View.VISIBLE);
		} else {
			reportLayout.setVisibility(View.GONE);
			showReports = false;
		}
		reportSwitch.setChecked(showReports);

		final LinearLayout drawingLayout = dialogView.findViewById(R.id.markerdrawingsrow);
		final Switch drawingSwitch = dialogView.findViewById(R.id.markerdrawingsswitch);
		if(serviceList.contains("drw")) {
			drawingLayout.setVisibility(View.VISIBLE);
		} else {
			drawingLayout.setVisibility(View.GONE);
			showDrawings = false;
		}
		drawingSwitch.setChecked(showDrawings);

		final LinearLayout gridLayout = dialogView.findViewById(R.id.markergridsrow);
		final Switch gridSwitch = dialogView.findViewById(R.id.markergridsswitch);
		gridSwitch.setChecked(showGrids);

		final RadioGroup historyGroup = dialogView.findViewById(R.id.markerhistory);
		// A historyMinutes value outside "0", "15", "30" and "60" leaves no history option
		// checked. The same holds for marker sizes outside "s", "m" and "l".
		if(historyMinutes.equals("0")) { historyGroup.check(R.id.markerhistory0); }
		if(historyMinutes.equals("15")) { historyGroup.check(R.id.markerhistory1); }
		if(historyMinutes.equals("30")) { historyGroup.check(R.id.markerhistory2); }
		if(historyMinutes.equals("60")) { historyGroup.check(R.id.markerhistory3); }

		final RadioGroup iconGroup = dialogView.findViewById(R.id.markersize);
		if(markerSize.equals("s")) { iconGroup.check(R.id.markersizes); }
		if(markerSize.equals("m")) { iconGroup.check(R.id.markersizem); }
		if(markerSize.equals("l")) { iconGroup.check(R.id.markersizel); }

		TextView markerUpdateText = dialogView.findViewById(R.id.markerupdate);
		// AppSession.getLastMarkerUpdate is 0 or less before any marker update, which shows "n/a".
		if(AppSession.getLastMarkerUpdate() > 0) {
			markerUpdateText.setText("Letztes Update: " + AppUtils.formatDate(AppUtils.toDate(AppSession.getLastMarkerUpdate()),"dmyhms"));
		} else {
			markerUpdateText.setText("Letztes Update: n/a");
		}

		final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		FrameLayout container = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);

		params.rightMargin = params.leftMargin = (int) (24 * scale);
		params.topMargin = (int) (10 * scale);
		dialogView.setLayoutParams(params);

		container.addView(dialogView);

		builder.setView(container);

		builder.setPositiveButton(getString(R.string.save_button), new DialogInterface.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int whichButton) {
				if(userSwitch.isChecked()) { showUsers = true; } else { showUsers = false; }
				if(groupSwitch.isChecked()) { showGroups = true; } else { showGroups = false; }
				if(beaconSwitch.isChecked()) { showBeacons = true; } else { showBeacons = false; }
				if(trackSwitch.isChecked()) { showTracks = true; } else { showTracks = false; }
				if(reportSwitch.isChecked()) { showReports = true; } else { showReports = false; }
				if(drawingSwitch.isChecked()) { showDrawings = true; } else { showDrawings = false; }
				if(gridSwitch.isChecked()) { showGrids = true; } else { showGrids = false; }

				ImageButton optionsButton = findViewById(R.id.optionsButton);

				// The crossed-out eye icon shows only when all seven kinds are hidden, grids
				// included.
				if(!showUsers && !showGroups && !showBeacons && !showTracks && !showReports && !showDrawings && !showGrids) {
					optionsButton.setImageResource(R.drawable.cmd_btn_visibility_off);
				} else {
					optionsButton.setImageResource(R.drawable.cmd_btn_visibility);
				}

				if(historyGroup.getCheckedRadioButtonId() == R.id.markerhistory0) { historyMinutes = "0"; }
				if(historyGroup.getCheckedRadioButtonId() == R.id.markerhistory1) { historyMinutes = "15"; }
				if(historyGroup.getCheckedRadioButtonId() == R.id.markerhistory2) { historyMinutes = "30"; }
				if(historyGroup.getCheckedRadioButtonId() == R.id.markerhistory3) { historyMinutes = "60"; }

				if(iconGroup.getCheckedRadioButtonId() == R.id.markersizes) { markerSize = "s"; }
				if(iconGroup.getCheckedRadioButtonId() == R.id.markersizem) { markerSize = "m"; }
				if(iconGroup.getCheckedRadioButtonId() == R.id.markersizel) { markerSize = "l"; }

				// Redraws before the request goes out, so the new filters take effect at once on
				// the data AppSession already holds.
				refreshMap();

				// Builds a type list with a trailing comma. For example, users and reports alone
				// give "usr,rep,". Grids are never requested by type.
				String types = "";
				if(showUsers) { types += "usr,"; }
				if(showGroups) { types += "grp,"; }
				if(showBeacons) { types += "bcn,"; }
				if(showTracks) { types += "trk,"; }
				if(showReports) { types += "rep,"; }
				if(showDrawings) { types += "drw,"; }

				String parameters = "";
				if(!historyMinutes.equals("0")) {
					// With history on, the time argument is minutes times -60. For example, 15
					// minutes passes -900 to AppUtils.getTimestamp.
					parameters = "?cmdact=cfglst,usrlst,grplst,msgpos,drwlst,msghis&msgpos_type=" + types + "&msghis_type=" + types + "&msghis_date=" + AppUtils.getTimestamp("",Long.parseLong(historyMinutes) * -60) + "&cmdusr_token=" + AppSession.getUserToken();
				} else {
					parameters = "?cmdact=cfglst,usrlst,grplst,msgpos,drwlst&msgpos_type=" + types + "&cmdusr_token=" + AppSession.getUserToken();
				}

				AppSession.addRequest(parameters);
				AppSession.sendRequests(false);
			}
		});
		builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	// WGS84 to Swiss grid (LV03) northing
	public double swissNorthing (double latitude_, double longitude_) {
		double latitude= toSexagesimal(latitude_);
		double longitude= toSexagesimal(longitude_);
		latitude= toSeconds(latitude);
		longitude= toSeconds(longitude);
		latitude = (latitude - 169028.66) / 10000;
		longitude = (longitude - 26782.5) / 10000;
		double yO = 200147.07
			+ (308807.95 * latitude)
			+ (3745.25 * longitude * longitude)
			+ (76.63 * latitude * latitude)
			+ (-194.56 * longitude * longitude * latitude)
			+ (119.79 * latitude * latitude * latitude);

		return yO;
	}

	@Override
	public void onConnected(Bundle bundle) {
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;
			locationApi.requestLocationUpdates(apiClient, REQUEST, this);
			lastLocation = locationApi.getLastLocation(apiClient);
			onLocationChanged(lastLocation);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;

		NumberFormat formatter;

		String permission = android.Manifest.permission.ACCESS_COARSE_LOCATION;
		int res = ContextCompat.checkSelfPermission(this, permission);
		if(res == PackageManager.PERMISSION_GRANTED) {
			googleMap.setMyLocationEnabled(true);
		} else {
			googleMap.setMyLocationEnabled(false);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage("Für Command werden die Ortungsdienste benötigt. Aktivieren Sie diese in den Einstellungen und Starten sie Command komplett neu.");
			builder.setPositiveButton("Ändern", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);

				}
			});
			builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.create();
			builder.show();
		}

		googleMap.setOnCameraChangeListener(this);
		googleMap.setOnMarkerClickListener(this);

		googleMap.getUiSettings().setZoomControlsEnabled(true);

		// Requests 256 px tiles with the zoom, x and y filled in. For zoom levels below 0 or above
		// maxZoom, getTileUrl returns null, which the map treats as no tile.
		osmOverlayProvider = new UrlTileProvider(256, 256) {
			private boolean isZoomInRange(int x, int y, int zoom) {
				if(zoom < 0 || zoom > maxZoom)
				{
					return false;
				}
				return true;
			}

			@Override
			public URL getTileUrl(int x, int y, int zoom) {
				String urlString;
				// Only the package named here loads tiles from the app server's tile path. Every
				// other package uses the fixed tile host.
				if(getApplicationInfo().packageName.equals("ch.quanorex.android.giscmd")) {
					urlString = String.format(AppUtils.getAppServer("") + "maps/osm001/%d/%d/%d.png", zoom, x, y);
				} else {
					urlString = String.format("https://osm.example/xml_osm.php?z=%d&x=%d&y=%d", zoom, x, y);
				}

				if (!isZoomInRange(x, y, zoom)) {
					return null;
				}

				try {
					return new URL(urlString);
				} catch (MalformedURLException e) {
					// A malformed tile URL stops the app with an AssertionError instead of quietly
					// showing no tile.
					throw new AssertionError(e);
				}
			}
		};

		// Same range rule as the first provider, with a fixed host and the "chco" tile set, chosen
		// in the map dialog as the colour Swiss tiles.
		chcoOverlayProvider = new UrlTileProvider(256, 256) {
			private boolean isZoomInRange(int x, int y, int zoom) {
				if(zoom < 0 || zoom > maxZoom)
				{
					return false;
				}
				return true;
			}

			@Override
			public URL getTileUrl(int x, int y, int zoom) {
				String urlString = String.format("https://tiles.example/maps_chpx2.php?z=%d&x=%d&y=%d", zoom, x, y);

				if (!isZoomInRange(x, y, zoom)) {
					return null;
				}

				try {
					return new URL(urlString);
				} catch (MalformedURLException e) {
					throw new AssertionError(e);
				}
			}
		};

		// Same range rule again for the "chbw" tile set, chosen in the map dialog as the third
		// tile option.
		chbwOverlayProvider = new UrlTileProvider(256, 256) {
			private boolean isZoomInRange(int x, int y, int zoom) {
				if(zoom < 0 || zoom > maxZoom)
				{
					return false;
				}
				return true;
			}

			@Override
			public URL getTileUrl(int x, int y, int zoom) {
				String urlString = String.format("https://tiles.example/maps_chpxg2.php?z=%d&x=%d&y=%d", zoom, x, y);

				if (!isZoomInRange(x, y, zoom)) {
					return null;
				}

				try {
					return new URL(urlString);
				} catch (MalformedURLException e) {
					throw new AssertionError(e);
				}
			}
		};

		double latitude = googleMap.getCameraPosition().target.latitude;
		double longitude = googleMap.getCameraPosition().target.longitude;


		// Writes the first centre readout with the same rules as onCameraChange, before any camera
		// change has fired.
		if(coordSystem.equals("chlv03") || coordSystem.equals("chlv95")) {
			if(swissEasting(latitude,longitude) >= 465000 && swissEasting(latitude,longitude) <= 850000 && swissNorthing(latitude,longitude) >= 55000 && swissNorthing(latitude,longitude) <= 315000) {
				if(coordSystem.equals("chlv03")) {
					formatter = new DecimalFormat("0.000");
					coordinatesView.setText(formatter.format(swissEasting(latitude,longitude) / 1000) + " / " + formatter.format(swissNorthing(latitude,longitude) / 1000));
				} else {
					formatter =new DecimalFormat("0,000,000");
					coordinatesView.setText(formatter.format(swissEasting(latitude,longitude) + 2E6) + " / " + formatter.format(swissNorthing(latitude,longitude) + 1E6));
				}

			} else {
				formatter = new DecimalFormat("0.00000");
				coordinatesView.setText(formatter.format(latitude) + "° N " + formatter.format(longitude) + "° E");
			}
		} else if(coordSystem.equals("wgs84")) {
			formatter = new DecimalFormat("0.00000");
			coordinatesView.setText(formatter.format(latitude) + "° N " + formatter.format(longitude) + "° E");
		} else if(coordSystem.equals("utm")) {
			coordinatesView.setText(AppUtils.formatUtm(latitude,longitude));
		} else {
			coordinatesView.setText("n/a");
		}

		// For this package the map starts with no base layer and the first tile overlay at zIndex
		// 0, below polylines at zIndex 1.
		if(getApplicationInfo().packageName.equals("ch.quanorex.android.giscmd")) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
			if(tileOverlay != null){
				tileOverlay.remove();
				tileOverlay = null;
			}
			tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(osmOverlayProvider).zIndex(0));
		}

		// Draws whatever AppSession already holds, because refreshMap did nothing while googleMap
		// was still null.
		refreshMap();
	}

	// WGS84 to Swiss grid (LV03) easting
	public double swissEasting (double latitude_, double longitude_) {
		double latitude = toSexagesimal(latitude_);
		double longitude = toSexagesimal(longitude_);
		latitude = toSeconds(latitude);
		longitude = toSeconds(longitude);
		latitude = (latitude - 169028.66) / 10000;
		longitude = (longitude - 26782.5) / 10000;
		double xO = 600072.37
			+ (211455.93 * longitude)
			+ (-10938.51 * longitude * latitude)
			+ (-0.36 * longitude * Math.pow(latitude, 2))
			+ (-44.54 * Math.pow(longitude, 3));
		return xO;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		Intent intent = getIntent();

		instance = this;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// finish only schedules the close, so the rest of onCreate still runs when there is no
		// token.
		if(AppSession.getUserToken().equals("")) {
			finish();
		}

		if(prefs.contains("cmd_usrdat") && !prefs.getString("cmd_usrdat","").equals("")) {
			userData = prefs.getString("cmd_usrdat","");
			if(!AppUtils.getTagValue(userData,"cmdusr_id").equals("")) {
				AppSession.setUserId(AppUtils.getTagValue(userData, "cmdusr_id"));
			}
		}

		if(prefs.contains("cmd_cfglst") && !prefs.getString("cmd_cfglst","").equals("")) {
			config = prefs.getString("cmd_cfglst","");
		}

		positionView = findViewById(R.id.positionView);

		// A stored idle mode keeps the screen on through positionView. Without the preference the
		// screen may turn off.
		if(prefs.contains("cmd_idlemode")) {
			positionView.setKeepScreenOn(prefs.getBoolean("cmd_idlemode", false));
		} else {
			positionView.setKeepScreenOn(false);
		}

		coordinatesView = findViewById(R.id.coordinatesView);

		LinearLayout addLayout = findViewById(R.id.add_wrapper);
		addLayout.setVisibility(View.GONE);

		ImageButton adhocButton = findViewById(R.id.adhocButton);
		// The ad-hoc button shows only when the config tag "adhocenabled" is exactly "1". The same
		// result is kept in adhocEnabled for adhocAction.
		if(AppUtils.getTagValue(config,"adhocenabled").equals("1")) {
			adhocEnabled = "1";
			adhocButton.setEnabled(true);
			adhocButton.setVisibility(View.VISIBLE);
		} else {
			adhocEnabled = "0";
			adhocButton.setEnabled(false);
			adhocButton.setVisibility(View.GONE);
		}

		ImageButton addAdhocButton = findViewById(R.id.addAdhocButton);
		// The second ad-hoc button also needs reports or drawings among the add services.
		if(AppUtils.getTagValue(config,"adhocenabled").equals("1") && (AppUtils.getTagValue(config,"addservices").contains("rep") || AppUtils.getTagValue(config,"addservices").contains("drw"))) {
			addAdhocButton.setVisibility(View.VISIBLE);
		} else {
			addAdhocButton.setVisibility(View.GONE);
		}

		ImageButton reportButton = findViewById(R.id.reportButton);
		// Service codes are found by substring search on the whole "addservices" value, so
		// "rep,drw" enables both the report and drawing buttons. Disabled buttons keep their
		// layout visibility and are dimmed to half alpha.
		if(AppUtils.getTagValue(config,"addservices").contains("rep")) {
			reportButton.setEnabled(true);
			reportButton.setAlpha(1.0f);
			reportButton.setVisibility(View.VISIBLE);
		} else {
			reportButton.setEnabled(false);
			reportButton.setAlpha(0.5f);
		}

		ImageButton drawButton = findViewById(R.id.drawButton);
		if(AppUtils.getTagValue(config,"addservices").contains("drw")) {
			drawButton.setEnabled(true);
			drawButton.setAlpha(1.0f);
			drawButton.setVisibility(View.VISIBLE);
		} else {
			drawButton.setEnabled(false);
			drawButton.setAlpha(0.5f);
		}

		ImageButton optionsButton = findViewById(R.id.optionsButton);
		optionsButton.setEnabled(true);
		optionsButton.setAlpha(1.0f);
		optionsButton.setVisibility(View.VISIBLE);

		ImageButton profileButton = findViewById(R.id.profileButton);
		// The profile button needs "usr", "grp" or "tsk" among the add services.
		if(AppUtils.getTagValue(config,"addservices").contains("usr") || AppUtils.getTagValue(config,"addservices").contains("grp") || AppUtils.getTagValue(config,"addservices").contains("tsk")) {
			profileButton.setEnabled(true);
			profileButton.setAlpha(1.0f);
			profileButton.setVisibility(View.VISIBLE);
		} else {
			profileButton.setEnabled(false);
			profileButton.setAlpha(0.5f);
		}

		ImageButton reportsButton = findViewById(R.id.reportsButton);
		// The reports button needs "rep", "drw" or "jrn".
		if(AppUtils.getTagValue(config,"addservices").contains("rep") || AppUtils.getTagValue(config,"addservices").contains("drw") || AppUtils.getTagValue(config,"addservices").contains("jrn")) {
			reportsButton.setEnabled(true);
			reportsButton.setAlpha(1.0f);
			reportsButton.setVisibility(View.VISIBLE);
		} else {
			reportsButton.setEnabled(false);
			reportsButton.setAlpha(0.5f);
		}

		ImageButton mailsButton = findViewById(R.id.mailsButton);
		// The mails button needs "mls" or "cht". The badge starts hidden until a count arrives.
		if(AppUtils.getTagValue(config,"addservices").contains("mls") || AppUtils.getTagValue(config,"addservices").contains("cht")) {
			mailsButton.setEnabled(true);
			mailsButton.setAlpha(1.0f);
			mailsButton.setVisibility(View.VISIBLE);
		} else {
			mailsButton.setEnabled(false);
			mailsButton.setAlpha(0.5f);
		}

		mailBadge = findViewById(R.id.cmdBadge);
		mailBadge.setText("");
		mailBadge.setVisibility(View.GONE);

		ImageButton filesButton = findViewById(R.id.filesButton);
		if(AppUtils.getTagValue(config,"addservices").contains("fil")) {
			filesButton.setEnabled(true);
			filesButton.setAlpha(1.0f);
			filesButton.setVisibility(View.VISIBLE);
		} else {
			filesButton.setEnabled(false);
			filesButton.setAlpha(0.5f);
		}

		ImageButton mapButton = findViewById(R.id.mapButton);
		mapButton.setEnabled(true);
		mapButton.setVisibility(View.VISIBLE);

		ImageButton listButton = findViewById(R.id.listButton);
		// The list button needs ad-hoc mode, reports or drawings.
		if(AppUtils.getTagValue(config,"adhocenabled").equals("1") || AppUtils.getTagValue(config,"addservices").contains("rep") || AppUtils.getTagValue(config,"addservices").contains("drw")) {
			listButton.setEnabled(true);
			listButton.setAlpha(1.0f);
			listButton.setVisibility(View.VISIBLE);
		} else {
			listButton.setEnabled(false);
			listButton.setAlpha(0.5f);
		}

		listView = findViewById(R.id.lv);

		listAdapter = new EntryListAdapter();
		listView.setAdapter(listAdapter);

		// Only "gisenabled" equal to "0" shows the shortcut list. Any other value, including an
		// absent tag, keeps the map in front.
		if(AppUtils.getTagValue(config,"gisenabled").equals("0")) {
			gisEnabled = "0";
			listView.setEnabled(true);
			listView.setVisibility(View.VISIBLE);
		} else {
			gisEnabled = "1";
			listView.setEnabled(false);
			listView.setVisibility(View.GONE);
		}

		listView.setBackgroundColor(Color.WHITE);
		// A row's tag holds its index into AppSession.shortcuts as text, set in
		// EntryListAdapter.getView. Section headers carry no tag and are ignored. Actions "web"
		// and "reader" open the built-in web screen, "link" opens a browser, and an empty URL does
		// nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if (itemView.getTag() != null) {
					String entryTitle = AppSession.shortcuts.get( Integer.parseInt( String.valueOf( itemView.getTag() ) ) ).get("cmdsht_title");
					String entryAction = AppSession.shortcuts.get( Integer.parseInt( String.valueOf( itemView.getTag() ) ) ).get("cmdsht_action");
					String entryUrl = AppSession.shortcuts.get( Integer.parseInt( String.valueOf( itemView.getTag() ) ) ).get("cmdsht_url");

					if(!entryUrl.equals("")) {
						if (entryAction.equals("web") || entryAction.equals("reader")) {
							Intent webIntent = new Intent(CMDActivity.this, WebActivity.class);
							webIntent.putExtra("ch.quanorex.android.iof.WEBURL", entryUrl);
							webIntent.putExtra("ch.quanorex.android.iof.WEBOPTIONS", "buttons");
							webIntent.putExtra("ch.quanorex.android.iof.WEBTITLE", entryTitle);
							startActivity(webIntent);
						}
						if (entryAction.equals("link")) {
							Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(entryUrl));
							linkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							startActivity(linkIntent);
						}
					}
				}
			}
		});



		// Gets the map through the platform FragmentManager. getMapAsync later calls onMapReady on
		// this activity.
		FragmentManager fmanager = getFragmentManager();
		Fragment fragment= fmanager.findFragmentById(R.id.map);
		MapFragment mapFragment = (MapFragment) fragment;
		mapFragment.getMapAsync(this);

		// The client is only built here. Connecting waits for onResume, and the location request
		// waits for onConnected.
		apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		// Restarts the background service with the server, token and accuracy. On API 26 and later
		// it starts as a foreground service.
		if(AppSession.isAutoUpdate()) {
			Intent locationupdateintent = new Intent(this,CMDService.class);
			locationupdateintent.putExtra("ch.quanorex.android.iof.APPAPPSRV", AppUtils.getAppServer(""));
			locationupdateintent.putExtra("ch.quanorex.android.iof.CMDTOKEN", AppSession.getUserToken());
			locationupdateintent.putExtra("ch.quanorex.android.iof.CMDACCURACY", AppSession.getAccuracy());

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				startForegroundService(locationupdateintent);
			}else{
				startService(locationupdateintent);
			}
		}

		// Local broadcasts reach cmdReceiver. serviceReceiver is registered with the context as
		// not exported, and onDestroy unregisters each one through the same channel.
		LocalBroadcastManager.getInstance(this).registerReceiver(cmdReceiver, new IntentFilter("CMDActivityReceiver"));
		ContextCompat.registerReceiver(this, serviceReceiver, new IntentFilter("CMDServiceReceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);

		// For one device maker, shows a notice until "cmd_deviceinfo" is stored. Only the positive
		// button stores it, so Cancel brings the notice back on the next start.
		if(Build.MANUFACTURER.toLowerCase().equals("huawei")) {
			if (!prefs.contains("cmd_deviceinfo")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Hinweis");
				builder.setMessage("Damit Command im Hintergrund laufen kann, muss auf Huawei Smartphones diese App als geschützt aktiviert werden.\n\nRufen Sie dazu Einstellungen > Datenschutz & Sicherheit > Geschützte Apps auf und aktivieren Sie „Geschützt“ für " + getString(R.string.cmd_name) + ".");
				builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { /* ignore */ }
				});
				builder.setPositiveButton(getString(R.string.next_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CMDActivity.this);
						SharedPreferences.Editor preferencesEditor = settings.edit();
						preferencesEditor.putString("cmd_deviceinfo", AppUtils.getDeviceInfo(""));
						preferencesEditor.commit();

						Intent myIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
						startActivityForResult(myIntent, 0);
					}
				});
				builder.create();
				builder.show();
			}
		}

		// Handles only alerts of type "namechange", given as tagged text in the CMDALERT extra.
		// Saving needs a non-blank last name. Both names are trimmed and encoded with ByteEncoder,
		// then sent with "usrchg" and the user, group, position and drawing lists.
		if(intent.hasExtra("ch.quanorex.android.iof.CMDALERT") && !intent.getStringExtra("ch.quanorex.android.iof.CMDALERT").equals("")) {
			String cmdAlert = intent.getStringExtra("ch.quanorex.android.iof.CMDALERT");

			if(AppUtils.getTagValue(cmdAlert,"type").equals("namechange")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(AppUtils.getTagValue(cmdAlert,"title"));
				builder.setMessage(AppUtils.getTagValue(cmdAlert,"message"));

				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				final EditText lastNameEdit = new EditText(this);
				lastNameEdit.setHint("Nachname");
				layout.addView(lastNameEdit);
				final EditText firstNameEdit = new EditText(this);
				firstNameEdit.setHint("Vorname");
				layout.addView(firstNameEdit);

				final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
				FrameLayout container = new FrameLayout(this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				);

				params.rightMargin = params.leftMargin = (int) (24 * scale);
				params.topMargin = (int) (10 * scale);
				layout.setLayoutParams(params);

				container.addView(layout);

				builder.setView(container);

				builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.setPositiveButton(getString(R.string.save_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String parameters = "";
						if(!lastNameEdit.getText().toString().trim().equals("")) {
							String lastName = ByteEncoder.encode(lastNameEdit.getText().toString().trim().getBytes());
							String firstName = ByteEncoder.encode(firstNameEdit.getText().toString().trim().getBytes());

							String types = "";
							if(showUsers) { types += "usr,"; }
							if(showGroups) { types += "grp,"; }
							if(showBeacons) { types += "bcn,"; }
							if(showTracks) { types += "trk,"; }
							if(showDrawings) { types += "drw,"; }
							if(showReports) { types += "rep,"; }

							parameters = "?cmdact=usrchg,usrlst,grplst,msgpos,drwlst&msgpos_type=" + types + "&cmdusr_lastname=" + lastName + "&cmdusr_firstname=" + firstName + "&cmdusr_token=" + AppSession.getUserToken();
							AppSession.addRequest(parameters);
							AppSession.sendRequests(true);
						}

					}
				});
				builder.create();
				builder.show();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.cmd_miscellaneous, paramMenu);

		final MenuItem searchItem = paramMenu.findItem(R.id.ABS_search);
		searchView = (SearchView) searchItem.getActionView();
		setupSearchView();

		serviceMenuItem = paramMenu.findItem(R.id.ABS_auto);
		if(AppSession.isAutoUpdate()) {
			serviceMenuItem.setIcon(R.drawable.cmd_auto_on);
		} else {
			serviceMenuItem.setIcon(R.drawable.cmd_auto_off);
		}

		asapMenuItem = paramMenu.findItem(R.id.ABS_asap);
		if(AppSession.isAutoUpdate() && AppSession.getAccuracy().equals("asap")) {
			asapMenuItem.setVisible(true);
		} else {
			asapMenuItem.setVisible(false);
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(cmdReceiver);
		unregisterReceiver(serviceReceiver);
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location != null) {
			NumberFormat formatter;
			lastLocation = location;
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			if(coordSystem.equals("chlv03") || coordSystem.equals("chlv95")) {
				if(swissEasting(latitude,longitude) >= 465000 && swissEasting(latitude,longitude) <= 850000 && swissNorthing(latitude,longitude) >= 55000 && swissNorthing(latitude,longitude) <= 315000) {
					if(coordSystem.equals("chlv03")) {
						formatter = new DecimalFormat("0.000");
						positionView.setText(formatter.format(swissEasting(latitude,longitude) / 1000) + " / " + formatter.format(swissNorthing(latitude,longitude) / 1000));
					} else {
						formatter =new DecimalFormat("0,000,000");
						positionView.setText(formatter.format(swissEasting(latitude,longitude) + 2E6) + " / " + formatter.format(swissNorthing(latitude,longitude) + 1E6));
					}

				} else {
					formatter = new DecimalFormat("0.00000");
					positionView.setText(formatter.format(latitude) + "° N " + formatter.format(longitude) + "° E");
				}
			} else if(coordSystem.equals("wgs84")) {
				formatter = new DecimalFormat("0.00000");
				positionView.setText(formatter.format(latitude) + "° N " + formatter.format(longitude) + "° E");
			} else if(coordSystem.equals("utm")) {
				positionView.setText(AppUtils.formatUtm(latitude,longitude));
			} else {
				positionView.setText("n/a");
			}

			// Only the first fix centres the map at zoom 13. Later fixes update only the text. A fix
			// before onMapReady leaves the centring to the next one.
			if(firstFix && googleMap != null) {
				LatLng center = new LatLng(latitude, longitude);
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13.0f));
				firstFix = false;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		String parameters = "";
		String types = "";
		if(showUsers) { types += "usr,"; }
		if(showGroups) { types += "grp,"; }
		if(showBeacons) { types += "bcn,"; }
		if(showTracks) { types += "trk,"; }
		if(showDrawings) { types += "drw,"; }
		if(showReports) { types += "rep,"; }

		switch (menuItem.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.ABS_auto: {
				showProfile();
				return true;
			}
			case R.id.ABS_refresh:
				// googleMap.clear also removes the tile overlay, so it is re-added below for
				// tile-only maps according to mapType.
				googleMap.clear();
				entryKeys.clear();
				markers.clear();
				polylines.clear();

				if(googleMap.getMapType() == GoogleMap.MAP_TYPE_NONE) {
					if(tileOverlay != null){
						tileOverlay.remove();
						tileOverlay = null;
					}
					if(mapType.equals("chco")) {
						tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(chcoOverlayProvider).zIndex(0));
					} else if(mapType.equals("chbw")) {
						tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(chbwOverlayProvider).zIndex(0));
					} else {
						tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(osmOverlayProvider).zIndex(0));
					}
				}

				if(!historyMinutes.equals("0")) {
					parameters = "?cmdact=cfglst,symlst,bcnlst,trklst,usrlst,grplst,msgpos,drwlst,jrnlst,fillst,shtlst,bkmlst,mlslst,rstlst,msghis&msgpos_type=" + types + "&msghis_type=" + types + "&msghis_date=" + AppUtils.getTimestamp("",Long.parseLong(historyMinutes) * -60) + "&cmdusr_token=" + AppSession.getUserToken();
				} else {
					parameters = "?cmdact=cfglst,symlst,bcnlst,trklst,usrlst,grplst,msgpos,drwlst,jrnlst,fillst,shtlst,bkmlst,mlslst,rstlst&msgpos_type=" + types + "&cmdusr_token=" + AppSession.getUserToken();
				}
				AppSession.addRequest(parameters);
				AppSession.sendRequests(false);

				return true;
			case R.id.ABS_profup:
				parameters = "?cmdact=attlst&cmdusr_token=" + AppSession.getUserToken();
				AppSession.addRequest(parameters);
				AppSession.sendRequests(false);
				return true;
			case R.id.ABS_positions:
				if(!historyMinutes.equals("0")) {
					parameters = "?cmdact=msgpos,drwlst,msghis&msgpos_type=" + types + "&msghis_type=" + types + "&msghis_date=" + AppUtils.getTimestamp("",Long.parseLong(historyMinutes) * -60) + "&cmdusr_token=" + AppSession.getUserToken();
				} else {
					parameters = "?cmdact=msgpos,drwlst&msgpos_type=" + types + "&cmdusr_token=" + AppSession.getUserToken();
				}
				AppSession.addRequest(parameters);
				AppSession.sendRequests(false);
				return true;
			case R.id.ABS_asap: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.app_name));
				builder.setMessage("Erhöhter Batterieverbrauch durch Sofortmodus der Positionsübermittlung.");
				builder.setNeutralButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { /* ignore */ }
				});
				builder.create();
				builder.show();
				return true;
			}
		}
		return super.onOptionsItemSelected(menuItem);

	}

	@Override
	public void onPause() {
		super.onPause();
		apiClient.disconnect();
		if(refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		NumberFormat formatter;
		boolean locationFound = false;
		double llaLatitude = 0;
		double llaLongitude = 0;

		// Cities load lazily on the first search, because cityEntries is static and empty until
		// then.
		if(cityEntries.size() == 0) {
			loadCities();
		}

		if(query.length() == 4) {
			if (query.matches("[0-9]+")) {
				if (Integer.parseInt(query) >= 1000 && Integer.parseInt(query) <= 9999) {
					int index = cityNames.indexOf(query);
					if (index >= 0) {
						llaLatitude = swissToLatitude(Double.parseDouble(cityEntries.get(index).get("x")), Double.parseDouble(cityEntries.get(index).get("y")));
						llaLongitude = swissToLongitude(Double.parseDouble(cityEntries.get(index).get("x")), Double.parseDouble(cityEntries.get(index).get("y")));
						Toast newtoast = Toast.makeText(this, cityEntries.get(index).get("city") + "/" + cityEntries.get(index).get("state"), Toast.LENGTH_SHORT);
						newtoast.show();
						locationFound = true;
					}
				}
			}
		}

		if(!locationFound) {
			// Removes spaces, slashes, dots, apostrophes and commas, so "2'600'000 / 1'200'000"
			// becomes the 14 digits "26000001200000".
			String strippedQuery = query.substring(0);
			strippedQuery = strippedQuery.replaceAll(" ", "");
			strippedQuery = strippedQuery.replaceAll("/", "");
			strippedQuery = strippedQuery.replaceAll("\\.", "");
			strippedQuery = strippedQuery.replaceAll("'", "");
			strippedQuery = strippedQuery.replaceAll(",", "");

			if(strippedQuery.length() >= 5) { if (strippedQuery.matches("[0-9]+")) {

				double llaX = 0;
				double llaY = 0;
				// For 14 digits the leading digit of each half is dropped. With "26000001200000",
				// x reads 600000 and y reads 200000. A leading "1" means northing first, so
				// "12000002600000" gives y 200000 and x 600000.
				if(strippedQuery.length() == 14) {
					if(strippedQuery.substring(0, 1).equals("1")) {
						llaY = Double.parseDouble(strippedQuery.substring(1, 7));
						llaX = Double.parseDouble(strippedQuery.substring(8));
					} else {
						llaX = Double.parseDouble(strippedQuery.substring(1, 7));
						llaY = Double.parseDouble(strippedQuery.substring(8));
					}
				} else if(strippedQuery.length() == 12 || strippedQuery.length() == 11)  {
					if(strippedQuery.substring(0, 1).equals("1") || strippedQuery.substring(0, 1).equals("2")) {
						llaY = Double.parseDouble(strippedQuery.substring(0, 6));
						llaX = Double.parseDouble(strippedQuery.substring(6));
					} else {
						llaX = Double.parseDouble(strippedQuery.substring(0, 6));
						llaY = Double.parseDouble(strippedQuery.substring(6));
					}
				} else if(strippedQuery.length() == 6 || strippedQuery.length() == 5) {
					if(strippedQuery.substring(0, 1).equals("1") || strippedQuery.substring(0, 1).equals("2")) {
						llaY = Double.parseDouble(strippedQuery.substring(0, 3)) * 1000;
						llaX = Double.parseDouble(strippedQuery.substring(3)) * 1000;
					} else {
						llaX = Double.parseDouble(strippedQuery.substring(0, 3)) * 1000;
						llaY = Double.parseDouble(strippedQuery.substring(3)) * 1000;
					}
				}

				// Any other length leaves both values at 0 and fails this test, so the search
				// moves on to city names.
				if(llaY > 0 && llaX > 0)  {
					llaLatitude = swissToLatitude(llaX, llaY);
					llaLongitude = swissToLongitude(llaX, llaY);
					NumberFormat formatterWGS84 = new DecimalFormat("0.00000");
					Toast newtoast = Toast.makeText(this, formatterWGS84.format(llaLatitude) + "° N " +  formatterWGS84.format(llaLongitude) + "° E", Toast.LENGTH_SHORT);
					newtoast.show();
					locationFound = true;
				}
			}
			}
		}

		if(!locationFound) {
			int matchidx = cityNamesLower.indexOf(query.toLowerCase());
			if(matchidx >= 0) {
				llaLatitude = swissToLatitude(Double.parseDouble(cityEntries.get(matchidx).get("x")),Double.parseDouble(cityEntries.get(matchidx).get("y")));
				llaLongitude = swissToLongitude(Double.parseDouble(cityEntries.get(matchidx).get("x")),Double.parseDouble(cityEntries.get(matchidx).get("y")));
				Toast newtoast = Toast.makeText(this, cityEntries.get(matchidx).get("city") + "/" + cityEntries.get(matchidx).get("state") , Toast.LENGTH_SHORT);
				newtoast.show();
				locationFound = true;
			}
		}

		if(locationFound) {
			LatLng center = new LatLng(llaLatitude, llaLongitude);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13.0f));
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
			return true;
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		apiClient.connect();

		refreshTimer = new Timer();
		refreshTask = new RefreshTask();
		refreshTimer.schedule(refreshTask, 5000, 15000);

		int numberOfMails = AppSession.getMailCount();
		if(numberOfMails > 0) {
			// Counts above 9 show "+", matching the one-character rule in cmdReceiver.
			if(numberOfMails > 9) {
				mailBadge.setText("+");
			} else {
				mailBadge.setText(Integer.toString(numberOfMails));
			}
			GradientDrawable badge = (GradientDrawable) mailBadge.getBackground();
			badge.setColor(Color.parseColor("#de3353"));
			mailBadge.setVisibility(View.VISIBLE);
		} else {
			mailBadge.setVisibility(View.GONE);
		}

		ImageButton reportImageButton = findViewById(R.id.reportButton);
		ImageButton drawImageButton = findViewById(R.id.drawButton);
		if(!AppSession.getSelectedSymbol().equals("")) {
			String selectedSymbol = AppSession.getSelectedSymbol();
			LinearLayout addLayout = findViewById(R.id.add_wrapper);
			addLayout.setVisibility(View.VISIBLE);

			// A selected symbol whose first three characters are "rep" or "drw", and which is
			// longer than three characters, highlights that add button and resets the other.
			if(selectedSymbol.length() > 3 && selectedSymbol.substring(0,3).equals("rep")) {
				reportImageButton.setImageResource(R.drawable.cmd_report_active);
				drawImageButton.setImageResource(R.drawable.cmd_draw);
			}
			if(selectedSymbol.length() > 3 && selectedSymbol.substring(0,3).equals("drw")) {
				drawImageButton.setImageResource(R.drawable.cmd_draw_active);
				reportImageButton.setImageResource(R.drawable.cmd_report);
			}
		} else {
			reportImageButton.setImageResource(R.drawable.cmd_report);
			drawImageButton.setImageResource(R.drawable.cmd_draw);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Dispatches on the pressed view. The map button opens the map settings dialog, the bookmark
	 * and grid buttons close that dialog and open their choosers, and the two copy buttons put a
	 * readout's text on the clipboard.
	 */
	public void optionsAction(View view) {
		final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		FrameLayout container;
		FrameLayout.LayoutParams params;

		if(view.getId() == R.id.mapButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Karte");

			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.cmd_maptype,null);

			final RadioGroup maptypeGroup = dialogView.findViewById(R.id.maptype);
			final RadioGroup tiletypeGroup = dialogView.findViewById(R.id.tiletype);
			// Preselects the current Google map type. The tile group is preselected only for
			// tile-only maps, from mapType.
			if(googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) { maptypeGroup.check(R.id.maptypestandard); }
			if(googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) { maptypeGroup.check(R.id.maptypehybride); }
			if(googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) { maptypeGroup.check(R.id.maptypesatellite); }
			if(googleMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) { maptypeGroup.check(R.id.maptypeterrain); }
			if(googleMap.getMapType() == GoogleMap.MAP_TYPE_NONE) {
				if(mapType.equals("chco")) {
					tiletypeGroup.check(R.id.tiletypechco);
				} else if (mapType.equals("chbw")) {
					tiletypeGroup.check(R.id.tiletypechbw);
				} else {
					tiletypeGroup.check(R.id.tiletypeosm);
				}
			}
			final RadioButton mapStandard = maptypeGroup.findViewById(R.id.maptypestandard);
			final RadioButton mapHybrid = maptypeGroup.findViewById(R.id.maptypehybride);
			final RadioButton mapSatellite = maptypeGroup.findViewById(R.id.maptypesatellite);
			final RadioButton mapTerrain = maptypeGroup.findViewById(R.id.maptypeterrain);
			final RadioButton tileTypeOsm = tiletypeGroup.findViewById(R.id.tiletypeosm);
			final RadioButton tileTypeChco = tiletypeGroup.findViewById(R.id.tiletypechco);
			final RadioButton tileTypeChbw = tiletypeGroup.findViewById(R.id.tiletypechbw);

			// The two radio groups act as one choice. Clicking any map type clears the tile group,
			// and clicking any tile set clears the map type group.
			mapStandard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tiletypeGroup.clearCheck();
				}
			});
			mapHybrid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tiletypeGroup.clearCheck();
				}
			});
			mapSatellite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tiletypeGroup.clearCheck();
				}
			});
			mapTerrain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tiletypeGroup.clearCheck();
				}
			});
			tileTypeOsm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					maptypeGroup.clearCheck();
				}
			});
			tileTypeChco.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					maptypeGroup.clearCheck();
				}
			});
			tileTypeChbw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					maptypeGroup.clearCheck();
				}
			});

			final RadioGroup coordSystemGroup = dialogView.findViewById(R.id.coordsystem);
			if(coordSystem.equals("chlv03")) { coordSystemGroup.check(R.id.coordsystemc03); }
			if(coordSystem.equals("chlv95")) { coordSystemGroup.check(R.id.coordsystemc95); }
			if(coordSystem.equals("wgs84")) { coordSystemGroup.check(R.id.coordsystemwgs84); }
			if(coordSystem.equals("utm")) { coordSystemGroup.check(R.id.coordsystemutm); }

			final Switch idleModeSwitch = dialogView.findViewById(R.id.idlemodeswitch);
			// The switch is the inverse of keep-screen-on, so checked means the screen may turn
			// off.
			if(positionView.getKeepScreenOn()) { idleModeSwitch.setChecked(false); } else {idleModeSwitch.setChecked(true); }

			container = new FrameLayout(this);
			params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);

			params.rightMargin = params.leftMargin = (int) (24 * scale);
			params.topMargin = (int) (10 * scale);
			dialogView.setLayoutParams(params);

			container.addView(dialogView);

			builder.setView(container);

			// A Google map type sets that type and removes the overlay. A tile set switches to
			// MAP_TYPE_NONE and replaces the overlay. With neither group checked the map stays as
			// it is. A coordinate system choice is stored here and in AppSession, restyles both
			// readouts and redraws them through onCameraChange and onLocationChanged.
			builder.setPositiveButton(getString(R.string.save_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (maptypeGroup.getCheckedRadioButtonId() == R.id.maptypestandard) {
						mapType = "std";
						googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						if (tileOverlay != null) {
							tileOverlay.remove();
						}
					}
					if (maptypeGroup.getCheckedRadioButtonId() == R.id.maptypehybride) {
						mapType = "hyb";
						googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
						if (tileOverlay != null) {
							tileOverlay.remove();
						}
					}
					if (maptypeGroup.getCheckedRadioButtonId() == R.id.maptypesatellite) {
						mapType = "sat";
						googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						if (tileOverlay != null) {
							tileOverlay.remove();
						}
					}
					if (maptypeGroup.getCheckedRadioButtonId() == R.id.maptypeterrain) {
						mapType = "ter";
						googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						if (tileOverlay != null) {
							tileOverlay.remove();
						}
					}
					if (tiletypeGroup.getCheckedRadioButtonId() == R.id.tiletypeosm) {
						mapType = "osm";
						googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
						if (tileOverlay != null) {
							tileOverlay.remove();
							tileOverlay = null;
						}
						tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(osmOverlayProvider).zIndex(0));
					}
					if (tiletypeGroup.getCheckedRadioButtonId() == R.id.tiletypechco) {
						mapType = "chco";
						googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
						if (tileOverlay != null) {
							tileOverlay.remove();
							tileOverlay = null;
						}
						tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(chcoOverlayProvider).zIndex(0));
					}
					if (tiletypeGroup.getCheckedRadioButtonId() == R.id.tiletypechbw) {
						mapType = "chbw";
						googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
						if (tileOverlay != null) {
							tileOverlay.remove();
							tileOverlay = null;
						}
						tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(chbwOverlayProvider).zIndex(0));
					}

					if (coordSystemGroup.getCheckedRadioButtonId() == R.id.coordsystemc03) {
						coordSystem = "chlv03";
						AppSession.setCoordSystem("chlv03");
						positionView.setTextAppearance(CMDActivity.this, android.R.style.TextAppearance_Small);
						positionView.setTextColor(Color.parseColor("#ffffff"));
						coordinatesView.setTextAppearance(CMDActivity.this, android.R.style.TextAppearance_Small);
						coordinatesView.setTextColor(Color.parseColor("#ffffff"));
						onCameraChange(googleMap.getCameraPosition());
						onLocationChanged(lastLocation);
					}
					if (coordSystemGroup.getCheckedRadioButtonId() == R.id.coordsystemc95) {
						coordSystem = "chlv95";
						AppSession.setCoordSystem("chlv95");
						positionView.setTextAppearance(CMDActivity.this, android.R.style.TextAppearance_Small);
						positionView.setTextColor(Color.parseColor("#ffffff"));
						coordinatesView.setTextAppearance(CMDActivity.this, android.R.style.TextAppearance_Small);
						coordinatesView.setTextColor(Color.parseColor("#ffffff"));
						onCameraChange(googleMap.getCameraPosition());
						onLocationChanged(lastLocation);
					}
					// WGS84 sets an explicit 13 sp text size, while the other systems use the
					// small text appearance.
					if (coordSystemGroup.getCheckedRadioButtonId() == R.id.coordsystemwgs84) {
						coordSystem = "wgs84";
						AppSession.setCoordSystem("wgs84");
						positionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						positionView.setTextColor(Color.parseColor("#ffffff"));
						coordinatesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						coordinatesView.setTextColor(Color.parseColor("#ffffff"));
						onCameraChange(googleMap.getCameraPosition());
						onLocationChanged(lastLocation);
					}
					if (coordSystemGroup.getCheckedRadioButtonId() == R.id.coordsystemutm) {
						coordSystem = "utm";
						AppSession.setCoordSystem("utm");
						positionView.setTextAppearance(CMDActivity.this, android.R.style.TextAppearance_Small);
						positionView.setTextColor(Color.parseColor("#ffffff"));
						coordinatesView.setTextAppearance(CMDActivity.this, android.R.style.TextAppearance_Small);
						coordinatesView.setTextColor(Color.parseColor("#ffffff"));
						onCameraChange(googleMap.getCameraPosition());
						onLocationChanged(lastLocation);
					}

					if (idleModeSwitch.isChecked()) {
						positionView.setKeepScreenOn(false);

					} else {
						positionView.setKeepScreenOn(true);
					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			// show both builds and displays the dialog. The result is kept so the bookmark and
			// grid branches can cancel it.
			mapDialog = builder.show();
		}

		if (view.getId() == R.id.bookmarkButton) {
			// mapDialog is set only by the map button above, so this button is expected to be
			// pressed from inside it.
			mapDialog.cancel();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Lesezeichen");

			// Lists the titles of the "sitmap" bookmarks. On a click they are cloned again and
			// read by the selected position.
			List<String> bookmarks = new ArrayList<String>();
			SparseArray<Map<String, String>> bookmarksArray = new SparseArray<>();
			bookmarksArray = AppSession.getBookmarks("sitmap").clone();
			for (int i = 0; i < bookmarksArray.size(); i++) {
				bookmarks.add(bookmarksArray.get(i).get("cmdbkm_title"));
			}

			builder.setItems(bookmarks.toArray(new CharSequence[bookmarks.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int selection) {
					SparseArray<Map<String, String>> bookmarksArray = new SparseArray<>();
					bookmarksArray = AppSession.getBookmarks("sitmap").clone();

					// The appended "&" gives the last parameter a closing delimiter for
					// AppUtils.between. For example, "...&cmdfilter_mll=46.9,7.4&cmdfilter_mzm=14"
					// yields "46.9,7.4" and "14".
					String bkmContent = bookmarksArray.get(selection).get("cmdbkm_content") + "&";
					String lCoords = AppUtils.between(bkmContent, "&cmdfilter_mll=", "&");
					String lZoom = AppUtils.between(bkmContent, "&cmdfilter_mzm=", "&");

					String[] coords = lCoords.split(",");

					moveCameraZoom(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])), Float.parseFloat(lZoom));
				}
			});
			builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.create().show();
		}

		if (view.getId() == R.id.gridButton) {
			mapDialog.cancel();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Führungsraster");

			// Reassigns the shared gridEntries field. The click handler below reads it by the
			// selected position.
			gridEntries = AppSession.getGrids().clone();

			List<String> gridNames = new ArrayList<String>();
			for(int i=0; i < gridEntries.size(); i++) {
				gridNames.add(gridEntries.get(i).get("cmdrst_name"));
			}
			builder.setItems(gridNames.toArray(new CharSequence[gridNames.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int selection) {

					// Both corners are needed. With spaces removed, each must split into exactly
					// two numbers, otherwise the choice is ignored. The camera fits the grid with
					// 15 dp padding.
					if(gridEntries.get(selection).containsKey("cmdrst_coords_sw") && gridEntries.get(selection).containsKey("cmdrst_coords_ne")) {
						String[] bl = gridEntries.get(selection).get("cmdrst_coords_sw").replace(" ", "").split(",");
						String[] ur = gridEntries.get(selection).get("cmdrst_coords_ne").replace(" ", "").split(",");

						if(bl.length != 2 || ur.length != 2) {
							return;
						}

						LatLng southwest = new LatLng(Double.parseDouble(bl[0]),Double.parseDouble(bl[1]));
						LatLng northeast = new LatLng(Double.parseDouble(ur[0]),Double.parseDouble(ur[1]));
						if(googleMap!= null) {
							LatLngBounds.Builder updateBounds = new LatLngBounds.Builder();
							updateBounds.include(southwest);
							updateBounds.include(northeast);

							float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(updateBounds.build(), (int) (15 * scale)));
						}
					}

				}
			});
			builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.create().show();
		}

		// Copies the displayed readout text exactly as formatted in the current coordinate system.
		if(view.getId() == R.id.copyPositionButton) {
			clipboard.setText(positionView.getText());
		}

		if(view.getId() == R.id.copyCoordinatesButton) {
			clipboard.setText(coordinatesView.getText());
		}
	}

	/**
	 * Handles three profile buttons. One sends the current location to AppSession, one asks before
	 * queuing "usrclr" to delete all positions, and one copies the user token to the clipboard
	 * under the label "Zugangscode".
	 */
	public void profileAction(View view) {
		if (view.getId() == R.id.logupmarkerbutton) {
			AppSession.sendPosition(lastLocation);
		}

		if (view.getId() == R.id.clearSession) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNeutralButton("Alle Positionen löschen", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String parameters = "?cmdact=usrclr&cmdusr_token=" + AppSession.getUserToken();
					AppSession.addRequest(parameters);
					AppSession.sendRequests(true);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.create();
			builder.show();
		}
		if (view.getId() == R.id.copyToken) {

			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Zugangscode", AppSession.getUserToken());
			clipboard.setPrimaryClip(clip);

		}
	}

	/**
	 * Same as drawAction but opens a new report, with the map centre truncated to five decimals.
	 */
	public void reportAction(View view) {
		Intent entryActivity = new Intent(this,CMDEntryActivity.class);
		entryActivity.putExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE", "rep");
		entryActivity.putExtra("ch.quanorex.android.iof.CMDENTRYID", "");

		double lat = googleMap.getCameraPosition().target.latitude;
		double lng = googleMap.getCameraPosition().target.longitude;
		entryActivity.putExtra("ch.quanorex.android.iof.CMDCOORDS", String.valueOf(((int)(lat * 100000))/100000.0) + "," + String.valueOf(((int)(lng * 100000))/100000.0));
		startActivity(entryActivity);
	}

	/**
	 * Opens the report screen and passes the device position as "lat;lng;" when it is known.
	 */
	public void reportsAction(View view) {

		Intent entryActivity = new Intent(this,CMDReportActivity.class);

		if(lastLocation != null) {
			double llaLatitude = lastLocation.getLatitude();
			double llaLongitude = lastLocation.getLongitude();
			entryActivity.putExtra("ch.quanorex.android.iof.LOCATIONLLA", String.valueOf(llaLatitude) + ";" + String.valueOf(llaLongitude) + ";");
		}
		startActivity(entryActivity);
	}

	/**
	 * Adds a header whenever a non-empty section differs from the last one, then adds the
	 * shortcut's index as text. For example, sections "A", "A", "", "B" give header A, 0, 1, 2,
	 * header B, 3. An empty section adds no header and leaves the current group in place.
	 */
	void rebuildList() {
		listAdapter.clearItems();

		if(AppSession.shortcuts.size() > 0) {
			String group = "";
			for (int i = 0; i < AppSession.shortcuts.size(); i++ ){
				if(!group.equals(AppSession.shortcuts.get(i).get("cmdsht_section")) && !AppSession.shortcuts.get(i).get("cmdsht_section").equals("")) {
					group = AppSession.shortcuts.get(i).get("cmdsht_section");
					listAdapter.addSectionHeader(group);
				}
				listAdapter.addItem(String.valueOf(i));
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	void loadCities() {
		String cityText = "";
		try (InputStream raw = getResources().openRawResource(R.raw.ch_cities))
		{
			// Sizes the buffer from available() and reads the resource in one call before decoding
			// it.
			byte[] buffer = new byte[raw.available()];
			raw.read(buffer);
			// The raw resource is stored encoded and is decoded before being split into lines. On
			// any read error cityText stays empty.
			cityText = new String(ByteEncoder.decode(new String(buffer)));
		}
		catch (Exception e)
		{
		}

		// Each line must hold at least five ";" fields: name, lookup key, state, x and y. Line i
		// is stored under the same index in all three collections, which the searches rely on.
		cityNames.clear();
		cityNamesLower.clear();

		String[] lines = cityText.split("\n");

		for(int i = 0; i < lines.length; i++){
			Map<String, String> city = new HashMap<String, String>();
			String[] entries = lines[i].split(";");
			cityNamesLower.add(entries[0].toLowerCase());
			cityNames.add(entries[1]);
			city.put("city", entries[0]);
			city.put("state", entries[2]);
			city.put("x", entries[3]);
			city.put("y", entries[4]);
			cityEntries.append(i, city);
		}
	}

	/**
	 * Shows name, function and group from the stored user data, along with the automatic update
	 * and accuracy settings. Save writes the accuracy and the update flag, starts or stops the
	 * background service and updates both menu items. The neutral "Abmelden" button asks for
	 * confirmation and then logs out with the same steps as the "usererror" message.
	 */
	public void showProfile() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Profil");

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.cmd_profile,null);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		if(settings.contains("cmd_usrdat") && !settings.getString("cmd_usrdat","").equals("")) {
			userData = settings.getString("cmd_usrdat","");

		}

		String profileName = "";
		TextView textViewProfileName =dialogView.findViewById(R.id.profileName);
		// The name line stays empty unless a last name exists. When it does, the rank comes first
		// and empty parts are skipped.
		if(!AppUtils.getTagValue(userData,"cmdusr_lastname").equals("")) {
			if(!AppUtils.getTagValue(userData,"cmdusr_rank").equals("")) {
				profileName += AppUtils.getTagValue(userData,"cmdusr_rank") + " ";
			}
			if(!AppUtils.getTagValue(userData,"cmdusr_lastname").equals("")) {
				profileName += AppUtils.getTagValue(userData,"cmdusr_lastname") + " ";
			}
			if(!AppUtils.getTagValue(userData,"cmdusr_firstname").equals("")) {
				profileName += AppUtils.getTagValue(userData,"cmdusr_firstname");
			}
		}
		textViewProfileName.setText(profileName);

		String profileFunction = "";
		TextView textViewProfileFunction =dialogView.findViewById(R.id.profileFunction);
		if(!AppUtils.getTagValue(userData,"cmdusr_function").equals("")) {
			profileFunction += AppUtils.getTagValue(userData,"cmdusr_function");
		}
		textViewProfileFunction.setText(profileFunction);

		String profileGroup = "";
		TextView textViewProfileGroup =dialogView.findViewById(R.id.profileGroup);
		if(!AppUtils.getTagValue(userData,"cmdusr_group").equals("")) {
			profileGroup += AppUtils.getTagValue(userData,"cmdusr_group");
		}
		textViewProfileGroup.setText(profileGroup);

		final Switch autoUpdateSwitch = dialogView.findViewById(R.id.autoupdateswitch);
		autoUpdateSwitch.setChecked(AppSession.isAutoUpdate());
		final RadioGroup accuracyGroup = dialogView.findViewById(R.id.accuracytype);

		// The accuracy options are enabled only while the update switch is on. This is applied
		// when the dialog opens, on every toggle and again on save.
		autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (int i=0; i<accuracyGroup.getChildCount(); i++) {
					accuracyGroup.getChildAt(i).setEnabled(autoUpdateSwitch.isChecked());
				}
			}
		});

		if(AppSession.getAccuracy().equals("low")) { accuracyGroup.check(R.id.accuracyLow); }
		if(AppSession.getAccuracy().equals("high")) { accuracyGroup.check(R.id.accuracyHigh); }
		if(AppSession.getAccuracy().equals("asap")) { accuracyGroup.check(R.id.accuracyAsap); }

		for (int i=0; i<accuracyGroup.getChildCount(); i++) {
			accuracyGroup.getChildAt(i).setEnabled(autoUpdateSwitch.isChecked());
		}

		TextView posUpdateText = dialogView.findViewById(R.id.positionUpdate);
		if(AppSession.getLastPositionUpdate() > 0) {
			posUpdateText.setText("Letztes Update: " + AppUtils.formatDate(AppUtils.toDate(AppSession.getLastPositionUpdate()),"dmyhms"));
		} else {
			posUpdateText.setText("Letztes Update: n/a");
		}

		final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		FrameLayout container = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);

		params.rightMargin = params.leftMargin = (int) (24 * scale);
		params.topMargin = (int) (10 * scale);
		dialogView.setLayoutParams(params);

		container.addView(dialogView);

		builder.setView(container);

		builder.setPositiveButton(getString(R.string.save_button), new DialogInterface.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int whichButton) {

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CMDActivity.this);
				SharedPreferences.Editor preferencesEditor = settings.edit();

				// Anything other than low or asap, including no choice, is saved as "high".
				if(accuracyGroup.getCheckedRadioButtonId() == R.id.accuracyLow) {
					preferencesEditor.putString("cmd_accuracy", "low");
					AppSession.setAccuracy("low");
				} else if(accuracyGroup.getCheckedRadioButtonId() == R.id.accuracyAsap) {
					preferencesEditor.putString("cmd_accuracy", "asap");
					AppSession.setAccuracy("asap");
				} else {
					preferencesEditor.putString("cmd_accuracy", "high");
					AppSession.setAccuracy("high");
				}

				for (int i=0; i<accuracyGroup.getChildCount(); i++) {
					accuracyGroup.getChildAt(i).setEnabled(autoUpdateSwitch.isChecked());
				}

				if (autoUpdateSwitch.isChecked()) {
					preferencesEditor.putBoolean("cmd_autoupdate", true);
					AppSession.setAutoUpdate(true);
					serviceMenuItem.setIcon(R.drawable.cmd_auto_on);

					// Sends the current position once before starting the service. lastLocation is
					// passed as it is, even while still null.
					AppSession.sendPosition(lastLocation);

					Intent locationupdateintent = new Intent(CMDActivity.this, CMDService.class);
					locationupdateintent.putExtra("ch.quanorex.android.iof.APPAPPSRV", AppUtils.getAppServer(""));
					locationupdateintent.putExtra("ch.quanorex.android.iof.CMDTOKEN", AppSession.getUserToken());
					locationupdateintent.putExtra("ch.quanorex.android.iof.CMDACCURACY", AppSession.getAccuracy());

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(locationupdateintent);
					} else {
						startService(locationupdateintent);
					}
				} else {
					preferencesEditor.putBoolean("cmd_autoupdate", false);
					AppSession.setAutoUpdate(false);
					serviceMenuItem.setIcon(R.drawable.cmd_auto_off);

					Intent locationupdateintent = new Intent(CMDActivity.this, CMDService.class);
					stopService(locationupdateintent);
				}

				if(asapMenuItem != null) {
					if (AppSession.isAutoUpdate() && AppSession.getAccuracy().equals("asap")) {
						asapMenuItem.setVisible(true);
					} else {
						asapMenuItem.setVisible(false);
					}
				}
				// All preference edits from this dialog are written together, after the service
				// start or stop and the menu updates.
				preferencesEditor.commit();
			}
		});
		builder.setNeutralButton("Abmelden", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CMDActivity.this);
				builder.setTitle("Abmelden?");
				builder.setMessage("Positionsdaten werden nicht mehr übermittelt.");

				builder.setPositiveButton("Abmelden", new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent cmdserviceintent = new Intent(CMDActivity.this,CMDService.class);
						stopService(cmdserviceintent);

						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CMDActivity.this);
						SharedPreferences.Editor preferencesEditor = settings.edit();
						preferencesEditor.remove("cmd_token");
						preferencesEditor.remove("cmd_cfglst");
						preferencesEditor.remove("cmd_usrdat");
						preferencesEditor.remove("cmd_autoupdate");
						preferencesEditor.remove("cmd_accuracy");
						preferencesEditor.remove("cmd_idlemode");
						preferencesEditor.commit();
						AppSession.setAutoUpdate(false);
						AppSession.setToken("");

						finish();
					}
				});
				builder.setNegativeButton(CMDActivity.this.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.create().show();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();

	}

	/**
	 * Does nothing until the map is ready. Each run takes a new number, removes the previous
	 * markers and polylines, and rebuilds entryKeys. Position and drawing markers get their
	 * bitmaps on one thread per object, while history lines and grids are drawn directly. At the
	 * end it shows the list or the map from the config.
	 */
	public void refreshMap() {
		NumberFormat formatter;

		if(googleMap != null) {
			final int refresh = ++refreshes;
			entryKeys.clear();

			for(Marker m : (List<Marker>) markers){
				m.remove();
			}
			markers.clear();

			for(Polyline p : (List<Polyline>)polylines) {
				p.remove();
			}
			polylines.clear();

			// The factor scales each marker bitmap. For example, "s" gives 0.5, so a 100 px wide
			// bitmap becomes 50 px.
			double sizeFactor = 0.8;

			if(markerSize.equals("s")) { sizeFactor = 0.5; }
			if(markerSize.equals("l")) { sizeFactor = 1.0; }

			// The marker threads read this run's own lists, which a later run does not replace.
			SparseArray<Map<String, String>> markerEntries = AppSession.getPositions().clone();
			for(int i=0; i < markerEntries.size(); i++) {
				// A per-iteration copy for the thread and posted runnable. Each one reads its own
				// entry through this index.
				int index = i;

				// A user entry is listed in entryKeys at once. Its marker title, "usr-" plus the
				// user id, is what onMarkerClick resolves.
				if(showUsers && markerEntries.get(i).get("msgpos_type").equals("usr")) {
					entryKeys.add("usr-" + markerEntries.get(i).get("cmdusr_id") + "|" + markerEntries.get(i).get("cmdmsg_title") + "|" + markerEntries.get(i).get("cmdmsg_coords"));
					final String[] coords = markerEntries.get(i).get("cmdmsg_coords").split(",");
					final double scale = sizeFactor;

					// Created on the thread running refreshMap, so its posts add markers on that
					// thread, where the map calls are made.
					final Handler handler = new Handler();

					Thread t1 = new Thread(new Runnable() {
						@Override
						public void run() {

							// Marker bitmaps come from AppSession with the entry's symbol, date
							// and title. User and track markers pass the state "timeout" and no
							// extra flags.
							final Bitmap markerBitmap = AppSession.createMarkerBitmap(CMDActivity.this,markerEntries.get(index).get("cmdmsg_symbol"),markerEntries.get(index).get("cmdmsg_date"),markerEntries.get(index).get("cmdmsg_title"), "timeout",  "", false, false, "");
							// Scales width and height by the size factor with filtering.
							final Bitmap b = Bitmap.createScaledBitmap(markerBitmap, (int)(markerBitmap.getWidth()*scale), (int)(markerBitmap.getHeight()*scale), true);

							handler.post(new Runnable(){
								@Override public void run(){
									// Markers are added as their bitmaps finish, in no fixed order
									// and after refreshMap has returned. Until then entryKeys
									// already lists them. Once a later refresh has begun, they are
									// left out.
									if (refresh != refreshes) return;
									markers.add(googleMap.addMarker(new MarkerOptions().title("usr-" + markerEntries.get(index).get("cmdusr_id"))
										.position(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]))).anchor(0.5f, 0.5f)
										.icon(BitmapDescriptorFactory.fromBitmap(b))));
								}
							});

						}
					});
					t1.start();
				}

				// A report without coordinates has no place on the map.
				if(showReports && markerEntries.get(i).get("msgpos_type").equals("rep") && !markerEntries.get(i).get("cmdmsg_coords").equals("")) {

					// A report without a title is listed under its symbol name, so the overlap
					// chooser still has a label.
					if(!markerEntries.get(i).get("cmdmsg_title").equals("")) {
						entryKeys.add("rep-" + markerEntries.get(i).get("cmdmsg_id") + "|" + markerEntries.get(i).get("cmdmsg_title") + "|" + markerEntries.get(i).get("cmdmsg_coords"));
					} else {
						entryKeys.add("rep-" + markerEntries.get(i).get("cmdmsg_id") + "|" + AppSession.getSymbolName(markerEntries.get(i).get("cmdmsg_symbol")) + "|" + markerEntries.get(i).get("cmdmsg_coords"));
					}
					final String[] coords = markerEntries.get(i).get("cmdmsg_coords").split(",");

					final double scale = sizeFactor;

					final Handler handler = new Handler();

					Thread t1 = new Thread(new Runnable() {
						@Override
						public void run() {
							String obState = "";
							// Priority "1" sets the state "priority". Ended "1" marks it done and
							// files "1" shows the attachment flag. Evaluation "-1" gives negative,
							// "1" positive and anything else neutral.
							if(markerEntries.get(index).get("cmdmsg_priority").equals("1")) { obState = "priority"; }
							boolean obDone = markerEntries.get(index).get("cmdmsg_ended").equals("1");
							boolean obAttachments = markerEntries.get(index).get("cmdmsg_files").equals("1");
							String evaluation = "neutral";
							if(markerEntries.get(index).get("cmdmsg_evaluation").equals("-1")){ evaluation = "negative"; }
							if(markerEntries.get(index).get("cmdmsg_evaluation").equals("1")){ evaluation = "positive"; }

							final Bitmap markerBitmap = AppSession.createMarkerBitmap(CMDActivity.this,markerEntries.get(index).get("cmdmsg_symbol"),markerEntries.get(index).get("cmdmsg_date"),markerEntries.get(index).get("cmdmsg_title"), obState, markerEntries.get(index).get("cmdmsg_updated"),  obDone, obAttachments, evaluation);
							final Bitmap b = Bitmap.createScaledBitmap(markerBitmap, (int)(markerBitmap.getWidth()*scale), (int)(markerBitmap.getHeight()*scale), true);

							handler.post(new Runnable(){
								@Override public void run(){
									if (refresh != refreshes) return;
									markers.add(googleMap.addMarker(new MarkerOptions().title("rep-" + markerEntries.get(index).get("cmdmsg_id"))
										.position(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]))).anchor(0.5f, 0.5f)
										.icon(BitmapDescriptorFactory.fromBitmap(b))));
								}
							});

						}
					});
					t1.start();
				}

				// Tracks are keyed by cmdtrk_id, which onMarkerClick looks up in
				// AppSession.getTrackers.
				if(showTracks && markerEntries.get(i).get("msgpos_type").equals("trk")) {
					entryKeys.add("trk-" + markerEntries.get(i).get("cmdtrk_id") + "|" + markerEntries.get(i).get("cmdmsg_title") + "|" + markerEntries.get(i).get("cmdmsg_coords"));
					final String[] coords = markerEntries.get(i).get("cmdmsg_coords").split(",");

					final double scale = sizeFactor;

					final Handler handler = new Handler();

					Thread t1 = new Thread(new Runnable() {
						@Override
						public void run() {

							final Bitmap markerBitmap = AppSession.createMarkerBitmap(CMDActivity.this,markerEntries.get(index).get("cmdmsg_symbol"),markerEntries.get(index).get("cmdmsg_date"),markerEntries.get(index).get("cmdmsg_title"), "timeout",  "", false, false, "");
							final Bitmap b = Bitmap.createScaledBitmap(markerBitmap, (int)(markerBitmap.getWidth()*scale), (int)(markerBitmap.getHeight()*scale), true);

							handler.post(new Runnable(){
								@Override public void run(){
									if (refresh != refreshes) return;
									markers.add(googleMap.addMarker(new MarkerOptions().title("trk-" + markerEntries.get(index).get("cmdtrk_id"))
										.position(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]))).anchor(0.5f, 0.5f)
										.icon(BitmapDescriptorFactory.fromBitmap(b))));
								}
							});

						}
					});
					t1.start();
				}

			}

			// The drawing threads share this factor. Unlike the position loop, they do not take a
			// copy per iteration.
			double scale = sizeFactor;

			SparseArray<Map<String, String>> drawingEntries = AppSession.getDrawings().clone();
			for(int i=0; i < drawingEntries.size(); i++) {
				int index = i;

				// Only drawings of type "symbol" become markers here, and other drawing types are
				// not drawn by this method.
				if(showDrawings && drawingEntries.get(i).get("cmddrw_type").equals("symbol")) {
					if(!drawingEntries.get(i).get("cmddrw_title").equals("")) {
						entryKeys.add("drw-" + drawingEntries.get(i).get("cmddrw_id") + "|" + drawingEntries.get(i).get("cmddrw_title") + "|" + drawingEntries.get(i).get("cmddrw_coords"));
					} else {
						entryKeys.add("drw-" + drawingEntries.get(i).get("cmddrw_id") + "|" + AppSession.getSymbolName(drawingEntries.get(i).get("cmddrw_symbol")) + "|" + drawingEntries.get(i).get("cmddrw_coords"));
					}
					final String[] coords = drawingEntries.get(i).get("cmddrw_coords").split(",");

					final Handler handler = new Handler();

					Thread t1 = new Thread(new Runnable() {
						@Override
						public void run() {
							String obState = "";
							// Status "pl" gives the state "planed" and "en" marks the drawing
							// done. Drawings pass no date to the bitmap.
							if(drawingEntries.get(index).get("cmddrw_status").equals("pl")) { obState = "planed"; }
							boolean obDone = drawingEntries.get(index).get("cmddrw_status").equals("en");
							final Bitmap markerBitmap = AppSession.createMarkerBitmap(CMDActivity.this,drawingEntries.get(index).get("cmddrw_symbol"),"",drawingEntries.get(index).get("cmddrw_title"), obState, "",  obDone, false, "");
							final Bitmap b = Bitmap.createScaledBitmap(markerBitmap, (int)(markerBitmap.getWidth()*scale), (int)(markerBitmap.getHeight()*scale), true);

							handler.post(new Runnable(){
								@Override public void run(){
									if (refresh != refreshes) return;
									markers.add(googleMap.addMarker(new MarkerOptions().title("drw-" + drawingEntries.get(index).get("cmddrw_id"))
										.position(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]))).anchor(0.5f, 0.5f)
										.icon(BitmapDescriptorFactory.fromBitmap(b))));
								}
							});

						}
					});
					t1.start();
				}
			}

			// History lines appear only while history is on and the flag for their type is set.
			// Group lines depend on showGroups, which nothing else on the map uses.
			historyEntries = AppSession.getHistory().clone();
			for(int i=0; i < historyEntries.size(); i++) {

				if(showUsers && !historyMinutes.equals("0") && historyEntries.get(i).get("msghis_type").equals("usr")) {
					int strokeColor = Color.parseColor("#800099ff");
					float strokeWidth = 4;
					// A line style is "width,r,g,b,a" with colour parts from 0 to 1 scaled by 255.
					// For example, "3,1,0,0,0.5" gives width 3 and colour argb(127, 255, 0, 0).
					// Without a style, the defaults are width 4 and translucent blue.
					if(!historyEntries.get(i).get("msghis_line").equals("")) {
						String[] attribs = historyEntries.get(i).get("msghis_line").split(",");
						strokeColor = Color.argb((int)(Double.valueOf(attribs[4]) * 255),(int)(Double.valueOf(attribs[1]) * 255),(int)(Double.valueOf(attribs[2]) * 255),(int)(Double.valueOf(attribs[3]) * 255));
						strokeWidth   = Float.valueOf(attribs[0]);
					}
					PolylineOptions p = new PolylineOptions().width(strokeWidth).color(strokeColor).geodesic(true).zIndex(1.0f);
					String[] lp = historyEntries.get(i).get("msghis_coords").split(";");
					// Points are separated by ";" as "lat,lng". The loop starts at index 1, so
					// element 0 never becomes a point.
					for (int j = 1; j< lp.length; j++) {
						String[] c = lp[j].split(",");
						LatLng point = new LatLng(Double.valueOf(c[0]), Double.valueOf(c[1]));
						p.add(point);
					}
					// History lines sit at zIndex 1, above the tile overlay, and are drawn
					// geodesic.
					polylines.add( googleMap.addPolyline(p) );
				}

				if(showGroups && !historyMinutes.equals("0") && historyEntries.get(i).get("msghis_type").equals("grp")) {
					int strokeColor = Color.parseColor("#800099ff");
					float strokeWidth = 4;
					if(!historyEntries.get(i).get("msghis_line").equals("")) {
						String[] attribs = historyEntries.get(i).get("msghis_line").split(",");
						strokeColor = Color.argb((int)(Double.valueOf(attribs[4]) * 255),(int)(Double.valueOf(attribs[1]) * 255),(int)(Double.valueOf(attribs[2]) * 255),(int)(Double.valueOf(attribs[3]) * 255));
						strokeWidth   = Float.valueOf(attribs[0]);
					}
					PolylineOptions p = new PolylineOptions().width(strokeWidth).color(strokeColor).geodesic(true).zIndex(1.0f);
					String[] lp = historyEntries.get(i).get("msghis_coords").split(";");
					for (int j = 1; j< lp.length; j++) {
						String[] c = lp[j].split(",");
						LatLng point = new LatLng(Double.valueOf(c[0]), Double.valueOf(c[1]));
						p.add(point);
					}
					polylines.add( googleMap.addPolyline(p) );
				}

				if(showTracks && !historyMinutes.equals("0") && historyEntries.get(i).get("msghis_type").equals("trk")) {
					int strokeColor = Color.parseColor("#800099ff");
					float strokeWidth = 4;
					if(!historyEntries.get(i).get("msghis_line").equals("")) {
						String[] attribs = historyEntries.get(i).get("msghis_line").split(",");
						strokeColor = Color.argb((int)(Double.valueOf(attribs[4]) * 255),(int)(Double.valueOf(attribs[1]) * 255),(int)(Double.valueOf(attribs[2]) * 255),(int)(Double.valueOf(attribs[3]) * 255));
						strokeWidth   = Float.valueOf(attribs[0]);
					}
					PolylineOptions p = new PolylineOptions().width(strokeWidth).color(strokeColor).geodesic(true).zIndex(1.0f);
					String[] lp = historyEntries.get(i).get("msghis_coords").split(";");

					for (int j = 1; j< lp.length; j++) {
						String[] c = lp[j].split(",");
						LatLng point = new LatLng(Double.valueOf(c[0]), Double.valueOf(c[1]));
						p.add(point);
					}
					polylines.add( googleMap.addPolyline(p) );
				}
			}

			// Grids are drawn directly on this thread. Their label markers go into the markers
			// list, so the next refresh removes them too. Each label has no title, so tapping it
			// opens no dialog.
			if(showGrids) {
				gridEntries = AppSession.getGrids().clone();
				for(int i=0; i < gridEntries.size(); i++) {

					if(gridEntries.get(i).containsKey("cmdrst_coords_sw") && gridEntries.get(i).containsKey("cmdrst_coords_ne")) {
						String[] bl = gridEntries.get(i).get("cmdrst_coords_sw").replace(" ","").split(",");
						String[] ur = gridEntries.get(i).get("cmdrst_coords_ne").replace(" ","").split(",");
						if(bl.length != 2 || ur.length != 2) {
							continue;
						}

						// Square size is the corner difference divided by the square count. For
						// example, south-west 46.0,7.0, north-east 46.1,7.2, 4 columns and 2 rows
						// give 0.05 of longitude and 0.05 of latitude per square.
						double sqHSize = (Double.parseDouble(ur[1]) - Double.parseDouble(bl[1])) / Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_h"));
						double sqVSize = (Double.parseDouble(ur[0]) - Double.parseDouble(bl[0])) / Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_v"));

						// Grid lines are 1 px translucent black, straight rather than geodesic, at
						// the same zIndex as history lines.
						int strokeColor = Color.parseColor("#B2000000");
						float strokeWidth = 1;

						float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
						// vertical grid lines with column labels
						for (double h = 0; h <= Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_h")); h++) {

							// There are one more lines than squares, and every line except the
							// last gets a label centred on the column to its right.
							if(h < Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_h"))) {
								String columnLabel;
								// Origins "NW" and "SE" count columns from the east. For example,
								// with 4 columns the letters run D, C, B, A from west to east, and
								// numbers run 04 down to 01.
								if(gridEntries.get(i).get("cmdrst_origin").equals("NW") || gridEntries.get(i).get("cmdrst_origin").equals("SE")) {
									// "01-A#" puts the letter before the remark and "01-#A" puts
									// it after. Any other mode uses two-digit numbers.
									if(gridEntries.get(i).get("cmdrst_mode").equals("01-A#")) {
										columnLabel = Character.toString ((char) (Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_h")) - h - 1 + 65)) + gridEntries.get(i).get("cmdrst_mode_remark");
									} else if(gridEntries.get(i).get("cmdrst_mode").equals("01-#A")) {
										columnLabel = gridEntries.get(i).get("cmdrst_mode_remark") + Character.toString ((char) (Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_h")) - h - 1 + 65));
									} else {
										columnLabel = "00" + String.valueOf((int)(Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_h")) - h));
										// Keeps the last two characters. For example, "004"
										// becomes "04" and "0012" becomes "12".
										columnLabel = columnLabel.substring(columnLabel.length() - 2, columnLabel.length());
									}
								} else {
									if(gridEntries.get(i).get("cmdrst_mode").equals("01-A#")) {
										columnLabel = Character.toString ((char) (h + 65)) + gridEntries.get(i).get("cmdrst_mode_remark");
									} else if(gridEntries.get(i).get("cmdrst_mode").equals("01-#A")) {
										columnLabel = gridEntries.get(i).get("cmdrst_mode_remark") + Character.toString ((char) (h + 65));
									} else {
										columnLabel = "00" + String.valueOf((int)h + 1);
										columnLabel = columnLabel.substring(columnLabel.length() - 2, columnLabel.length());
									}
								}

								Bitmap gridLabelIcon = AppUtils.textBitmap(columnLabel, (int) (12 * density), Color.parseColor("#ffffff"), Color.parseColor("#000000"),true);
								LatLng gridLabelPosition;
								// Origins "NW" and "NE" place column labels on the southern edge,
								// and the others on the northern edge. The anchor at the bottom
								// centre sets each label just above that point.
								if(gridEntries.get(i).get("cmdrst_origin").equals("NW") || gridEntries.get(i).get("cmdrst_origin").equals("NE")) {
									gridLabelPosition = new LatLng(Double.parseDouble(bl[0]), Double.parseDouble(bl[1]) + sqHSize * h + sqHSize / 2);
								} else {
									gridLabelPosition = new LatLng(Double.parseDouble(ur[0]), Double.parseDouble(bl[1]) + sqHSize * h + sqHSize / 2);
								}
								MarkerOptions mp = new MarkerOptions().position(gridLabelPosition).alpha(0.7f).icon(BitmapDescriptorFactory.fromBitmap(gridLabelIcon)).anchor(0.5f, 1.0f);
								markers.add(googleMap.addMarker(mp));
							}

							// Vertical lines run from the north edge to the south edge at each
							// column boundary.
							LatLng start = new LatLng(Double.parseDouble(ur[0]), Double.parseDouble(bl[1]) + sqHSize * h);
							LatLng end = new LatLng(Double.parseDouble(bl[0]), Double.parseDouble(bl[1]) + sqHSize * h);
							PolylineOptions p = new PolylineOptions().width(strokeWidth).color(strokeColor).geodesic(false).zIndex(1.0f);
							p.add(start);
							p.add(end);
							polylines.add(googleMap.addPolyline(p));
						}
						// horizontal grid lines with row labels
						for (double v = 0; v <= Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_v")); v++) {

							// Rows are counted downward from the north edge, and every line but
							// the last gets a label centred on the row below it.
							if(v < Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_v"))) {
								String rowLabel;
								// Origins "NW" and "NE" count rows from the south. For example,
								// with 2 rows the northern row is B and the southern row A, and
								// numbers run 02 then 01.
								if(gridEntries.get(i).get("cmdrst_origin").equals("NW") || gridEntries.get(i).get("cmdrst_origin").equals("NE")) {
									// For rows, an empty mode or "A#-01" puts the letter first and
									// "#A-01" puts the remark first. Any other mode uses two-digit
									// numbers.
									if(gridEntries.get(i).get("cmdrst_mode").equals("") || gridEntries.get(i).get("cmdrst_mode").equals("A#-01")) {
										rowLabel = Character.toString ((char) (Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_v")) - v - 1 + 65)) + gridEntries.get(i).get("cmdrst_mode_remark");
									} else if(gridEntries.get(i).get("cmdrst_mode").equals("#A-01")) {
										rowLabel = gridEntries.get(i).get("cmdrst_mode_remark") + Character.toString ((char) (Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_v")) - v - 1 + 65));
									} else {
										rowLabel = "00" + String.valueOf((int)(Double.parseDouble(gridEntries.get(i).get("cmdrst_squares_v")) - v));
										rowLabel = rowLabel.substring(rowLabel.length() - 2, rowLabel.length());
									}

								} else {
									if(gridEntries.get(i).get("cmdrst_mode").equals("") || gridEntries.get(i).get("cmdrst_mode").equals("A#-01")) {
										rowLabel = Character.toString ((char) (v + 65)) + gridEntries.get(i).get("cmdrst_mode_remark");
									} else if(gridEntries.get(i).get("cmdrst_mode").equals("#A-01")) {
										rowLabel = gridEntries.get(i).get("cmdrst_mode_remark") + Character.toString ((char) (v + 65));
									} else {
										rowLabel = "00" + String.valueOf((int)v + 1);
										rowLabel = rowLabel.substring(rowLabel.length() - 2, rowLabel.length());
									}
								}

								Bitmap gridLabelIcon = AppUtils.textBitmap(rowLabel, (int) (12 * density), Color.parseColor("#ffffff"), Color.parseColor("#000000"),true);
								LatLng gridLabelPosition;
								// Origins "NW" and "SW" put row labels on the eastern edge, and
								// the others on the western edge, anchored at their right-hand
								// middle.
								if(gridEntries.get(i).get("cmdrst_origin").equals("NW") || gridEntries.get(i).get("cmdrst_origin").equals("SW")) {
									gridLabelPosition = new LatLng(Double.parseDouble(ur[0]) - sqVSize * v - sqVSize / 2, Double.parseDouble(ur[1]));
								} else {
									gridLabelPosition = new LatLng(Double.parseDouble(ur[0]) - sqVSize * v - sqVSize / 2, Double.parseDouble(bl[1]));
								}
								MarkerOptions mp = new MarkerOptions().position(gridLabelPosition).alpha(0.7f).icon(BitmapDescriptorFactory.fromBitmap(gridLabelIcon)).anchor(1.0f, 0.5f);
								markers.add(googleMap.addMarker(mp));
							}

							// Horizontal lines run from the western edge to the eastern edge at
							// each row boundary.
							LatLng start = new LatLng(Double.parseDouble(ur[0]) - sqVSize * v, Double.parseDouble(bl[1]));
							LatLng end = new LatLng(Double.parseDouble(ur[0]) - sqVSize * v, Double.parseDouble(ur[1]));
							PolylineOptions p = new PolylineOptions().width(strokeWidth).color(strokeColor).geodesic(false).zIndex(1.0f);
							p.add(start);
							p.add(end);
							polylines.add(googleMap.addPolyline(p));
						}
					}
				}
			}

			// The list is rebuilt only when it is shown. With the map in front, the shortcut list
			// stays as it was.
			if(AppUtils.getTagValue(config,"gisenabled").equals("0")) {
				gisEnabled = "0";
				listView.setEnabled(true);
				listView.setVisibility(View.VISIBLE);
				rebuildList();
			} else {
				gisEnabled = "1";
				listView.setEnabled(false);
				listView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Mixes two kinds of items in one list. Rows hold an index into AppSession.shortcuts as text,
	 * and headers hold their section title. sectionPositions records which positions are headers,
	 * which gives view type 1 for a header and 0 for a row.
	 */
	private class EntryListAdapter extends BaseAdapter {
		private ArrayList<String> items = new ArrayList<String>();
		private TreeSet<Integer> sectionPositions = new TreeSet<Integer>();
		private LayoutInflater inflater;

		public EntryListAdapter() {
			inflater = (LayoutInflater) CMDActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(String item) {
			items.add(item);
			notifyDataSetChanged();
		}

		public void addSectionHeader(String item) {
			items.add(item);
			// The header's position is the index it was just appended at, which is size minus one.
			sectionPositions.add(items.size() - 1);
			notifyDataSetChanged();
		}

		public void clearItems() {
			items.clear();
			sectionPositions.clear();
			notifyDataSetChanged();
		}

		public String getItem(int position) {
			return items.get(position);
		}

		public int getCount() {
			return items.size();
		}

		public int getViewTypeCount() {
			return 2;
		}

		public int getItemViewType(int position) {
			return sectionPositions.contains(position) ? 1 : 0;
		}

		/**
		 * Inflates a fresh view every time without reusing convertView. Rows read their title and
		 * subtitle from the shortcut at the index stored in the item.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			int rowType = getItemViewType(position);

			if (rowType == 0) {
				convertView = inflater.inflate(R.layout.cmd_entry_list_item, null);

				RelativeLayout entryListRow = convertView.findViewById(R.id.entrylistrow);
				LinearLayout entryListType = convertView.findViewById(R.id.entrylisttype);
				entryListType.setVisibility(View.GONE);

				ImageView entryListChart = convertView.findViewById(R.id.entrylistchart);
				entryListChart.setVisibility(View.GONE);

				TextView entryListTitle = convertView.findViewById(R.id.entrylisttitle);
				entryListTitle.setText(AppSession.shortcuts.get(Integer.parseInt(items.get(position))).get("cmdsht_title"));
				TextView entryListSubtitle = convertView.findViewById(R.id.entrylistsubtitle);

				if(!AppSession.shortcuts.get(Integer.parseInt(items.get(position))).get("cmdsht_subtitle").equals("")) {
					entryListSubtitle.setText(AppSession.shortcuts.get(Integer.parseInt(items.get(position))).get("cmdsht_subtitle"));
					entryListSubtitle.setVisibility(View.VISIBLE);
					// With a subtitle the title gets one line, and without one it gets two.
					entryListTitle.setLines(1);
				} else {
					entryListSubtitle.setVisibility(View.GONE);
					entryListTitle.setLines(2);
				}

				entryListRow.setVisibility(View.VISIBLE);
				// The tag carries the shortcut index to the item click handler set in onCreate.
				convertView.setTag(items.get(position));
			} else {
				convertView = inflater.inflate(R.layout.cmd_entry_list_section, null);
				TextView entryListSection = convertView.findViewById(R.id.entrylistsection);
				entryListSection.setText(items.get(position));
			}

			return convertView;
		}

		public long getItemId(int position) {
			return position;
		}
	}


	/**
	 * Runs on the Timer thread, first 5000 ms after onResume and then every 15000 ms. Icon changes
	 * are posted through positionView so they run on the UI thread.
	 */
	class RefreshTask extends TimerTask
	{
		@Override
		public void run() {
			if(AppSession.isAutoUpdate()) {
				// The error icon shows when both the marker update and the position update are
				// more than 135 units of AppUtils.unixTime() old. Otherwise the active icon
				// shows.
				if(AppSession.getLastMarkerUpdate() + 135 < AppUtils.unixTime() && AppSession.getLastPositionUpdate() + 135 < AppUtils.unixTime()) {
					positionView.post(new Runnable() {
						@Override
						public void run() {
							serviceMenuItem.setIcon(R.drawable.cmd_auto_error);
						}
					});
				} else {
					positionView.post(new Runnable() {
						@Override
						public void run() {
							serviceMenuItem.setIcon(R.drawable.cmd_auto_active);
						}
					});
				}
			}

			// Network requests go out at most once per 90 units of AppUtils.unixTime(),
			// although the task ticks every 15 s.
			if(!(lastRefreshTime + 90 < AppUtils.unixTime())) {
				return;
			}
			lastRefreshTime = AppUtils.unixTime();

			// Prepares a Looper for the timer thread only once, because Looper.prepare throws if
			// the thread already has one.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			String parameters = null;
			String types = "";
			if(showUsers) { types += "usr,"; }
			if(showGroups) { types += "grp,"; }
			if(showBeacons) { types += "bcn,"; }
			if(showTracks) { types += "trk,"; }
			if(showDrawings) { types += "drw,"; }
			if(showReports) { types += "rep,"; }
			// The first request asks for the full set of lists. Unlike the refresh menu item, it
			// does not include "jrnlst". Later runs ask only for positions, drawings and, with
			// history on, the history.
			if(firstRefresh) {
				firstRefresh = false;
				if(!historyMinutes.equals("0")) {
					parameters = "?cmdact=cfglst,symlst,bcnlst,trklst,usrlst,grplst,msgpos,drwlst,fillst,shtlst,bkmlst,mlslst,rstlst,msghis&msgpos_type=" + types + "&msghis_type=" + types + "&msghis_date=" + AppUtils.getTimestamp("",Long.parseLong(historyMinutes) * -60) + "&cmdusr_token=" + AppSession.getUserToken();
				} else {
					parameters = "?cmdact=cfglst,symlst,bcnlst,trklst,usrlst,grplst,msgpos,drwlst,fillst,shtlst,bkmlst,mlslst,rstlst&msgpos_type=" + types + "&cmdusr_token=" + AppSession.getUserToken();
				}
			} else {
				if(!historyMinutes.equals("0")) {
					parameters = "?cmdact=msgpos,drwlst,msghis&msgpos_type=" + types + "&msghis_type=" + types + "&msghis_date=" + AppUtils.getTimestamp("", Long.parseLong(historyMinutes) * -60) + "&cmdusr_token=" + AppSession.getUserToken();
				} else {
					parameters = "?cmdact=msgpos,drwlst&msgpos_type=" + types + "&cmdusr_token=" + AppSession.getUserToken();
				}
			}

			AppSession.addRequest(parameters);
			AppSession.sendRequests(true);
		}

	}

}
