// Stand-in for Google Play services (maps) for this app: describes a tile overlay to add.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	private TileProvider tileProvider;
	private float zIndex;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
