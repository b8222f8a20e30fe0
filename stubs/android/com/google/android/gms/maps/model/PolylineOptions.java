// Stand-in for Google Play services (maps) for this app: describes a line to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Defaults as in the library: 10 pixels wide, black, straight on the map, z-index 0.
 */
public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<>();
	private float width = 10;
	private int color = 0xff000000;
	private boolean geodesic;
	private float zIndex;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	/** ARGB. */
	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/** Whether each segment follows the great circle. */
	public PolylineOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
