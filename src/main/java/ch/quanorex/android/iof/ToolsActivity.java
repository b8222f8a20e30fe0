/*
 * Shows a sectioned list of tool entries for the toolsId passed in the starting Intent, and opens
 * the matching screen when a row is tapped. onStart either refills the list from the static
 * toolEntries or calls loadToolsAsync. That method runs loadToolsData on a worker thread, which
 * reads the cache file or downloads and then parses the text into index-keyed maps, and it hands
 * the result back to the UI thread, where fillList feeds ToolsListAdapter. Each entry row carries
 * its entry index as a tag, which the click listener uses to look the entry up again in
 * toolEntries. When coordsFlag is "1", location updates between onResume and onPause keep
 * locationLla current; that string goes out with downloads and to the gallery, entry, player,
 * group and tool screens. The options menu adds music playback, a glossary document and a refresh
 * that deletes the cache first.
 */
package ch.quanorex.android.iof;

import util.AppUtils;
import imageloader.ImageLoader;
import util.ByteEncoder;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Implements LocationListener so that onResume can register this activity itself for location
 * updates and onPause can remove it again.
 */
public class ToolsActivity extends ListActivity implements LocationListener {
	/**
	 * Base request address from the Intent; loadToolsData appends parameters that start with "&".
	 */
	String appUrl = "";
	String toolsId = "";
	String toolsName = "";
	/**
	 * "1" makes onStart load even when entries are in memory, and makes loadToolsData download
	 * instead of reading the cache; loadToolsData sets it back to "0" after a good parse.
	 */
	String reloadFlag = "";
	/**
	 * "1" turns on location tracking in onCreate, onResume and onPause and adds the coords
	 * parameter to the download.
	 */
	String coordsFlag = "";
	private ToolsListAdapter adapter;
	private ProgressDialog loadingDialog = null;
	/**
	 * Static, so it is shared by every instance of this screen and outlives it; keys run 0..n-1 in
	 * parse order, each value a Map of the tl_ fields, and loadedToolsType tells which toolsId
	 * they belong to.
	 */
	static SparseArray toolEntries = new SparseArray();
	/**
	 * Compared with toolsId in onStart, so a screen opened for a different tools type reloads
	 * instead of showing another type's entries.
	 */
	static String loadedToolsType = "";
	private LocationManager locationManager;
	private String locationProvider;
	private Criteria criteria;
	/**
	 * Format "lat;lon;alt", built by onLocationChanged and resetLocation; -999 marks an unknown
	 * part.
	 */
	String locationLla = "";
	/**
	 * Display width in pixels, used in getView to scale banner images to full width.
	 */
	int screenWidth = 0;
	double latitude = -999;
	double longitude = -999;
	double altitude = -999;
	/**
	 * Assigned in onCreateOptionsMenu; its icon shows play or stop depending on playback state.
	 */
	MenuItem musicItem;
	MenuItem glossaryItem;
	/**
	 * Released both when a new track is picked and in onDestroy.
	 */
	MediaPlayer mediaPlayer;	
	
