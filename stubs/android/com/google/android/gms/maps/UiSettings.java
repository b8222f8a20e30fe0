// Stand-in for Google Play services (maps) for this app: the map's on-screen controls.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
