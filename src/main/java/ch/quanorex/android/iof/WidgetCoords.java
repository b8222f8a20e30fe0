/*
 * Drives a home-screen widget that shows the device position as WGS84 degrees and as Swiss grid
 * coordinates in kilometres. When GPS is on, onUpdate picks a location provider, registers this
 * object for updates and renders the last known fix or n/a, then stores its context in
 * updateContext. The next fix that reaches onLocationChanged uses that context to run onUpdate
 * again and then unregisters. latitude and longitude carry the fix between these calls, with 0
 * meaning none, and the refresh button rebroadcasts an update request.
 */
package ch.quanorex.android.iof;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetCoords extends AppWidgetProvider implements LocationListener {

    private LocationManager locationManager;
    private String providerName;
    /** The context of the last onUpdate, for the fix its location updates bring. */
    private Context updateContext;
    /**
     * If either value is exactly 0, onUpdate shows n/a.
     */
    double latitude = 0;
    double longitude = 0;

    public double toDegreesMinutes(double angle) {
        int degrees = (int) angle;
        double minutes = angle - degrees;
        int tmp = (int) minutes * 60;
        minutes = degrees + tmp/100 + ((minutes*60-tmp)*60/10000);
        return minutes;
    }

    public double toArcSeconds(double angle) {
        int degrees = (int) angle;
        double minutes = angle - degrees;
        int tmp = (int) minutes;
        double seconds = minutes*100 - tmp*100;
        seconds = tmp*60*100 + seconds*100 + degrees*60*60;
        return seconds;
    }

    public double toSwissNorthing(double latitude, double longitude) {
        latitude = toDegreesMinutes(latitude);
        longitude = toDegreesMinutes(longitude);
        latitude = toArcSeconds(latitude);
        longitude = toArcSeconds(longitude);
        // Both values pass through toDegreesMinutes and toArcSeconds, are shifted by fixed offsets
        // and divided by 10000, and then feed a polynomial whose result onUpdate divides by 1000
        // for display.
        latitude = (latitude - 169028.66) / 10000;
        longitude = (longitude - 26782.5) / 10000;

        return 200147.07 + 308807.95 * latitude + 3745.25 * longitude*longitude
                + 76.63 * latitude*latitude - 194.56 * longitude*longitude*latitude
                + 119.79 * latitude*latitude*latitude;
    }

    /**
     * Uses the same input steps as toSwissNorthing. Only the polynomial differs.
     */
    public double toSwissEasting(double latitude, double longitude) {
        latitude = toDegreesMinutes(latitude);
        longitude = toDegreesMinutes(longitude);
        latitude = toArcSeconds(latitude);
        longitude = toArcSeconds(longitude);
        latitude = (latitude - 169028.66) / 10000;
        longitude = (longitude - 26782.5) / 10000;

        return 600072.37 + 211455.93 * longitude - 10938.51 * longitude*latitude
                - 0.36 * longitude*latitude*latitude - 44.54 * longitude*longitude*longitude;
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // A fix from the updates onUpdate asked for: the widgets show it, then the updates end.
        if (updateContext != null) {
            Context context = updateContext;
            // Cleared before the nested onUpdate runs, so that call's own use of the last known
            // fix comes back here with no context and cannot start another round.
            updateContext = null;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetCoords.class)));
            locationManager.removeUpdates(this);
        }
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
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_coords);

        // Every widget of this provider is refreshed, not only the ids passed in, and they all
        // share one RemoteViews with the same text.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetCoords.class));

        for (int appWidgetId : ids) {

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // A provider is chosen only while the GPS provider is on. getBestProvider may still
            // return any enabled provider that matches medium accuracy, low power and no cost.
            if(isGPSEnabled) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);
                criteria.setPowerRequirement(Criteria.POWER_LOW);

                providerName = locationManager.getBestProvider(criteria, true);

                if(providerName != null) {
                    // Asks for further fixes at most every 5000 ms or 25 m. This object receives
                    // them, shows the first and then removes itself.
                    locationManager.requestLocationUpdates(providerName, 5000, 25, this);
                    Location location = locationManager.getLastKnownLocation(providerName);

                    // A last known fix updates the fields at once through onLocationChanged.
                    if(location != null)
                        onLocationChanged(location);
                    else {
                        views.setTextViewText(R.id.wiSuiss, "n/a");
                        views.setTextViewText(R.id.wiWgs84, "n/a");
                    }
                }
                else {
                    views.setTextViewText(R.id.wiSuiss, "n/a");
                    views.setTextViewText(R.id.wiWgs84, "n/a");
                }
            } else {
                views.setTextViewText(R.id.wiSuiss, "n/a");
                views.setTextViewText(R.id.wiWgs84, "n/a");
            }
            
            // Values already held by this object override the n/a text set above. Easting and
            // northing are divided by 1000 and shown with three decimals, so 600072.37 would read
            // 600.072. The degrees keep five decimals, with fixed N and E labels.
            if(latitude != 0 && longitude != 0) {
                NumberFormat formatter3 = new DecimalFormat("0.000");
                views.setTextViewText(R.id.wiSuiss, formatter3.format(toSwissEasting(latitude, longitude)/1000) + " / " + formatter3.format(toSwissNorthing(latitude, longitude)/1000));

                NumberFormat formatter5 = new DecimalFormat("0.00000");
                views.setTextViewText(R.id.wiWgs84, formatter5.format(latitude) + "° N " + formatter5.format(longitude) + "° E");
            } else {
                views.setTextViewText(R.id.wiSuiss, "n/a");
                views.setTextViewText(R.id.wiWgs84, "n/a");
            }

            Intent intent = new Intent(context, WidgetCoords.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Tapping the refresh view sends ACTION_APPWIDGET_UPDATE to this provider with the ids
            // passed in, which leads back to onUpdate. Request code 0 with FLAG_UPDATE_CURRENT
            // gives one shared PendingIntent, whose extras are replaced by the latest call.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.wiRefresh, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // Set last, so that a fix arriving later can rerun onUpdate from onLocationChanged.
        updateContext = context;
    }
}
