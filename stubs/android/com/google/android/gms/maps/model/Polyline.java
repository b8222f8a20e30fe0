// Stand-in for Google Play services (maps) for this app: a line on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> map;
	private final List<LatLng> points;

	/** Made by GoogleMap.addPolyline; map is the map's list of polylines. */
	public Polyline(List<Polyline> map, PolylineOptions options) {
		this.map = map;
		points = new ArrayList<>(options.getPoints());
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		map.remove(this);
	}
}
