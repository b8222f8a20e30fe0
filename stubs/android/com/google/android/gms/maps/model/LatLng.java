// Stand-in for Google Play services (maps) for this app: a point in degrees.
package com.google.android.gms.maps.model;

/**
 * As in the library, the latitude is clamped to -90..90 and the longitude wrapped into
 * -180..180 (180 itself becomes -180).
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
	}
}
