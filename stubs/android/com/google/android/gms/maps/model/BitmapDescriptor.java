// Stand-in for Google Play services (maps) for this app: a marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
