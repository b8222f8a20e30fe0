// Stand-in for Google Play services (maps) for this app: describes a marker to add.
package com.google.android.gms.maps.model;

/**
 * Defaults as in the library: opaque, anchored at the middle of the image's bottom edge.
 */
public final class MarkerOptions {

	private LatLng position;
	private String title;
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;
	private float alpha = 1.0f;
	private BitmapDescriptor icon;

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
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions alpha(float alpha) {
		this.alpha = alpha;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
