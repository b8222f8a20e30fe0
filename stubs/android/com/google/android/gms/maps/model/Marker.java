// Stand-in for Google Play services (maps) for this app: a marker on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> map;
	private final LatLng position;
	private String title;

	/** Made by GoogleMap.addMarker; map is the map's list of markers. */
	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.getPosition();
		title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void remove() {
		map.remove(this);
	}
}