	void toggleMusic() {
		// A second tap stops playback that is running. Otherwise a track is picked, and each pick
		// creates a new MediaPlayer in place of the previous one, which is released.
		if ((mediaPlayer != null)&&(mediaPlayer.isPlaying()==true)) {
			mediaPlayer.stop();
			musicItem.setIcon(R.drawable.ic_action_play_2);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Musik abspielen");
			builder.setItems(new CharSequence[] {"Landeshymne (Orchester)","Landeshymne (Allegro)","Fahnenmarsch"}, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		if (mediaPlayer != null) { mediaPlayer.release(); }
	        		if (which==0) {
	        			mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.song_su_orchestra);
	        		}
	        		if (which==1) {
	        			mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.song_su_allegro);
	        		}
	        		if (which==2) {
	        			mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.song_su_orchestra_march);
	        		}
	        		mediaPlayer.start();
	        		musicItem.setIcon(R.drawable.ic_action_stop);
	        }});
			builder.setNegativeButton("Schliessen",new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	            }
	        });
			builder.create();
	        builder.show();	
		}
	}
		
	/**
	 * Marks all three coordinates unknown; locationLla then reads "-999.0;-999.0;-999.0", since
	 * String.valueOf prints the doubles with a decimal part.
	 */
	public void resetLocation() {
		latitude = -999;
		longitude = -999;
		altitude = -999;
		locationLla = String.valueOf(latitude) + ";" + String.valueOf(longitude) + ";" + String.valueOf(altitude);
	}
	
	/**
	 * Only toolsId "Acronyms" or "Subjects" sets a resource; any other id leaves glossaryRes at 0
	 * and nothing opens. Acronyms uses one document for every language with a localized title,
	 * while Subjects picks both title and document by language, with German as the fallback.
	 */
	public void openGlossary() {
		String glossaryTitle;
		int glossaryRes;
		glossaryTitle = "";
		glossaryRes = 0;
		if ((toolsId.equals("Acronyms"))) {
			if (Locale.getDefault().getLanguage().equals("it")) {
				glossaryTitle = "Abbreviazioni";
			} else if (Locale.getDefault().getLanguage().equals("fr")) {
				glossaryTitle = "Abr\u00E9viations";
			} else {
			    glossaryTitle = "Abk\u00FCrzungen";  	
			}	
			glossaryRes = R.raw.acronyms; 
		}
		if ((toolsId.equals("Subjects"))) {
			if (Locale.getDefault().getLanguage().equals("it")) {
				glossaryTitle = "Terminologia";
				glossaryRes = R.raw.subjects_it;
			} else if (Locale.getDefault().getLanguage().equals("fr")) {
				glossaryTitle = "Terminologie";
				glossaryRes = R.raw.subjects_fr;
			} else {
				glossaryTitle = "Begriffe";
			    glossaryRes = R.raw.subjects_de;  	
			}       
		}
		if (glossaryRes != 0) {
			Intent theIntent = new Intent(this,PDFActivity.class);
			theIntent.putExtra("ch.quanorex.android.iof.PDF_TITLE", glossaryTitle);
			theIntent.putExtra("ch.quanorex.android.iof.PDF_RES", glossaryRes);	
			startActivity(theIntent);
		}
	}
	
	/**
	 * Rebuilds the adapter from toolEntries in index order, adding a header row whenever
	 * tl_section changes to a new non-empty value. Example sections "A","A","","B" give header A,
	 * 0, 1, 2, header B, 3; an empty section neither adds a header nor resets st, so an "A" after
	 * the "" gets no new header.
	 */
	void fillList() {
		adapter.clear();
		if (toolEntries.size() > 0) {
			int n;
			String st = "";
			for(n = 0; n < toolEntries.size(); n++) {
				if (!(((String)(((Map)(toolEntries.get(n))).get("tl_section"))).equals(st)) && !(((String)(((Map)(toolEntries.get(n))).get("tl_section"))).equals(""))) {
					st = (String) (((Map)(toolEntries.get(n))).get("tl_section"));
					adapter.addHeader((String) (((Map)(toolEntries.get(n))).get("tl_section")));
				}
				// The row stores the entry index as text; getView and the click listener parse it
				// back to look the entry up in toolEntries.
				adapter.addItem(String.valueOf(n));
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Starts a background load when there is either a cache file to read or a connection to
	 * download from.
	 */
	void loadToolsAsync() {
		File fi=getFileStreamPath("iof_tools_"+toolsId+".bin");
		// With no cache file and AppUtils.isOnline returning false, no load starts and the list keeps
		// whatever it showed.
		if (((fi==null)||(!fi.exists()))&&(!AppUtils.isOnline(getApplicationContext()))) {
		} else {
			// Indeterminate and cancelable; cancelling only closes the dialog, while the thread
			// still runs and fills the list.
			loadingDialog = ProgressDialog.show(this,null,"Wird geladen...",true,true);
			// Created here on the UI thread, so the posted Runnable updates toolEntries and the
			// adapter on the UI thread.
			final Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final SparseArray entries = loadToolsData();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The whole static list is replaced at once, so the adapter never sees
							// a half-parsed list.
							toolEntries = entries;
							loadedToolsType = toolsId;
							fillList();
							// The dialog is dismissed only while the screen is alive and the dialog
							// still has a window, since this runs after the background load and the
							// screen may have been closed or rotated in the meantime.
							if ((!isFinishing())&&(!isDestroyed())&&(loadingDialog != null)&&(loadingDialog.getWindow()!= null)) {
								loadingDialog.dismiss();
							}
						}
					});
				}
			};
			Thread thread = new Thread(runnable);
			thread.start();		
		}
	}
	
	/**
	 * Runs on a worker thread started by loadToolsAsync. The cache file "iof_tools_<toolsId>.bin"
	 * is used unless it is missing or reloadFlag is "1", in which case the response is fetched and
	 * written to that file when it is a good response. The entries go into a new list, which
	 * loadToolsAsync hands over to toolEntries on the UI thread.
	 */
	SparseArray loadToolsData() {
		String s = "";
		// The list starts empty, so a failed fetch, an unreadable cache or a status other than 1
		// leaves it empty.
		SparseArray entries = new SparseArray();
		File fi=getFileStreamPath("iof_tools_"+toolsId+".bin");
		if ((fi==null)||(!fi.exists())||(reloadFlag.equals("1"))) {
			// The current location goes with the request only for screens started with coordsFlag
			// "1".
			if (coordsFlag.equals("1")) {
				s = AppUtils.downloadString(appUrl+"&action=tools&tl_type="+toolsId+"&coords="+locationLla);
			} else {
				s = AppUtils.downloadString(appUrl+"&action=tools&tl_type="+toolsId);
			}
			// Only a good response (status 1 and the list's element, as parsed below) replaces
			// the cache, so a failed fetch keeps the last good list for later screens.
			if ((s.contains("<status>1</status>"))&&(s.indexOf("<"+toolsId+">")>=0)) {
				try {
					OutputStreamWriter osw = new OutputStreamWriter(openFileOutput("iof_tools_"+toolsId+".bin", MODE_PRIVATE));
					osw.write(s);
					osw.close();
				} catch (Exception e) {
				}
			}
		} else {
			s = "";
			try {
				InputStream instream = openFileInput("iof_tools_"+toolsId+".bin");
				if (instream != null) {
					InputStreamReader inputstreamreader = new InputStreamReader(instream);
					BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
					String st;
					StringBuilder sb = new StringBuilder();
					// readLine drops line ends and "\n" restores them, so the cached text gains a
					// trailing newline; the checks below are unaffected.
					while ((st = bufferedreader.readLine()) != null) {
						sb.append(st+"\n");
					}
					instream.close();
					s = sb.toString();
				}
			} catch (Exception e) {
			}		
		}
		// Same test as before writing the cache, applied to either source; anything else returns
		// the empty list.
		if ((s.contains("<status>1</status>"))&&(s.indexOf("<"+toolsId+">")>=0)) {
			String ss = "";
	 		int sa, j;
	 		Map<String,String> entryMap;
			// Only the text inside the element named by toolsId is parsed.
			ss = AppUtils.getTagValue(s, toolsId);
	 		if (ss.contains("<title>")) {
		 	}
	 		if (ss.contains("<entry>")) {
				// Splitting on "<entry>" puts whatever precedes the first entry in element 0, so
				// the loop starts at 1. Example "x<entry>a<entry>b" splits into ["x","a","b"]; sa
				// is 2, j runs 1 and 2, and the entries get keys 0 and 1.
				String[] separated = ss.replaceAll("https://xml.vendor.example/",AppUtils.getAppServer("")).split("<entry>");
		 		for(sa=separated.length-1,j=1;j<sa+1;j++) {
		 			entryMap = new HashMap<String,String>();
	 				entryMap.put("tl_id",AppUtils.getTagValue(separated[j],"tl_id"));
	 				entryMap.put("tl_type",AppUtils.getTagValue(separated[j],"tl_type"));
	 				entryMap.put("tl_flags",AppUtils.getTagValue(separated[j],"tl_flags"));
	 				entryMap.put("tl_section",AppUtils.getTagValue(separated[j],"tl_section"));
	 				entryMap.put("tl_title",AppUtils.getTagValue(separated[j],"tl_title"));
	 				entryMap.put("tl_subtitle",AppUtils.getTagValue(separated[j],"tl_subtitle"));
	 				entryMap.put("tl_preview",AppUtils.getTagValue(separated[j],"tl_preview"));
	 				entryMap.put("tl_banner",AppUtils.getTagValue(separated[j],"tl_banner"));
	 				entryMap.put("tl_banner_size",AppUtils.getTagValue(separated[j],"tl_banner_size"));
	 				entryMap.put("tl_widebanner",AppUtils.getTagValue(separated[j],"tl_widebanner"));
	 				entryMap.put("tl_widebanner_size",AppUtils.getTagValue(separated[j],"tl_widebanner_size"));
	 				entryMap.put("tl_file",AppUtils.getTagValue(separated[j],"tl_file"));
	 				entries.append(j-1, entryMap);
		 		}
		 	}
	 		// Runs on the worker thread; after this, onStart on a later return reuses toolEntries
	 		// if loadedToolsType still matches.
	 		reloadFlag = "0";
		}
		return entries;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Display display = getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;

		// All settings come as string extras; coordsFlag and reloadFlag are compared with "1"
		// later on.
		Intent theIntent = getIntent();
		appUrl = theIntent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		toolsId = theIntent.getStringExtra("ch.quanorex.android.iof.TOOLSID");
		toolsName = theIntent.getStringExtra("ch.quanorex.android.iof.TOOLSNAME");
		reloadFlag = theIntent.getStringExtra("ch.quanorex.android.iof.TOOLSRELOAD");
		coordsFlag = theIntent.getStringExtra("ch.quanorex.android.iof.TOOLSCOORDS");
		locationLla = theIntent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");  
		setTitle(toolsName);
		
		if (coordsFlag.equals("1")) {
			// get location service
			locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
			boolean GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// With both GPS and network off the user is offered the location settings, but setup
			// continues and the coordinates stay unknown.
			if ((!GPSEnabled)&&(!networkEnabled)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("GPS ausgeschaltet");
				builder.setMessage("Um den aktuellen Standort zu nutzen, GPS in den Einstellungen aktivieren.");
				builder.setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
				}});
				builder.setNeutralButton("Schliessen",new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		            }
				});
				builder.create();
				builder.show();		
			}
			// Fine accuracy with high power allowed and no altitude, bearing or cost requirement;
			// onResume reuses these criteria to choose the provider again.
			criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(false);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			// Only enabled providers are considered. With none, locationProvider is null, onResume
			// and onPause skip location updates, and the coordinates stay at -999; onResume picks
			// it again, as location may have been turned on in the settings meanwhile.
			locationProvider = locationManager.getBestProvider(criteria, true);
			if (locationProvider != null) {
				// The last known position fills locationLla at once, so the first download can
				// carry coordinates before any update arrives.
				Location location = locationManager.getLastKnownLocation(locationProvider);
				if (location != null) {
					onLocationChanged(location);
				} else {
					resetLocation();
				}
			} else {
				resetLocation();
			}	
		}
		
		adapter = new ToolsListAdapter();
		setListAdapter(adapter);
		ListView list = getListView();
		list.setBackgroundColor(Color.WHITE);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Header rows are built without a tag, so taps on them do nothing.
				if (v.getTag() != null) {
					// Flag "ga" opens the entry's tl_file as an image gallery titled with
					// tl_title.
					if (((String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_flags"))).equals("ga")) {
						Intent theIntent = new Intent(ToolsActivity.this,GroupsGalleryActivity.class);
						theIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
						theIntent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
						theIntent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
						theIntent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", "");
						theIntent.putExtra("ch.quanorex.android.iof.GROUPSNAME", "");
						theIntent.putExtra("ch.quanorex.android.iof.GROUPSID", "");
						theIntent.putExtra("ch.quanorex.android.iof.GROUPSGALLERYTITLE", (String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_title")));
						// Renames the entry markup for the gallery: entry becomes media, link
						// becomes download, and "<file>" becomes "<grm_file>".
						theIntent.putExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES", (new String(ByteEncoder.decode((String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_file")))).replaceAll("https://xml.vendor.example/",AppUtils.getAppServer("")).replaceAll("<entry>","<media>").replaceAll("</entry>","</media>").replaceAll("<link>","<download>").replaceAll("</link>","</download>").replaceAll("<file>","<grm_file>").replaceAll("</file>","</grm_file>")));
						theIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA",locationLla);
						startActivity(theIntent);
					} else {
						// show tools data in entry view
						String s = (new String(ByteEncoder.decode((String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_file"))))).replaceAll("https://xml.vendor.example/",AppUtils.getAppServer(""));
						// A file with exactly one entry is shown as a single item; with none or
						// several, the else branch opens the tools view.
						if (s.contains("<entry>")&&(AppUtils.countOccurrences(s,"<entry>") == 1)) {				
							// sCon starts with the title markup, so it is empty at the final check
							// only when one of the shortcuts below has cleared it.
							String sCon = "<SPAN CLASS=\"textlarge\"><B>"+AppUtils.getTagValue(s,"title")+"</B></SPAN>";
							if (!AppUtils.getTagValue(s,"image").equals("")) {
								if (!AppUtils.getTagValue(s,"subtitle").equals("")) {
									sCon += "<DIV STYLE=\"height:5px; width:100%%;\"></DIV><B>"+AppUtils.getTagValue(s,"subtitle")+"</B>";
								}
								// Modes "wide" and "full" stretch the image to the full width; any
								// other mode caps it at 90% width and 250 pixels height.
								if ((AppUtils.getTagValue(s,"imagemode").equals("wide"))||(AppUtils.getTagValue(s,"imagemode").equals("full"))) {
									sCon += "<BR><IMG SRC=\""+AppUtils.getTagValue(s,"image")+"\" BORDER=0 VSPACE=10 STYLE=\"width:100%%;\">";
								} else {
									sCon += "<BR><IMG SRC=\""+AppUtils.getTagValue(s,"image")+"\" BORDER=0 VSPACE=10 STYLE=\"max-width:90%%; max-height:250px;\">";
								}
								if (!AppUtils.getTagValue(s,"text").equals("")) {
									sCon += "<DIV STYLE=\"height:5px; width:100%%;\"></DIV>"+AppUtils.getTagValue(s,"text")+"";
								}
							} else {
								if ((!AppUtils.getTagValue(s,"subtitle").equals(""))&&(!AppUtils.getTagValue(s,"text").equals(""))) {
									sCon += "<DIV STYLE=\"height:5px; width:100%;\"></DIV><B>"+AppUtils.getTagValue(s,"subtitle")+"</B>";
								}
								// A subtitle without text is shown plain, not bold, in place of
								// the text.
								if ((!AppUtils.getTagValue(s,"subtitle").equals(""))&&(AppUtils.getTagValue(s,"text").equals(""))) {
									sCon += "<DIV STYLE=\"height:5px; width:100%%;\"></DIV>"+AppUtils.getTagValue(s,"subtitle")+"";
								}
								if (!AppUtils.getTagValue(s,"text").equals("")) {
									sCon += "<DIV STYLE=\"height:5px; width:100%%;\"></DIV>"+AppUtils.getTagValue(s,"text")+"";
								}						
							}
							// Line breaks in the source become HTML breaks for the entry screen.
							sCon = sCon.replaceAll("\n", "<BR>");
							// Collects the tags the entry or player screen needs to build its
							// action buttons.
							String sBut = "";
							if (!AppUtils.getTagValue(s,"file").equals("")) {
								sBut += "<file>"+AppUtils.getTagValue(s,"file")+"</file>";
								sBut += "<filelink>"+AppUtils.getTagValue(s,"filelink")+"</filelink>";
								sBut += "<filesize>"+AppUtils.getTagValue(s,"filesize")+"</filesize>";
								// Media shortcut: no text, a link or filelink present, and a file
								// ending in .mp3, .m4a, .mp4 or .m4v opens the player directly.
								if ((AppUtils.getTagValue(s,"text").equals(""))&&(!(AppUtils.getTagValue(s,"link").equals(""))||!(AppUtils.getTagValue(s,"filelink").equals("")))&&((AppUtils.getTagValue(s,"file").endsWith(".mp3"))||(AppUtils.getTagValue(s,"file").endsWith(".m4a"))||(AppUtils.getTagValue(s,"file").endsWith(".mp4"))||(AppUtils.getTagValue(s,"file").endsWith(".m4v")))) {
									if (!AppUtils.getTagValue(s,"link").equals("")) {
										sBut += "<link>"+AppUtils.getTagValue(s,"link")+"</link>";
									}
									Intent theIntent = new Intent(ToolsActivity.this,PlayerActivity.class);
							        theIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
							        theIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
							        theIntent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "tools");
							        theIntent.putExtra("ch.quanorex.android.iof.ENTRYTITLE",(String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_title")));
							        theIntent.putExtra("ch.quanorex.android.iof.ENTRYHEADER","");
							        theIntent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT",sCon);
							        theIntent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS",sBut);
							        theIntent.putExtra("ch.quanorex.android.iof.TOOLSID",toolsId);
							        theIntent.putExtra("ch.quanorex.android.iof.TOOLSNAME",toolsName);
							        startActivity(theIntent);		
							        // Clearing sCon keeps the entry screen from also opening at
							        // the end.
							        sCon = "";
								}       
							}
							if (!AppUtils.getTagValue(s,"link").equals("")) {
								sBut += "<link>"+AppUtils.getTagValue(s,"link")+"</link>";
								// Link shortcut: with neither text nor subtitle and a link
								// starting with "http", the link opens straight in the web screen.
								if ((AppUtils.getTagValue(s,"text").equals(""))&&(AppUtils.getTagValue(s,"subtitle").equals(""))&&(AppUtils.getTagValue(s,"link").startsWith("http"))) {
									Intent theIntent = new Intent(ToolsActivity.this,WebActivity.class);
									theIntent.putExtra("ch.quanorex.android.iof.WEBURL",AppUtils.getTagValue(s,"link"));
									if (!AppUtils.getTagValue(s,"browser").equals("")) {
										theIntent.putExtra("ch.quanorex.android.iof.WEBOPTIONS",AppUtils.getTagValue(s,"browser"));
									} else {
										theIntent.putExtra("ch.quanorex.android.iof.WEBOPTIONS","");
									}
									if (!AppUtils.getTagValue(s,"title").equals("")) {
										theIntent.putExtra("ch.quanorex.android.iof.WEBTITLE",AppUtils.getTagValue(s,"title"));
									} else {
										theIntent.putExtra("ch.quanorex.android.iof.WEBTITLE","");
									}
							        startActivity(theIntent);		
							        sCon = "";
								}       
							}
							if (!AppUtils.getTagValue(s,"email").equals("")) {
								sBut += "<email>"+AppUtils.getTagValue(s,"email")+"</email>";
							}
							if (!AppUtils.getTagValue(s,"phone").equals("")) {
								sBut += "<phone>"+AppUtils.getTagValue(s,"phone")+"</phone>";
							}
							if (!AppUtils.getTagValue(s,"datestart").equals("")) {
								sBut += "<datestart>"+AppUtils.getTagValue(s,"datestart")+"</datestart>";
								sBut += "<dateend>"+AppUtils.getTagValue(s,"dateend")+"</dateend>";
							}
							if (!AppUtils.getTagValue(s,"coords").equals("")) {
								sBut += "<coords>"+AppUtils.getTagValue(s,"coords")+"</coords>";
							}
							if (!AppUtils.getTagValue(s,"command").equals("")) {
								String s1;
								if (AppUtils.getTagValue(s,"command").startsWith("iOf://Groups/")) {
									s1 = AppUtils.getTagValue(s,"command");
									String[] separated = s1.split("/");
									s1 = "";
									if (separated.length >= 5) {
										s1 = separated[4];
									}
									String groupId = "";
									if (separated.length >= 4) {
										groupId = separated[3];
									}
									if (!groupId.equals("")) {
										Intent theIntent = new Intent(ToolsActivity.this,GroupsGroupActivity.class);
								        theIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
								        theIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
										theIntent.putExtra("ch.quanorex.android.iof.GROUPSTYPE","");
										theIntent.putExtra("ch.quanorex.android.iof.GROUPSNAME",s1);
										theIntent.putExtra("ch.quanorex.android.iof.GROUPSID",groupId);
										theIntent.putExtra("ch.quanorex.android.iof.GROUPSSUBID","");
										theIntent.putExtra("ch.quanorex.android.iof.GROUPSRELOAD","0");
								        theIntent.putExtra("ch.quanorex.android.iof.TOOLSID",toolsId);
								        theIntent.putExtra("ch.quanorex.android.iof.TOOLSNAME",toolsName);
								        startActivity(theIntent);		
								        sCon = "";
									}
								}
								// Same layout: index 3 is the tools id and index 4 the title; a
								// new screen of this class opens with reload "1" and no
								// coordinates.
								if (AppUtils.getTagValue(s,"command").startsWith("iOf://Tools/")) {
									s1 = AppUtils.getTagValue(s,"command");
									String[] separated = s1.split("/");
									if (separated.length >= 5) {
										s1 = separated[4];
										Intent theIntent = new Intent(ToolsActivity.this,ToolsActivity.class);
								        theIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
								        theIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
								        theIntent.putExtra("ch.quanorex.android.iof.TOOLSID",separated[3]);
								        theIntent.putExtra("ch.quanorex.android.iof.TOOLSNAME",s1);
										theIntent.putExtra("ch.quanorex.android.iof.TOOLSRELOAD","1");
										theIntent.putExtra("ch.quanorex.android.iof.TOOLSCOORDS","0");
								        startActivity(theIntent);		
								        sCon = "";
									}
								}
								if (AppUtils.getTagValue(s,"command").startsWith("iOf://ADT/")) {
									Intent theIntent = new Intent(ToolsActivity.this,ADTActivity.class);
							        startActivity(theIntent);		
							        sCon = "";
								}
								// These two command kinds only show a notice that the function is
								// not available yet.
								if ((AppUtils.getTagValue(s,"command").startsWith("iOf://ELTAM/"))||(AppUtils.getTagValue(s,"command").startsWith("iOf://Form/"))) {
									AlertDialog.Builder builder = new AlertDialog.Builder(ToolsActivity.this);
									builder.setTitle("Hinweis");
									builder.setMessage("Diese Funktion ist noch nicht verf\u00FCgbar.");
									builder.setNeutralButton("Schliessen",new DialogInterface.OnClickListener() {
							        	public void onClick(DialogInterface dialog, int which) {
							            }
									});
									builder.create();
									builder.show();	
									sCon = "";
								}
							}
							// Reached with a non-empty sCon only when no shortcut fired; the
							// gathered content and options go to the entry screen.
							if (!sCon.equals("")) {
								Intent theIntent = new Intent(ToolsActivity.this,EntryActivity.class);
								theIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
								theIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
								theIntent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "tools");
								theIntent.putExtra("ch.quanorex.android.iof.ENTRYTITLE",(String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_title")));
								if (!AppUtils.getTagValue(s,"header").equals("")) {
									theIntent.putExtra("ch.quanorex.android.iof.ENTRYHEADER",AppUtils.getTagValue(s,"header"));
								} else {
									theIntent.putExtra("ch.quanorex.android.iof.ENTRYHEADER","");
								}
								theIntent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT",sCon);
								theIntent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS",sBut);
								theIntent.putExtra("ch.quanorex.android.iof.TOOLSID",toolsId);
								theIntent.putExtra("ch.quanorex.android.iof.TOOLSNAME",toolsName);
								startActivity(theIntent);
							}					
						} else {
							// show tools in tools view
							if (!((String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_flags"))).equals("")) {
								Intent theIntent = new Intent(ToolsActivity.this,ToolsToolActivity.class);
								theIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
								theIntent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
								theIntent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
								theIntent.putExtra("ch.quanorex.android.iof.TOOLSTOOL",(String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_title")));
								theIntent.putExtra("ch.quanorex.android.iof.TOOLSFLAGS",(String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_flags")));
								// Files of 250000 characters or more go through a private file
								// instead of the Intent extras; the receiver then gets an empty
								// TOOLSFILE and the file name in TOOLSTEMP.
								if (((String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_file"))).length() < 250000) {
									theIntent.putExtra("ch.quanorex.android.iof.TOOLSFILE",(String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_file")));
									theIntent.putExtra("ch.quanorex.android.iof.TOOLSTEMP","");
								} else {
									theIntent.putExtra("ch.quanorex.android.iof.TOOLSFILE","");
									try {
										// The file name combines toolsId and the row's index, e.g.
										// toolsId "Maps" and tag "3" give "iof_tools_Maps_3.bin".
										OutputStreamWriter osw = new OutputStreamWriter(openFileOutput("iof_tools_"+toolsId+"_"+v.getTag()+".bin", MODE_PRIVATE));
										osw.write((String)(((Map)(toolEntries.get(Integer.parseInt(String.valueOf(v.getTag()))))).get("tl_file")));
										osw.close();
									} catch (Exception e) {
									}
									theIntent.putExtra("ch.quanorex.android.iof.TOOLSTEMP","iof_tools_"+toolsId+"_"+v.getTag()+".bin");
								}
								theIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA",locationLla);
						        startActivity(theIntent);					
							}
						}
					}
				}
			}});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tools_menu, menu);
		// Music shows only for toolsId "Suisse" or "Songs", the glossary only for "Acronyms" or
		// "Subjects", matching what openGlossary can open.
		musicItem = menu.findItem(R.id.menu_music);
		musicItem.setIcon(R.drawable.ic_action_play_2);
		if ((toolsId.equals("Suisse"))||(toolsId.equals("Songs"))) {
			musicItem.setEnabled(true);
			musicItem.setVisible(true);
		} else {
			musicItem.setEnabled(false);
			musicItem.setVisible(false);
		}
		glossaryItem = menu.findItem(R.id.menu_organisations);
		if ((toolsId.equals("Acronyms"))||(toolsId.equals("Subjects"))) {
			glossaryItem.setEnabled(true);
			glossaryItem.setVisible(true);
		} else {
			glossaryItem.setEnabled(false);
			glossaryItem.setVisible(false);
		}
		return true;
	}
	
    @Override
    public void onLocationChanged(Location location) {
    	// Also called directly from onCreate with the last known position; altitude stays -999
    	// when the fix has none.
    	latitude = location.getLatitude();
    	longitude = location.getLongitude();
    	altitude = -999;
    	if (location.hasAltitude()) { altitude = location.getAltitude(); }
		locationLla = String.valueOf(latitude) + ";" + String.valueOf(longitude) + ";" + String.valueOf(altitude);
    }
	
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_music:
			toggleMusic();
			return true;
		case R.id.menu_organisations:
			openGlossary();
			return true;
		case R.id.menu_updatenews:
			// Deleting the cache makes loadToolsData download; when offline, loadToolsAsync then
			// starts nothing and the current list stays on screen.
			File fi = getFileStreamPath("iof_tools_"+toolsId+".bin");
			if ((fi != null)&&(fi.exists())) {
				fi.delete();
			}
			loadToolsAsync();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player, whether or not it is still playing, when the screen goes away.
		if (mediaPlayer != null) { mediaPlayer.release(); }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Updates were requested only when a provider existed, so removal is skipped otherwise.
		if ((coordsFlag.equals("1"))&&(locationProvider != null)) {
			locationManager.removeUpdates(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (coordsFlag.equals("1")) {
			locationProvider = locationManager.getBestProvider(criteria, true);
			if (locationProvider != null) {
				// Asks for updates at most every 2500 ms or after 25 m of movement.
				locationManager.requestLocationUpdates(locationProvider,2500,25, this);
			} else {
				resetLocation();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// Loads when nothing is in memory, a reload was asked for, or toolEntries holds another
		// tools type; otherwise the list is rebuilt from memory without a download.
		if ((toolEntries.size() == 0)||(reloadFlag.equals("1"))||(!loadedToolsType.equals(toolsId))) {
			loadToolsAsync();
		} else {
			fillList();
		}
	}
	
	/**
	 * Flat list of header rows and entry rows; headers are told apart by their positions, not by
	 * their content.
	 */
	private class ToolsListAdapter extends BaseAdapter {
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		/**
		 * Holds header text at header positions and entry indices as text at all other positions.
		 */
		private ArrayList items = new ArrayList();
	    /**
	     * Positions of header rows within items, recorded by addHeader and checked by
	     * getItemViewType.
	     */
	    private TreeSet sectionHeaders = new TreeSet();
		private LayoutInflater inflater;

		public ToolsListAdapter() {
			super();
			items = new ArrayList();
			sectionHeaders = new TreeSet();
			inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addItem(final String item) {
			items.add(item);
			notifyDataSetChanged();
		}
		
		public void addHeader(final String item) {
			items.add(item);
			// The new header is the last element, so its position is size minus one.
			sectionHeaders.add(items.size()-1);
			notifyDataSetChanged();
		}
		
		public void clear() {
			items.clear();
			sectionHeaders.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) {
			return (long)position;
		}
		
		@Override
		public String getItem(int position) {
			return (String)items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			// Any position not recorded as a header is treated as an entry whose text is an index
			// into toolEntries.
			return sectionHeaders.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM; 
		}
		
		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			TextView textView;
			int type = getItemViewType(position);
			switch (type) {
			case TYPE_ITEM:
				// A new row is inflated on every call, so no colours, visibility or tags from a
				// recycled view carry over.
				row = inflater.inflate(R.layout.tools_row, null);
				// layouts
				RelativeLayout layTex = row.findViewById(R.id.toolsLayoutText);
				// image previews
				LinearLayout preLay = row.findViewById(R.id.toolsPreviewLayout);
				ImageView preImg = row.findViewById(R.id.toolsPreviewImage);
				// texts
				textView = row.findViewById(R.id.toolsTitle);
				// Flags "in", "no" and "wa" show a two-line title with carriage returns turned
				// into line breaks; "re" does the same in grey; any other flag shows the title
				// as-is in black.
				if ((((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("in"))||(((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("no"))||(((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("wa"))) {
					textView.setText(((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_title"))).replace('\r','\n'));
					textView.setLines(2);
				} else {
			    	if ((((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("re"))) {
				        textView.setText(((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_title"))).replace('\r','\n'));
						textView.setTextColor(Color.parseColor("#B0B0B0"));
			        	textView.setLines(2);
				    } else {
				        textView.setText((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_title")));
						textView.setTextColor(Color.parseColor("#000000"));
				    }
				}
				// A subtitle makes the title one line; without one the subtitle view is hidden and
				// the title gets two lines, overriding the choice made above.
				textView = row.findViewById(R.id.toolsSubTitle);
				String s = (String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_subtitle"));
				if (s.length() > 0) {
					textView.setText(s);
					textView.setVisibility(View.VISIBLE);
					textView = row.findViewById(R.id.toolsTitle);
					textView.setLines(1);
				} else {
					textView.setText("");
					textView.setVisibility(View.GONE);
					textView = row.findViewById(R.id.toolsTitle);
					textView.setLines(2);
				}
				// A preview URL loads into the preview image; without one, flags "in", "no" and
				// "wa" show their fixed icons and any other flag hides the preview area.
				s = (String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_preview"));
				if (s.length() > 0 ) {
					ImageLoader.with(preImg).load(s);	
					preImg.setVisibility(View.VISIBLE);
					preLay.setVisibility(View.VISIBLE);
				} else {
					if ((((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("in"))||(((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("no"))||(((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("wa"))) {
						if (((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("in")) { preImg.setImageResource(R.drawable.ic_tools_preview_in); }
						if (((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("no")) { preImg.setImageResource(R.drawable.ic_tools_preview_no); }
						if (((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_flags"))).equals("wa")) { preImg.setImageResource(R.drawable.ic_tools_preview_wa); }
						preImg.setVisibility(View.VISIBLE);
						preLay.setVisibility(View.VISIBLE);
					} else {
						preImg.setVisibility(View.GONE);
						preLay.setVisibility(View.GONE);
					}
				}
				// images
				ImageView bannerImage = row.findViewById(R.id.toolsImage);
				s = (String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_banner"));
				if (s.length() > 0) {
					bannerImage.setVisibility(View.VISIBLE);
					// tl_banner_size holds "width,height"; e.g. "640,200" gives ratio 3.2, so on a
					// 1080-pixel-wide screen the banner loads at 1080 by Math.round(337.5) = 338
					// pixels.
					String[] arrs = ((String)(((Map)(toolEntries.get(Integer.parseInt((String)items.get(position))))).get("tl_banner_size"))).split(",",2);
					float ratio = Float.parseFloat(arrs[0]) / Float.parseFloat(arrs[1]);
					ImageLoader.with(bannerImage).resize(screenWidth,Math.round(screenWidth / ratio)).load(s);
					// A banner replaces the text block, so such a row shows only the image.
					layTex.setVisibility(View.GONE);
				} else {
					bannerImage.setVisibility(View.GONE);
					layTex.setVisibility(View.VISIBLE);
				}
				// tags
				row.setTag(items.get(position));
				break;
			case TYPE_SEPARATOR:
				// Header rows show the section name only and get no tag.
				row = inflater.inflate(R.layout.list_header, null);
				textView = row.findViewById(R.id.listDateTV);
				textView.setText((String)items.get(position));
				break;
			}
			return row;
		}
		
    }
		
}
