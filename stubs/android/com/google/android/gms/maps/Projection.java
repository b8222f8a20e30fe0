// Stand-in for Google Play services (maps) for this app: converts between coordinates and map pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web-Mercator around the camera of the moment: the world is 256 pixels wide at zoom 0 and twice
 * as wide at each further level, and the camera target sits in the middle of the map.
 */
public final class Projection {

	final CameraPosition camera;
	final int width;
	final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double scale = 256 * Math.pow(2, camera.zoom);
		return new Point((int) Math.round((x(location.longitude) - x(camera.target.longitude)) * scale + width / 2.0),
				(int) Math.round((y(location.latitude) - y(camera.target.latitude)) * scale + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = 256 * Math.pow(2, camera.zoom);
		double x = x(camera.target.longitude) + (point.x - width / 2.0) / scale;
		double y = y(camera.target.latitude) + (point.y - height / 2.0) / scale;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/** West to east across the world as 0 to 1. */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** North to south across the world as 0 to 1 (at about 85 degrees north and south). */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
