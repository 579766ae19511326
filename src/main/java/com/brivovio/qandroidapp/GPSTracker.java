/*
 * Resolves the device location and records it, or the error met while getting it, in the shared
 * session. One lazily created instance holds the context, the provider flags and an optional
 * listening block. loadInitialLocation first stores the fixed base location in the session, then
 * fetchLocation passes that base location to an internal block and asks each enabled provider
 * (GPS, network) for a single update. Each result goes through that block, which checks it, writes
 * the location or an error to QSessionManager, and forwards it to the listening block when one is
 * set. listenToDeviceLocationChanges separately registers a caller's listener for repeating
 * updates.
 */
package com.brivovio.qandroidapp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.brivovio.qandroidapp.activities.SearchLocation;
import com.brivovio.qandroidapp.blocks.LocationBlock;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QLocationManager;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.GistLocation;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.QSearchLocation;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.Locale;

public final class GPSTracker {

    /**
     * This field is created once, under the class lock in sharedInstance, and context arguments on
     * later calls are ignored. The first context passed is therefore kept for as long as the
     * instance lives.
     */
    private static GPSTracker sharedTracker;
    private final Context mContext;

    private Locale _local;

    // flag for GPS status
    public boolean isGPSEnabled = false;

    // flag for network status
    public boolean isNetworkEnabled = false;

    /**
     * This block is optional, and every path that forwards a result null-checks it first, so it
     * may be set or cleared at any time without breaking delivery to the session.
     */
    private LocationBlock listeningBlock;

    /**
     * 1000 * 60 * 5 = 300000 ms, the minimum time between repeating updates; the product is
     * computed in int and fits easily.
     */
    private static final long _5_MINS_IN_MILLISECONDS = 1000 * 60 * 5;

    private GPSTracker(Context context) {
        this.mContext = context;
    }

    public static synchronized GPSTracker sharedInstance(Context context) {
        if (sharedTracker == null) {
            sharedTracker = new GPSTracker(context);
        }
        return sharedTracker;
    }

    /**
     * Registers the listener with each provider that reports enabled, with a minimum distance of
     * 0, so any position can be delivered once the five-minute interval has passed. If a provider
     * check throws, the error is reported and logged but not rethrown, and flags not yet set stay
     * false. With both flags false, nothing is registered.
     */
    public void listenToDeviceLocationChanges(LocationListener listener) {
        LocationManager locationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);

