// Stand-in for Google Play services (maps) for this app: describes a tile overlay to add.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		return this;
	}
}
