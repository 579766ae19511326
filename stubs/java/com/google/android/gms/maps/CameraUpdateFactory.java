// Stand-in for Google Play services' CameraUpdateFactory: builds camera changes on Web Mercator arithmetic.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only these five factories; the library also has zoomIn, zoomOut and scrollBy.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            CameraPosition applyTo(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            CameraPosition applyTo(GoogleMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(target).zoom(zoom).build());
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            CameraPosition applyTo(GoogleMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(c.target, zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            CameraPosition applyTo(GoogleMap map) {
                int w = (width > 0 ? width : map.getWidth()) - 2 * padding;
                int h = (height > 0 ? height : map.getHeight()) - 2 * padding;
                double north = GoogleMap.mercatorY(bounds.northeast.latitude);
                double south = GoogleMap.mercatorY(bounds.southwest.latitude);
                double lonSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
                double zoomX = Math.log(Math.max(w, 1) / (GoogleMap.TILE * Math.max(lonSpan, 1e-9))) / Math.log(2);
                double zoomY = Math.log(Math.max(h, 1) / (GoogleMap.TILE * Math.max(south - north, 1e-9))) / Math.log(2);
                LatLng center = new LatLng(GoogleMap.latitudeOf((north + south) / 2),
                        (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
                float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
                return new CameraPosition(center, zoom, 0, 0);
            }
        };
    }
}
