/*
 * Wraps a QSearchLocation and records whether its search area came from a radius or from explicit
 * bounds. Constructors and factories given a distance set the bounds from it and keep the
 * distance. setSearchBounds and withDefaultBoundingBox leave _distance null, which isDistanceBased
 * reports. The other getters and setters pass straight through to the wrapped location.
 */
package com.brivovio.qandroidapp.activities;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.QSearchLocation;

import java.io.Serializable;

public class SearchLocation implements Serializable{


	private QSearchLocation _qSearchLocation;
	/**
	 * Null means the bounds were set directly or were never set from a radius.
	 */
	private Integer _distance;

	public SearchLocation()
	{
	}

	public SearchLocation(QSearchLocation qSearchLocation){
		_qSearchLocation = qSearchLocation;
	}

	public SearchLocation(QSearchLocation qSearchLocation, Integer distance) {
		_qSearchLocation = qSearchLocation;
		// A null distance leaves the location's existing bounds unchanged.
		if (distance != null) {
			_qSearchLocation.setBoundsFromDistance(distance);
		}
		_distance = distance;
	}

	public SearchLocation(LatLng position){
	    _qSearchLocation = new QSearchLocation(position.latitude, position.longitude);
	}

	public SearchLocation(LatLng position, LatLngBounds bounds){
		this(position);
		setSearchBounds(bounds);
	}

	public SearchLocation(QLocation location) {
		this(new QSearchLocation(location));
	}
	
	public SearchLocation(QLocation location, Integer distance) {
		this(new QSearchLocation(location), distance);
	}

	public QSearchLocation getBoundedLocation() {
		return _qSearchLocation;
	}

	public static SearchLocation withDefaultDistance(QLocation qLocation) {
		return (new SearchLocation(new QSearchLocation(qLocation), QSearchLocation.DEFAULT_SEARCH_RADIUS));
	}
	
	public static SearchLocation withDefaultDistance(double latitude, double longitude) {
		return (new SearchLocation(new QSearchLocation(latitude, longitude), QSearchLocation.DEFAULT_SEARCH_RADIUS));
	}

	public static SearchLocation withDefaultBoundingBox(QSearchLocation location)
	{
		// The bounds come from the default radius, but clearing _distance marks the result as
		// box-based.
		SearchLocation result = withDefaultDistance(location);
		result._distance = null;
		return result;
	}

	public void setSearchBounds(LatLngBounds searchBounds) {
		_qSearchLocation.setBounds(searchBounds);
		_distance = null;
	}

	public String getCountry() {
		return _qSearchLocation.getCountry();
	}

	public String getCity() {
		return _qSearchLocation.getCity();
	}

	public boolean isCloseTo(LatLng other) {
		return areClose(_qSearchLocation.getLatLng(), other);
	}

	public double getLatitude() {
		return _qSearchLocation.getLatitude();
	}

	public double getLongitude() {
		return _qSearchLocation.getLongitude();
	}

	public void setCity(String city) {
		_qSearchLocation.setCity(city);
	}

	public static boolean areClose(LatLng one, LatLng two) {
		// The tolerance is 0.0001 degrees on each axis: 35.0 and 35.00008 count as close, while
		// 35.0 and 35.0002 do not.
		return Math.abs(one.latitude - two.latitude) <= 0.0001 && Math.abs(one.longitude - two.longitude) <= 0.0001;
	}

	/**
	 * Level 14 when an address is known, else 10 when a town is known, else 5; the address check
	 * wins when both are present.
	 */
	public float getZoomLevelForAddressResolution() {
		int zoom = 5;
		if (_qSearchLocation.getAddress() != null) {
			zoom = 14;
		} else if (_qSearchLocation.getTown() != null) {
			zoom = 10;
		}
		return zoom;
	}

	public boolean isDistanceBased() {
	    return getDistance() != null;
    }

    public Integer getDistance() {
        return _distance;
    }

	public SearchLocation copy() {
		// Passing _distance reapplies the radius to the copied location's bounds when it is not
		// null.
		return new SearchLocation(_qSearchLocation.copy(), _distance);
	}

	public LatLngBounds getBoundingBox(){
		return _qSearchLocation != null ? _qSearchLocation.getBoundingBox() : null;

	}


	
}
