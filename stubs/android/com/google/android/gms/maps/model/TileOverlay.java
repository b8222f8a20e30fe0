// Stand-in for Google Play services (maps) for this app: a tile overlay on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

	private final List<TileOverlay> map;

	/** Made by GoogleMap.addTileOverlay; map is the map's list of tile overlays. */
	public TileOverlay(List<TileOverlay> map) {
		this.map = map;
	}

	public void remove() {
		map.remove(this);
	}
}
