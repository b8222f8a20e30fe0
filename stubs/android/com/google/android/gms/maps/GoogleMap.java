// Stand-in for Google Play services (maps) for this app: the map's state, with nothing drawn.
package com.google.android.gms.maps;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map type, the camera, the listeners and what has been added to the map. The camera
 * starts over 0,0 at zoom 2.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private final List<TileOverlay> tileOverlays = new ArrayList<>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap(MapFragment fragment) {
		this.fragment = fragment;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Applies the update at once, then tells the camera-change listener. */
	public void moveCamera(CameraUpdate update) {
		camera = update.apply(getProjection());
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	/** For the current camera and map size. */
	public Projection getProjection() {
		View view = fragment.getView();
		return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Turning the layer on needs a location permission, as in the library. */
	public void setMyLocationEnabled(boolean enabled) {
		Activity activity = fragment.getActivity();
		if (enabled && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** Taps on the map are the host's; the app calls onMarkerClick itself. */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	/** Not in the library: the markers now on the map, oldest first. */
	public List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(polylines, options);
		polylines.add(polyline);
		return polyline;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(tileOverlays);
		tileOverlays.add(overlay);
		return overlay;
	}

	/** Removes every marker, polyline and tile overlay. */
	public void clear() {
		markers.clear();
		polylines.clear();
		tileOverlays.clear();
	}
}
