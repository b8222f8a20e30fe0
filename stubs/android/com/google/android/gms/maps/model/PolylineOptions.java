// Stand-in for Google Play services (maps) for this app: describes a line to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the line's points; how it looks is not drawn here.
 */
public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<>();

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	/** ARGB. */
	public PolylineOptions color(int color) {
		return this;
	}

	/** Whether each segment follows the great circle. */
	public PolylineOptions geodesic(boolean geodesic) {
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		return this;
	}
}
