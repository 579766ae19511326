/*
 * Shows the contact options for an offer passed in the "offer" extra as a Serializable. onCreate
 * binds the text, call and mail views, reads the offer and then sets up the map. The map centres
 * on the offer's location and the address view shows a region name looked up from those
 * coordinates. Each tap reports an analytics event with the offer ID before opening the SMS app,
 * the dialer or the mail screen. Of the Play services callbacks, only connection failure does
 * anything.
 */
package com.brivovio.qandroidapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brivovio.qandroidapp.LocationUtils;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QLocationManager;
import com.brivovio.qandroidapp.objects.GistLocation;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.searchobjects.QOffer;
import com.brivovio.qandroidapp.utils.Utils;

public class ContactIndividual extends QCoreActivity implements View.OnClickListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    private QOffer offer;

    private TextView smsTv;

    private TextView callTv;

    private TextView mailTv;

    private TextView addressTv;

    private GoogleMap googleMap;

    private MapFragment gmFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QAnalytics.trackScreen(getApplicationContext(), "Article contact view");

        this.setContentView(R.layout.contact_individual);


        new QActionBar(this, QActionBar.Department.Off, QActionBar.OptionAction.Off, QActionBar.UpAction.On).setTitle(R.string.contact);

        addressTv = (TextView) findViewById(R.id.contact_address);
        callTv = (TextView) findViewById(R.id.contact_call);
        smsTv = (TextView) findViewById(R.id.contact_sms);
        mailTv = (TextView) findViewById(R.id.contact_mail);

        mailTv.setOnClickListener(this);
        smsTv.setOnClickListener(this);
        callTv.setOnClickListener(this);

        Intent i = this.getIntent();
        // The offer read here is used by every click handler and by the map setup that follows.
        offer = (QOffer) i.getSerializableExtra("offer");

        initilizeMap();
    }

    @Override
    public void onClick(View v) {
        String category = "contact";
        // Views with other IDs fall through the switch and are ignored.
        switch (v.getId()) {

            case R.id.contact_sms:
                getAnalytics().reportEvent(category, "contactButtonPressedText", offer.getId());
                startSMS();
                break;

            case R.id.contact_call:
                getAnalytics().reportEvent(category, "contactButtonPressedCall", offer.getId());
                startCALL();
                break;

            case R.id.contact_mail:
                getAnalytics().reportEvent(category, "contactButtonPressedMail", offer.getId());
                startMESSAGE();
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // When Play services offers a resolution, an activity is started with the location failure
        // request code; otherwise the failure is ignored.
        if (result.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult(this, LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                getAnalytics().sendErrorReport(e);
                e.printStackTrace();
            }
        }
    }

    private void initilizeMap() {
        // The fragment is looked up only while no map is held. If the fragment is missing or
        // returns no map, the rest is skipped and the address text stays empty.
        if (googleMap == null) {
            gmFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.contact_map);
            if (gmFragment != null) {
                googleMap = gmFragment.getMap();
            }
        }
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            QLocation qLocation = offer.getContact().getLocation();

            LatLng latlng = new LatLng(qLocation.getLatitude(), qLocation.getLongitude());
            // Zoom level 14 frames the area around the offer's coordinates.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng).zoom(14).build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            MarkerOptions markerOptions = new MarkerOptions().position(latlng).draggable(true);
            googleMap.addMarker(markerOptions);
            try {
                // A failed reverse lookup is only printed, leaving the address text empty while
                // the map still shows.
                GistLocation region = QLocationManager.getGistLocationFrom(getApplicationContext(), latlng.latitude, latlng.longitude);
                addressTv.setText(region.name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The map view is hidden after the marker is placed when the seller hides the
            // location; the address text is still set.
            if (offer.getContact().isHideLocation() && gmFragment.getView() != null) {
                gmFragment.getView().setVisibility(View.GONE);
            }
        }
    }

    private void startSMS() {
        if (canText()) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The sms: URI opens a messaging app addressed to the offer's phone number.
            sendIntent.setData(Uri.parse("sms:" + offer.getContact().getPhone()));
            startActivity(sendIntent);
        } else {
            Utils.showAlertView(this, R.string.error, R.string.no_number_is_available_);
        }
    }

    private void startCALL() {
        if (canCall()) {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + offer.getContact().getPhone()));
            startActivity(callIntent);
        } else {
            Utils.showAlertView(this, R.string.error, R.string.no_number_is_available_);
        }
    }

    /**
     * Mail has no phone checks; the offer and the "contact" type are passed on to
     * ContactIndividualMail.
     */
    private void startMESSAGE() {
        Intent intent = new Intent(getApplicationContext(), ContactIndividualMail.class);
        intent.putExtra("type", "contact");
        intent.putExtra("offer", offer);
        startActivity(intent);
    }

    /**
     * Calling needs a phone on the device, an offer number, and the seller not hiding the phone.
     */
    private boolean canCall() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio, as on a Wi-Fi-only tablet.
        boolean hasPhoneService = mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        boolean hasValidNumber = offer.hasPhoneNumber();
        boolean isPhoneHidden = offer.getContact().isHidePhone();

        return hasPhoneService && hasValidNumber && !isPhoneHidden;
    }

    /**
     * Texting uses the same three checks as calling: telephony present, a phone number on the
     * offer, and the phone not hidden.
     */
    private boolean canText() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        boolean hasValidNumber = offer.hasPhoneNumber();
        boolean isPhoneHidden = offer.getContact().isHidePhone();

        return hasPhoneService && hasValidNumber && !isPhoneHidden;
    }
}
