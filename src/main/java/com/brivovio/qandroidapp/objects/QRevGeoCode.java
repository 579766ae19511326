/*
 * Plain holder of public address parts and coordinates for one location.
 */
package com.brivovio.qandroidapp.objects;

public class QRevGeoCode{

	public String address;
	public String country;
	public String zip;
	public String town;
	public String locality;
	public String administrative_area;
	
	public double latitude;
	public double longitude;

}
