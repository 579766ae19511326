/*
 * Serializable address record holding a place's coordinates and a point's coordinates.
 */
package com.brivovio.qandroidapp.objects;

import java.io.Serializable;
import java.text.DecimalFormat;

public class GistAdressLocation implements Serializable {

	private static final long serialVersionUID = -6581694097407478826L;

	public String address;
	public String zip;
	public String country;
	public String name;

	public String town;
	public String region;
	public double placeLongitude;
	public double placeLatitude;

	public String placeId;

	public double latitude;
	public double longitude;

	@Override
	public String toString() {
		// Only latitude and longitude are printed, with four decimals and no leading zero, so 0.5
		// prints as ".5000"; the default locale picks the decimal separator.
		return "Address: " + address + " " + zip + " " + town + " " + country
				+ " [" + 
				new DecimalFormat("#.0000").format(latitude) + ":" + new DecimalFormat("#.0000").format(longitude) + "]";
	}

}
