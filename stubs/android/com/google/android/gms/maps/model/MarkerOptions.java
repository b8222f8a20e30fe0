// Stand-in for Google Play services (maps) for this app: describes a marker to add.
package com.google.android.gms.maps.model;

/**
 * Keeps what the map is asked about; how the marker looks is not drawn here.
 */
public final class MarkerOptions {

	private LatLng position;
	private String title;

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public String getTitle() {
		return title;
	}

	/** The image point placed on the position, as fractions of its width and height. */
	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions alpha(float alpha) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
