/*
 * A QLocation that can carry a rectangular search area. LatLng and LatLngBounds are kept as nested
 * Serializable copies (QLatLng, QBounds) that hold plain doubles, and they are rebuilt as map
 * types whenever they are read. Without stored bounds, getBoundingBoxOrDefault asks
 * QSessionManager for default bounds around the centre. setBoundsFromDistance instead derives a
 * square box from an offset.
 */
package com.brivovio.qandroidapp.objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.Serializable;

public class QSearchLocation extends QLocation implements Serializable {

    private static final long serialVersionUID = 5946209225118133872L;
    public static final Integer DEFAULT_SEARCH_RADIUS = 15000;

    /**
     * Stores the two coordinates as doubles and creates a new LatLng on each getLatLng call.
     */
    private static class QLatLng implements Serializable {

        private double latitude;
        private double longitude;

        private QLatLng() {
        }

        QLatLng(LatLng _latLng) {
            latitude = _latLng.latitude;
            longitude = _latLng.longitude;
        }

        public LatLng getLatLng() {
            return new LatLng(latitude, longitude);
        }

    }

    /**
     * Keeps the two corners separately; including both in a builder rebuilds the same box.
     */
    private static class QBounds implements Serializable {

        private QLatLng nortEast;
        private QLatLng southWest;

        private QBounds() {
        }

        QBounds(LatLngBounds _latLongBounds) {
            nortEast = new QLatLng(_latLongBounds.northeast);
            southWest = new QLatLng(_latLongBounds.southwest);
        }

        public LatLngBounds getLatLngBounds() {
            LatLngBounds.Builder b = new LatLngBounds.Builder();

            b.include(nortEast.getLatLng());
            b.include(southWest.getLatLng());

            return b.build();
        }
    }

    private QBounds bounds;

    private QSearchLocation() {
    }

    public QSearchLocation(double _latitude, double _longitude, LatLngBounds _bounds) {
        super(_latitude, _longitude);

        bounds = new QBounds(_bounds);
    }

    /**
     * Copies coordinates and address parts, but bounds stay null, so getBoundingBox returns null
     * until bounds are set.
     */
    public QSearchLocation(QLocation _location) {
        super(_location.getLatitude(), _location.getLongitude());

        setAddress(_location.getAddress());
        setCity(_location.getCity());
        setZip(_location.getZip());
        setCountry(_location.getCountry());
    }

    public QSearchLocation(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public LatLngBounds getBoundingBox() {
        return bounds != null ? bounds.getLatLngBounds() : null;
    }

    public LatLngBounds getBoundingBoxOrDefault() {
        LatLngBounds bounds = getBoundingBox();

        if (bounds == null) {
            LatLng center = getLatLng();
            bounds = QSessionManager.getDefaultSearchBoundsFor(center);
        }

        return bounds;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = new QBounds(bounds);
    }

    /**
     * Offsets the centre by minus and plus the distance on both axes, so a distance of 1000 gives
     * a box 2000 units across, centred on this location, in whatever unit
     * Utils.getLocationByOffset uses.
     */
    public void setBoundsFromDistance(int _distance) {
        LatLng center = getLatLng();

        LatLng southWest = Utils.getLocationByOffset(center, -_distance, -_distance);
        LatLng northEast = Utils.getLocationByOffset(center, _distance, _distance);

        bounds = new QBounds(new LatLngBounds(southWest, northEast));
    }

    /**
     * Rebuilds the bounds as a fresh QBounds rather than sharing them; only coordinates and bounds
     * carry over, not address, city, zip or country.
     */
    public QSearchLocation copy() {
        return bounds != null ? new QSearchLocation(getLatitude(), getLongitude(), bounds.getLatLngBounds()) : new QSearchLocation(getLatitude(), getLongitude());
    }
}
