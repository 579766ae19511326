/*
 * Holds coordinates plus optional address fields. The constructors set the coordinates and
 * optionally a city name and an id. getCityAndLocality joins the names, isValid checks the
 * coordinate ranges, and calculateDistanceKilometersTo uses Location.distanceBetween and rounds to
 * whole kilometres. getTown and getTownAndLocality return the same city-based values.
 */
package com.brivovio.qandroidapp.objects;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A place: coordinates plus the address parts known for it. Plain fields only, so it travels in
 * intent extras and through Gson.
 */
public class QLocation implements Serializable {

    /**
     * A fixed id keeps Java serialization from computing one from the class shape.
     */
    private static final long serialVersionUID = 2146725349807351094L;

    private double latitude;
    private double longitude;
    private String address;
    private String city;
    private String zip;
    private String country;
    private String countryId;
    private String locality;
    private String administrativeArea;
    /**
     * Set only by the four-argument constructor; otherwise it stays 0.
     */
    private long locationId;
    /**
     * The getter and setter follow this spelling, and Gson's default naming uses the field name as
     * the JSON key.
     */
    private PositionSelectionMethod poitionSelectionMethod;

    /**
     * Leaves the coordinates at 0,0 and every name null.
     */
    protected QLocation() {
    }

    public QLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The name is stored as the city.
     */
    public QLocation(double latitude, double longitude, String name, long id) {
        this(latitude, longitude);
        city = name;
        locationId = id;
    }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getCountryId() { return countryId; }
    public void setCountryId(String countryId) { this.countryId = countryId; }
    public String getLocality() { return locality; }
    public void setLocality(String locality) { this.locality = locality; }
    public String getAdministrativeArea() { return administrativeArea; }
    public void setAdministrativeArea(String administrativeArea) { this.administrativeArea = administrativeArea; }
    public long getLocationId() { return locationId; }
    public PositionSelectionMethod getPoitionSelectionMethod() { return poitionSelectionMethod; }
    public void setPoitionSelectionMethod(PositionSelectionMethod method) { poitionSelectionMethod = method; }

    /**
     * The town is the city: reverse geocoding puts the town into the city.
     */
    public String getTown() {
        return city;
    }

    /**
     * The non-empty city and locality joined, e.g. "Tehran - Vanak"; "" when both are empty.
     */
    public String getCityAndLocality() {
        boolean hasCity = city != null && !city.isEmpty();
        boolean hasLocality = locality != null && !locality.isEmpty();
        if (hasCity && hasLocality) {
            return city + " - " + locality;
        }
        // With city null and locality "Vanak", the result is "Vanak".
        return hasCity ? city : hasLocality ? locality : "";
    }

    /**
     * Same result as getCityAndLocality, since the town is the city.
     */
    public String getTownAndLocality() {
        return getCityAndLocality();
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Checks the coordinates only: a place without a name is still valid.
     */
    public boolean isValid() {
        // Bounds are inclusive, so 90 and -180 pass, and the 0,0 left by the no-argument
        // constructor also passes.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    public int calculateDistanceKilometersTo(QLocation other) {
        float[] meters = new float[1];
        // distanceBetween writes the distance in metres into meters[0].
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, meters);
        // Rounds to the nearest kilometre: 1499 m gives 1, 1500 m gives 2.
        return Math.round(meters[0] / 1000);
    }

    @Override
    public String toString() {
        // Zip, countryId, administrativeArea and locationId are left out.
        return "QLocation{" + latitude + "," + longitude + " address=" + address + " city=" + city
                + " locality=" + locality + " country=" + country + "}";
    }
}
