/*
 * Searches a remote schedule service for entries that match a typed query within the current or
 * the next calendar year, and lists them with their date ranges. searchEntry starts a worker
 * thread that runs loadSchedule, which downloads and parses semicolon-separated rows into fresh
 * lists and swaps them into the static fields on the UI thread. A later post then refreshes the
 * adapter and closes the progress dialog. The static lists are read by position, so each row's
 * dates sit at its title's index. Tapping a row opens a dialog to copy it or hand it to a calendar
 * app.
 */
package ch.quanorex.android.iof;

import util.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleActivity extends Activity {
    /**
     * The same object is given to the adapter in onCreate, so it must be changed in place rather
     * than reassigned.
     */
    static ArrayList titles = new ArrayList();
    static ArrayList startDates = new ArrayList();
    static ArrayList endDates = new ArrayList();
    static ArrayList locations = new ArrayList();
    ArrayAdapter adapter;
    private ProgressDialog progressDialog = null;

    /**
     * Runs on a worker thread started by searchEntry. It fills new lists and hands them over on the
     * UI thread, so a new search never mixes with old rows.
     */
    void loadSchedule() {
        final ArrayList titles = new ArrayList(), startDates = new ArrayList(), endDates = new ArrayList(), locations = new ArrayList();
        EditText scheduleField = findViewById(R.id.scheduleField);
        String fromYear = AppUtils.formatDate("%Y");
        RadioButton nextYearButton = findViewById(R.id.radioButton2);
        // When the next-year button is checked, the year from AppUtils.formatDate is incremented,
        // so the query runs from 1 January to 31 December of that year.
        if (nextYearButton.isChecked()) {
            fromYear = Integer.toString(Integer.parseInt(fromYear) + 1);
        }
        // Spaces in the query become '+' for the query string. Other characters pass unchanged.
        // The host is the setting schedule_server (by default the service's own address).
        String contentStr = AppUtils.downloadString(PreferenceManager.getDefaultSharedPreferences(this).getString("schedule_server", getString(R.string.schedule_server)) + "content/vtg-internet/de/mein-militaerdienst/aufgebotsdaten/jcr:content/contentPar/wkdata.wkdownload.json?_charset_=UTF-8&language=de&query=" + scheduleField.getText().toString().replace(" ", "+") + "&from=01.01." + fromYear + "&until=31.12." + fromYear);
        // A reply counts only if it is non-empty and contains a semicolon. The first line is
        // skipped as a header, and each further line has its carriage returns removed before it is
        // split.
        if (!contentStr.equals("") && contentStr.contains(";")) {
            String[] contentArray = contentStr.split("\n");
            for(int n = 1; n < contentArray.length; n++) {
                String[] rowArray = contentArray[n].replace("\r", "")
                        .split(";");
                // Rows with fewer than three fields are dropped. Quotes are stripped, and
                // YYYY-MM-DD dates are rebuilt as DD.MM.YYYY by taking the dash-separated parts in
                // reverse order.
                if(rowArray.length >= 3) {
                    titles.add(rowArray[0].replace("\"", ""));
                    startDates.add(rowArray[1].replace("\"", "")
                            .split("-")[2] + "." + rowArray[1].replace("\"", "")
                            .split("-")[1] + "." + rowArray[1].replace("\"", "")
                            .split("-")[0]);
                    endDates.add(rowArray[2].replace("\"", "")
                            .split("-")[2] + "." + rowArray[2].replace("\"", "")
                            .split("-")[1] + "." + rowArray[2].replace("\"", "")
                            .split("-")[0]);
                    // A location is added only when a fourth field exists, so locations can hold
                    // fewer entries than titles.
                    if (rowArray.length >= 4) locations.add(rowArray[3].replace("\"", ""));
                }
            }
            // The keyboard is hidden only after a reply that passed the check above.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(scheduleField.getWindowToken(), 0);
        }
        // An empty result becomes a single placeholder row with empty dates, which the list and
        // the calendar button treat as having no date.
        if(titles.isEmpty()) {
            titles.add("Keine Einträge gefunden...");
            startDates.add("");
            endDates.add("");
        }
        // The adapter holds titles itself, so that list is refilled; the others are replaced.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScheduleActivity.startDates = startDates; ScheduleActivity.endDates = endDates; ScheduleActivity.locations = locations;
                ScheduleActivity.titles.clear(); ScheduleActivity.titles.addAll(titles);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        int thisYear = Integer.parseInt(AppUtils.formatDate("%Y"));
        RadioButton thisYearButton = findViewById(R.id.radioButton);
        // The two radio buttons are labelled with the current year and the next year. The current
        // one starts checked, and loadSchedule reads this to pick the year.
        thisYearButton.setText(Integer.toString(thisYear));
        thisYearButton.setChecked(true);
        RadioButton nextYearButton = findViewById(R.id.radioButton2);
        nextYearButton.setText(Integer.toString(thisYear + 1));
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);
                text1.setText((CharSequence) titles.get(position));
                // Shows "start - end" only when an end exists and differs from the start. A
                // one-day entry shows its start alone, and the placeholder shows nothing.
                if(!((String) endDates.get(position)).equals("") && !((String) endDates.get(position)).equals(startDates.get(position))) {
                    text2.setText((String) startDates.get(position) + " - " + (String) endDates.get(position));
                } else {
                    if(!((String) startDates.get(position)).equals(""))
                        text2.setText((CharSequence) startDates.get(position));
                    else
                        text2.setText("");
                }
                return view;
            }
        };
        ListView listView = findViewById(R.id.scheduleList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Dates are read at the clicked row's position, so repeated titles keep their own dates.
                String details = adapter.getItem(position) + "\n" + startDates.get(position) + " - " + endDates.get(position);
                // The button handlers below read these locals, and they run after this method has
                // returned.
                String item = (String) adapter.getItem(position);
                String startDate = (String) startDates.get(position);
                String endDate = (String) endDates.get(position);
                AlertDialog.Builder alertBox = new AlertDialog.Builder(ScheduleActivity.this);
                alertBox.setTitle((String) adapter.getItem(position));
                alertBox.setMessage((String) startDates.get(position) + " - " + (String) endDates.get(position));
                alertBox.setPositiveButton("Kopieren", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", details);
                        clipboard.setPrimaryClip(clip);
                    }
                });
                alertBox.setNeutralButton("Kalender", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The placeholder row has no date to enter.
                        if (startDate.equals("")) return;
                        // Hands the entry to an app that edits calendar events, through the title,
                        // beginTime, endTime and allDay extras.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra("title", item);
                        Calendar cal = Calendar.getInstance();
                        cal.clear();
                        // The start string is DD.MM.YYYY, so characters 6 to 9 give the year, 3 to
                        // 4 the month and 0 to 1 the day. Calendar months start at 0, so a month
                        // of "03" is set as 2, and clear() beforehand leaves the time at midnight.
                        cal.set(Integer.parseInt(startDate.substring(6, 10)), Integer.parseInt(startDate.substring(3, 5)) - 1, Integer.parseInt(startDate.substring(0, 2)));
                        intent.putExtra("beginTime", cal.getTimeInMillis());
                        if(!endDate.equals("")) {
                            cal.clear();
                            // The end is placed at 23:00 on the end day, so the last day falls
                            // inside the event.
                            cal.set(Integer.parseInt(endDate.substring(6, 10)), Integer.parseInt(endDate.substring(3, 5)) - 1, Integer.parseInt(endDate.substring(0, 2)), 23, 0, 0);
                            intent.putExtra("endTime", cal.getTimeInMillis());
                        }
                        intent.putExtra("allDay", true);
                        startActivity(intent);
                    }});
                // Closing needs no action, since the dialog dismisses itself when any of its
                // buttons is pressed.
                alertBox.setNegativeButton("Schliessen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }});
                alertBox.create();
                alertBox.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply finishes this activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    public void searchEntry(View view) {
        EditText scheduleField = findViewById(R.id.scheduleField);
        // Does nothing for an empty query or when AppUtils.isOnline reports no connection.
        if(!scheduleField.getText().toString().equals("") && AppUtils.isOnline(getApplicationContext())){
            // The last argument makes the dialog cancelable, so the user can close it while the
            // download runs.
            progressDialog = ProgressDialog.show(ScheduleActivity.this, null, "Wird geladen...", true, true);
            // Created here on the UI thread, so its posts run there. loadSchedule's runOnUiThread
            // post is queued earlier on that same thread, so the lists are swapped before
            // notifyDataSetChanged runs.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    loadSchedule();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            if (ScheduleActivity.this != null && progressDialog != null && progressDialog.getWindow() != null)
                                progressDialog.dismiss();;
                        }
                    });
                }
            };
            new Thread(runnable).start();
        }
    }
}