        // These are local flags, so this method leaves the public isGPSEnabled and
        // isNetworkEnabled fields untouched.
        boolean gpsLocationProvider = false;
        boolean networkLocationProvider = false;
        try {

            // getting GPS status
            gpsLocationProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            networkLocationProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {
            QAnalytics.sharedInstance(mContext).sendErrorReport(ex);
            QLog.e(AppConstant.QALIXA_LOG_TAG, "Fatal SecurityException in listenToDeviceLocationChanges");
        } catch (Exception ex) {
            QAnalytics.sharedInstance(mContext).sendErrorReport(ex);
            QLog.e(AppConstant.QALIXA_LOG_TAG, "Fatal error in listenToDeviceLocationChanges");
        }
        if (gpsLocationProvider) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _5_MINS_IN_MILLISECONDS, 0f, listener, null);
        }
        if (networkLocationProvider) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _5_MINS_IN_MILLISECONDS, 0f, listener, null);
        }
    }

    /**
     * Delivers the base location to the block at once, before any provider answers, then refreshes
     * the provider fields and asks each enabled provider for one update. On a SecurityException it
     * also tries the base-location place lookup and then continues, so requests still go out for
     * whichever fields are true. Any other exception is rethrown wrapped in a RuntimeException,
     * which ends the call before any request is made.
     */
    private void fetchLocation(final LocationBlock block) {
        block.loadedLocation(getBaseLocation());
        LocationManager locationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);

        try {

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {
            QAnalytics.sharedInstance(mContext).sendErrorReport(ex);
            QLog.e(AppConstant.QALIXA_LOG_TAG, "Fatal SecurityException in location manager");
            loadLocationFromBaseLocation(block);
        } catch (Exception ex) {
            QAnalytics.sharedInstance(mContext).sendErrorReport(ex);
            QLog.e(AppConstant.QALIXA_LOG_TAG, "Fatal error in location manager");
            throw new RuntimeException(ex);
        }
        // Both providers share this listener, so when both are enabled the block can receive two
        // results, applied in the order they arrive; the later one wins in the session.
        LocationListener locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                QLog.i("GEOCODER", "GPSTracker onLocationChanged: " + Utils.getLineInfo());
                // A null fix becomes an Error passed to the block, which records it in the session
                // instead of a location.
                if (location != null) {

                    QLocation qloca = new QLocation(location.getLatitude(), location.getLongitude());
                    // The block hands the location on to the listening block.
                    block.loadedLocation(qloca);
                } else {
                    Error error = new Error("Could not get location from provider");
                    block.errorLoadingLocation(error);
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {

                // Only GPS changes are tracked here. isNetworkEnabled keeps the value set during
                // the last fetchLocation call.
                if (s.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    isGPSEnabled = true;
                }
            }

            @Override
            public void onProviderDisabled(String s) {
                if (s.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    isGPSEnabled = false;
                }

            }
        };
        // If neither provider is enabled, no request is made and the session keeps the base
        // location already stored.
        if (isGPSEnabled) {
            QLog.i(AppConstant.QALIXA_LOG_TAG, "Started location listener with GPS");
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
        }
        if (isNetworkEnabled) {
            QLog.i(AppConstant.QALIXA_LOG_TAG, "Started location listener with Network");
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        }
    }

    public Locale getLocale() {
        return _local;
    }

    /**
     * Clears any earlier location error first, then stores the location both as the device
     * location and, wrapped in a search location, as the search location.
     */
    private void setSessionLocation(QLocation location) {
        QSessionManager.sharedInstance(mContext).locationError = null;
        QSessionManager.sharedInstance(mContext).setDeviceLocation(location);
        SearchLocation searchLocation = new SearchLocation(new QSearchLocation(location));
        QSessionManager.sharedInstance(mContext).setSearchLocation(searchLocation);
    }

    /**
     * The base location is written first, so the session holds a location even if no provider ever
     * answers.
     */
    public void loadInitialLocation() {

        QLocation myLocation = getBaseLocation();

        setSessionLocation(myLocation);

        LocationBlock block = new LocationBlock() {

            @Override
            public void loadedLocation(QLocation loadedLocation) {

                // A valid location replaces the session location. An invalid or null one is
                // reported and recorded as the session's location error, and the session location
                // is left unchanged.
                if (loadedLocation != null) {
                    if (loadedLocation.isValid()) {
                        QLog.i(AppConstant.QALIXA_LOG_TAG, "Location was found: " + loadedLocation.toString());
                        setSessionLocation(loadedLocation);
                        if (listeningBlock != null) {
                            listeningBlock.loadedLocation(loadedLocation);
                        }
                    } else {
                        RuntimeException ex = new RuntimeException("Location object was invalid");
                        QAnalytics.sharedInstance(mContext).sendErrorReport(ex);
                        QSessionManager.sharedInstance(mContext).locationError = new Error(ex);
                        if (listeningBlock != null) {
                            listeningBlock.errorLoadingLocation(new Error(ex));
                        }
                    }
                } else {
                    RuntimeException ex = new RuntimeException("Location object was null");
                    QAnalytics.sharedInstance(mContext).sendErrorReport(ex);
                    Error er = new Error(ex);
                    QSessionManager.sharedInstance(mContext).locationError = er;
                    if (listeningBlock != null) {
                        listeningBlock.errorLoadingLocation(er);
                    }
                }

            }

            @Override
            public void errorLoadingLocation(Error error) {
                QLog.w(AppConstant.QALIXA_LOG_TAG, "Location got error: " + error.getMessage());
                QSessionManager.sharedInstance(mContext).locationError = error;
                if (listeningBlock != null) {
                    listeningBlock.errorLoadingLocation(error);
                }
            }
        };
        fetchLocation(block);
    }

    /**
     * Called only from the SecurityException path in fetchLocation. It looks up a named place for
     * the base coordinates and delivers a QLocation carrying that place's name and id. A null
     * lookup result or an exception reaches the block as an Error instead of propagating.
     */
    private void loadLocationFromBaseLocation(LocationBlock block) {
        QLocation baseLocation = getBaseLocation();
        try {
            GistLocation gist = QLocationManager.getGistLocationFrom(mContext, baseLocation.getLatitude(), baseLocation.getLongitude());
            if (gist != null) {
                QLocation qlocation = new QLocation(baseLocation.getLatitude(), baseLocation.getLongitude(), gist.name, gist.id);
                block.loadedLocation(qlocation);
            } else {
                block.errorLoadingLocation(new Error("No location from GistServic with context: " + mContext + " Lat: " + baseLocation.getLatitude() + " Long:" + baseLocation.getLongitude()));
            }
        } catch (Exception ex) {
            block.errorLoadingLocation(new Error(ex));
        }
    }

    /**
     * Always returns the same fixed constant, so the initial session location and the fallback
     * lookup use one point.
     */
    public QLocation getBaseLocation() {
        return AppConstant.LOCATION_TEHRAN;
    }

    public LocationBlock getListeningBlock() {
        return listeningBlock;
    }

    public void setListeningBlock(LocationBlock listeningBlock) {
        this.listeningBlock = listeningBlock;
    }

    /**
     * True when either field is set. The fields reflect the last provider check plus GPS enable
     * and disable callbacks, not whether a request is still pending.
     */
    public boolean isResolvingLocation() {
        return isGPSEnabled || isNetworkEnabled;
    }
}
