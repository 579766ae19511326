/*
 * Plain record of a location id, name and coordinates.
 */
package com.brivovio.qandroidapp.objects;

public class GistLocation {

	public long id;
	public String name;

	public double longitude;
	public double latitude;

}
