/*
 * Lists reports, drawings and journal entries held by AppSession on one screen, switched with
 * three tab buttons and narrowed by an optional text filter. setMode copies the chosen array from
 * AppSession into a static field. applyFilter then turns that array into a flat list of key
 * strings and header strings inside ReportAdapter, and getView parses each key back to find the
 * entry's map and fill a row. Tapping a row opens a dialog for that mode, which can start
 * CMDEntryActivity, move the map camera, copy coordinates, open a map app or queue server requests
 * through AppSession. A dialog builds a query string to add journal entries, and a local "refresh"
 * broadcast reloads the current mode.
 */
package ch.quanorex.android.iof;

import util.AppUtils;
import util.ByteEncoder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import imageloader.ImageLoader;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Implements the SearchView listener so that the action bar search drives applyFilter.
 */
public class CMDReportActivity extends ListActivity implements
		SearchView.OnQueryTextListener {

	/**
	 * Each entry is a Map of string fields. applyFilter, getView and the click handlers read the
	 * entries with get(i) for i from 0 below size(), so an entry is found by key i.
	 */
	static SparseArray reports = new SparseArray();
	static SparseArray drawings = new SparseArray();
	static SparseArray journals = new SparseArray();
	/**
	 * Refilled each time the add dialog opens. JournalTypePicker reads it directly by position.
	 */
	static SparseArray journalTypes = new SparseArray();

	/**
	 * One of "rep", "drw" or "jrn". It selects which array applyFilter, getView and the row-click
	 * handler use.
	 */
	String mode = "rep";
	/**
	 * Start location taken from the launching intent as "lat;lon". While it is empty, no distances
	 * are shown and the routing option is never offered.
	 */
	String location = "";
	/**
	 * Type id sent with a new journal entry. The add dialog resets it to "0", and
	 * JournalTypePicker overwrites it.
	 */
	String journalTypeId = "0";

	private ReportAdapter adapter;

	/**
	 * The older text ClipboardManager. It is used only to copy coordinates as plain text.
	 */
	ClipboardManager clipboard;
    private SearchView searchView;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why setMode checks it before use.
     */
    MenuItem addItem;

	/**
	 * Switches mode and reloads only that mode's array from AppSession. It also recolours the tabs,
	 * shows the add action only for journals, collapses the search and rebuilds the list
	 * unfiltered. The refresh receiver calls it with the current mode to reload.
	 */
	@SuppressWarnings("unchecked")
	private void setMode(String newMode) {

		mode = newMode;

		// All three tabs are first reset to white, and then only the active one is coloured red.
		View repButton = findViewById(R.id.cmdrbRep);
		View drwButton = findViewById(R.id.cmdrbDrw);
		View jrnButton = findViewById(R.id.cmdrbJrn);

		((Button) repButton).setTextColor(Color.parseColor("#ffffff"));
		((Button) drwButton).setTextColor(Color.parseColor("#ffffff"));
		((Button) jrnButton).setTextColor(Color.parseColor("#ffffff"));

		if (mode.equals("rep")) {

			setTitle("Ereignisse");

			// The field is replaced by a fresh clone. Later changes in AppSession therefore show only
			// after the next setMode.
			reports.clear();
			reports = AppSession.getReports().clone();

			((Button) repButton).setTextColor(Color.parseColor("#de3353"));

            if (addItem != null)
                addItem.setVisible(false);

		}

		if (mode.equals("drw")) {

			setTitle("Markierungen");

			drawings.clear();
			drawings = AppSession.getDrawings().clone();

			((Button) drwButton).setTextColor(Color.parseColor("#de3353"));

            if (addItem != null)
                addItem.setVisible(false);
		}

		if (mode.equals("jrn")) {

			setTitle("Journal");

			journals.clear();
			journals = AppSession.getJournals().clone();

			((Button) jrnButton).setTextColor(Color.parseColor("#de3353"));

            if (addItem != null)
                addItem.setVisible(true);
		}

		// The list is rebuilt unfiltered below, so an open search is closed as well to keep its
		// text in step with the list.
		if (searchView != null && !searchView.isIconified()) {
			
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
			}

		applyFilter("");

	}

    /**
     * Set in onCreate and not cleared in the shown code, so it refers to the most recently created
     * instance.
     */
    private static CMDReportActivity instance;

    public static CMDReportActivity getInstance() {
        return instance;
    }
	
	/**
	 * Builds and shows the dialog for a new journal entry. The date and time buttons hold their
	 * values only as text, which the pickers both read and write. The positive button turns that
	 * text into a yyyyMMddHHmmss timestamp for the request.
	 */
	public void showAddEntryDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.cmdjournal_dialog, null);

		final Button dateButton = layout
				.findViewById(R.id.cmdularDateButton);
		// The format puts day, month and year in the dotted order that the click handler below
		// splits on.
		dateButton.setText(AppUtils.formatDate("%d.%m.%Y"));
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String line = dateButton.getText().toString().trim();
				// Parsed from the button text. For example, parts "05" and "03" give day 5 and
				// month index 2, because DatePickerDialog counts months from 0.
				String[] array = line.split("\\.");

				int day;
				int month;
				int year;

				day = Integer.parseInt(array[0]);
				month = Integer.parseInt(array[1]) - 1;
				year = Integer.parseInt(array[2]);

				final Dialog dialog = new DatePickerDialog(
						CMDReportActivity.this, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker arg0, int arg1, int arg2,
								  int arg3) {

								String cy;
								String cm;
								String cd;

								cy = String.valueOf(arg1);
								// arg2 is the 0-based month, so 1 is added back. Day and month are
								// padded to two digits, so month index 2 and day 7 give "07.03."
								// followed by the year.
								cm = String.valueOf(arg2 + 1);
								cd = String.valueOf(arg3);

								if (arg2 + 1 < 10) {
									cm = "0" + String.valueOf(arg2 + 1);
								}

								if (arg3 < 10) {
									cd = "0" + String.valueOf(arg3);
								}

								dateButton.setText(cd + "." + cm + "." + cy);

							}
						}, year, month, day);

				dialog.setTitle("Datum");
				dialog.show();

			}
		});

		final Button timeButton = layout
				.findViewById(R.id.cmdularTimeButton);
		timeButton.setText(AppUtils.formatDate("%H:%M"));
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String line = timeButton.getText().toString().trim();
				// For example, "09:05" gives hour 9 and minute 5. The true flag below asks for a
				// 24-hour picker.
				String[] array = line.split(":");

				int hour;
				int minute;

				hour = Integer.parseInt(array[0]);
				minute = Integer.parseInt(array[1]);

				final Dialog dialog = new TimePickerDialog(
						CMDReportActivity.this,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,
												  int minute) {

								String ch;
								String cm;

								ch = String.valueOf(hourOfDay);
								cm = String.valueOf(minute);

								// Padding keeps the "HH:MM" form that the next click and the add
								// handler read back.
								if (hourOfDay <= 9) {
									ch = "0" + String.valueOf(hourOfDay);
								}
								if (minute <= 9) {
									cm = "0" + String.valueOf(minute);
								}

								timeButton.setText(ch + ":" + cm);
							}
						}, hour, minute, true);

				dialog.setTitle("Zeit");
				dialog.show();

			}
		});

		final LinearLayout llJournalTypeLabel = layout
				.findViewById(R.id.cmdularJournaltypeLabel);
		final LinearLayout llJournalTypePicker = layout
				.findViewById(R.id.cmdularJournaltypePicker);
		final Button bJournalTypePicker = layout
				.findViewById(R.id.cmdularJournaltype);

		bJournalTypePicker.setText("");

		// Reset for every new dialog so that a type picked earlier does not carry over. "0" is
		// what the request sends when no type is picked.
		journalTypeId = "0";

		// Copied here so that JournalTypePicker lists the types as they were when this dialog
		// opened.
		journalTypes = AppSession.getJournalTypes().clone();

		// With no journal types, the picker rows are hidden and journalTypeId stays "0".
		if (journalTypes.size() > 0) {

			llJournalTypeLabel.setVisibility(View.VISIBLE);
			llJournalTypePicker.setVisibility(View.VISIBLE);

			bJournalTypePicker.setOnClickListener(new JournalTypePicker(this,
					bJournalTypePicker));
		} else {

			llJournalTypeLabel.setVisibility(View.GONE);
			llJournalTypePicker.setVisibility(View.GONE);

		}

		final RadioGroup rgPriority = layout
				.findViewById(R.id.cmdularPriority);
		// Normal is preselected, which maps to priority "3" in the add handler.
		rgPriority.check(R.id.cmdularPriorityNormal);

		final EditText journalEntry = layout
				.findViewById(R.id.cmdularText);
		journalEntry.setText("");

		// Margins are given in dp and converted to pixels with the display density. For example,
		// 24 dp at density 2.0 gives 48 px.
		final float scale = getResources().getDisplayMetrics().density;

		// The layout is placed in a FrameLayout so that the FrameLayout.LayoutParams margins set
		// below have a parent that applies them.
		FrameLayout wrapper = new FrameLayout(this);
		FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		parms.leftMargin = (int) (24.0f * scale);
		parms.rightMargin = (int) (24.0f * scale);
		parms.topMargin = (int) (10.0f * scale);
		layout.setLayoutParams(parms);

		wrapper.addView(layout);

		builder.setView(wrapper);
		builder.setPositiveButton("Hinzufügen",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						String line = "";
						String timestamp = "";

						// A blank text sends nothing, though the dialog still closes.
						if (!journalEntry.getText().toString().trim()
								.equals("")) {

								String[] array;

								line = dateButton.getText().toString().trim();
								array = line.split("\\.");

								// Normalises the date to yyyyMMdd: a two-digit year gets "20" in
								// front, and a one-digit month or day gets a leading zero. If the
								// text does not split into exactly three parts, it is used
								// unchanged.
								if (array.length == 3) {

									if (array[2].length() == 2) {
										array[2] = "20" + array[2];
									}
									if (array[1].length() == 1) {
										array[1] = "0" + array[1];
									}
									if (array[0].length() == 1) {
										array[0] = "0" + array[0];
									}

									line = array[2] + array[1] + array[0];

								}

								timestamp = line;

								line = timeButton.getText().toString().trim();
								array = line.split(":");

								// The time becomes HHmm plus "00" for seconds. For example, "9:05"
								// gives "090500", so a well-formed timestamp has 14 digits.
								if (array.length == 2) {
									if (array[0].length() == 1) {
										array[0] = "0" + array[0];
									}
									if (array[1].length() == 1) {
										array[1] = "0" + array[1];
									}

									line = array[0] + array[1] + "00";
								}

								timestamp = timestamp + line;

							String priority = "";

							line = journalEntry.getText().toString().trim();
							// getBytes() with no argument uses the platform default charset, so
							// the bytes handed to ByteEncoder depend on it.
							line = ByteEncoder.encode(line
									.getBytes());						
							
							// Priority codes are 1 for Superior, 2 for Right and 3 for Normal. 3
							// is also the fallback when no known button is checked.
							priority = "3";
							
							if (rgPriority.getCheckedRadioButtonId() == R.id.cmdularPrioritySuperior){
								priority = "1";
							}
							if (rgPriority.getCheckedRadioButtonId() == R.id.cmdularPriorityRight){
								priority = "2";
							}
							if (rgPriority.getCheckedRadioButtonId() == R.id.cmdularPriorityNormal){
								priority = "3";
							}

								// The request is only queued here, and sendRequests(true)
								// dispatches the queue. The list itself changes only when setMode
								// runs again, for example from a refresh broadcast.
								AppSession
										.addRequest(
												"?cmdact=usrjrn&cmdjrt_id="
														+ journalTypeId
														+ "&cmdjrn_date="
														+ timestamp
														+ "&cmdjrn_summary="
														+ line
														+ "&cmdjrn_priority="
														+ priority
														+ "&cmdusr_token="
														+ AppSession
														.getUserToken());

							AppSession.sendRequests(true);
						}
					}
				});

		builder.setNegativeButton(getString(R.string.app_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Abbruch
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Rebuilds the adapter rows for the current mode, each row being the entry's key as a string.
	 * A non-empty filter keeps only entries whose title (for journals, summary) contains it,
	 * ignoring case. Journal mode also inserts header rows. Because only the last header is
	 * remembered, each group gets a single header only when the entries come with priority ones
	 * together and the rest grouped by date.
	 */
	void applyFilter(String filter) {

		// Clearing first ensures that keys from two different arrays never mix in one list.
		adapter.clear();

		if (mode.equals("rep") && reports.size() > 0) {

			for (int i = 0; i < reports.size(); i++) {

				if (!filter.equals("")) {

					String tit;
					tit = (String) ((Map) reports.get(i)).get("cmdmsg_title");
					tit = tit.toLowerCase();

					if (tit.contains(filter.toLowerCase())) {
						adapter.addItem(String.valueOf(i));
					}

				} else {
					adapter.addItem(String.valueOf(i));
				}
			}
		}

		if (mode.equals("drw") && drawings.size() > 0) {

			for (int i = 0; i < drawings.size(); i++) {

				if (!filter.equals("")) {

					String tit;
					tit = (String) ((Map) drawings.get(i)).get("cmddrw_title");
					tit = tit.toLowerCase();

					if (tit.contains(filter.toLowerCase())) {
						adapter.addItem(String.valueOf(i));
					}

				} else {
					adapter.addItem(String.valueOf(i));
				}
			}
		}

		if (mode.equals("jrn") && journals.size() > 0) {

			// Remembers the last header added: "1" after the "Prioritär" header, otherwise the
			// yyyyMMdd of the last date header.
			String date = "";

			for (int i = 0; i < journals.size(); i++) {

				if (!filter.equals("")) {

					String sum;
					sum = (String) ((Map) journals.get(i))
							.get("cmdjrn_summary");
					sum = sum.toLowerCase();

					if (sum.contains(filter.toLowerCase())) {

						// A priority-1 entry gets the "Prioritär" header unless it directly
						// follows one. Any other entry gets a date header when its first 8
						// characters differ from the remembered ones.
						if (((String) ((Map) journals.get(i))
								.get("cmdjrn_priority")).equals("1") == true) {
							if (date.equals("1") == false) {
								adapter.addHeader("Prioritär");
								date = "1";
							}
						} else {
							if (((String) ((Map) journals.get(i))
									.get("cmdjrn_date")).substring(0, 8)
									.equals(date) == false
									&& ((String) ((Map) journals.get(i))
											.get("cmdjrn_priority"))
											.equals("1") == false) {
								// The header text rearranges yyyyMMdd into dd.MM.yyyy using
								// substrings 6-8, 4-6 and 0-4.
								adapter
										.addHeader(((String) ((Map) journals
												.get(i)).get("cmdjrn_date"))
												.substring(6, 8)
												+ "."
												+ ((String) ((Map) journals
														.get(i))
														.get("cmdjrn_date"))
														.substring(4, 6)
												+ "."
												+ ((String) ((Map) journals
														.get(i))
														.get("cmdjrn_date"))
														.substring(0, 4));
								date = ((String) ((Map) journals.get(i))
										.get("cmdjrn_date")).substring(0, 8);
							}
						}

						adapter.addItem(String.valueOf(i));
					}

				} else {

					if (((String) ((Map) journals.get(i))
							.get("cmdjrn_priority")).equals("1") == true) {
						if (date.equals("1") == false) {
							adapter.addHeader("Prioritär");
							date = "1";
						}
					} else {
						if (((String) ((Map) journals.get(i)).get("cmdjrn_date"))
								.substring(0, 8).equals(date) == false
								&& ((String) ((Map) journals.get(i))
										.get("cmdjrn_priority")).equals("1") == false) {
							adapter.addHeader(((String) ((Map) journals
									.get(i)).get("cmdjrn_date")).substring(6,
									8)
									+ "."
									+ ((String) ((Map) journals.get(i))
											.get("cmdjrn_date")).substring(4,
											6)
									+ "."
									+ ((String) ((Map) journals.get(i))
											.get("cmdjrn_date")).substring(0, 4));
							date = ((String) ((Map) journals.get(i))
									.get("cmdjrn_date")).substring(0, 8);
						}
					}

					adapter.addItem(String.valueOf(i));
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Active only between onResume and onPause. A "refresh" message reloads the current mode from
	 * AppSession.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("message").equals("refresh") == true) {

				setMode(mode);
			}
		}
	};

	/**
	 * Maps each tab button's id to its mode and ignores any other view.
	 */
	public void contentAction(View v) {
		if (v.getId() == R.id.cmdrbRep)
			setMode("rep");
		if (v.getId() == R.id.cmdrbDrw)
			setMode("drw");
		if (v.getId() == R.id.cmdrbJrn)
			setMode("jrn");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		setContentView(R.layout.cmdreport);

		// The adapter must exist before setMode runs at the end of onCreate, because setMode calls
		// applyFilter, which clears the adapter.
		adapter = new ReportAdapter();
		setListAdapter(adapter);

        instance = this;

		// Expected as "lat;lon". Every use for distances and routing splits it on ';'.
		if (getIntent().hasExtra("ch.quanorex.android.iof.LOCATIONLLA"))
			location = getIntent().getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");

		// "jrnonly" starts in journal mode and hides the tab bar, so the other lists cannot be
		// reached.
		if (getIntent().hasExtra("ch.quanorex.android.iof.APPACTION")
				&& getIntent().getStringExtra("ch.quanorex.android.iof.APPACTION").equals(
                "jrnonly")) {

			mode = "jrn";
			findViewById(R.id.cmdreportTabbar)
					.setVisibility(View.GONE);

			getActionBar().setLogo(R.drawable.ic_action_back);
			getActionBar().setDisplayUseLogoEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);

		}
		else
			getActionBar().setDisplayHomeAsUpEnabled(true);

		ListView lv = getListView();
		lv.setBackgroundColor(Color.WHITE);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Header rows carry no tag, so tapping them does nothing. Entry rows carry the key
				// string set in getView.
				if (view.getTag() != null) {

					if (mode.equals("rep")) {

						// The key string is parsed back to an int to look up the report map.
						final int index = Integer.parseInt(String.valueOf(view
								.getTag()));

						AlertDialog.Builder builder = new AlertDialog.Builder(
								CMDReportActivity.this);

						if (!((String) ((Map) reports.get(index))
								.get("cmdmsg_title")).equals("")) {
							builder.setTitle((String) ((Map) reports.get(index))
									.get("cmdmsg_title"));
						} else {
							builder.setTitle(" ");
						}
						builder.setIcon(R.drawable.rep_symbol);

						// Options are matched by their label text in the click handler, so the
						// labels here and there must stay identical.
						final List<String> options = new ArrayList<String>();
						options.add("Details/Aktualisieren");

						// The map options appear only for entries with coordinates, which are
						// expected as "lat,lon".
						if (!((String) ((Map) reports.get(index))
								.get("cmdmsg_coords")).equals("")) {
							options.add("Auf Karte anzeigen");
							options.add("Koordinaten kopieren");
							options.add("In Karten-App anzeigen");

							if (!location.equals("")) {
								options.add("Route zu Adresse");
							}
						}

						builder.setItems(
								options.toArray(new CharSequence[options.size()]),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Detailansicht
										if (options.get(arg1).toString()
												.equals("Details/Aktualisieren")) {
											Intent intent = new Intent(
													CMDReportActivity.this,
													CMDEntryActivity.class);
											intent
													.putExtra(
                                                            "ch.quanorex.android.iof.CMDSYMBOLTYPE",
															"rep");
											intent
													.putExtra(
                                                            "ch.quanorex.android.iof.CMDENTRYID",
															(String) ((Map) reports
																	.get(index))
																	.get("cmdmsg_id"));
											intent
													.putExtra(
                                                            "ch.quanorex.android.iof.CMDCOORDS",
															"");
											startActivity(intent);
										}

										// Auf Karte anzeigen
										if (options.get(arg1).toString()
												.equals("Auf Karte anzeigen")) {
											// Moves the map screen's camera through a static call,
											// then finishes this activity.
											String[] coordarray = ((String) ((Map) reports
													.get(index))
													.get("cmdmsg_coords"))
													.split(",");
											CMDActivity
													.moveCamera(new LatLng(Double
															.parseDouble(coordarray[0]),
															Double
																	.parseDouble(coordarray[1])));
											finish();
										}
										// Koordinaten kopieren
										if (options.get(arg1).toString()
												.equals("Koordinaten kopieren")) {
											// Copies the coordinates formatted according to the
											// session's coordinate format setting.
											clipboard
													.setText(AppUtils
															.formatCoordinates(0.0,
																	0.0,
																	(String) ((Map) reports
																			.get(index))
																			.get("cmdmsg_coords"),
																	AppSession
																			.getCoordinateFormat()));
										}
										// Google Maps
										if (options.get(arg1).toString()
												.equals(
														"In Karten-App anzeigen")) {
											String[] coordarray = ((String) ((Map) reports
													.get(index))
													.get("cmdmsg_coords"))
													.split(",");
											// A geo: URI that repeats the point as the query, such
											// as "geo:47.1,8.5?q=47.1,8.5", asks a map app to show
											// a marker there.
											Intent myIntent = new Intent(
                                                    Intent.ACTION_VIEW,
													Uri
															.parse("geo:"
                                                                    + coordarray[0]
																	+ ","
                                                                    + coordarray[1]
																	+ "?q="
                                                                    + coordarray[0]
																	+ ","
                                                                    + coordarray[1]
																	));
											startActivity(myIntent);
										}
										// Google Routing
										if (options.get(arg1).toString()
												.equals("Route zu Adresse")) {
											if (!location.equals("")) {
												// Routes from the start location ("lat;lon") to the
												// entry ("lat,lon"), passed as saddr and daddr in a
												// maps URL opened with ACTION_VIEW.
												String[] locationarray = location
														.split(";");
												String[] coordarray = ((String) ((Map) reports
														.get(index))
														.get("cmdmsg_coords"))
														.split(",");
												Intent myIntent = new Intent(
                                                        Intent.ACTION_VIEW,
														Uri
																.parse("http://maps.google.com/maps?saddr="
																		+ locationarray[0]
																		+ ","
																		+ locationarray[1]
																		+ "&daddr="
																		+ coordarray[0]
																		+ ","
																		+ coordarray[1]
																		));
												startActivity(myIntent);
											}
										}
									}
								});

						builder.setNegativeButton(getString(R.string.app_close),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
                                                        int whichButton) {
										// Abbruch
									}
								});

						AlertDialog dialog = builder.create();
						dialog.show();

					}

					// Builds the same dialog as for reports, using the drawing's cmddrw_ fields
					// and the drawing icon.
					if (mode.equals("drw")) {

						final int index = Integer.parseInt(String.valueOf(view
								.getTag()));

						AlertDialog.Builder builder = new AlertDialog.Builder(
								CMDReportActivity.this);

						if (!((String) ((Map) drawings.get(index))
								.get("cmddrw_title")).equals("")) {
							builder.setTitle((String) ((Map) drawings.get(index))
									.get("cmddrw_title"));
						} else {
							builder.setTitle(" ");
						}
						builder.setIcon(R.drawable.drw_symbol);

						final List<String> options = new ArrayList<String>();
						options.add("Details/Aktualisieren");
						if (!((String) ((Map) drawings.get(index))
								.get("cmddrw_coords")).equals("")) {
							options.add("Auf Karte anzeigen");
							options.add("Koordinaten kopieren");
							options.add("In Karten-App anzeigen");

							// Routing needs a known start location
							if (!location.equals("")) {
								options.add("Route zu Adresse");
							}
						}

						builder.setItems(
								options.toArray(new CharSequence[options.size()]),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Detailansicht
										if (options.get(arg1).toString()
												.equals("Details/Aktualisieren")) {
											Intent intent = new Intent(
													CMDReportActivity.this,
													CMDEntryActivity.class);
											intent
													.putExtra(
                                                            "ch.quanorex.android.iof.CMDSYMBOLTYPE",
															"drw");
											intent
													.putExtra(
                                                            "ch.quanorex.android.iof.CMDENTRYID",
															(String) ((Map) drawings
																	.get(index))
																	.get("cmddrw_id"));
											intent
													.putExtra(
                                                            "ch.quanorex.android.iof.CMDCOORDS",
															"");
											startActivity(intent);
										}

										// Auf Karte anzeigen
										if (options.get(arg1).toString()
												.equals("Auf Karte anzeigen")) {
											String[] coordarray = ((String) ((Map) drawings
													.get(index))
													.get("cmddrw_coords"))
													.split(",");
											CMDActivity
													.moveCamera(new LatLng(Double
															.parseDouble(coordarray[0]),
															Double
																	.parseDouble(coordarray[1])));
											finish();
										}
										// Koordinaten kopieren
										if (options.get(arg1).toString()
												.equals("Koordinaten kopieren")) {
											clipboard
													.setText(AppUtils
															.formatCoordinates(0.0,
																	0.0,
																	(String) ((Map) drawings
																			.get(index))
																			.get("cmddrw_coords"),
																	AppSession
																			.getCoordinateFormat()));
										}
										// Google Maps
										if (options.get(arg1).toString()
												.equals(
														"In Karten-App anzeigen")) {
											String[] coordarray = ((String) ((Map) drawings
													.get(index))
													.get("cmddrw_coords"))
													.split(",");
											Intent myIntent = new Intent(
                                                    Intent.ACTION_VIEW,
													Uri
															.parse("geo:"
                                                                    + coordarray[0]
																	+ ","
                                                                    + coordarray[1]
																	+ "?q="
                                                                    + coordarray[0]
																	+ ","
                                                                    + coordarray[1]
																	));
											startActivity(myIntent);
										}
										// Google Routing
										if (options.get(arg1).toString()
												.equals("Route zu Adresse")) {
											String[] locationarray = location
													.split(";");
											String[] coordarray = ((String) ((Map) drawings
													.get(index))
													.get("cmddrw_coords"))
													.split(",");
											Intent myIntent = new Intent(
                                                    Intent.ACTION_VIEW,
													Uri
															.parse("http://maps.google.com/maps?saddr="
																	+ locationarray[0]
																	+ ","
																	+ locationarray[1]
																	+ "&daddr="
																	+ coordarray[0]
																	+ ","
																	+ coordarray[1]
																	));
											startActivity(myIntent);
										}
									}
								});

						builder.setNegativeButton(getString(R.string.app_close),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
                                                        int whichButton) {
										// Abbruch
									}
								});

						AlertDialog dialog = builder.create();
						dialog.show();

					}

					// Journal entries open a dialog with the type name and formatted date as
					// title, and the summary plus any extra text as message.
					if (mode.equals("jrn")) {

						final int index = Integer.parseInt(String.valueOf(view
								.getTag()));

						AlertDialog.Builder builder = new AlertDialog.Builder(CMDReportActivity.this);
						String title = "";
						if (!((String) ((Map) journals.get(index))
								.get("cmdjrt_name")).equals(""))
							title = (String) ((Map) journals.get(index))
									.get("cmdjrt_name")
									+ "\n";
						title = title
								+ AppUtils.formatDate((String) ((Map) journals
										.get(index)).get("cmdjrn_date"), "dmhm");

						String message = "";
						message = message
								+ ((String) ((Map) journals.get(index))
										.get("cmdjrn_summary"));

						if (!((String) ((Map) journals.get(index))
								.get("cmdjrn_text")).equals(""))
							message = message
									+ "\n"
									+ "\n"
									+ (String) ((Map) journals.get(index))
											.get("cmdjrn_text");

						builder.setTitle(title);
						builder.setMessage(message);
						// "Beenden" resends the entry with cmdjrn_ended=1 and its current deleted
						// flag. "Löschen" below keeps the ended flag and sets deleted=1. Both
						// queue the request and send it at once.
						builder.setNegativeButton("Beenden",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										AppSession
												.addRequest(
														"?cmdact=usrjrn&cmdjrn_id="
																+ ((String) ((Map) journals
																		.get(index))
																		.get("cmdjrn_id"))
																+ "&cmdjrn_ended=1&cmdjrn_deleted="
																+ ((String) ((Map) journals
																		.get(index))
																		.get("cmdjrn_deleted"))
																+ "&cmdusr_token="
                                                                + AppSession.getUserToken());
										AppSession.sendRequests(true);
									}

								});
						builder.setNeutralButton("Löschen",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										AppSession
												.addRequest(
														"?cmdact=usrjrn&cmdjrn_id="
																+ ((String) ((Map) journals
																		.get(index))
																		.get("cmdjrn_id"))
																+ "&cmdjrn_ended="
																+ ((String) ((Map) journals
																		.get(index))
																		.get("cmdjrn_ended"))
																+ "&cmdjrn_deleted=1&cmdusr_token="
                                                                + AppSession.getUserToken());
										AppSession.sendRequests(true);
									}
								});
						builder.setPositiveButton(getString(R.string.app_close),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
                                                        int whichButton) {
										// Abbruch
									}
								});

						AlertDialog dialog = builder.create();

						dialog.show();
					}

				}

			}
		});

		// Builds the first list. Mode is "rep" unless the "jrnonly" extra switched it to "jrn".
		setMode(mode);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cmdreport, menu);

        // Kept so that setMode can toggle it later. Its initial visibility follows the mode set in
        // onCreate.
        addItem = menu.findItem(R.id.action_add);

        if (mode.equals("jrn"))
            addItem.setVisible(true);
        else
            addItem.setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // searchView stays null until this point, which is why setMode checks it.
        searchView = (SearchView)searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_refresh:
				// Journal mode asks the server for the list and waits for the refresh broadcast.
				// Other modes only copy again from AppSession.
				if (mode.equals("jrn")) {
					AppSession
							.addRequest("?cmdact=jrnlst&cmdusr_token="
                                    + AppSession.getUserToken());
					AppSession.sendRequests(true);
				} else {
					setMode(mode);
				}
			return true;

        case R.id.action_add:
            showAddEntryDialog();
            return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Unregistering here means broadcasts sent while the screen is paused do not rebuild the
		// list.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The refresh broadcast must be sent with the action "CMDReportActivityReceiver" to reach
		// this receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				receiver,
				new IntentFilter(
						"CMDReportActivityReceiver"));

		// Every resume asks the server for the journal list, whatever the current mode.
		AppSession.addRequest("?cmdact=jrnlst&cmdusr_token=" + AppSession.getUserToken());
		AppSession.sendRequests(true);

	}

    /**
     * Filtering runs only on submit. Typing restores the full list only once the field is emptied,
     * and returning false leaves the default handling to SearchView.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        if (newText.equals(""))
            applyFilter("");

        return false;

    }

    /**
     * An empty submit closes the search and shows every entry. Otherwise the list is filtered and
     * focus is cleared, and returning true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Kein Text eingeben
        if (query.equals("")) {

            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
            applyFilter("");

            return false;
        }

        applyFilter(query);
        searchView.clearFocus();
        return true;

    }
	/**
	 * Holds a flat list of strings, each either an entry key of the current mode's array or a
	 * header text, and tells them apart by the set of header positions. It reads the activity's
	 * mode and static arrays when drawing rows, so applyFilter must rebuild it whenever those
	 * change.
	 */
	private class ReportAdapter extends BaseAdapter {

		private ArrayList items = new ArrayList();
		/**
		 * Positions in items that hold headers. addHeader and clear keep it in step with items.
		 */
		private TreeSet headerPositions = new TreeSet();

		private LayoutInflater inflater;

		public ReportAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Each add notifies the list, so applyFilter sends one notification per row.
		 */
		public void addItem(final String item) {
			items.add(item);
			notifyDataSetChanged();
		}

		public void addHeader(final String header) {
			items.add(header);
			// Remember the position of the header
			headerPositions.add(items.size() - 1);
			notifyDataSetChanged();
		}

		public void clear() {
			items.clear();
			headerPositions.clear();
			notifyDataSetChanged();
		}

		/**
		 * 
		 * @param position
		 *            the item number
		 * @return the index into the current mode's array, or the header text
		 */
		public String getItem(int position) {
			return (String) items.get(position);
		}

		/**
		 * 
		 * @return the adapters item count
		 */
		public int getCount() {
			return items.size();
		}

		/**
		 * Headers are type 1, entries type 0
		 */
		public int getItemViewType(int position) {
			return headerPositions.contains(position) ? 1 : 0;
		}

		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Fills the corresponding layouts with their information
		 */
		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every mode branch and the header case inflate a fresh view, so convertView is
			// returned only when mode matches none of them.
			View view = convertView;
			int viewType = getItemViewType(position);
			switch (viewType) {
			case 0:
				// An item

				if (mode.equals("rep")) {
					// An empty title shows "(kein Titel)", and a non-empty one is shown unchanged.
					view = inflater.inflate(R.layout.cmdlist_entry, null);

					((TextView) view.findViewById(R.id.cmdleTitle))
							.setText(((String) ((Map) reports
									.get(Integer.parseInt((String) items
											.get(position)))).get("cmdmsg_title"))
									.equals("") == false ? ""
									+ ((String) ((Map) reports
											.get(Integer.parseInt((String) items
													.get(position))))
											.get("cmdmsg_title"))
									: (""
											+ ((String) ((Map) reports
													.get(Integer.parseInt((String) items
															.get(position))))
													.get("cmdmsg_title"))
											+ "(kein Titel)")
											.toString());

					// Alerty, Tags
					LinearLayout llStatus = view
							.findViewById(R.id.cmdle_status);
					ImageView ivStatus = view
							.findViewById(R.id.cmdle_status_value);

					// An ended report shows the end marker even if it has priority 1. A report
					// that is neither ended nor priority 1 hides the status area.
					if (((String) ((Map) reports.get(Integer.parseInt((String) items
							.get(position)))).get("cmdmsg_ended")).equals("1") == true) {
						ivStatus.setImageResource(R.drawable.type_endmarker);
						llStatus.setVisibility(View.VISIBLE);
					} else {
						if (((String) ((Map) reports.get(Integer.parseInt((String) items
								.get(position))))
								.get("cmdmsg_priority")).equals("1") == true) {
							ivStatus
									.setImageResource(R.drawable.type_superior);
							llStatus.setVisibility(View.VISIBLE);
						} else {
							llStatus.setVisibility(View.GONE);
						}
					}

					TextView details = view.findViewById(R.id.cmdleText);
					String cmd_text;

					cmd_text = "";
					// The first line is the symbol's name from AppSession, or "Ereignis" when the
					// entry has no symbol or the name is empty.
					cmd_text = cmd_text
							+ ((((String) ((Map) reports.get(Integer
									.parseInt((String) items.get(position)))).get("cmdmsg_symbol")).equals("") == false
									&& AppSession.getSymbolName((String) ((Map) reports.get(Integer
									.parseInt((String) items.get(position)))).get("cmdmsg_symbol")).equals("") == false)
									? ""
									+ AppSession.getSymbolName((String) ((Map) reports.get(Integer
											.parseInt((String) items.get(position)))).get("cmdmsg_symbol"))
									: "Ereignis");

					cmd_text = cmd_text + "\n";
					cmd_text = cmd_text
							+ AppUtils.formatDate(
									(String) ((Map) reports
											.get(Integer.parseInt((String) items
													.get(position)))).get("cmdmsg_date"),
									"dmhm");
					// The second line continues with the formatted coordinates after this
					// separator, if the report has any. setLines(2) fixes the height at two lines.
					boolean hasCoords = !((String) ((Map) reports.get(Integer.parseInt((String) items
							.get(position)))).get("cmdmsg_coords")).equals("");
					if (hasCoords) cmd_text = cmd_text + "  •  ";

					TextView tvDistance = view
							.findViewById(R.id.cmdleDistance);

					// Splitting an empty string yields one empty element, and the hasCoords checks
					// keep it from being parsed.
					String[] coordarray = ((String) ((Map) reports
							.get(Integer.parseInt((String) items.get(position))))
							.get("cmdmsg_coords")).split(",");
					double latitude = hasCoords ? Double.parseDouble(coordarray[0]) : 0;
					double longitude = hasCoords ? Double.parseDouble(coordarray[1]) : 0;

					if (hasCoords) cmd_text = cmd_text
							+ AppUtils
									.formatCoordinates(0.0,
											0.0,
											(String) ((Map) reports
													.get(Integer.parseInt((String) items
															.get(position))))
													.get("cmdmsg_coords"), AppSession
													.getCoordinateFormat());

					details.setLines(2);
					details.setText(cmd_text);
					details.setVisibility(View.VISIBLE);

					// The distance from the start location is in metres. Below 1000 it shows whole
					// metres, otherwise kilometres with one decimal: 999.7 gives "999 m" and 1530
					// gives "1.5 km" in a locale with a dot separator.
					Location locationA = new Location("");
					locationA.setLatitude(latitude);
					locationA.setLongitude(longitude);

					if (hasCoords && !location.equals("")) {
						Location locationB = new Location("");
						String[] locationarray;

						locationarray = location.split(";");

						locationB
								.setLatitude(Double.parseDouble(locationarray[0]));
						locationB
								.setLongitude(Double.parseDouble(locationarray[1]));

						float distance = locationA.distanceTo(locationB);

						if (distance < 1000) {
							tvDistance.setText((int) distance + " m");
						} else {
							DecimalFormat one = new DecimalFormat("0.0");
							tvDistance.setText(one.format(distance / 1000)
									+ " km");
						}
						tvDistance.setVisibility(View.VISIBLE);
					} else {
						tvDistance.setVisibility(View.GONE);
					}

					ImageView symbol = view
							.findViewById(R.id.cmdleSymbol);

					if (((String) ((Map) reports.get(Integer.parseInt((String) items
							.get(position)))).get("cmdmsg_symbol")).equals("") == false) {
						ImageLoader
								.with(symbol)
								.load(AppUtils.getAppServer("") + "iof/gfx/cmd_symbol/"
										+ (String) ((Map) reports.get(Integer
												.parseInt((String) items.get(position)))).get("cmdmsg_symbol")

										+ "-64x64.png");

						symbol.setVisibility(View.VISIBLE);
					} else {
						symbol.setVisibility(View.GONE);
					}

					// The tag carries the entry key for the row-click handler.
					view.setTag(items.get(position));

				}

				// Drawing rows reuse the report layout but never show a status icon. Coordinates
				// and distance appear only for drawings of type "symbol" that have coordinates.
				if (mode.equals("drw")) {
					view = inflater.inflate(R.layout.cmdlist_entry, null);

					((TextView) view.findViewById(R.id.cmdleTitle))
							.setText(((String) ((Map) drawings
									.get(Integer.parseInt((String) items
											.get(position)))).get("cmddrw_title"))
									.equals("") == false ? ""
									+ ((String) ((Map) drawings
											.get(Integer.parseInt((String) items
													.get(position))))
											.get("cmddrw_title")
											+ "")
									: (""
											+ ((String) ((Map) drawings
													.get(Integer.parseInt((String) items
															.get(position))))
													.get("cmddrw_title"))
											+ "(kein Titel)")
											.toString());

					// Alerty, Tags
					LinearLayout llStatus = view
							.findViewById(R.id.cmdle_status);

					llStatus.setVisibility(View.GONE);

					TextView details = view.findViewById(R.id.cmdleText);
					String cmd_text;

					cmd_text = "";
					cmd_text = cmd_text
							+ ((((String) ((Map) drawings.get(Integer
									.parseInt((String) items.get(position)))).get("cmddrw_symbol")).equals("") == false
									&& AppSession.getSymbolName((String) ((Map) drawings.get(Integer
									.parseInt((String) items.get(position)))).get("cmddrw_symbol")).equals("") == false)
									? ""
									+ AppSession.getSymbolName((String) ((Map) drawings.get(Integer
											.parseInt((String) items.get(position)))).get("cmddrw_symbol"))
									: "Anlage");

					// The text built so far is shown only in the symbol branch below. All other
					// drawings hide the details view.
					cmd_text = cmd_text + "\n";

					TextView tvDistance = view
							.findViewById(R.id.cmdleDistance);

					if (((String) ((Map) drawings.get(Integer
							.parseInt((String) items.get(position))))
							.get("cmddrw_type")).equals("symbol") == true) {

						if (((String) ((Map) drawings.get(Integer
								.parseInt((String) items.get(position))))
								.get("cmddrw_coords")).equals("") == false) {

							String[] coordarray = ((String) ((Map) drawings
									.get(Integer
											.parseInt((String) items
													.get(position))))
									.get("cmddrw_coords")).split(",");
							double latitude = Double.parseDouble(coordarray[0]);
							double longitude = Double.parseDouble(coordarray[1]);

							cmd_text = cmd_text
									+ AppUtils
											.formatCoordinates(0.0,
													0.0,
													(String) ((Map) drawings
															.get(Integer
																	.parseInt((String) items
																			.get(position))))
															.get("cmddrw_coords"),
													AppSession
															.getCoordinateFormat());

							details.setLines(2);
							details.setText(cmd_text);
							details.setVisibility(View.VISIBLE);

							Location locationA = new Location("");
							locationA.setLatitude(latitude);
							locationA.setLongitude(longitude);

							if (!location.equals("")) {
								Location locationB = new Location("");
								String[] locationarray;

								locationarray = location.split(";");

								locationB.setLatitude(Double
										.parseDouble(locationarray[0]));
								locationB.setLongitude(Double
										.parseDouble(locationarray[1]));

								float distance = locationA.distanceTo(locationB);

								if (distance < 1000) {
									tvDistance.setText((int) distance + " m");
								} else {
									DecimalFormat one = new DecimalFormat("0.0");
									tvDistance
											.setText(one.format(distance / 1000)
													+ " km");
								}

								tvDistance.setVisibility(View.VISIBLE);

							} else {
								tvDistance.setVisibility(View.GONE);
							}

						} else {
							details.setVisibility(View.GONE);
							tvDistance.setVisibility(View.GONE);
						}

					} else {
						details.setVisibility(View.GONE);
						tvDistance.setVisibility(View.GONE);
					}

					ImageView symbol = view
							.findViewById(R.id.cmdleSymbol);

					if (((String) ((Map) drawings.get(Integer
							.parseInt((String) items.get(position))))
							.get("cmddrw_symbol")).equals("") == false) {
						ImageLoader
								.with(symbol)
								.load(AppUtils.getAppServer("") + "iof/gfx/cmd_symbol/"
										+ (String) ((Map) drawings.get(Integer
												.parseInt((String) items.get(position)))).get("cmddrw_symbol")

										+ "-64x64.png");

						symbol.setVisibility(View.VISIBLE);
					} else {
						symbol.setVisibility(View.GONE);
					}

					view.setTag(items.get(position));
				}

				if (mode.equals("jrn")) {
					// Journal rows use their own layout: date, priority badge, ended marker,
					// optional type badge and summary.
					view = inflater.inflate(R.layout.cmdjrnlist_entry, null);

					((TextView) view.findViewById(R.id.cmdjleDate))
							.setText(AppUtils
									.formatDate(
											(String) ((Map) journals.get(Integer
													.parseInt((String) items
															.get(position)))).get("cmdjrn_date"),
											"dmhm"));

					TextView priority = view
							.findViewById(R.id.cmdjlePriority);
					priority
							.setText((String) ((Map) journals
									.get(Integer.parseInt((String) items
											.get(position)))).get("cmdjrn_priority"));

					// The priority view's background must be a GradientDrawable, or this cast
					// fails. Priority 1 is coloured blue and every other priority grey.
					GradientDrawable gd = (GradientDrawable) priority
							.getBackground();
					if (((String) ((Map) journals.get(Integer
							.parseInt((String) items.get(position))))
							.get("cmdjrn_priority")).equals("1") == true) {
						gd.setColor(Color.parseColor("#0099ff"));
					} else {
						gd.setColor(Color.parseColor("#d0d0d0"));
					}

					ImageView ended = view
							.findViewById(R.id.cmdjleEnded);
					if (((String) ((Map) journals.get(Integer
							.parseInt((String) items.get(position))))
							.get("cmdjrn_ended")).equals("1") == true) {

						ended.setVisibility(View.VISIBLE);

					} else {
						ended.setVisibility(View.GONE);
					}

					TextView type = view
							.findViewById(R.id.cmdjleType);
					if (((String) ((Map) journals.get(Integer
							.parseInt((String) items.get(position))))
							.get("cmdjrt_name")).equals("") == false) {
						type
								.setText((String) ((Map) journals.get(Integer
										.parseInt((String) items
												.get(position)))).get("cmdjrt_name"));

						GradientDrawable gd2 = (GradientDrawable) type
								.getBackground();
						// Color.parseColor needs cmdjrt_color in a form such as "#rrggbb".
						gd2
								.setColor(Color
										.parseColor((String) ((Map) journals
												.get(Integer.parseInt((String) items
														.get(position))))
												.get("cmdjrt_color")));

						type.setVisibility(View.VISIBLE);
					} else {
						type.setVisibility(View.GONE);
					}

					((TextView) view.findViewById(R.id.cmdjleText))
							.setText((String) ((Map) journals.get(Integer
									.parseInt((String) items.get(position))))
									.get("cmdjrn_summary"));

					view.setTag(items.get(position));

				}

				break;
			// The header layout shows both date headers and the "Prioritär" header.
			case 1:
				// A header

				view = inflater.inflate(R.layout.cmdjournal_date, null);

				TextView date = view.findViewById(R.id.cmdjrd_date);
				date.setText((String) items.get(position));
				break;
			}
			return view;
		}

		/**
		 * The id is the position itself
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

	}

}
