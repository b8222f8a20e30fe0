// Stand-in for Google Play services (maps) for this app: where a tile overlay's images come from.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
