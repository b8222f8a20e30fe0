/*
 * Shows a Google map with two live readouts, the device position and the camera centre, each
 * formatted in a user-chosen coordinate system. It also lets the user jump to a Swiss postcode,
 * coordinate pair or place name. onCreate requests the map asynchronously and builds the location
 * client. onResume connects it, onConnected subscribes to fused updates, and each fix passes
 * through onLocationChanged into locationText, while camera moves go through onCameraChange into
 * cameraText. Searches lazily load a city table from a raw resource into three static parallel
 * collections. Polynomial approximations convert between WGS84 degrees and Swiss LV03 metres, and
 * LV95 is shown by adding fixed offsets.
 */
package ch.quanorex.android.iof;

import util.AppUtils;
import util.ByteEncoder;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own listener for the location client, fused location updates, map readiness, camera
 * moves and search queries, so all these callbacks share the fields below.
 */
public class CHMapActivity
        extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            com.google.android.gms.location.LocationListener,  OnMapReadyCallback,
            GoogleMap.OnCameraChangeListener, SearchView.OnQueryTextListener {

    /**
     * Shared by every instance: updates are requested about every 5000 ms at high accuracy, and
     * accepted as often as every 16 ms when positions are available sooner.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Read by onMapReady, onLocationChanged and onCameraChange to pick a text format; "chlv03",
     * "chlv95", "wgs84" and "utm" are handled, and any other value prints "n/a". Menu items
     * replace it.
     */
    String coordinateSystem = "chlv03";

    private GoogleApiClient apiClient;
    /**
     * Most recent non-null fix, kept so a change of coordinate system can reformat it without
     * waiting for a new update.
     */
    private Location lastLocation;
    /**
     * Null until onMapReady runs.
     */
    private GoogleMap map;

    private TextView locationText;
    private TextView cameraText;

    /**
     * Set in onCreateOptionsMenu; onQueryTextSubmit uses it to close the search after a match.
     */
    private SearchView searchView;

    /**
     * City records keyed by their line index 0..n-1 in the decoded file, each a map with "city",
     * "state", "x" and "y" strings. Being static, the table outlives a single activity instance
     * and is loaded only while it is empty.
     */
    static SparseArray cities = new SparseArray();
    /**
     * Parallel to cities: index i holds the postcode string from line i, so indexOf yields the key
     * for cities.get.
     */
    static ArrayList cityCodes = new ArrayList();
    /**
     * Parallel to cities: index i holds the lower-cased place name, compared against the whole
     * lower-cased query.
     */
    static ArrayList cityNamesLower = new ArrayList();

    /**
     * Cleared after the first non-null fix that finds the map, so later fixes only update the
     * text and leave the camera where the user put it.
     */
    boolean centerOnFirstFix = true;

    /**
     * Tries three readings in order, and the first that succeeds wins: a four-digit postcode, a
     * coordinate pair, then an exact place name. On a match it moves the camera to zoom 13 and
     * collapses the search; returning false leaves the query to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Boolean found = false;
        double lat=0;
        double lon=0;

        // All three collections must be filled before any indexOf lookup below.
        if (cities.size() == 0) loadCities();

        // Handle 4 digit community ID
        if (query.length() == 4 && query.matches("[0-9]+")) {
            int i;

            // A code with a leading zero such as "0123" is rejected here; it then skips the
            // coordinate branch, because four digits are below the five-digit minimum, and is
            // tried as a place name.
            if (Integer.parseInt(query) >= 1000 && Integer.parseInt(query) <= 9999) {
                if ((i = cityCodes.indexOf(query)) >= 0) {

                    // The stored x and y are LV03 metres, easting and northing, so they go
                    // straight into the Swiss-to-WGS84 formulas.
                    lat = swissToLatitude(Double.parseDouble((String)((Map)cities.get(i)).get("x")), Double.parseDouble((String)((Map)cities.get(i)).get("y")));
                    lon = swissToLongitude(Double.parseDouble((String)((Map)cities.get(i)).get("x")), Double.parseDouble((String)((Map)cities.get(i)).get("y")));
                    Toast.makeText(this, (String) ((Map) cities.get(i)).get("city") + "/" + (String) ((Map) cities.get(i)).get("state"), Toast.LENGTH_SHORT).show();

                    found = true;
                }
            }
        }

        // Handle coordinates
        if (!found) {
            // Both stay 0 when the cleaned length fits no branch (7 to 10, 13, or more than 14
            // digits), so the positivity check below rejects the query.
            double easting = 0;
            double northing = 0;
            // Removes spaces, slashes, dots, apostrophes and commas, so "2'600'000 / 1'200'000"
            // and "600.000/200.000" both reduce to plain digits; decimal places therefore become
            // extra digits and change the length.
            String cleanCoordinate = query.substring(0).replaceAll(" ", "").replaceAll("/", "").replaceAll("\\.", "").replaceAll("'", "").replaceAll(",", "");

            // Basic checks
            if (((cleanCoordinate.length() >= 5))
                    && (cleanCoordinate.matches("[0-9]+"))) {

                // 2 600 000 / 1 200 000 (LV95)
                if (cleanCoordinate.length() == 14) {  // LV95 coordinates, prefix digits are ignored
                    // Each half keeps six digits and drops its leading 1 or 2. Example:
                    // "26000001200000" starts with 2, so easting is characters 1 to 6, 600000, and
                    // northing is characters 8 onward, 200000. "12000002600000" yields the same
                    // pair with the halves swapped.
                    if  (cleanCoordinate.substring(0,1).equals("1")) {
                        northing = Double.parseDouble(cleanCoordinate.substring(1, 7));
                        easting = Double.parseDouble(cleanCoordinate.substring(8));
                    } else {
                        northing = Double.parseDouble(cleanCoordinate.substring(8));
                        easting = Double.parseDouble(cleanCoordinate.substring(1, 7));
                    }
                }

                // 600 000 / 200 000 (LV03)
                else if (cleanCoordinate.length() == 12 || cleanCoordinate.length() == 11) {
                    // A leading 1 or 2 is read as northing first, any other digit as easting
                    // first. "600000200000" gives easting 600000 and northing 200000; length 11
                    // allows a five-digit second value, so "60000075000" gives northing 75000.
                    if  (cleanCoordinate.substring(0,1).equals("1") || cleanCoordinate.substring(0, 1).equals("2")) {
                        northing = Double.parseDouble(cleanCoordinate.substring(0, 6));
                        easting = Double.parseDouble(cleanCoordinate.substring(6));
                    } else {
                        easting = Double.parseDouble(cleanCoordinate.substring(0, 6));
                        northing = Double.parseDouble(cleanCoordinate.substring(6));
                    }
                }

                // 600 / 200 in km
                else if (cleanCoordinate.length() == 6 || cleanCoordinate.length() == 5) {
                    // Kilometre input: the first three digits form one axis and the rest the
                    // other, both multiplied by 1000. "600200" gives easting 600000 and northing
                    // 200000; "60075" gives northing 75000.
                    if  (cleanCoordinate.substring(0,1).equals("1") || cleanCoordinate.substring(0, 1).equals("2")) {
                        northing = Double.parseDouble(cleanCoordinate.substring(0, 3)) * 1000;
                        easting = Double.parseDouble(cleanCoordinate.substring(3)) * 1000;
                    } else {
                        easting = Double.parseDouble(cleanCoordinate.substring(0, 3)) * 1000;
                        northing = Double.parseDouble(cleanCoordinate.substring(3)) * 1000;
                    }
                }

                // Coordinates should now be positive and both > 0, validate
                if (northing > 0 && easting > 0) {
                    //convert to wgs
                    lat = swissToLatitude(easting, northing);
                    lon = swissToLongitude(easting, northing);
                    // The toast echoes the converted position so the user can see how the digits
                    // were read.
                    NumberFormat f = new DecimalFormat("0.00000");
                    Toast.makeText(this, f.format(lat)  + "° N " + f.format(lon)  + "° E", Toast.LENGTH_SHORT).show();
                    found = true;
                }
            }
        }


        // Handle Cities
        if (!found) {
            int i;

            // Exact whole-name match only; a partial name finds nothing and the method returns
            // false.
            if ((i = cityNamesLower.indexOf(query.toLowerCase())) >= 0) {
                lat = swissToLatitude(Double.parseDouble((String)((Map)cities.get(i)).get("x")), Double.parseDouble((String)((Map)cities.get(i)).get("y")));
                lon = swissToLongitude(Double.parseDouble((String)((Map)cities.get(i)).get("x")), Double.parseDouble((String)((Map)cities.get(i)).get("y")));
                Toast.makeText(this, (String)((Map)cities.get(i)).get("city") + "/" + (String)((Map)cities.get(i)).get("state"), Toast.LENGTH_SHORT).show();
                found = true;
            }
        }

        // If a valid match found, update map and close search
        if (found) {
            LatLng coordinate = new LatLng(lat, lon);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 13));
            // Clears the text without submitting it again, then drops focus and collapses the view
            // back to its icon.
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // No live suggestions; returning false lets the SearchView apply its default behaviour.
        return false;
    }

    /**
     * Only builds the location client; connecting happens in onResume so that updates run only
     * while the activity is in front.
     */
    @Override
    protected void onCreate(Bundle savedBundleInstanceState) {
        super.onCreate(savedBundleInstanceState);
        setContentView(R.layout.map);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        locationText = findViewById(R.id.location);
        cameraText = findViewById(R.id.cameraPosition);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then map stays null.
        mapFragment.getMapAsync(this);

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Stores the map, turns on the my-location layer and zoom buttons, registers for camera moves,
     * and writes cameraText once for the starting camera position with the same format rules as
     * onCameraChange.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        map.setMyLocationEnabled(true);
        map.setOnCameraChangeListener(this);
        map.getUiSettings().setZoomControlsEnabled(true);

        double lat = map.getCameraPosition().target.latitude;
        double lon = map.getCameraPosition().target.longitude;

        // Swiss formats are shown only inside the window easting 465000 to 850000 m and northing
        // 55000 to 315000 m; outside it "n/a" is shown instead.
        if ((coordinateSystem.equals("chlv03") || coordinateSystem.equals("chlv95")))
            if (toSwissEasting(lat, lon) >= 465000 && toSwissEasting(lat, lon) <= 850000 && toSwissNorthing(lat, lon) >= 55000 && toSwissNorthing(lat, lon) <= 315000)
                if (coordinateSystem.equals("chlv03")) {
                    NumberFormat f = new DecimalFormat("0.000");
                    // LV03 in kilometres with metre precision: easting 600072.37 becomes
                    // "600.072".
                    cameraText.setText(f.format(toSwissEasting(lat, lon) / 1000) + " / " + f.format(toSwissNorthing(lat, lon) / 1000));
                } else {
                    NumberFormat f = new DecimalFormat("0,000,000");
                    // LV95 adds 2000000 to the easting and 1000000 to the northing and prints
                    // whole metres in groups of three, so easting 600072.37 becomes "2,600,072".
                    cameraText.setText(f.format(toSwissEasting(lat, lon) + 2000000) + " / " + f.format(toSwissNorthing(lat, lon) + 1000000));
                }
            else
                cameraText.setText("n/a");
        else if (coordinateSystem.equals("wgs84")) {
            NumberFormat f = new DecimalFormat("0.00000");
            cameraText.setText(f.format(lat) + "° N " + f.format(lon) + "° E");
        }
        else if (coordinateSystem.equals("utm")) {
            cameraText.setText(AppUtils.formatUtm(lat, lon));
        }
        else
            cameraText.setText("n/a");
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The outcome arrives in onConnected; paired with disconnect in onPause, so updates stop
        // while the activity is paused.
        apiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        apiClient.disconnect();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);

        // searchView exists only once the menu is built, so no search can be submitted earlier.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        setupSearchView();
        return true;
    }

    private void setupSearchView() {
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Koordinate / Ort / PLZ");
    }

    /**
     * Map-type items only switch the layer. Coordinate-system items store the new format, restyle
     * both texts, and reformat at once from the current camera and lastLocation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.normal:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                item.setChecked(true);
                return true;
            case R.id.satellite:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                item.setChecked(true);
                return true;
            case R.id.hybrid:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                item.setChecked(true);
                return true;
            case R.id.terrain:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                item.setChecked(true);
                return true;
            case R.id.chlv03:
                coordinateSystem = "chlv03";
                // A text appearance brings its own colour, so white is applied again afterwards.
                locationText.setTextAppearance(this, android.R.style.TextAppearance_Small);
                locationText.setTextColor(Color.parseColor("#ffffff"));
                cameraText.setTextAppearance(this, android.R.style.TextAppearance_Small);
                cameraText.setTextColor(Color.parseColor("#ffffff"));
                item.setChecked(true);
                //update texts
                onCameraChange(map.getCameraPosition());
                // Does nothing while lastLocation is still null, so locationText keeps its old
                // format until the next fix.
                onLocationChanged(lastLocation);
                return true;
            case R.id.chlv95:
                coordinateSystem = "chlv95";
                locationText.setTextAppearance(this, android.R.style.TextAppearance_Small);
                locationText.setTextColor(Color.parseColor("#ffffff"));
                cameraText.setTextAppearance(this, android.R.style.TextAppearance_Small);
                cameraText.setTextColor(Color.parseColor("#ffffff"));
                item.setChecked(true);
                //update texts
                onCameraChange(map.getCameraPosition());
                onLocationChanged(lastLocation);
                return true;
            case R.id.wgs84:
                coordinateSystem = "wgs84";
                // WGS84 text is longer, so a fixed 13sp size is used instead of the small
                // appearance.
                locationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                locationText.setTextColor(Color.parseColor("#ffffff"));
                cameraText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                cameraText.setTextColor(Color.parseColor("#ffffff"));
                item.setChecked(true);
                //update texts
                onCameraChange(map.getCameraPosition());
                onLocationChanged(lastLocation);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        // Subscribes with the shared locationRequest, then shows the cached last fix at once; that
        // fix may be null, which onLocationChanged ignores.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        onLocationChanged(lastLocation);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Ignores null fixes. Otherwise it records the fix, formats it into locationText with the same
     * rules as onCameraChange, and centres the camera on it once.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {
            lastLocation = location;
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            if ((coordinateSystem.equals("chlv03") || coordinateSystem.equals("chlv95")))
                // Check position is in Switzerland
                if (toSwissEasting(lat, lon) >= 465000 && toSwissEasting(lat, lon) <= 850000 && toSwissNorthing(lat, lon) >= 55000 && toSwissNorthing(lat, lon) <= 315000)
                    if (coordinateSystem.equals("chlv03")) {
                        NumberFormat f = new DecimalFormat("0.000");
                        locationText.setText(f.format(toSwissEasting(lat, lon) / 1000) + " / " + f.format(toSwissNorthing(lat, lon) / 1000));
                    } else {
                        NumberFormat f = new DecimalFormat("0,000,000");
                        locationText.setText(f.format(toSwissEasting(lat, lon) + 2000000) + " / " + f.format(toSwissNorthing(lat, lon) + 1000000));
                    }

                else
                    locationText.setText("n/a");
            else if (coordinateSystem.equals("wgs84")) {
                NumberFormat f = new DecimalFormat("0.00000");
                locationText.setText(f.format(lat) + "° N " + f.format(lon) + "° E");
            }
            else if (coordinateSystem.equals("utm")) {
                locationText.setText(AppUtils.formatUtm(lat, lon));
            }
            else
                locationText.setText("n/a");

            // Before onMapReady there is no map yet; the next fix centres it then.
            if (centerOnFirstFix && map != null) {
                LatLng coordinate = new LatLng(lat, lon);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 13));
                centerOnFirstFix = false;
            }
        }
    }

    /**
     * Runs on each camera move, formatting the centre of the view into cameraText.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        LatLng coordinate = cameraPosition.target;
        double lat = coordinate.latitude;
        double lon = coordinate.longitude;
        if ((coordinateSystem.equals("chlv03") || coordinateSystem.equals("chlv95")))
            if (toSwissEasting(lat, lon) >= 465000 && toSwissEasting(lat, lon) <= 850000 && toSwissNorthing(lat, lon) >= 55000 && toSwissNorthing(lat, lon) <= 315000)
                if (coordinateSystem.equals("chlv03")) {
                    NumberFormat f = new DecimalFormat("0.000");
                    cameraText.setText(f.format(toSwissEasting(lat, lon) / 1000) + " / " + f.format(toSwissNorthing(lat, lon) / 1000));
                } else {
                    NumberFormat f = new DecimalFormat("0,000,000");
                    cameraText.setText(f.format(toSwissEasting(lat, lon) + 2000000) + " / " + f.format(toSwissNorthing(lat, lon) + 1000000));
                }
            else
                cameraText.setText("n/a");
        else if (coordinateSystem.equals("wgs84")) {
            NumberFormat f = new DecimalFormat("0.00000");
            cameraText.setText(f.format(lat) + "° N " + f.format(lon) + "° E");
        }
        else if (coordinateSystem.equals("utm")) {
            cameraText.setText(AppUtils.formatUtm(lat, lon));
        }
        else
            cameraText.setText("n/a");
    }


    /**
     * Approximate WGS84-to-LV03 easting in metres. Both angles become arc seconds, are shifted by
     * 169028.66" (46°57'08.66") and 26782.5" (7°26'22.5"), and are scaled to units of 10000"
     * before a cubic polynomial. At that reference point both auxiliary values are 0 and the
     * result is 600072.37.
     */
    public double toSwissEasting(double lat, double lon) {
        double latS = toSexagesimal(lat);
        double lonS = toSexagesimal(lon);
        latS = toSeconds(latS);
        lonS = toSeconds(lonS);
        latS = (latS - 169028.66) / 10000;
        lonS = (lonS - 26782.5) / 10000;
        return 600072.37 + 211455.93 * lonS - 10938.51 * lonS * latS - 0.36 * lonS * Math.pow(latS, 2) - 44.54 * Math.pow(lonS, 3);
    }

    /**
     * First half of the degrees-to-arc-seconds step that toSeconds completes. Example: 46.5 gives
     * deg 46 and fraction 0.5, and returns 46.18.
     */
    public double toSexagesimal(double degree) {
        int deg = (int) degree;
        double fraction = degree - deg;
        int min = (int) fraction * 60;
        return deg + min / 100 + (fraction * 60 - min) * 60 / 10000;
    }

    /**
     * Turns toSexagesimal's output into arc seconds. Example: 46.18 gives 0.18 × 10000 + 46 × 3600
     * = 167400, which is 46.5 × 3600.
     */
    public double toSeconds(double sexagesimal) {
        int deg = (int) sexagesimal;
        double fraction = sexagesimal - deg;
        int min = (int) fraction;
        return (fraction * 100 - min * 100) * 100 + min * 6000 + deg * 3600;
    }

    /**
     * Approximate LV03-to-WGS84 latitude, with x as easting and y as northing. Offsets from 600000
     * and 200000 are taken in units of 1000 km. The polynomial gives latitude in units of 10000",
     * and × 100/36 turns that into degrees, so x = 600000, y = 200000 gives 16.9023892 × 100/36 ≈
     * 46.95108°.
     */
    public double swissToLatitude(double x, double y) {
        x = (x - 600000)/1000000;
        y = (y - 200000)/1000000;
        double lat = 16.9023892 + 3.238272*y - 0.270978*Math.pow(x,2) - 0.002528*Math.pow(y, 2) - 0.0447*Math.pow(x, 2)*y - 0.0140*Math.pow(y, 3);
        return lat * 100/36;
    }

    public double swissToLongitude(double x, double y) {
        //decimal degrees
        x = (x - 600000)/1000000;
        y = (y - 200000)/1000000;
        double lon =  2.6779094 + 4.728982*x + 0.791484*x*y + 0.1306*x*Math.pow(y, 2) - 0.0436* Math.pow(x, 3);
        // Same unit change as swissToLatitude; at the origin this is 2.6779094 × 100/36 ≈
        // 7.43864°.
        return lon * 100/36;
    }

    /**
     * Northing counterpart of toSwissEasting with the same auxiliary values; at the reference
     * point it returns 200147.07.
     */
    public double toSwissNorthing(double lat, double lon) {
        double latS = toSexagesimal(lat);
        double lonS = toSexagesimal(lon);
        latS = toSeconds(latS);
        lonS = toSeconds(lonS);
        latS = (latS - 169028.66) / 10000;
        lonS = (lonS - 26782.5) / 10000;
        return 200147.07 + 308807.95 * latS + 3745.25 * Math.pow(lonS, 2) + 76.63 * Math.pow(latS, 2) - 194.56 * Math.pow(lonS, 2) * latS + 119.79 * Math.pow(latS, 3);
    }

    /**
     * Reads the whole raw resource, decodes it with ByteEncoder, and fills the three static
     * collections line by line. Each line must hold at least five semicolon-separated fields:
     * name, postcode, canton, x, y.
     */
    void loadCities() {
        String citiesText = "";

        // Load Swiss city database from file
        try (InputStream is = getResources().openRawResource(R.raw.ch_cities)) {
            // available() is taken as the full size, so the single read must return the whole
            // resource for the text to be complete.
            byte[] b = new byte[is.available()];
            is.read(b);
            citiesText = new String(ByteEncoder.decode(new String(b)));
        } catch (Exception e) {
        }

        //Clear Cache
        cityCodes.clear();
        // Only the two lists are reset; the caller runs this only while cities is empty, so keys
        // 0..n-1 line up with list indices.
        cityNamesLower.clear();

        // parse semicolon separated lines and save to lists
        String[] lines = citiesText.split("\n");

        for (int i=0; i < lines.length; i++) {
            HashMap<String, String> cityData = new HashMap<String, String>();
            String[] city = lines[i].split(";");
            // Adding to all three collections in the same step keeps index i pointing at the same
            // city in each.
            cityNamesLower.add(city[0].toLowerCase());
            cityCodes.add(city[1]);
            cityData.put("city", city[0]); //Ortschaft
            cityData.put("state", city[2]); //Kanton
            cityData.put("x", city[3]); //x Koordinate
            cityData.put("y", city[4]); // y Koordinate

            // Key: number, value: map with data
            CHMapActivity.cities.append(i, cityData);
        }
    }

}
