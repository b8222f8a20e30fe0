// Stand-in for Google Play services (maps) for this app: makes the camera updates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(Projection current) {
				return CameraPosition.fromLatLngZoom(latLng, zoom);
			}
		};
	}

	/** Keeps the target. */
	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(Projection current) {
				return CameraPosition.fromLatLngZoom(current.camera.target, zoom);
			}
		};
	}

	/**
	 * Centres the bounds at the largest zoom (at most 21) that shows them whole inside the map
	 * less padding pixels on each side. Like the library, it needs the map laid out.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(Projection current) {
				if (current.width == 0 || current.height == 0) {
					throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
				}
				double spanX = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
				if (spanX < 0) {
					// the bounds cross the 180th meridian
					spanX += 1;
				}
				double spanY = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
				double zoom = Math.min(Math.log((current.width - 2 * padding) / (256 * spanX)), Math.log((current.height - 2 * padding) / (256 * spanY))) / Math.log(2);
				return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.min(zoom, 21));
			}
		};
	}
}
