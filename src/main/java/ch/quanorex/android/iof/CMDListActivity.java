/*
 * Shows a searchable list of users, groups or trackers held by AppSession, with each entry's
 * online status, last position and distance from the caller's own position. setMode copies the
 * chosen collection into a static SparseArray. applyFilter then fills ItemAdapter with the string
 * indices of the entries that pass the search text, the optional user-id filter and the optional
 * online filter, and getView turns each index back into a row. Tapping a user or tracker opens an
 * action dialog, while tapping a group starts a new instance of this activity limited to that
 * group's member ids. onCreate reads the intent extras and the stored own user id before the first
 * setMode call, because the button visibility and the rows depend on them.
 */
package ch.quanorex.android.iof;

import util.AppUtils;
import imageloader.ImageLoader;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Activity that lists one of three collections and also acts as the SearchView query listener. The
 * fields mode, userIdFilter, presenceFilter and location are read by applyFilter, getView and the
 * click handlers, so a change to one of them only shows after a following applyFilter or setMode
 * call.
 */
public class CMDListActivity extends ListActivity implements android.widget.SearchView.OnQueryTextListener {
    /**
     * Set in onCreate from the system clipboard service; only the coordinate copy actions use it,
     * placing the formatted coordinates as plain text.
     */
    ClipboardManager clipboard;

    // Konfigurationsvariablen
    String userData = "";
    /**
     * Own user id taken from the cmd_usrdat preference. The row whose cmdusr_id equals it shows
     * "Ich" as its distance and takes its coordinate text from location. It stays empty when the
     * preference is absent, so no row matches.
     */
    String currentUserId = "";
    /**
     * Either empty, which means no restriction, or a comma list wrapped in leading and trailing
     * commas, such as ",4,17,23,". applyFilter searches it for ",id,", so id 1 does not match
     * inside 17. A list without the outer commas would miss its first and last ids.
     */
    String userIdFilter = "";
    /**
     * Group title passed in by a group tap; when it is set, it replaces the text of the users
     * button.
     */
    String groupName = "";
    /**
     * One of "usr", "grp" or "trk". It selects the SparseArray, the filter branch, the row layout
     * and the click behaviour. With any other value applyFilter adds no rows.
     */
    String mode = "usr";
    /**
     * Caller's own position as "lat;lon", separated by a semicolon, unlike the comma in
     * cmdmsg_coords. It is empty when unknown, which hides distances and the route action.
     */
    String location = "";
    /**
     * An empty value shows all entries; "online" keeps only entries whose last message lies within
     * usertimeout. The onlineSwitch menu item toggles it.
     */
    String presenceFilter = "";

    // Angezeigte Inhalte
    static SparseArray users = new SparseArray();
    static SparseArray groups = new SparseArray();
    static SparseArray trackers = new SparseArray();

    /**
     * Switches the list to the given mode. It resets the button colours, marks the active button,
     * sets the title, reloads that mode's static array from AppSession, collapses any open search
     * and rebuilds the rows with no search text. The refresh menu action also calls it with the
     * current mode to reload the data.
     */
    private void setMode(String mode) {

        this.mode = mode;

        // Buttons highlighten
        Button usersButton = findViewById(R.id.usersButton);
        Button groupsButton = findViewById(R.id.groupsButton);
        Button trackersButton = findViewById(R.id.trackersButton);

        // All three buttons are reset to white first, so only the newly active one keeps the
        // highlight colour afterwards.
        usersButton.setTextColor(Color.parseColor("#ffffff"));
        groupsButton.setTextColor(Color.parseColor("#ffffff"));
        trackersButton.setTextColor(Color.parseColor("#ffffff"));

        if( this.mode.equals("usr") ) {
            setTitle("Benutzer");
            users.clear();
            // SparseArray.clone is a shallow copy: the list gets its own key set, while the value
            // maps stay the same objects that AppSession holds.
            users = AppSession.getUsers().clone();
            usersButton.setTextColor(Color.parseColor("#de3353"));			
        }
        if( this.mode.equals("grp") ) {
            setTitle("Gruppen");
            groups.clear();
            groups = AppSession.getGroups().clone();
            groupsButton.setTextColor(Color.parseColor("#de3353"));
        }
        if( this.mode.equals("trk") ) {
            setTitle("Tracker");
            trackers.clear();
            trackers = AppSession.getTrackers().clone();
            trackersButton.setTextColor(Color.parseColor("#de3353"));
        }

        // Suchfilter zurücksetzen
        if (searchView != null && !searchView.isIconified() ) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        }

