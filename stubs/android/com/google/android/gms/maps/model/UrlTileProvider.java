// Stand-in for Google Play services (maps) for this app: tiles named by URL.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

	/** Tile size in pixels. */
	public UrlTileProvider(int width, int height) {
	}

	/** The tile's image at x, y of the given zoom level, or null where there is none. */
	public abstract URL getTileUrl(int x, int y, int zoom);
}
