/*
 * Resolves either a free-text address or a latitude/longitude pair into a QLocation and hands it
 * to a LocationBlock callback. Each public getLocation call queues a Runnable that first asks
 * Android's Geocoder. When that result is missing, lacks a city, or lacks a requested locality, it
 * queries a remote JSON service through getLocationFromQalixa and fills only the null fields of
 * the geocoder result from it. The Geocoder instance and its locale sit in static fields shared by
 * every call, and the instance is rebuilt when the default locale changes. getGistLocationFrom is
 * a separate synchronous lookup that returns the first place from another JSON endpoint.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.blocks.LocationBlock;
import com.brivovio.qandroidapp.objects.GistLocation;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.QRevGeoCode;
import com.brivovio.qandroidapp.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class QLocationManager {

	private static Geocoder geocoder;
	private final Context context;
	private static Locale currentLocale;
	/**
	 * Maximum number of geocoder results requested, and also the cap on how many of them
	 * extractBestPossibleLocationFromAddresses merges.
	 */
	private static final int fetches = 3;

	private QLocationManager(Context context) {
		this.context = context;
	}

	/**
	 * Blocks the calling thread on the network fetch, and any failure from the fetch or from Gson
	 * parsing propagates to the caller. It returns the first element of the parsed array, or null
	 * when the response parses to null or to an empty array.
	 */
	public static GistLocation getGistLocationFrom(Context context,
			double latitude, double longitude) throws Exception {
		String url = "https://cdn.placefinder.example/gis/place.json?longitude="
				+ longitude + "&latitude=" + latitude + "&radius=1";

		String jsonData = NetworkManager.sharedFetcher(context)
				.getDataSynchronus(url);

		QLog.i("GEOCODER Gist", "Used Gist from loc: " + Utils.getLineInfo());

		Gson gson = new Gson();
		GistLocation[] gistLoc = gson.fromJson(jsonData, GistLocation[].class);
		if (gistLoc != null && gistLoc.length > 0) {
			return gistLoc[0];
		}
		return null;
	}

	/**
	 * Returns the cached Geocoder, creating a new one when none exists or when the requested
	 * locale differs from the one last used; switching the default locale from en_US to de_DE
	 * forces a rebuild. If Geocoder.isPresent() is false no instance is built, so on first use
	 * this returns null, which the callers report as "geocoder not present".
	 */
	private static Geocoder getGeocoder(Context context, Locale locale) {
		boolean updated = false;
		if (currentLocale == null || !currentLocale.equals(locale)) {
			currentLocale = locale;
			updated = true;
		}

		if (geocoder == null || updated) {
			if (Geocoder.isPresent()) {
				geocoder = new Geocoder(context, currentLocale);
			}
		}
		return geocoder;
	}

	public static void getLocation(final Context context,
			final String address, final boolean ensureLocality,
			final LocationBlock block) {
		// The lookups below are blocking calls, so they all run inside the queued Runnable, and
		// the result reaches the caller only through block.
		AssyncTaskQueueManager.queue(new Runnable() {
			@Override
			public void run() {
				QLocation location = getLocationFromGeocoder(context, address);
				// A second lookup is needed when the geocoder gave nothing, gave a null or empty
				// city, or ensureLocality is set and the locality is null.
				boolean ensure = (location == null || Utils.isNullOrEmpty(location.getCity())
						|| (ensureLocality && location.getLocality() == null));
				QLocation qLoc = null;
				if (location == null || ensure) {
					qLoc = getLocationFromQalixa(context, address);
				}
				if (qLoc != null) {
					if (location == null) {
						location = qLoc;
					} else {
						// Geocoder values win here; the service result only fills fields the
						// geocoder left null.
						patchMissingValues(location, qLoc);
					}
				}

				// Success requires a non-blank city even after patching, so a geocoder result with
				// city null plus a service result with town "" still ends in errorLoadingLocation.
				if (location == null || location.getCity() == null
						|| location.getCity().trim().isEmpty()) {
					QLog.e("Geoplace", "Unable to get location");
					block.errorLoadingLocation(new Error(
							"Unable to get location"));
				} else {
					QLog.i("Geoplace",
							"Fetched location: " + location.toString());
					block.loadedLocation(location);
				}
			}
		});
	}

	public static void getLocation(final Context context,
			final double latitude, final double longitude,
			final boolean ensureLocality, final LocationBlock block) {
		AssyncTaskQueueManager.queue(new Runnable() {
			@Override
			public void run() {
				// Same flow as the address variant, but the fallback uses the reverse-geocoding
				// endpoint, and the coordinates stay the ones passed in.
				QLocation location = getLocationFromGeocoder(context, latitude, longitude);
				boolean ensure = location == null || Utils.isNullOrEmpty(location.getCity())
						|| (ensureLocality && location.getLocality() == null);
				QLocation qLoc = null;
				if (location == null || ensure) {
					qLoc = getLocationFromQalixa(context, latitude, longitude);
				}
				if (qLoc != null) {
					if (location == null) {
						location = qLoc;
					} else {
						patchMissingValues(location, qLoc);
					}
				}

				// Unlike the address variant, the blank-city test here goes through
				// Utils.hasContent.
				if (location == null || !Utils.hasContent(location.getCity())) {
					QLog.e("Geoplace", "Unable to get location");
					block.errorLoadingLocation(new Error(
							"Unable to get location"));
				} else {
					QLog.i("Geoplace",
							"Fetched location: " + location.toString());
					block.loadedLocation(location);
				}
			}
		});
	}

	/**
	 * Copies a field from source only when it is null in target, so an empty string counts as
	 * present and is kept. Country and country id move together, keyed on the country alone. Zip
	 * and coordinates are never copied.
	 */
	private static void patchMissingValues(QLocation target, QLocation source) {
		if (target.getCountry() == null) {
			target.setCountry(source.getCountry());
			target.setCountryId(source.getCountryId());
		}
		if (target.getAdministrativeArea() == null) {
			target.setAdministrativeArea(source.getAdministrativeArea());
		}
		if (target.getCity() == null) {
			target.setCity(source.getCity());
		}
		if (target.getLocality() == null) {
			target.setLocality(source.getLocality());
		}
		if (target.getAddress() == null) {
			target.setAddress(source.getAddress());
		}
	}

	private static QLocation getLocationFromGeocoder(Context context, String address) {
		QLocation location = null;
		try {
			Geocoder currentGeocoder = getGeocoder(context, Locale.getDefault());
			if (currentGeocoder == null) {
				getAnalytics(context).reportEvent("location", "revGeoEncode",
						"geocoder not present");
				location = null;
			} else {
				// Asks for up to fetches matches for the free-text address; an empty list is
				// reported as an event and yields null.
				List<Address> list = currentGeocoder.getFromLocationName(address,
						fetches);
				if (list.size() > 0) {
					location = extractBestPossibleLocationFromAddresses(list);
				} else {
					getAnalytics(context).reportEvent("location",
							"revGeoEncode",
							"No results given from geocoder. [" + address + "]");
					location = null;
				}
			}
		} catch (Exception e) {
            // Any exception from the geocoder, such as a network failure, is reported and turned
            // into null, so getLocation falls back to the service lookup.
            getAnalytics(context).sendErrorReport(e);
			location = null;
		}
		return location;
	}

    private QAnalytics getAnalytics() {
        return QAnalytics.sharedInstance(context);
    }

    private static QAnalytics getAnalytics(Context context) {
        return QAnalytics.sharedInstance(context);
    }

	private static QLocation getLocationFromGeocoder(Context context, double latitude,
			double longitude) {
		QLocation location = null;
		try {
			Geocoder currentGeocoder = getGeocoder(context, Locale.getDefault());
			if (currentGeocoder == null) {
				getAnalytics(context).reportEvent("location", "revGeoEncode",
						"geocoder not present");
				location = null;
			} else {
				List<Address> list = currentGeocoder.getFromLocation(latitude, longitude,
						fetches);
				if (list.size() > 0) {
					location = extractBestPossibleLocationFromAddresses(list);
					// The merged result takes its coordinates from the first addresses, so they
					// are overwritten with the queried point to return exactly the position asked
					// for.
					location.setLatitude(latitude);
					location.setLongitude(longitude);
				} else {
                    getAnalytics(context)
                            .reportEvent("location", "revGeoEncode",
                                    "No results given from geocoder. ["
                                            + latitude + ","
                                            + longitude + "]");
					location = null;
				}
			}
		} catch (Exception e) {
            getAnalytics(context).sendErrorReport(e);
			location = null;
		}

		return location;
	}

	/**
	 * Reverse lookup against the remote service. The path carries the default locale's language
	 * code, then latitude, then longitude; language en at 59.3, 18.0 gives the segments
	 * en/59.3/18.0.
	 */
	protected static QLocation getLocationFromQalixa(
			Context context, double latitude, double longitude) {
		QLocation qLocation = null;
		Locale locale = Locale.getDefault();
		String countryCode = locale.getLanguage();
		String urlString = "https://cdn.placefinder.example/v1/location/revgeocode/" + countryCode
				+ "/" + latitude + "/" + longitude;
		try {
			URL url = new URL(urlString);
			String response = NetworkManager.sharedFetcher(context)
					.getDataSynchronus(url.toString());

			if (response != null && !response.trim().isEmpty()) {
				Gson gson = new Gson();
				QRevGeoCode[] revCodeList = gson.fromJson(response,
						QRevGeoCode[].class);
				if (revCodeList != null && revCodeList.length > 0) {
					// Prevents going over array index.
					QRevGeoCode revCode = revCodeList[0];
					if (revCode != null) {
						// Coordinates come from the request rather than the response, and the
						// service's town field becomes the city.
						qLocation = new QLocation(latitude, longitude);
						qLocation.setAddress(revCode.address);
						qLocation.setCountry(revCode.country);
						qLocation.setCity(revCode.town);
						qLocation.setZip(revCode.zip);
						qLocation.setLocality(revCode.locality);
						qLocation.setAdministrativeArea(revCode.administrative_area);
					}
				}
			}

			// An empty body, an empty array or a null first element all end here, with a reported
			// event and a null return.
			if (qLocation == null) {
                getAnalytics(context)
                        .reportEvent("location", "qalixaRevGeoEncode",
                                "No results given from geoplace revGeoCode Service. ["
                                        + latitude + "," + longitude + "]");
			}

		} catch (MalformedURLException e) {
            // Only these four exception types are caught; each is reported and the method returns
            // null.
            getAnalytics(context).sendErrorReport(
					"Could not create url for geoplaceRevGeoEncoding location. ["
                            + urlString + "]", e);
		} catch (InterruptedException e) {
            getAnalytics(context).sendErrorReport(e);
		} catch (ExecutionException e) {
            getAnalytics(context).sendErrorReport(e);
		} catch (JsonParseException e) {
            getAnalytics(context).sendErrorReport(e);
		}
		return qLocation;
	}

	protected static QLocation getLocationFromQalixa(
			Context context, String address) {
		QLocation qLocation = null;
		Locale locale = Locale.getDefault();
		String countryCode = locale.getLanguage();
		// The address is the last path segment, percent-encoded. The 0.0/0.0 segments stand in for
		// a reference point this lookup does not have.
		String urlString = "https://cdn.placefinder.example/v1/location/places/" + countryCode
				+ "/0.0/0.0/" + Uri.encode(address);
		try {
			URL url = new URL(urlString);
			String response = NetworkManager.sharedFetcher(context)
					.getDataSynchronus(url.toString());

			if (response != null && !response.trim().isEmpty()) {
				Gson gson = new Gson();
				QRevGeoCode[] revCodeList = gson.fromJson(response,
						QRevGeoCode[].class);
				if (revCodeList != null && revCodeList.length > 0) {
					// Prevents going over array index.
					QRevGeoCode revCode = revCodeList[0];
					if (revCode != null) {
						// The forward lookup takes its coordinates from the response. Unlike the
						// reverse variant it sets no locality or administrative area, so with
						// ensureLocality the patch step cannot fill a missing locality from it.
						qLocation = new QLocation(revCode.latitude,
								revCode.longitude);
						qLocation.setAddress(revCode.address);
						qLocation.setCountry(revCode.country);
						qLocation.setCity(revCode.town);
						qLocation.setZip(revCode.zip);
					}
				}
			}

			if (qLocation == null) {
                getAnalytics(context)
                        .reportEvent("location", "qalixaRevGeoEncode",
                                "No results given from geoplace revGeoCode Service. ["
                                        + address + "]");
			}

		} catch (MalformedURLException e) {
            getAnalytics(context).sendErrorReport(
					"Could not create url for geoplaceRevGeoEncoding location. ["
                            + urlString + "]", e);
		} catch (InterruptedException e) {
            getAnalytics(context).sendErrorReport(e);
		} catch (ExecutionException e) {
            getAnalytics(context).sendErrorReport(e);
		} catch (JsonParseException e) {
            getAnalytics(context).sendErrorReport(e);
		}
		return qLocation;
	}

	/**
	 * Merges up to fetches addresses, taking for each field the first non-blank value in list
	 * order. It then picks the city from locality, sub-admin area, admin area and feature name, in
	 * that priority. If the first address has thoroughfare "Main St" and no house number, and the
	 * second has subThoroughfare "12", the address becomes "Main St 12".
	 */
	private static QLocation extractBestPossibleLocationFromAddresses(
			List<Address> lst) {
		String zip = null;
		String addressNum = null;
		String streetName = null;
		String address = null;
		String city = null;
		String country = null;
		String locality = null;
		String subAdminArea = null;
		String adminArea = null;
		String feature = null;
		double latitude = 0, longitude = 0;

		int length = Math.min(lst.size(), fetches);
		for (int i = 0; i < length; i++) {
			Address adrs = lst.get(i);

			// Zero is treated as unset, so a coordinate of exactly 0 is replaced by the next
			// address's value.
			if (latitude == 0) {
				latitude = adrs.getLatitude();
			}
			if (longitude == 0) {
				longitude = adrs.getLongitude();
			}

			if ((zip == null || zip.trim().isEmpty())
					&& adrs.getPostalCode() != null
					&& !adrs.getPostalCode().trim().isEmpty()) {
				zip = adrs.getPostalCode();
			}

			if ((addressNum == null || addressNum.trim().isEmpty())
					&& adrs.getSubThoroughfare() != null
					&& !adrs.getSubThoroughfare().trim().isEmpty()) {
				addressNum = adrs.getSubThoroughfare();
			}

			if ((streetName == null || streetName.trim().isEmpty())
					&& adrs.getThoroughfare() != null
					&& !adrs.getThoroughfare().trim().isEmpty()) {
				streetName = adrs.getThoroughfare();
			}

			if ((locality == null || locality.trim().isEmpty())
					&& adrs.getLocality() != null
					&& !adrs.getLocality().trim().isEmpty()) {
				locality = adrs.getLocality();
			}

			if ((subAdminArea == null || subAdminArea.trim().isEmpty())
					&& adrs.getSubAdminArea() != null
					&& !adrs.getSubAdminArea().trim().isEmpty()) {
				subAdminArea = adrs.getSubAdminArea();
			}

			if ((adminArea == null || adminArea.trim().isEmpty())
					&& adrs.getAdminArea() != null
					&& !adrs.getAdminArea().trim().isEmpty()) {
				adminArea = adrs.getAdminArea();
			}

			if ((feature == null || feature.trim().isEmpty())
					&& adrs.getFeatureName() != null
					&& !adrs.getFeatureName().trim().isEmpty()) {
				feature = adrs.getFeatureName();
			}

			if ((country == null || country.trim().isEmpty())
					&& adrs.getCountryName() != null
					&& !adrs.getCountryName().trim().isEmpty()) {
				country = adrs.getCountryName();
			}

			// The address string is rebuilt on every pass from the values chosen so far, so after
			// the loop it reflects the first street and the first house number. Without any street
			// it is empty even if a house number was found.
			if (streetName == null) {
				address = "";
			} else {
				address = streetName
						+ ((addressNum == null) ? "" : " " + addressNum);
			}
		}

		if (locality != null && !locality.trim().isEmpty()) {
			city = locality;
		}

		// Each fallback applies only while city is still blank; locality null, subAdminArea "Kent"
		// and adminArea "England" give city "Kent".
		if (subAdminArea != null && !subAdminArea.trim().isEmpty()) {
			if (city == null || city.trim().isEmpty()) {
				city = subAdminArea;
			}
		}

		if (adminArea != null && !adminArea.trim().isEmpty()) {
			if (city == null || city.trim().isEmpty()) {
				city = adminArea;
			}
		}

		if (feature != null && !feature.trim().isEmpty()) {
			if (city == null || city.trim().isEmpty()) {
				city = feature;
			}
		}
		// City may still be null here when no address carried any of the four fields, and
		// getLocation then treats the result as needing the service lookup.
		QLocation newLocation = new QLocation(latitude, longitude);
		newLocation.setAddress(address);
		newLocation.setCity(city);
		newLocation.setCountry(country);
		newLocation.setZip(zip);
		newLocation.setLocality(locality);
		newLocation.setAdministrativeArea(adminArea);

		return newLocation;
	}
}
