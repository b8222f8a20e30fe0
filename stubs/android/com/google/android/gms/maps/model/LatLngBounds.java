// Stand-in for Google Play services (maps) for this app: a rectangle of coordinates.
package com.google.android.gms.maps.model;

/**
 * When the west edge lies east of the east edge, the rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** Edges count as inside. */
	public boolean contains(LatLng point) {
		boolean inLongitude = southwest.longitude <= northeast.longitude
				? point.longitude >= southwest.longitude && point.longitude <= northeast.longitude
				: point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
		return inLongitude && point.latitude >= southwest.latitude && point.latitude <= northeast.latitude;
	}

	public LatLng getCenter() {
		double east = southwest.longitude <= northeast.longitude ? northeast.longitude : northeast.longitude + 360;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2);
	}

	/** The smallest rectangle around the included points (never across the 180th meridian). */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
