package com.brivovio.qandroidapp.post;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brivovio.qandroidapp.LocationUtils;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.QActionBar;
import com.brivovio.qandroidapp.activities.QCoreActivity;
import com.brivovio.qandroidapp.blocks.LocationBlock;
import com.brivovio.qandroidapp.managers.QLocationManager;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.PositionSelectionMethod;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.QSearchLocation;
import com.brivovio.qandroidapp.utils.Utils;

public class Post_LocationView extends QCoreActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
		GoogleMap.OnMarkerDragListener,
		GoogleMap.OnMyLocationButtonClickListener, LocationListener,
		OnKeyListener {

	private LocationRequest mLocationRequest;
	private LocationClient locationClient;
	private EditText addressTextField;
	private ProgressDialog progressDialog;
	private QActionBar actionBar;
	private View vwFields;
	private QLocation markerLocation;
	private GoogleMap googleMap;
	private Marker marker;
	private Float userPinZoomLevel;
	private ImageButton btnSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.reg_oth_loc);

		setupLocationClient();

		// Create the LocationRequest object
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(LocationUtils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);

		vwFields = this.findViewById(R.id.lay_fields);
		// consume clicks on the fields area so they do not reach the map
		vwFields.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});

		addressTextField = (EditText) this.findViewById(R.id.reg_other_loc_address);
		addressTextField.setOnKeyListener(this);

		btnSearch = (ImageButton) this.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(handleSearch());

		// action bar
		actionBar = new QActionBar(this, QActionBar.Department.Off, QActionBar.OptionAction.On, QActionBar.UpAction.On);
		actionBar.setTitle(R.string.select_offer_location);
		actionBar.setOption(R.drawable.ic_check_white);

		actionBar.setOptionAction(new OnClickListener() {
			public void onClick(View v) {
				reportSelectedLocation();
			}
		});

		actionBar.setOptionActionVisible(false);

		progressDialog = new ProgressDialog(this,
				R.style.MyTheme);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.hide();

		// check if the location is set
		Intent intent = getIntent();
		if (intent.hasExtra("location")) {
			markerLocation = (QLocation) intent.getSerializableExtra("location");
			// This runs before initilizeMap, so googleMap is still null here. Only a null method
			// is safe to pass at this point.
			setPositionSelectionMethod(null);
		}

		initilizeMap();
	}

	private void setPositionSelectionMethod(
			PositionSelectionMethod method) {

		// This dereferences markerLocation, so it must be set before the call. Also, googleMap
		// must already exist when the method is Pin.
		markerLocation.setPoitionSelectionMethod(method);
		if (method == PositionSelectionMethod.Pin) {
			// The zoom is captured only for Pin selections. A later geocode result reuses this
			// zoom instead of choosing one from address or town detail.
			userPinZoomLevel = googleMap.getCameraPosition().zoom;
		} else {
			userPinZoomLevel = null;
		}
	}

	private OnClickListener handleSearch() {
		return new OnClickListener() {
			public void onClick(View v) {
				// hide the keyboard before searching
				View view = getCurrentFocus();
				Utils.closeSoftInput(Post_LocationView.this, view);

				updateLocationFromSearchField();
			}
		};
	}

	private void setupLocationClient() {
		locationClient = new LocationClient(this, this, this);
		// connect is asynchronous, so this usually returns false on the first call. Periodic
		// updates start later, in onConnected.
		tryEnsureLocationClientConnected();
	}

	private boolean tryEnsureLocationClientConnected() {
		if (!locationClient.isConnected()) {
			locationClient.connect();
		}

		// The result reflects the state right after a connect request, so callers can see false
		// while a connection is still in progress.
		return locationClient.isConnected();
	}

	private void initilizeMap() {

		// if the variable was not loaded from the intent then take it from the
		// session
		if (markerLocation == null) {
			markerLocation = QSessionManager.sharedInstance(
					getApplicationContext()).getDeviceLocation();
		}

		if (googleMap == null) {
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(
					R.id.map)).getMap();
		}

		if (googleMap != null) {

			// Showing / hiding your current location
			googleMap.setMyLocationEnabled(true);

			googleMap.setOnMapClickListener(this);
			googleMap.setOnMapLongClickListener(this);
			googleMap.setOnMyLocationButtonClickListener(this);
			googleMap.setOnMarkerDragListener(this);

			// Show the current location in Google Map
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);

			// show the normal google maps
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// To add marker in Google Map
			marker = googleMap.addMarker(new MarkerOptions()
					.position(
							new LatLng(markerLocation.getLatitude(),
									markerLocation.getLongitude()))
					.draggable(true));

			// The marker above already dereferenced markerLocation, so a null location fails
			// before this check is reached.
			if (markerLocation != null) {
				// Zoom 5 is the fallback when neither an address nor a town is known. 14 is used
				// for an address and 10 for a town.
				float zoomLevel = 5;

				if (markerLocation.getAddress() != null)
					zoomLevel = 14;
				else if (markerLocation.getTown() != null) {
					zoomLevel = 10;
				}

				MoveCameraMarker(markerLocation, zoomLevel);
			}
		} else {
			getAnalytics().reportEvent("location", "missing map", "no google play service");
		}
	}

	private void locationUpdatedLockRadius() {
		AnimateCameraMarkerLockedRadius(markerLocation);
		manageUpdatedLocation();
	}

	private void locationUpdated() {
		AnimateCameraMarker(markerLocation);
		manageUpdatedLocation();
	}

	private void manageUpdatedLocation() {
		// only process if we are still in foreground mode
		if (!isFinishing()) {
			// start progress
			progressDialog.show();

			// geocode the location
			QLocationManager.getLocation(getApplicationContext(),
					markerLocation.getLatitude(), markerLocation.getLongitude(),
					false, getLocationSearchBlock(markerLocation.getCity()));

			// put the marker on the map
			marker.setPosition(new LatLng(markerLocation.getLatitude(),
					markerLocation.getLongitude()));
		}
	}

	private void AnimateCameraMarker(QLocation _location) {

		LatLng center = new LatLng(_location.getLatitude(),
				_location.getLongitude());
		double radius = QSessionManager.sharedInstance(
				getApplicationContext()).getDefaultSearchRadius();

		// The bounds span radius metres on each side of the centre, so the box is 2 times radius
		// across.
		LatLng southwest = getLocationByOffset(center, -radius, -radius);
		LatLng northeast = getLocationByOffset(center, radius, radius);
		LatLngBounds bounds = new LatLngBounds(southwest, northeast);

		// Move the camera to the user's location to the radius bounds
		int w = Utils.getScreenWidth(this);
		// Need to pick up the correct height minus the action bar
		int h = Utils.getScreenHeight(this) - getActionBar().getHeight();

		googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, w,
				h, 0));

	}

	private void AnimateCameraMarkerLockedRadius(QLocation _location) {

		// Move the camera to the user's location
		LatLng userLoc = new LatLng(_location.getLatitude(),
				_location.getLongitude());
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(userLoc));
	}

	private void MoveCameraMarker__OLD(QLocation _location, float zoomLevel) {

		// find the radius bounds around the location
		LatLng center = new LatLng(_location.getLatitude(),
				_location.getLongitude());
		double radius = QSessionManager.sharedInstance(
				getApplicationContext()).getDefaultSearchRadius();
		LatLng southwest = getLocationByOffset(center, -radius, -radius);
		LatLng northeast = getLocationByOffset(center, radius, radius);
		LatLngBounds bounds = new LatLngBounds(southwest, northeast);

		// Move the camera to the user's location to the radius bounds
		int w = Utils.getScreenWidth(this);
		// Need to pick up the correct height minus the action bar
		int h = Utils.getScreenHeight(this) - getActionBar().getHeight();

		googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h,
				0));

		// Move the camera to the user's location and zoom in!
		googleMap.moveCamera(CameraUpdateFactory
				.zoomTo(zoomLevel));

	}

	private void MoveCameraMarker(QLocation _location, float zoomLevel) {

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(_location.getLatitude(), _location
						.getLongitude())).bearing(0).tilt(0).zoom(zoomLevel)
				.build();
		
		googleMap.moveCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}

	/**
	 * Offsets are metres east (offsetX) and north (offsetY) on a sphere of radius 6378137 m. The
	 * result is always clamped to latitude [-89, 89] and longitude [-179, 179].
	 */
	private LatLng getLocationByOffset(LatLng location, double offsetX,
			double offsetY) {

		// Earth's radius, sphere
		double R = 6378137;

		// Offsets in meters converted to coordinates

		double dLat = offsetY / R;
		// Longitude degrees shrink with the cosine of latitude, so the same metre offset needs a
		// larger angle away from the equator. At 60 degrees the cosine is 0.5, so 1000 m east is
		// about 0.018 degrees of longitude, against about 0.009 degrees of latitude.
		double dLon = offsetX
				/ (R * Math.cos(Math.PI * location.latitude / 180));
		// Radians are turned back into degrees before being added to the centre coordinate.
		double newLat = location.latitude + (dLat * 180) / Math.PI;
		double newLon = location.longitude + (dLon * 180) / Math.PI;

		// Clamp the offset positions so they do not exceed the maximal
		// possible coordinates near the poles
		if (newLon < -179)
			newLon = -179;
		// Longitude is clamped to 179 rather than wrapped, so a box crossing the antimeridian is
		// cut short on that side instead of flipping to the far side.
		if (newLon > 179)
			newLon = 179;

		if (newLat < -89)
			newLat = -89;
		// Capping latitude at 89 keeps the box edges off the poles.
		if (newLat > 89)
			newLat = 89;

		return new LatLng(newLat, newLon);
	}

	@Override
	public void onConnected(Bundle bundle) {
		startPeriodicUpdates();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	/*
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
			try {
				// get last location
				Location currentLocation = locationClient.getLastLocation();

				// This runs only when the failure has a resolution. getLastLocation can return
				// null, and the catch then reports that error.
				markerLocation = new QSearchLocation(
						currentLocation.getLatitude(),
						currentLocation.getLongitude(), getMapBounds());

				// animate the camera
				locationUpdatedLockRadius();

			} catch (Exception ex) {
				// report the error
				getAnalytics().sendErrorReport(ex);
			}
		}
	}

	@Override
	public void onLocationChanged(Location l) {

		// stop receiving further location updates
		locationClient.removeLocationUpdates(this);
	}

	private void startPeriodicUpdates() {
		locationClient.requestLocationUpdates(mLocationRequest, this);
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {

		// The dragged marker replaces the stored one, so later setPosition calls move this marker.
		this.marker = marker;

		// set the marker to current location
		LatLng ltln = marker.getPosition();

		handlePinMoved(ltln);
	}

	private void handlePinMoved(LatLng ltln) {

		actionBar.setOptionActionVisible(true);

		// set the current location
		markerLocation = new QLocation(ltln.latitude, ltln.longitude);

		// the user repositions the pin so we assume the search is in place
		setPositionSelectionMethod(PositionSelectionMethod.Pin);

		// animate the camera
		locationUpdatedLockRadius();
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMapLongClick(LatLng ltln) {
		handlePinMoved(ltln);
	}

	@Override
	public void onMapClick(LatLng ltln) {
		handlePinMoved(ltln);

		// animate the camera
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(ltln));
	}

	private void reportSelectedLocation() {

		// Without a map the result is RESULT_CANCELED, so the caller gets no location extra.
		if (googleMap != null) {

			Intent backIntent = new Intent();
			backIntent.putExtra("location", markerLocation);

			setResult(RESULT_OK, backIntent);

			finish();

		} else {
			QLog.w("Qalixa",
					"Google maps was not initialized so did not report location");

			setResult(RESULT_CANCELED);
			finish();
		}

	}

	@Override
	public boolean onMyLocationButtonClick() {

		if (tryEnsureLocationClientConnected()) {

			actionBar.setOptionActionVisible(true);

			// Get the last known device location; there may be none yet
			Location currentLocation = locationClient.getLastLocation();
			if (currentLocation == null)
				return true;

			// wrap the search and show control of a search
			markerLocation = new QSearchLocation(
					currentLocation.getLatitude(),
					currentLocation.getLongitude(), getMapBounds());

			// The method is set directly, so no pin zoom is captured. userPinZoomLevel keeps
			// whatever value it had before.
			markerLocation.setPoitionSelectionMethod(PositionSelectionMethod.Pin);

			locationUpdated();
		}

		// Returning true consumes the click, so the map does not run its own recentre animation.
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		if ((event.getAction() == KeyEvent.ACTION_UP)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			updateLocationFromSearchField();
		}

		// Returning false lets Enter keep its default handling in the text field.
		return false;
	}

	private void updateLocationFromSearchField() {
		updateLocationFromString(addressTextField.getText().toString());
	}

	private void updateLocationFromString(String location) {

		// only process when something is set
		if (Utils.isNullOrEmpty(location) == false) {

			actionBar.setOptionActionVisible(true);

			// start progress
			progressDialog.show();

			// send back the geocoded location to the UI
			setPositionSelectionMethod(PositionSelectionMethod.Search);
			QLocationManager.getLocation(getApplicationContext(),
					location, false, getLocationSearchBlock(location));
		}
	}

	public LocationBlock getLocationSearchBlock(
			final String overrideCity) {
		return new LocationBlock() {
			public void loadedLocation(QLocation location) {

				if (location != null) {

					// check if it is an already existing position that set up
					// the
					// position method
					if (markerLocation != null) {
						// The result takes the selection method of the location it replaces.
						location.setPoitionSelectionMethod(markerLocation
								.getPoitionSelectionMethod());

						// the search is called by name so we should maintain
						// the
						// city name that the user types
						if (overrideCity != null && !overrideCity.isEmpty())
							location.setCity(overrideCity);

					}

					// set the returned location -- we have city, latitude and
					// longitude
					markerLocation = location;

					float zoomLevel = 5;
					// A pin zoom wins over detail-based zoom whenever one was captured.
					if (userPinZoomLevel != null) {
						// re-set the zoom when the user repositioned the camera
						zoomLevel = userPinZoomLevel;

					} else if (markerLocation.getAddress() != null)
						zoomLevel = 14;
					else if (markerLocation.getTown() != null) {
						zoomLevel = 10;
					}

					final float fZoomLevel = zoomLevel;

					// Geocoding may call back off the main thread, and map and view changes must
					// run on the UI thread.
					Post_LocationView.this.runOnUiThread(new Runnable() {
						public void run() {

							// animate the camera
							LatLng mapCenter = googleMap.getCameraPosition().target;

							// only move the camera and move the pin if one is
							// not
							// already on the map center

							if (markerLocation.getLatitude() != mapCenter.latitude
									|| markerLocation.getLongitude() != mapCenter.longitude) {
								MoveCameraMarker(markerLocation, fZoomLevel);
								marker.setPosition(new LatLng(markerLocation
										.getLatitude(), markerLocation
										.getLongitude()));

							}

							// set text field
							addressTextField.setText(markerLocation.getCity());

							// stop progress
							progressDialog.dismiss();
						}
					});

				} else {
					// A null result goes down the error path, which resets the text field and
					// dismisses the dialog.
					errorLoadingLocation(new Error(
							"Location was null " + Utils.getStackTraceString()));
				}
			}

			public void errorLoadingLocation(final Error er) {

				QLog.w("Qalixa", er.getMessage() + Utils.getStackTraceString());

				// report back the progress stop
				Post_LocationView.this.runOnUiThread(new Runnable() {
					public void run() {

						// set the textfield to the select location text
						addressTextField
								.setText(getString(R.string.select_location));

						// stop progress
						progressDialog.dismiss();
					}
				});
			}
		};
	}

	/**
	 * Get the map's visible location bounds
	 */
	public LatLngBounds getMapBounds() {
		// This needs googleMap to be non-null and laid out.
		return googleMap.getProjection().getVisibleRegion().latLngBounds;
	}

}
