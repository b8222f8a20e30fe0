// Stand-in for Google Play services (maps) for this app: a change of the camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	/** The camera after this update, given the current camera and map size. */
	abstract CameraPosition apply(Projection current);
}
