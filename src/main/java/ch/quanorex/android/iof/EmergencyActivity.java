/*
 * Shows an emergency screen with a table of phone numbers and checklist entries, plus the device
 * position as Swiss LV03 grid values, WGS84 degrees and altitude. onCreate builds the screen, adds
 * touch highlighting to the table rows, warns when both GPS and network location are off, and
 * shows the last known fix or "n/a". onResume picks a provider and registers the activity as
 * listener, and onPause removes it. Each fix passes through onLocationChanged, which runs
 * toDmsNotation and then toTotalSeconds before the LV03 polynomials. openCall and openPDF map a
 * tapped view's id to a dialer number or a checklist for PDFActivity.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class EmergencyActivity extends Activity implements LocationListener {
    /**
     * Set in onCreate and used again by onPause and onResume, which the lifecycle runs afterwards.
     */
    private LocationManager locationManager;
    /**
     * Picked from criteria in onCreate and again in each onResume; null when no enabled provider
     * matches.
     */
    private String bestProvider;
    /**
     * Built once in onCreate and reused by every onResume.
     */
    private Criteria criteria;

    // Packs the fractional degrees as seconds/10000 behind the whole degrees
    public double toDmsNotation(double d) {
        int deg = (int)d;
        // The cast applies to the fraction before the multiply, so min is 0 for any d and the
        // whole fraction lands in sec; min/100 is integer division and also adds 0. Example: 46.5
        // gives deg 46, min 0, sec 1800, result 46.18.
        int min = (int)(d - deg) * 60;
        double sec = (((d - deg) * 60) - min) * 60;
        return deg + min/100 + sec/10000;
    }

    // Turns a value from toDmsNotation into arc seconds
    public double toTotalSeconds(double d) {
        int deg = (int)d;
        // The packed part is below 0.36 in magnitude, so min is 0 here too and the result is the
        // packed part times 10000 plus deg*3600. Example: 46.18 gives 1800 + 165600 = 167400,
        // which is 46.5 × 3600, so the two methods together turn decimal degrees into arc seconds.
        int min = (int)(d - deg);
        return ((d - deg) * 100 - min * 100) * 100 + min * 6000 + deg * 3600;
    }
    /**
     * Konvertiert Grad dezimal in LV03 Nord (Nord=x)
     *
     * x=200147.07+308807.95×y’+3745.25×x’2+76.63×y’2-194.56×x’2×y’+119.79×y’3
     * y’=(φ’-169028.66)/10000  x’=(λ’-26782.5)/10000
     *
     * @return Nord in Metern
     */
    public double toSwissNorthing(double doubleLatitude, double doubleLongitude) {
        double phi = toDmsNotation(doubleLatitude);
        double lambda = toDmsNotation(doubleLongitude);
        phi = toTotalSeconds(phi);
        lambda = toTotalSeconds(lambda);
        // In the code x2 comes from latitude and y2 from longitude, matching the javadoc's y’ and
        // x’ respectively. Example: latitude 169028.66/3600 and longitude 26782.5/3600 degrees
        // make both zero, so the result is the constant 200147.07.
        double x2 = (phi - 169028.66)/10000;
        double y2 = (lambda - 26782.5)/10000;
        return 200147.07 + 308807.95 * x2 + 3745.25 * (y2*y2) + 76.63 * (x2*x2) - 194.56 * (y2*y2*x2) + 119.79 * (x2*x2*x2);
    }

    /**
     * Konvertiert Grad dezimal in LV03 Ost (Ost=y)
     *
     * y=600072.37+211455.93×x’-10938.51×x’×y’
     *   -0.36×x’×y’2-44.54×x’3
     *
     * @param doubleLatitude
     * @param doubleLongitude
     * @return Ost in Metern
     */
    public double toSwissEasting(double doubleLatitude, double doubleLongitude) {
        double phi = toDmsNotation(doubleLatitude);
        double lambda = toDmsNotation(doubleLongitude);
        phi = toTotalSeconds(phi);
        lambda = toTotalSeconds(lambda);
        double x2 = (phi - 169028.66)/10000;
        double y2 = (lambda - 26782.5)/10000;
        // Every term after the constant contains y2, so any point with zero longitude offset gets
        // easting 600072.37, whatever its latitude.
        return 600072.37 + 211455.93 * y2 - 10938.51 * y2 * x2 - 0.36 * y2 * x2 * x2 - 44.54 * y2*y2*y2;
    }

    /**
     * Shows "n/a" in the three position texts and hides the image and layout that
     * onLocationChanged shows only for fixes with altitude.
     */
    public void showUnavailable() {
        TextView swiss = findViewById(R.id.textGpsSwiss);
        TextView wgs84 = findViewById(R.id.textGpsWgs84);
        TextView alt = findViewById(R.id.textGpsAlt);
        swiss.setText("n/a");
        wgs84.setText("n/a");
        alt.setText("n/a");
        findViewById(R.id.imageGps1).setVisibility(View.GONE);
        findViewById(R.id.layoutGps2).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TableLayout tb = findViewById(R.id.tableNumber);
        // Only direct TableRow children get the listener; other children of the table are skipped.
        for(int i=0; i < tb.getChildCount(); i++) {
            if(tb.getChildAt(i) instanceof TableRow) {
                ((TableRow)tb.getChildAt(i)).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Colours are ARGB: a cancelled gesture sets alpha 0x00, which is
                        // transparent, and every other action sets the 0x99 highlight. Returning
                        // false leaves the event unconsumed, so the view's other touch handling,
                        // such as clicks, still runs.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundColor(0x0033B5E5);
                        } else {
                            v.setBackgroundColor(0x9933B5E5);
                        }
                        return false;
                    }
                });
            }
        }

        // Get the location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGPS = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledNetwork = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The dialog appears only when both GPS and network are off. Its positive button opens the
        // system location settings, and the neutral button does nothing beyond closing it.
        if(!enabledGPS && !enabledNetwork) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("GPS ausgeschaltet");
            builder.setMessage("Um den aktuellen Standort anzuzeigen, GPS in den Einstellungen aktivieren.");
            builder.setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create();
            builder.show();
        }

        criteria = new Criteria();
        // Asks for fine accuracy at no cost, allows high power and needs neither altitude nor
        // bearing.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        // With enabledOnly true, this gives null when no matching provider is enabled. onResume
        // picks it again, as the user may have turned location on in the settings meanwhile.
        bestProvider = locationManager.getBestProvider(criteria, true);
        if(bestProvider != null) {
            // Only a cached fix is read here. Updates are requested in onResume, which runs after
            // onCreate.
            Location location = locationManager.getLastKnownLocation(bestProvider);
            if(location != null) {
                onLocationChanged(location);
            }
            else {
                showUnavailable();
            }
        }
        else {
            showUnavailable();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.emergency, menu);
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        double doublePhi = location.getLatitude();
        double doubleLambda = location.getLongitude();

        TextView swiss = findViewById(R.id.textGpsSwiss);
        // Both grid values are divided by 1000 and shown with three decimals, giving kilometres to
        // the metre, with easting first: 600072.37 m shows as 600.072, using the default locale's
        // separator.
        double swissEasting = toSwissEasting(doublePhi, doubleLambda)/1000;
        double swissNorthing = toSwissNorthing(doublePhi, doubleLambda)/1000;
        DecimalFormat df3 = new DecimalFormat("0.000");
        swiss.setText(df3.format(swissEasting) + " / " + df3.format(swissNorthing));

        TextView wgs84 = findViewById(R.id.textGpsWgs84);
        DecimalFormat df5 = new DecimalFormat("0.00000");
        // Five decimals, always labelled N and E; a negative value keeps its minus sign.
        wgs84.setText(df5.format(doublePhi) + "° N " + df5.format(doubleLambda) + "° E");

        TextView alt = findViewById(R.id.textGpsAlt);
        DecimalFormat df0 = new DecimalFormat("0");
        // The altitude text is written for every fix; only the image and layout depend on
        // hasAltitude.
        alt.setText(df0.format(location.getAltitude()) + " m");

        if (location.hasAltitude()) {
            findViewById(R.id.imageGps1).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutGps2).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.imageGps1).setVisibility(View.GONE);
            findViewById(R.id.layoutGps2).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled, by finishing this activity; other items go to the
        // superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the updates registered in onResume, so none arrive while the activity is paused.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String arg0) {
        // These callbacks only show a toast; the provider is chosen again only in the next
        // onResume.
        Toast.makeText(this, "Provider " + arg0 + " deaktiviert", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderEnabled(String arg0) {
        Toast.makeText(this, "Auf Provider "+arg0+" gewechselt", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The provider is picked again because location may have been switched on in the settings
     * while the activity was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bestProvider = locationManager.getBestProvider(criteria, true);
        if(bestProvider != null) {
            // minTime 2500 ms and minDistance 25 m limit how often fixes are delivered to
            // onLocationChanged.
            locationManager.requestLocationUpdates(bestProvider, 2500, 25, this);
        }
        else {
            // Without a provider the texts are reset to "n/a", replacing any fix shown before.
            showUnavailable();
        }
    }

    public void openCall(View v) {
        // Resets the background to the same transparent value the row listener uses on cancel.
        v.setBackgroundColor(0x0033B5E5);
        // A view with none of the ids below leaves number empty, and nothing is started; two
        // different ids share 117.
        String number = "";
        if(v.getId() == R.id.textInHiews) {
            number = "0800552333";
        }
        if(v.getId() == R.id.textInFeuer) {
            number = "117";
        }
        if(v.getId() == R.id.textInBrand) {
            number = "144";
        }
        if(v.getId() == R.id.textInFahr) {
            number = "117";
        }
        if(v.getId() == R.id.textAirAmport) {
            number = "+41584841000";
        }
        if(v.getId() == R.id.textAirBelp) {
            number = "+41332235727";
        }
        if(v.getId() == R.id.textAirDebr) {
            number = "+41313812525";
        }
        if(v.getId() == R.id.textI1Post) {
            number = "+41313244444";
        }
        if(v.getId() == R.id.textI1Bank) {
            number = "+41313241616";
        }
        if(v.getId() == R.id.textI1Laen) {
            number = "+41582297163";
        }
        if(v.getId() == R.id.textI2Hotse) {
            number = "118";
        }
        if(v.getId() == R.id.textI2Lawi) {
            number = "1414";
        }
        if(v.getId() == R.id.textI2Tele) {
            number = "145";
        }
        if(v.getId() == R.id.textI2Kurti) {
            number = "0800117117";
        }
        if(v.getId() == R.id.textI2Flugi) {
            number = "0800140140";
        }
        if(number.length() > 0) {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        }
    }

    public void openPDF(View v) {
        // Same transparent reset as in openCall.
        v.setBackgroundColor(0x0033B5E5);
        String title = "";
        // resfile stays 0 when no id matches, but title is then empty too, so no intent is sent.
        int resfile=0;
        if(v.getId() == R.id.textButtonMl) {
            title = "Checkliste Einheit";
            resfile = R.raw.checkliste_einheit;
        }
        if(v.getId() == R.id.textButtonKom) {
            title = "Checkliste Trp Kö";
            resfile = R.raw.checkliste_trpkoe;
        }
        if(title.length() >0) {
            Intent intent = new Intent(this, PDFActivity.class);
            // The title and raw resource id travel under these two extra keys, which the receiving
            // activity has to read by the same names.
            intent.putExtra("ch.quanorex.android.iof.PDF_TITLE", title);
            intent.putExtra("ch.quanorex.android.iof.PDF_RES", resfile);
            startActivity(intent);
        }
    }
}
