// Stand-in for Google Play services' GoogleMap (not served on Maven Central): no tiles, markers or controls are drawn
// and no touch reaches it, so map type, markers and listeners change nothing; it keeps the camera, and computes the
// visible region from the camera target, the zoom and the map view's size with Web Mercator arithmetic (256 pixels
// for the whole world at zoom 0).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    static final double TILE = 256;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final int DEFAULT_SIZE = 480;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) { }
    public void setMyLocationEnabled(boolean enabled) { }
    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(this);
    }

    /**
     * Moves the camera at once, unlike Google Maps, which animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public void setOnMapClickListener(OnMapClickListener l) { }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { }

    /**
     * Ignores tilt and bearing, so the region is always an upright rectangle; in Google Maps a
     * tilted or rotated camera shows a different shape.
     */
    public Projection getProjection() {
        double scale = TILE * Math.pow(2, camera.zoom);
        double halfW = getWidth() / 2.0 / scale, halfH = getHeight() / 2.0 / scale;
        double x = (camera.target.longitude + 180) / 360, y = mercatorY(camera.target.latitude);
        LatLng farLeft = point(x - halfW, y - halfH), farRight = point(x + halfW, y - halfH);
        LatLng nearLeft = point(x - halfW, y + halfH), nearRight = point(x + halfW, y + halfH);
        return new Projection(new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight)));
    }

    int getWidth() { return view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE; }
    int getHeight() { return view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE; }

    /** The y of a latitude on the Mercator square, 0 at the top and 1 at the bottom. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static LatLng point(double x, double y) {
        return new LatLng(latitudeOf(Math.max(0, Math.min(1, y))), x * 360 - 180);
    }
}
