// Stand-in for Google Play services (location) for this app: location updates taken from the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixes come from the GPS and network providers (network only, unless the request asks for high
 * accuracy) and are delivered on the main thread.
 */
public class FusedLocationProviderApi {

	/** One platform listener per app listener, so asking again replaces the earlier request. */
	private final Map<LocationListener, Transport> transports = new HashMap<>();

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		LocationManager manager = locationManager(client);
		Transport transport = transports.get(listener);
		if (transport == null) {
			transport = new Transport(manager, listener);
			transports.put(listener, transport);
		}
		transport.client = client;
		List<String> providers = manager.getAllProviders();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			boolean wanted = provider.equals(LocationManager.NETWORK_PROVIDER) || request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
			if (wanted && providers.contains(provider)) {
				manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), transport, Looper.getMainLooper());
			}
		}
	}

	/** The newest last known fix of any provider, or null when there is none. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = locationManager(client);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private final class Transport implements android.location.LocationListener {
		private final LocationManager manager;
		private final LocationListener listener;
		GoogleApiClient client;

		Transport(LocationManager manager, LocationListener listener) {
			this.manager = manager;
			this.listener = listener;
		}

		/** After the client disconnected, the first fix ends the updates instead of being passed on. */
		@Override
		public void onLocationChanged(Location location) {
			if (client.isConnected()) {
				listener.onLocationChanged(location);
			} else {
				manager.removeUpdates(this);
				transports.remove(listener);
			}
		}

		// Abstract before API 30.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