        // Filterausgabe neu aufsetzen
        applyFilter("");
    }

    // Filtert eine vorhandene Liste neu
    void applyFilter(String filterText) {

        // Rebuilds the rows for the current mode. It looks up keys 0 to size()-1 with get(i) and
        // adds the index string of each entry that passes the search text, the user-id filter
        // (users only) and the presence filter. Empty search text matches every entry.
        adapter.clear();

        // Users

        if (mode.equals("usr")) {
            if (users.size() > 0) {
                for (int i = 0; i < users.size(); i++) {
                    if (!userIdFilter.equals("")) {
                        // Example: with userIdFilter ",4,17,23," and cmdusr_id "17", the built
                        // ",17," is contained and the user passes; cmdusr_id "1" builds ",1," and
                        // fails.
                        if (userIdFilter.contains(","+((Map)users.get(i)).get("cmdusr_id")+",")) {
                            // Only the last name is searched, as a case-insensitive substring, so
                            // "AB" matches "cabin"; rank and first name are ignored.
                            if (filterText.equals("") || ((String) ((Map)users.get(i)).get("cmdusr_lastname")).toLowerCase().contains(filterText.toLowerCase())) {
                                // Values of presenceFilter other than "" and "online" add nothing
                                // in any branch.
                                if (presenceFilter.equals("") ) {
                                    adapter.addItem(String.valueOf(i));
                                } else if (presenceFilter.equals("online")) {
                                    if (!((Map)users.get(i)).get("cmdmsg_date").equals("")) {
                                        // Online test: the message date, read as a long, must be
                                        // at or after the cutoff AppUtils.getTimestamp returns for
                                        // the negated usertimeout config value. getView uses the
                                        // same test to choose the green bullet. A date or config
                                        // value that is not a whole number makes parseLong throw.
                                        if ( Long.parseLong((String) ((Map)users.get(i)).get("cmdmsg_date")) >= Long.parseLong(AppUtils.getTimestamp("", Long.parseLong(AppSession.getConfigValue("usertimeout")) * -1)) ) {
                                            adapter.addItem(String.valueOf(i));
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a user-id filter, every user goes through the same search and
                        // presence tests as in the filtered branch.
                        if (filterText.equals("") || ((String) ((Map)users.get(i)).get("cmdusr_lastname")).toLowerCase().contains(filterText.toLowerCase())) {
                            if (presenceFilter.equals("") ) {
                                adapter.addItem(String.valueOf(i));
                            } else if ( presenceFilter.equals("online")) {
                                if (!((Map)users.get(i)).get("cmdmsg_date").equals("")) {
                                    if ( Long.parseLong((String) ((Map)users.get(i)).get("cmdmsg_date")) >= Long.parseLong(AppUtils.getTimestamp("", Long.parseLong(AppSession.getConfigValue("usertimeout")) * -1)) ) {
                                        adapter.addItem(String.valueOf(i));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Groups

        if (mode.equals("grp")) {
            if (groups.size() > 0) {
                for (int i = 0; i < groups.size(); i++) {
                    // Groups are searched by cmdgrp_title only. With the online filter they are
                    // judged by their own cmdmsg_date and the usertimeout cutoff.
                    if (filterText.equals("") || ((String) ((Map)groups.get(i)).get("cmdgrp_title")).toLowerCase().contains(filterText.toLowerCase())) {
                        if (presenceFilter.equals("") ) {
                            adapter.addItem(String.valueOf(i));
                        } else if ( presenceFilter.equals("online")) {
                            if (!((Map)groups.get(i)).get("cmdmsg_date").equals("")) {
                                if ( Long.parseLong((String) ((Map)groups.get(i)).get("cmdmsg_date")) >= Long.parseLong(AppUtils.getTimestamp("", Long.parseLong(AppSession.getConfigValue("usertimeout")) * -1)) ) {
                                    adapter.addItem(String.valueOf(i));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Tracker

        if (mode.equals("trk")) {
            if (trackers.size() > 0) {
                for (int i = 0; i < trackers.size(); i++) {
                    // Trackers are matched the same way, on cmdtrk_title and their own
                    // cmdmsg_date.
                    if (filterText.equals("") || ((String) ((Map)trackers.get(i)).get("cmdtrk_title")).toLowerCase().contains(filterText.toLowerCase())) {
                        if (presenceFilter.equals("") ) {
                            adapter.addItem(String.valueOf(i));
                        } else if ( presenceFilter.equals("online")) {
                            if (!((Map)trackers.get(i)).get("cmdmsg_date").equals("")) {
                                if ( Long.parseLong((String) ((Map)trackers.get(i)).get("cmdmsg_date")) >= Long.parseLong(AppUtils.getTimestamp("", Long.parseLong(AppSession.getConfigValue("usertimeout")) * -1)) ) {
                                    adapter.addItem(String.valueOf(i));
                                }
                            }
                        }
                    }
                }
            }
        }

        // addItem already notifies after each entry; this last call also covers the case where
        // nothing was added after the clear.
        adapter.notifyDataSetChanged();
    }

    /**
     * Click handler that receives the tapped View. Each of the three button ids maps to one mode,
     * and any other id does nothing.
     */
    public void contentAction(View v) {
        if (v.getId() == R.id.usersButton) {
            setMode("usr");
        }
        if (v.getId() == R.id.groupsButton) {
            setMode("grp");
        }
        if (v.getId() == R.id.trackersButton) {
            setMode("trk");
        }
    }

    /**
     * Adapter whose items are string indices into the static array of the current mode, not the
     * data itself. getView reads mode and the static arrays when a row is drawn, so each row
     * reflects the array in place at that moment. Positions held in headers get view type 1 and
     * all others type 0; getView builds rows only for type 0.
     */
    private class ItemAdapter extends BaseAdapter {
        private ArrayList items = new ArrayList();
        private TreeSet headers = new TreeSet();
        /**
         * Inflater obtained from the enclosing activity when the adapter is constructed in
         * onCreate.
         */
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public void addItem(final String item){
            this.items.add(item);
            // Each add notifies the list, so applyFilter triggers one refresh per matching entry
            // plus its final one.
            notifyDataSetChanged();
        }

        public void clear(){
            this.items.clear();
            this.headers.clear();
            notifyDataSetChanged();
        }

        @Override
        public String getItem(int position) {
            return (String) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so the same entry gets a different id once
            // filtering shifts its position.
            return position;
        }

        @Override
        public int getViewTypeCount(){
            return 2;
        }

        @Override
        public int getCount(){
            return items.size();
        }

        @Override
        public int getItemViewType(int position){
            // getView and the ListView's view recycling use this to keep the two row kinds apart.
            return headers.contains(position) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View view = convertView;

            // Each mode branch inflates a new list_item view and fills it from the entry whose
            // index this position holds.
            if (getItemViewType(position) == 0) {

                if (mode.equals("usr")) {

                    view = inflater.inflate(R.layout.list_item, null);

                    // Display name
                    TextView lbl_title = view.findViewById(R.id.lbl_title);

                    String usrname = "";
                    // The title is built as rank, last name, first name, each added only when
                    // non-empty, with a space after rank and last name. For example, rank "R",
                    // last "L" and first "F" give "R L F"; an empty rank gives "L F".
                    if (!((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_rank").equals("") ) {
                        usrname = ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_rank") + " ";
                    }
                    if (!((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_lastname").equals("")) {
                        usrname = usrname + ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_lastname") + " ";
                    }
                    if (!((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_firstname").equals("")) {
                        usrname = usrname + ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_firstname");
                    }
                    lbl_title.setText(usrname);

                    // Line 1: Function, line 2: Time and coords
                    TextView lbl_info = view.findViewById(R.id.lbl_info);

                    // Infos formatieren
                    String infoText = "";
                    // lines counts the text lines of lbl_info: one for a non-empty function and
                    // one more for date and position when online. It ranges from 0 to 2, and 0
                    // hides the label.
                    int lines = 0;

                    if (!((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_function").equals("")) {
                        lines++;
                        infoText = infoText + ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_function") + "\n";
                    }

                    // Distanz
                    TextView lbl_distance = view.findViewById(R.id.lbl_distance);

                    // Position anzeigen
                    ImageView resImage = view.findViewById(R.id.img_col2);

                    // Status bullet: a missing date or missing coordinates gives plain grey. A
                    // date within usertimeout gives green, plus date, position and distance.
                    // Otherwise the bullet is grey with a signal when the date is within
                    // listtimeout, and plain grey when not. The distance is hidden in every case
                    // that is not green.
                    if (!((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date").equals("")) {
                        if (!((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords").equals("")) {

                            // User online, wenn wir innerhalb Usertimeout eine Nachricht von ihm haben
                            if ( Long.parseLong((String) ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date")) >= Long.parseLong(AppUtils.getTimestamp("", Long.parseLong(AppSession.getConfigValue("usertimeout")) * -1)) ) {
                                resImage.setImageResource(R.drawable.bullet_green);

                                // Zeitformat
                                lines++;
                                infoText = infoText + AppUtils.formatDate((String) ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date"), "dmhm") + "  \u2022  ";

                                // Koordinatenformat Ausgabezeile umwandeln mit Projektionsbezugssystem
                                String[] posStr = ((String) ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords")).split(",");
                                double posLat = Double.parseDouble(posStr[0]);
                                double posLon = Double.parseDouble(posStr[1]);

                                // Eigene Position oder Fremdposition?
                                if( ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_id").equals(currentUserId) ) {
                                    if (!location.equals("")) {
                                        infoText = infoText + AppUtils.formatCoordinates(0d,0d,location, AppSession.getCoordinateFormat());
                                    }
                                } else {
                                    infoText = infoText + AppUtils.formatCoordinates(0d,0d, (String) ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords"), AppSession.getCoordinateFormat());
                                }

                                // Distanzanzeige nur wenn eigene Position bekannt
                                Location l1 = new Location("");
                                l1.setLatitude(posLat);
                                l1.setLongitude(posLon);

                                if (!location.equals("")) {
                                    Location l2 = new Location("");
                                    // location uses ";" as its separator, so it is split
                                    // differently from the message coordinates.
                                    String[] llaStr = location.split(";");
                                    l2.setLatitude(Double.parseDouble(llaStr[0]));
                                    l2.setLongitude(Double.parseDouble(llaStr[1]));
                                    // distanceTo returns metres as a float. Below 1000 the value
                                    // is truncated, so 999.9 shows "999 m". From 1000 on it shows
                                    // kilometres with one decimal, so 2345.6 gives "2.3 km".
                                    float distance = l1.distanceTo(l2);

                                    if( ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_id").equals(currentUserId) ) {
                                        lbl_distance.setText("Ich");
                                    } else {
                                        if (distance < 1000) {
                                            lbl_distance.setText((int) distance + " m");
                                        } else {
                                            lbl_distance.setText(new DecimalFormat("0.0").format(distance / 1000) + " km");
                                        }
                                    }
                                    lbl_distance.setVisibility(View.VISIBLE);
                                } else {
                                    lbl_distance.setVisibility(View.GONE);
                                }
                            } else {
                                lbl_distance.setVisibility(View.GONE);

                                // User offline; Signal-Symbol, wenn die letzte Nachricht innerhalb Listtimeout liegt
                                if ( Long.parseLong((String) ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date")) >= Long.parseLong(AppUtils.getTimestamp("", Long.parseLong(AppSession.getConfigValue("listtimeout")) * -1)) ) {
                                    resImage.setImageResource(R.drawable.bullet_grey_signal);
                                } else {
                                    resImage.setImageResource(R.drawable.bullet_grey);
                                }
                            }
                        }  else {
                            lbl_distance.setVisibility(View.GONE);
                            resImage.setImageResource(R.drawable.bullet_grey);
                        }
                    } else {
                        lbl_distance.setVisibility(View.GONE);
                        resImage.setImageResource(R.drawable.bullet_grey);
                    }

                    ImageView img_symbol = view.findViewById(R.id.img_symbol);
                    if (!((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_symbol").equals("")) {
                        // The symbol URL is the app server base plus the symbol name and a fixed
                        // "-64x64.png" suffix; ImageLoader loads it into the view, and an empty
                        // symbol hides the view instead.
                        ImageLoader.with(img_symbol).load(AppUtils.getAppServer("") + "iof/gfx/cmd_symbol/" + ((Map)users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_symbol") + "-64x64.png");
                        img_symbol.setVisibility(View.VISIBLE);
                    } else {
                        img_symbol.setVisibility(View.GONE);
                    }

                    if (lines > 0) {
                        // setLines fits the label to the counted lines. With only a function, the
                        // trailing newline falls outside the single shown line.
                        lbl_info.setLines(lines);
                        lbl_info.setText( infoText );
                        lbl_info.setVisibility(View.VISIBLE);
                    } else {
                        lbl_info.setVisibility(View.GONE);
                    }

                    // Gebe den Feldern der konkreten Usernummer den Tag mit, um dazu Daten beim onItemClick activity ermitteln zu können
                    view.setTag( items.get(position) );
                }

                if (mode.equals("grp")) {
                    // Anzeigen des Listeneintrags
                    view = inflater.inflate(R.layout.list_item, null);

                    // Display name
                    TextView lbl_title = view.findViewById(R.id.lbl_title);
                    // Group rows show only the title; the info line is cleared and hidden.
                    lbl_title.setText( (CharSequence) ((Map) groups.get( Integer.parseInt((String) items.get(position)) )).get("cmdgrp_title") );

                    // Info line not used for groups
                    TextView lbl_info = view.findViewById(R.id.lbl_info);
                    lbl_info.setText("");
                    lbl_info.setVisibility(View.GONE);

                    // Distanz
                    TextView lbl_distance = view.findViewById(R.id.lbl_distance);

                    // User Anzahl im Feld Distanz anzeigen
                    if (!((Map)groups.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_ids").equals("")) {
                        // Member count: split(",", -1) keeps trailing empty parts, so "4,17,23"
                        // gives 3 and "4,17," also gives 3. An empty list shows "0" instead of the
                        // 1 that the split would return.
                        lbl_distance.setText(String.valueOf(((String) ((Map)groups.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_ids")).split(",", -1).length));
                    } else {
                        lbl_distance.setText("0");
                    }

                    // Position anzeigen
                    ImageView resImage = view.findViewById(R.id.img_col2);
                    // Groups carry no position here, so their bullet is always plain grey.
                    resImage.setImageResource(R.drawable.bullet_grey);

                    ImageView img_symbol = view.findViewById(R.id.img_symbol);
                    if (!((Map)groups.get(Integer.parseInt((String) items.get(position)))).get("cmdgrp_symbol").equals("")) {
                        ImageLoader.with(img_symbol).load(AppUtils.getAppServer("") + "iof/gfx/cmd_symbol/" + ((Map)groups.get(Integer.parseInt((String) items.get(position)))).get("cmdgrp_symbol") + "-64x64.png");
                        img_symbol.setVisibility(View.VISIBLE);
                    } else {
                        img_symbol.setVisibility(View.GONE);
                    }

                    // Gebe den Feldern der konkreten Usernummer den Tag mit, um dazu Daten beim onItemClick activity ermitteln zu können
                    view.setTag( items.get(position) );
                }

                // Tracker rows follow the user rows but have no function line, no rank or name
                // parts and no own-position case, so lines is 0 or 1.
                if (mode.equals("trk")) {
                    // Anzeigen des Listeneintrags
                    view = inflater.inflate(R.layout.list_item, null);

                    // Display name
                    TextView lbl_title = view.findViewById(R.id.lbl_title);
                    lbl_title.setText( (CharSequence) ((Map) trackers.get( Integer.parseInt((String) items.get(position)) )).get("cmdtrk_title") );

                    // Line 1: Time and coords
                    TextView lbl_info = view.findViewById(R.id.lbl_info);

                    // Infos formatieren
                    String infoText = "";
                    int lines = 0;

                    // Distanz
                    TextView lbl_distance = view.findViewById(R.id.lbl_distance);

                    // Position anzeigen
                    ImageView resImage = view.findViewById(R.id.img_col2);

                    if (!((Map)trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date").equals("")) {
                        if (!((Map)trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords").equals("")) {

                            // Tracker online, wenn wir innerhalb Usertimeout eine Nachricht haben
                            if ( Long.parseLong((String) ((Map)trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date")) >= Long.parseLong(AppUtils.getTimestamp("", Long.parseLong(AppSession.getConfigValue("usertimeout")) * -1)) ) {
                                resImage.setImageResource(R.drawable.bullet_green);

                                // Zeitformat
                                lines = 1;
                                // The info text is assigned rather than appended, because tracker
                                // info starts empty.
                                infoText = AppUtils.formatDate((String) ((Map)trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date"), "dmhm") + "  \u2022  ";

                                // Koordinatenformat Ausgabezeile umwandeln mit Projektionsbezugssystem
                                String[] posStr = ((String) ((Map)trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords")).split(",");
                                double posLat = Double.parseDouble(posStr[0]);
                                double posLon = Double.parseDouble(posStr[1]);

                                infoText = infoText + AppUtils.formatCoordinates(0d,0d, (String) ((Map)trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords"), AppSession.getCoordinateFormat());

                                // Distanzanzeige nur wenn eigene Position bekannt
                                Location l1 = new Location("");
                                l1.setLatitude(posLat);
                                l1.setLongitude(posLon);

                                if (!location.equals("")) {
                                    Location l2 = new Location("");
                                    String[] llaStr = location.split(";");
                                    l2.setLatitude(Double.parseDouble(llaStr[0]));
                                    l2.setLongitude(Double.parseDouble(llaStr[1]));
                                    float distance = l1.distanceTo(l2);

                                    // The same metre and kilometre rule as for users, but without
                                    // the "Ich" case.
                                    if (distance < 1000) {
                                        lbl_distance.setText((int) distance + " m");
                                    } else {
                                        lbl_distance.setText(new DecimalFormat("0.0").format(distance / 1000) + " km");
                                    }
                                    lbl_distance.setVisibility(View.VISIBLE);
                                } else {
                                    lbl_distance.setVisibility(View.GONE);
                                }
                            } else {
                                lbl_distance.setVisibility(View.GONE);

                                // Offline; Signal-Symbol, wenn die letzte Nachricht innerhalb Listtimeout liegt
                                if ( Long.parseLong((String) ((Map)trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date")) >= Long.parseLong(AppUtils.getTimestamp("", Long.parseLong(AppSession.getConfigValue("listtimeout")) * -1)) ) {
                                    resImage.setImageResource(R.drawable.bullet_grey_signal);
                                } else {
                                    resImage.setImageResource(R.drawable.bullet_grey);
                                }
                            }
                        }  else {
                            lbl_distance.setVisibility(View.GONE);
                            resImage.setImageResource(R.drawable.bullet_grey);
                        }
                    } else {
                        lbl_distance.setVisibility(View.GONE);
                        resImage.setImageResource(R.drawable.bullet_grey);
                    }

                    ImageView img_symbol = view.findViewById(R.id.img_symbol);
                    if (!((Map)trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdtrk_symbol").equals("")) {
                        ImageLoader.with(img_symbol).load(AppUtils.getAppServer("") + "iof/gfx/cmd_symbol/" + ((Map)trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdtrk_symbol") + "-64x64.png");
                        img_symbol.setVisibility(View.VISIBLE);
                    } else {
                        img_symbol.setVisibility(View.GONE);
                    }

                    if (lines > 0) {
                        lbl_info.setLines(lines);
                        lbl_info.setText( infoText );
                        lbl_info.setVisibility(View.VISIBLE);
                    } else {
                        lbl_info.setVisibility(View.GONE);
                    }

                    // Gebe den Feldern der konkreten Usernummer den Tag mit, um dazu Daten beim onItemClick activity ermitteln zu können
                    view.setTag( items.get(position) );
                }
            }

            return view;
        }
    }

    /**
     * Created in onCreate before the first setMode call, which reaches applyFilter and needs the
     * adapter in place.
     */
    private ItemAdapter adapter;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the intent extras and the own user id first, because the button visibility and the
        // first list depend on them. It then builds the adapter and the row click listener, and
        // last shows the initial list.
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // User Location
        Intent callIntent = getIntent();
        // Each extra is optional; a missing one leaves its field at the default empty string.
        if (callIntent.hasExtra("ch.quanorex.android.iof.LOCATIONLLA")) {
            location = callIntent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");
        }
        // User-IDs
        if (callIntent.hasExtra("ch.quanorex.android.iof.CMDUSERIDS")) {
            userIdFilter = callIntent.getStringExtra("ch.quanorex.android.iof.CMDUSERIDS");
        }
        // Gruppename
        if (callIntent.hasExtra("ch.quanorex.android.iof.CMDGROUPNAME")) {
            groupName = callIntent.getStringExtra("ch.quanorex.android.iof.CMDGROUPNAME");
        }

        // Senderdaten aus Preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );

        // Eigene User-ID ermitteln
        if (prefs.contains("cmd_usrdat") && !prefs.getString("cmd_usrdat", "").equals("")) {
            userData = prefs.getString("cmd_usrdat", "");
            // AppUtils.getTagValue extracts cmdusr_id from the stored cmd_usrdat text.
            currentUserId = AppUtils.getTagValue(userData, "cmdusr_id");
        }

        setContentView(R.layout.activity_cmdlist);

        Button btn_users = findViewById(R.id.usersButton);
        // In a group drill-down, the users button shows the group title instead of its layout
        // text.
        if (!groupName.equals("")) {
            btn_users.setText(groupName);
        }

        Button btn_groups = findViewById(R.id.groupsButton);
        Button btn_trackers = findViewById(R.id.trackersButton);

        // Buttonmanagement gemäss Mandantenfreischaltung
        ImageButton addUserButton = findViewById(R.id.addUserButton);
        ImageButton addGroupButton = findViewById(R.id.addGroupButton);

        // The add-user button and the tracker tab appear only in an unfiltered list whose
        // addservices config value contains "trk". A group drill-down, where userIdFilter is set,
        // always hides them.
        if (userIdFilter.equals("") && AppSession.getConfigValue("addservices").contains("trk")) {
            addUserButton.setVisibility(View.VISIBLE);
            btn_trackers.setVisibility(View.VISIBLE);
        } else {
            addUserButton.setVisibility(View.GONE);
            btn_trackers.setVisibility(View.GONE);
        }

        // The same rule governs the add-group button and the group tab, keyed on "grp".
        if (userIdFilter.equals("") && AppSession.getConfigValue("addservices").contains("grp")) {
            addGroupButton.setVisibility(View.VISIBLE);
            btn_groups.setVisibility(View.VISIBLE);
        } else {
            addGroupButton.setVisibility(View.GONE);
            btn_groups.setVisibility(View.GONE);
        }

        adapter = new ItemAdapter();
        // The adapter is attached before setMode runs at the end of onCreate, so the first
        // applyFilter fills a list that is already shown.
        setListAdapter(adapter);

        ListView lv = getListView();
        lv.setBackgroundColor(Color.WHITE);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
                // Only rows built by getView carry a tag; a tap on an untagged view is ignored.
                if (v.getTag() != null) {
                    if (mode.equals("usr")) {
                        // User Popup
                        String usrname = "";
                        if (!((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_rank").equals("")) {
                            usrname = ((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_rank")  + " ";
                        }
                        if (!((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_lastname").equals("")) {
                            usrname = usrname + ((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_lastname") + " ";
                        }
                        if (!((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_firstname").equals("")) {
                            usrname = usrname + ((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_firstname");
                        }

                        AlertDialog.Builder popupBox = new AlertDialog.Builder(CMDListActivity.this);
                        popupBox.setTitle(usrname);
                        popupBox.setIcon(R.drawable.icon);

                        // Prefs einlesen
                        String cfg = "";
                        // The message action depends on the addservices tag inside the cmd_cfglst
                        // preference, read here, and not on AppSession.getConfigValue as in
                        // onCreate.
                        if (prefs.contains("cmd_cfglst") && !prefs.getString("cmd_cfglst", "").equals("")) {
                            cfg = prefs.getString("cmd_cfglst", "");
                        }

                        // Aktionen festlegen
                        final List<String> list = new ArrayList<String>();
                        if (AppUtils.getTagValue(cfg,"addservices").contains("mls")) {
                            list.add("Nachricht senden");
                        }
                        // The email and mobile entries are the raw values themselves, so the click
                        // handler identifies them by comparing the chosen label with the user's
                        // current email and mobile.
                        if (!((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_email").equals("")) {
                            list.add( (String) ((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_email") );
                        }
                        if (!((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_mobile").equals("")) {
                            list.add( (String) (((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdusr_mobile")) );
                        }
                        if (!((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdmsg_date").equals("") && !((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdmsg_coords").equals("")) {
                            // Menu not available for old messages
                            if ( Long.parseLong((String) (((Map)users.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdmsg_date"))) >= Long.parseLong(AppUtils.getTimestamp("", -3600 * 4)) ) {
                                list.add("Auf Karte anzeigen");
                                list.add("Koordinaten kopieren");
                                list.add("In Karten-App anzeigen");
                                if (!location.equals("")) {
                                    list.add("Route zu Adresse");
                                }
                            }
                        }

                        // onClick function
                        final int index = Integer.parseInt(String.valueOf(v.getTag()));

                        popupBox.setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                // Dispatch compares the chosen label with each action text. Every
                                // label added to list must equal one of these checks exactly, or
                                // choosing it does nothing.
                                if (list.get(position).equals("Nachricht senden")) {
                                    AppSession.openMessage( CMDListActivity.this, (String) ((Map) users.get(index)).get("cmdusr_id") );
                                }
                                if (list.get(position).equals( ((Map)users.get(index)).get("cmdusr_email") )) {
                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { (String) ((Map)users.get(index)).get("cmdusr_email") });
                                    startActivity(emailIntent);
                                }
                                if (list.get(position).equals( ((Map)users.get(index)).get("cmdusr_mobile") )) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (String) ((Map)users.get(index)).get("cmdusr_mobile")));
                                    startActivity(intent);
                                }
                                if (list.get(position).equals("Auf Karte anzeigen")) {
                                    String[] cenCoords = ((String) ((Map)users.get(index)).get("cmdmsg_coords")).split(",");
                                    // The entry's position goes to CMDActivity.moveCamera, then
                                    // this list finishes so the caller comes back into view.
                                    CMDActivity.moveCamera(new LatLng(Double.parseDouble(cenCoords[0]), Double.parseDouble(cenCoords[1])));
                                    finish();
                                }
                                if (list.get(position).equals("Koordinaten kopieren")) {
                                    clipboard.setText( AppUtils.formatCoordinates(0d,0d,(String) ((Map)users.get(index)).get("cmdmsg_coords"), AppSession.getCoordinateFormat()) );
                                }
                                if (list.get(position).equals("In Karten-App anzeigen")) {
                                    String[] geoCoords = ((String) ((Map)users.get(index)).get("cmdmsg_coords")).split(",");
                                    // The geo URI carries the coordinates both as centre and as
                                    // query, and is opened by whichever app handles ACTION_VIEW
                                    // for it.
                                    Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + geoCoords[0] + "," + geoCoords[1] + "?q=" + geoCoords[0] + "," + geoCoords[1]));
                                    startActivity(geoIntent);
                                }
                                if (list.get(position).equals("Route zu Adresse")) {
                                    if (!location.equals("")) {
                                        String[] myCoords = location.split(";");
                                        String[] usrCoords = ((String) ((Map)users.get(index)).get("cmdmsg_coords")).split(",");
                                        // Route request as a web URL with the own position as
                                        // start and the entry's position as destination, opened
                                        // through ACTION_VIEW.
                                        Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + myCoords[0] + "," + myCoords[1] + "&daddr=" + usrCoords[0] + "," + usrCoords[1]));
                                        startActivity(geoIntent);
                                    }
                                }
                            }
                        });
                        // Cancel only dismisses the dialog, which closes by itself, so the
                        // listener body is empty.
                        popupBox.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog ad = popupBox.create();
                        ad.show();
                    }

                    if (mode.equals("grp")) {
                        // Gruppengitter neu filtern
                        if (!((Map)groups.get( Integer.parseInt( String.valueOf(v.getTag()) ) ) ).get("cmdusr_ids").equals("")) {
                            // The member list is wrapped in commas to fit applyFilter's ",id,"
                            // test and passed to a new instance along with the group title and
                            // location. This also overwrites this instance's userIdFilter, which
                            // onResume restores from its own intent when the user comes back.
                            userIdFilter = "," + ((Map)groups.get(  Integer.parseInt(  String.valueOf(v.getTag() ) )  )  ).get("cmdusr_ids") + ",";
                            Intent intent = new Intent(CMDListActivity.this, CMDListActivity.class);
                            intent.putExtra("ch.quanorex.android.iof.CMDUSERIDS", userIdFilter);
                            intent.putExtra("ch.quanorex.android.iof.CMDGROUPNAME", (String) ((Map)groups.get( Integer.parseInt( String.valueOf(v.getTag()) ) ) ).get("cmdgrp_title"));
                            // Location mitgeben
                            intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", location);
                            startActivity(intent);
                        }
                    }

                    if (mode.equals("trk")) {
                        // Tracker Popup
                        AlertDialog.Builder popupBoxTrk = new AlertDialog.Builder(CMDListActivity.this);
                        popupBoxTrk.setTitle( (CharSequence) ((Map)trackers.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdtrk_title") );
                        popupBoxTrk.setIcon(R.drawable.icon);

                        // Aktionen festlegen
                        final List<String> list = new ArrayList<String>();
                        // The tracker dialog offers only the map actions, under the same date,
                        // coordinate and age conditions as for users. When none apply, it shows
                        // just the cancel button.
                        if (!((Map)trackers.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdmsg_date").equals("") && !((Map)trackers.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdmsg_coords").equals("")) {
                            // Menu only available for new messages
                            if ( Long.parseLong((String) (((Map)trackers.get( Integer.parseInt(String.valueOf(v.getTag())) ) ).get("cmdmsg_date"))) >= Long.parseLong(AppUtils.getTimestamp("", -3600 * 4)) ) {
                                list.add("Auf Karte anzeigen");
                                list.add("Koordinaten kopieren");
                                list.add("In Karten-App anzeigen");
                                if (!location.equals("")) {
                                    list.add("Route zu Adresse");
                                }
                            }
                        }

                        // onClick function
                        final int index = Integer.parseInt(String.valueOf(v.getTag()));

                        popupBoxTrk.setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                if (list.get(position).equals("Auf Karte anzeigen")) {
                                    String[] cenCoords = ((String) ((Map)trackers.get(index)).get("cmdmsg_coords")).split(",");
                                    CMDActivity.moveCamera(new LatLng(Double.parseDouble(cenCoords[0]), Double.parseDouble(cenCoords[1])));
                                    finish();
                                }
                                if (list.get(position).equals("Koordinaten kopieren")) {
                                    clipboard.setText( AppUtils.formatCoordinates(0d,0d,(String) ((Map)trackers.get(index)).get("cmdmsg_coords"), AppSession.getCoordinateFormat()) );
                                }
                                if (list.get(position).equals("In Karten-App anzeigen")) {
                                    String[] geoCoords = ((String) ((Map)trackers.get(index)).get("cmdmsg_coords")).split(",");
                                    Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + geoCoords[0] + "," + geoCoords[1] + "?q=" + geoCoords[0] + "," + geoCoords[1]));
                                    startActivity(geoIntent);
                                }
                                if (list.get(position).equals("Route zu Adresse")) {
                                    if (!location.equals("")) {
                                        String[] myCoords = location.split(";");
                                        String[] trkCoords = ((String) ((Map)trackers.get(index)).get("cmdmsg_coords")).split(",");
                                        Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + myCoords[0] + "," + myCoords[1] + "&daddr=" + trkCoords[0] + "," + trkCoords[1]));
                                        startActivity(geoIntent);
                                    }
                                }
                            }
                        });
                        popupBoxTrk.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog ad = popupBoxTrk.create();
                        ad.show();
                    }
                }
            }
        });

        // mode still holds its initial "usr" here, so every instance opens on the user list.
        setMode(mode);
    }

    // Search

    private SearchView searchView;

    /**
     * Inflates the menu and keeps the SearchView and the presence item for later handlers; until
     * this runs, searchView and onlineItem are null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cmdlistmenu, menu);

        // SearchView initialisieren
        MenuItem searchItem = menu.findItem(R.id.searchit);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        // This activity receives the query callbacks onQueryTextChange and onQueryTextSubmit.
        searchView.setOnQueryTextListener(this);

        // Presence-Menüeintrag merken
        onlineItem = menu.findItem(R.id.onlineSwitch);

        return true;
    }

    /**
     * Set in onCreateOptionsMenu; onOptionsItemSelected swaps its icon to show the state of the
     * presence filter.
     */
    MenuItem onlineItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.onlineSwitch:
                // Toggles presenceFilter between "" and "online", sets the icon to match, then
                // rebuilds the rows with empty search text.
                if (!presenceFilter.equals("online") ) {
                    presenceFilter = "online";
                    onlineItem.setIcon(R.drawable.status_online);
                } else {
                    presenceFilter = "";
                    onlineItem.setIcon(R.drawable.status_offline);
                }
                applyFilter("");
                return true;
            case R.id.refreshList:
                // Refresh reloads the current collection from AppSession through setMode, which
                // also collapses the search.
                setMode(mode);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only an emptied field acts here, restoring the full list; typed text filters on submit.
        // Returning false leaves default handling to the SearchView.
        if (newText.equals("")) {
            applyFilter("");
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A non-empty query filters the list and drops focus from the field, returning true as
        // handled. An empty submit collapses the search and restores the full list, returning
        // false.
        if (!query.equals("")) {
            applyFilter(query);
            searchView.clearFocus();
            return true;
        } else {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
            applyFilter("");
        }
        return false;
    }

    @Override
    protected void onResume() {

        // Restores userIdFilter from this instance's intent, undoing the value a group tap writes
        // before it starts the child list; without the extra the filter becomes empty. The list
        // itself is not rebuilt here.
        super.onResume();

        // User-IDs
        Intent callIntent = getIntent();
        if (callIntent.hasExtra("ch.quanorex.android.iof.CMDUSERIDS")) {
            userIdFilter = callIntent.getStringExtra("ch.quanorex.android.iof.CMDUSERIDS");
        } else {
            userIdFilter = "";
        }

    }
}
