/*
 * A full-screen map on which the user picks a search area by tapping the map, pressing the
 * my-location button, or typing an address, then confirms it with the action bar check. The
 * starting area comes from the intent extra "location", read in initilizeMap on every resume. Each
 * pick replaces searchLocation, moves the camera, and asks QLocationManager to resolve the place;
 * the LocationBlock callbacks then update searchLocation and the address field and dismiss the
 * spinner on the UI thread. A LocationClient is connected during creation, requests high-accuracy
 * updates once connected, drops them after the first fix, and is disconnected in onDestroy.
 */
package com.brivovio.qandroidapp.activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brivovio.qandroidapp.LocationUtils;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.blocks.LocationBlock;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QLocationManager;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.QSearchLocation;
import com.brivovio.qandroidapp.utils.Utils;

public class LocationFinder extends QCoreActivity 
implements
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationButtonClickListener, LocationListener, View.OnKeyListener
{
	String Lkey = "QLocation";
	
	private GoogleMap googleMap;
	View vwFields;
	EditText addressTextField;
	
	/**
	 * The current selection, which may be null until an intent extra, tap, search or my-location
	 * fix supplies one; the camera helpers read it without checking for null.
	 */
	SearchLocation searchLocation;
	
	private ImageButton btnSearch;

	private LocationRequest locationRequestSettings;
	private LocationClient locationClient;
	private MapNaviationAction _mapNaviationAction;
	ActionBar actionBar;
	
	/**
	 * Shown while a lat/long lookup runs, and dismissed by the lookup callbacks or in onStop.
	 */
	ProgressDialog progressDialog;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView (R.layout.location);
		
	    QActionBar actionBar = new QActionBar(LocationFinder.this,QActionBar.Department.Off,QActionBar.OptionAction.On,QActionBar.UpAction.On);
	    actionBar.setTitle(R.string.select_search_area);
	    actionBar.setOption(R.drawable.ic_check_white);
	    actionBar.setOptionAction(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		reportSelectedLocation();
	    	}
	    });

		vwFields = findViewById(R.id.lay_fields);
		vwFields.setOnClickListener(Utils.noOpListener());
		addressTextField = (EditText)findViewById(R.id.filter_loc_address);
		addressTextField.setOnKeyListener(this);

		btnSearch = (ImageButton)findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(handleSearch());

	    // Connecting is asynchronous; onConnected later uses locationRequestSettings, so that
	    // object has to exist before the callback arrives.
	    setupLocationClient();
		
		locationRequestSettings = new LocationRequest();
		locationRequestSettings.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);
		locationRequestSettings.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequestSettings.setFastestInterval(LocationUtils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
		
		progressDialog = new ProgressDialog(LocationFinder.this,R.style.MyTheme);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		// The dialog starts hidden and is shown only in manageUpdatedLocation.
		progressDialog.hide();

	    QAnalytics.trackScreen(getApplicationContext(),"Fullscreen map view");

	}
	
	private View.OnClickListener handleSearch() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes the keyboard for whichever view has focus before the address lookup
				// starts.
				View view = getCurrentFocus();
				Utils.closeSoftInput(LocationFinder.this, view);
				
				updateLocationFromSearchField();
			}
		};
	}

	private void updateLocationFromSearchField() {
		String address = addressTextField.getText().toString();
		updateLocationFromString(address);
	}
	private void updateLocationFromString(String searchText) {
		// Empty or null text starts no lookup; typed searches always zoom to the address
		// resolution level when the result is applied.
		if(!Utils.isNullOrEmpty(searchText)){			
			boolean autoZoom = true;
			QLocationManager.getLocation(getApplicationContext(), searchText, false, getLocationSearchBlock(autoZoom));
		}
	}

	/*
	 * Setup the location client
	 */
	private void setupLocationClient() {

		locationClient = new LocationClient(this, this, this);
		tryEnsureLocationClientConnected();

	}
	private void tryEnsureLocationClientConnected() {

		// Connects only when not already connected, so the my-location button can call this again
		// without side effects.
		if(!locationClient.isConnected()){
			locationClient.connect();
		}

	}

	protected void onResume()
	{
		super.onResume();
		// The map is set up on each resume, which also reloads searchLocation from the intent
		// extra.
		initilizeMap();
	}

	protected void onStop()
	{
		super.onStop();
		// Dismissed here so the spinner does not stay attached once the activity stops.
		progressDialog.dismiss();
	}

	protected void onDestroy()
	{
		// Updates are removed before disconnecting, since the client needs a connection to
		// unregister this listener.
		locationClient.removeLocationUpdates(this);
		locationClient.disconnect();
		super.onDestroy();
	}

	private void initilizeMap()
	{
		searchLocation = (SearchLocation)this.getIntent().getSerializableExtra("location");

		if (googleMap == null) 
		{
			// getMap can return null, for example without Google Play services; that case falls to
			// the analytics report below.
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		}

		if (googleMap != null) 
		{			
			googleMap.setMyLocationEnabled(true);
			googleMap.setOnMapClickListener(this);
			googleMap.setOnMapLongClickListener(this);
			googleMap.setOnMyLocationButtonClickListener(this);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// The starting area is shown by moving the camera without animation.
			if(searchLocation != null){
				MoveCameraMarker();
			}
		}
		else 
		{
			getAnalytics().reportEvent("location", "missing map", "no google play service");
		}
	}

	private void locationUpdated(boolean autoZoom) {

		// The camera moves first, then the lat/long lookup fills in the city and address text.
		AnimateCameraMarkerLockedRadius();	

		manageUpdatedLocation(autoZoom);


	}

	private void manageUpdatedLocation(final boolean autoZoom) {
		
		// Avoids starting a lookup and showing the dialog after the activity has begun finishing.
		if(isFinishing())
			return;
		
		if(searchLocation.getCity() != null){
			addressTextField.setText(searchLocation.getCity());
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});

		//Only search by lat long, forget any original search string
		QLocationManager.getLocation(getApplicationContext(), searchLocation.getLatitude(), searchLocation.getLongitude(), false, getLocationSearchBlock(autoZoom));
	}
	
	@Override
	public boolean onMyLocationButtonClick() {
		tryEnsureLocationClientConnected();

		if(locationClient.isConnected()){
			Location currentLocation = locationClient.getLastLocation();
			// With no last known fix nothing changes, but true is still returned, which consumes
			// the click so the map does not run its own my-location centering.
			if (currentLocation == null)
				return true;
			searchLocation = SearchLocation.withDefaultDistance(currentLocation.getLatitude(),currentLocation.getLongitude());
			AnimateCameraMarkerLockedRadius();
			
			// Uses the city-only callback, so the camera stays on the fix instead of moving to the
			// resolved place.
			QLocationManager.getLocation(getApplicationContext(), searchLocation.getLatitude(), searchLocation.getLongitude(), false, getLocationCityUpdateBlock());	        
		}

		return true;
	}
	
	

	private void reportSelectedLocation() {
		
		if (googleMap != null){
			
			Intent backToHomeViewIntent = new Intent();
			
			SearchLocation returnLocation;

			LatLng mapCenter = googleMap.getCameraPosition().target;

			//Use the new location if the distance has change
			if (searchLocation != null && searchLocation.getCity() != null && searchLocation.isCloseTo(mapCenter)) {
				returnLocation = searchLocation;
				returnLocation.setSearchBounds(getMapBounds());
			}
			else {
				returnLocation = new SearchLocation(mapCenter, getMapBounds());
			}

			backToHomeViewIntent.putExtra("location", returnLocation);
			setResult(RESULT_OK, backToHomeViewIntent);
			finish();
		}else{
			QLog.w("ClassifiedsApp", "Google maps was not initialized so did not report location");
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private LatLngBounds getMapBounds() {
		return googleMap.getProjection().getVisibleRegion().latLngBounds;
	}

	private double getMetersInWidth(){
		LatLng left = googleMap.getProjection().getVisibleRegion().farLeft;
		LatLng right = googleMap.getProjection().getVisibleRegion().farRight;
		
		double m_per_deg_lat, m_per_deg_lon;
		
		double latMid = (left.latitude + right.latitude) /2.0;
		
		m_per_deg_lat = 111132.954 - 559.822 * Math.cos( 2.0 * latMid ) + 1.175 * Math.cos( 4.0 * latMid);
		m_per_deg_lon = 111132.95000282042 * Math.cos( latMid );

		double deltaLat = Math.abs(left.latitude - right.latitude);
		double deltaLon = Math.abs(left.longitude - right.longitude);

		return Math.sqrt( Math.pow( deltaLat*m_per_deg_lat,2) + Math.pow( deltaLon*m_per_deg_lon,2) );
		}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Enter triggers the address search on key release only; returning false lets the EditText
		// still handle the key.
		if(event.getAction() == KeyEvent.ACTION_UP)
		{
			if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				updateLocationFromSearchField();
			}
		}
		return false;
	}

	private void MoveCameraMarker() {

		MoveCameraMarker(null);
	}
	/**
	 * A bounding box fits the whole box to the screen with no padding; without a box, a null zoom
	 * only recenters and keeps the current zoom, and any other zoom recenters and zooms.
	 */
	private void MoveCameraMarker(Float defaultZoomLevel) {

		QSearchLocation location = searchLocation.getBoundedLocation();
		
		if(location != null)
		{
			if(location.getBoundingBox() != null){
				 int w = Utils.getScreenWidth(this);
				 int h = Utils.getScreenHeight(this);
				 
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(location.getBoundingBox(), w, h, 0));
			}
			else if(defaultZoomLevel == null)
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())));
			else
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), defaultZoomLevel));
		}
	}

	private void AnimateCameraMarkerLockedRadius()
	{
		AnimateCameraMarkerLockedRadius(null);
	}
	
	/**
	 * Same three cases as MoveCameraMarker, but the camera animates to the target.
	 */
	private void AnimateCameraMarkerLockedRadius(Float defaultZoomLevel)
	{
		QSearchLocation location = searchLocation.getBoundedLocation();
		
		if(location != null)
		{
			if(location.getBoundingBox() != null){
				 int w = Utils.getScreenWidth(this);
				 int h = Utils.getScreenHeight(this);
				 
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(location.getBoundingBox(), w, h, 0));
			}
			else if(defaultZoomLevel == null)
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())));
			else
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), defaultZoomLevel));
		}
	}
	
	private void startPeriodicUpdates() {
		locationClient.requestLocationUpdates(locationRequestSettings, this);
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
		if (connectionResult.hasResolution()) {
			
			try {
				Location currentLocation = locationClient.getLastLocation();
				searchLocation = new SearchLocation(new QSearchLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), getMapBounds()));
				
				locationUpdated(false);
			} catch (Exception e) {
				getAnalytics().sendErrorReport(e);
			}
		}
	}
	

	@Override
	public void onConnected(Bundle bundle)
	{
		startPeriodicUpdates();
	}

	@Override
	public void onDisconnected()
	{

		
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		// Updates stop as soon as the first fix arrives; the fix is not stored here.
		locationClient.removeLocationUpdates(this);
	}
	
	@Override
	public void onMapLongClick(LatLng point)
	{
		mapClick(point);
	}

	@Override
	public void onMapClick(LatLng point)
	{
		mapClick(point);
	}

	/**
	 * Taps and long presses both replace the selection with the tapped point and zoom once its
	 * address resolves.
	 */
	private void mapClick(LatLng point) {
		searchLocation = new SearchLocation(point);
		locationUpdated(true);
	}
	
	/**
	 * Only fills the city on the current selection and the address field, and leaves the camera
	 * where it is.
	 */
	public LocationBlock getLocationCityUpdateBlock(){
	
		return new LocationBlock() {
			
			@Override
			public void loadedLocation(final QLocation location) {
				if(location != null)
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Runs on the UI thread because the lookup may call back on another
							// thread and the code touches views here.
							searchLocation.setCity(location.getCity());
							addressTextField.setText(searchLocation.getCity());
							progressDialog.dismiss();
						}
					});
				}
				else
					errorLoadingLocation(new Error("Location was null " + Utils.getStackTraceString()));
			}
			
			@Override
			public void errorLoadingLocation(Error error) {
				QLog.w("ClassifiedsApp", error.getMessage() + Utils.getStackTraceString());
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						addressTextField.setText("");
						progressDialog.dismiss();
					}
				});
				
			}
		};
	}

	/**
	 * Applies a resolved place to the selection and the camera; autoZoom picks the address
	 * resolution zoom instead of keeping the current zoom.
	 */
	public LocationBlock getLocationSearchBlock(final boolean autoZoom){
		
		return new LocationBlock() {
			
			@Override
			public void loadedLocation(final QLocation newLocation) {
				if(newLocation != null)
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							LatLng mapCenter = googleMap.getCameraPosition().target;
							
							// A result near the current map center keeps the existing selection
							// and camera, so repeat lookups of the same spot don't move the map;
							// only a distant result replaces searchLocation and animates to it.
							if (!SearchLocation.areClose(newLocation.getLatLng(), mapCenter)) {
								
								
								searchLocation = new SearchLocation(newLocation);
								
								if(autoZoom)
									AnimateCameraMarkerLockedRadius(searchLocation.getZoomLevelForAddressResolution());
								else
									AnimateCameraMarkerLockedRadius();

							}
							
							// Runs in both branches, so the field shows the city of whichever
							// selection was kept.
							addressTextField.setText(searchLocation.getCity());
							
							progressDialog.dismiss();
						}
					});
				}
				else
					errorLoadingLocation(new Error("Location was null " + Utils.getStackTraceString()));
			}
			
			@Override
			public void errorLoadingLocation(Error error) {
				QLog.w("ClassifiedsApp", error.getMessage() + Utils.getStackTraceString());
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// On any failure the address field is cleared and the spinner closed, so
						// the screen does not stay blocked.
						addressTextField.setText("");
						progressDialog.dismiss();
					}
				});
				
			}
		};
	}
}
