/*
 * Runs the contact step of posting an offer: it takes a RegisterProductObject from the
 * "postObject" intent extra, fills the name, email, phone and company fields from saved user data,
 * and shows the offer's city. If the location has no city yet, the city is fetched in the
 * background. The next action validates the fields, copies them into the post's Contact and into
 * saved user data, and opens Post_4_OfferAttributes for a result. Back copies the fields the same
 * way without validating and returns the object with RESULT_OK. Results from the location picker
 * and from step 4 update postObject. While the screen is resumed, an image-upload error listener
 * stays registered.
 */
package com.brivovio.qandroidapp.post;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovio.qandroidapp.GPSTracker;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.HomeView;
import com.brivovio.qandroidapp.activities.QCoreActivity;
import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.brivovio.qandroidapp.blocks.LocationBlock;
import com.brivovio.qandroidapp.managers.ImageUploadManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QLocationManager;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.PositionSelectionMethod;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.postobjects.Contact;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.utils.Utils;

public class Post_3_ContactInformation extends QCoreActivity implements View.OnClickListener {
    /**
     * Request code for Post_LocationView, matched in onActivityResult.
     */
    private static int locationDatas = 555;
    /**
     * Request code for Post_4_OfferAttributes; when it returns RESULT_OK, its result replaces
     * postObject.
     */
    private static int postView4Id = 604;

    /**
     * Each click copies the checkbox state into postObject's Contact, so the Contact always holds
     * the last choice.
     */
    CheckBox hidePhoneCB, hideLocationCB;
    /**
     * The post being built, passed to later steps and back by Intent extra; it is replaced when
     * step 4 returns a result.
     */
    RegisterProductObject postObject;

    EditText companyName, name, email, phoneNumber;

    TextView selectedCity;
    RelativeLayout location_lyo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // postObject is read before super.onCreate, and the intent must carry "postObject". An
        // empty Contact is attached so that the rest of the screen can call getContact() and set
        // fields without null checks.
        postObject = (RegisterProductObject) this.getIntent().getSerializableExtra("postObject");
        if (postObject.getContact() == null)
            postObject.setContact(new Contact());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_oth_3);

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.personalinformation));
        }

        companyName = (EditText) this.findViewById(R.id.reg_other3_company_name);
        name = (EditText) this.findViewById(R.id.reg_other3_name);
        email = (EditText) this.findViewById(R.id.reg_other3_email);
        phoneNumber = (EditText) this.findViewById(R.id.reg_other3_phone);
        selectedCity = (TextView) this.findViewById(R.id.reg_other3_lay_location_et2);
        location_lyo = (RelativeLayout) this.findViewById(R.id.reg_other3_lay_location);

        hidePhoneCB = (CheckBox) findViewById(R.id.reg_other3_hide_phone_cb);
        hideLocationCB = (CheckBox) findViewById(R.id.reg_other3_hide_location_cb);

        location_lyo.setOnClickListener(this);
        hidePhoneCB.setOnClickListener(this);
        hideLocationCB.setOnClickListener(this);

        companyName.setHint("\u200E" + companyName.getHint());
        String hintText = "\u200E" + " ( " + getString(R.string.register_email_hiddeninad) + " ) ";
        hintText = getString(R.string.email) + hintText;
        email.setHint(hintText);
        name.setHint("\u200E" + name.getHint());
        email.setHint("\u200E" + email.getHint());
        phoneNumber.setHint("\u200E" + phoneNumber.getHint());

        // Saved values are filled in first; fixViewRules then hides the company field when needed
        // and restores the checkbox states from the Contact.
        ShowSaveProfile();
        this.fixViewRules();

        // When the offer has no location, the session's device location is stored in it before
        // manageLocation reads it.
        if (postObject.getOffer().getQLocation() == null)
            postObject.getOffer().setQLocation(QSessionManager.sharedInstance(getApplicationContext()).getDeviceLocation());

        manageLocation();

        QAnalytics.trackScreen(getApplicationContext(), "Personal post view");
    }

    /**
     * Rules for fields in this view
     */
    private void fixViewRules() {
        // The company field is shown only for Business advertisers, and isValid only requires it
        // in that case.
        if (postObject.getOffer().getAdvertiserType() != BaseEnums.Advertiser.Business)
            companyName.setVisibility(View.GONE);

        if (postObject.getContact() != null) {
            hidePhoneCB.setChecked(postObject.getContact().getHidePhone());
            hideLocationCB.setChecked(postObject.getContact().getHideLocation());
        }
    }

    /**
     * Shows the offer's city. If the offer has no location, the GPS tracker's base location is
     * used only for display and lookup, not stored. If the location was picked by Search, hiding
     * the location is forced on. If there is no city, "loading" is shown while QLocationManager
     * fetches a location for the latitude and longitude. On success the fetched location is stored
     * in the offer; on error the "select location" text is shown and hiding the location is forced
     * on.
     */
    private void manageLocation() {
        QLocation qLocation = postObject.getOffer().getQLocation();
        if (qLocation == null)
            qLocation = GPSTracker.sharedInstance(this.getApplicationContext()).getBaseLocation();

        if (qLocation != null) {
            if (qLocation.getCity() != null) {
                selectedCity.setText(qLocation.getCity());
                if (qLocation.getPoitionSelectionMethod() == PositionSelectionMethod.Search) {
                    hideLocationCB.setChecked(true);
                    postObject.getContact().setHideLocation(true);
                }
            } else {
                selectedCity.setText(getString(R.string.loading___));
                // The callbacks may arrive off the UI thread, so every view and postObject change
                // inside them goes through runOnUiThread.
                QLocationManager.getLocation(this.getApplicationContext(), qLocation.getLatitude(), qLocation.getLongitude(), false, new LocationBlock() {
                    @Override
                    public void loadedLocation(final QLocation loadedLocation) {
                        Post_3_ContactInformation.this.runOnUiThread(new Runnable() {
                            public void run() {
                                postObject.getOffer().setQLocation(loadedLocation);
                                selectedCity.setText(loadedLocation.getCity());
                            }
                        });
                    }

                    @Override
                    public void errorLoadingLocation(Error error) {
                        // Errors whose message contains ZERO_RESULTS are not reported; all others
                        // are sent with the caller's line info.
                        if (!error.getMessage().contains("ZERO_RESULTS"))
                            QAnalytics.sharedInstance(getApplicationContext()).sendErrorReport(error.getMessage() + " " + Utils.getLineInfo());
                        Post_3_ContactInformation.this.runOnUiThread(new Runnable() {
                            public void run() {
                                selectedCity.setText(getString(R.string.select_location));
                                hideLocationCB.setChecked(true);
                                postObject.getContact().setHideLocation(true);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        // A new listener is registered on each resume, before super.onResume, so upload errors
        // reach only the screen in front.
        ImageUploadManager.sharedInstance(this.getApplicationContext()).setImageBlock(getUploadListener());
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The listener is let go while this screen is not in front; onResume sets it again.
        ImageUploadManager.sharedInstance(this.getApplicationContext()).setImageBlock(null);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The fields are read first so the previous step gets the user's edits, including empty
        // ones, and those edits are also saved for the next post.
        this.ReadContactInfoFromFields();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("postObject", postObject);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Prefills the four fields from QSavedUserData, which ReadContactInfoFromFields writes on each
     * next or back.
     */
    private void ShowSaveProfile() {
        String p_companyName = QSavedUserData.savedData(this.getApplicationContext()).getBussinessName();
        String p_name = QSavedUserData.savedData(this.getApplicationContext()).getContactName();
        String p_email = QSavedUserData.savedData(this.getApplicationContext()).getContactEmail();
        String p_phone = QSavedUserData.savedData(this.getApplicationContext()).getContactPhonenumber();

        companyName.setText(p_companyName);
        name.setText(p_name);
        email.setText(p_email);
        phoneNumber.setText(p_phone);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu created in the xml file; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_activity_actions, menu);

        // A custom action view does not pass its clicks to onOptionsItemSelected by itself, so its
        // click listener runs the item's action through the menu.
        final Menu actionMenu = menu;
        final MenuItem item = menu.findItem(R.id.action_next);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionMenu.performIdentifierAction(item.getItemId(), 0);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_next:
                // When invalid, isValid has already shown the alert, and the item is still
                // reported as handled.
                if (this.isValid()) {
                    this.ReadContactInfoFromFields();
                    Intent iRegOth4 = new Intent(this.getApplicationContext(), Post_4_OfferAttributes.class);
                    iRegOth4.putExtra("postObject", postObject);
                    startActivityForResult(iRegOth4, postView4Id);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_other3_hide_phone_cb:
                postObject.getContact().setHidePhone(hidePhoneCB.isChecked());
                QLog.i("Qalixa", postObject.getContact().getHidePhone()? "Phone hide" : "Phone show");
                break;
            case R.id.reg_other3_lay_location:
                // The picker gets the current offer location, and its choice comes back in
                // onActivityResult under locationDatas.
                Intent openLocationMenu = new Intent(this.getApplicationContext(), Post_LocationView.class);
                openLocationMenu.putExtra("location", postObject.getOffer().getQLocation());
                startActivityForResult(openLocationMenu, locationDatas);
                break;
            case R.id.reg_other3_hide_location_cb:
                postObject.getContact().setHideLocation(hideLocationCB.isChecked());
                QLog.i("Qalixa", postObject.getContact().getHideLocation()? "Location hide" : "Location show");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if ((requestCode == locationDatas) && (resultCode == RESULT_OK)) {
            if (data.hasExtra("location")) {
                QLocation location = (QLocation) data.getSerializableExtra("location");
                // A null location is reported but still stored; manageLocation then falls back to
                // the GPS base location for display, and isValid will fail on location.
                if (location == null)
                    QAnalytics.sharedInstance(getApplicationContext()).sendErrorReport("Retrived null location from post location view.");
                postObject.getOffer().setQLocation(location);
                manageLocation();
            }
        } else if ((requestCode == postView4Id) && (resultCode == RESULT_OK)) {
            // The whole object from step 4 replaces postObject, keeping step 4's changes; the
            // fields on screen are not reloaded from it.
            if (data.hasExtra("postObject"))
                postObject = (RegisterProductObject) data.getSerializableExtra("postObject");
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Any exception from starting an activity is logged as a warning and swallowed, so callers
        // carry on as if it started.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            QLog.w("Qalixa", e.getMessage() + Utils.getStackTraceString());
        }
    }

    /**
     * Each field goes both into the post's Contact and into saved user data, in the same order, so
     * the next post is prefilled with these values.
     */
    private void ReadContactInfoFromFields() {
        String _companyName = companyName.getText().toString();
        this.postObject.getContact().setCompanyName(_companyName);
        QSavedUserData.savedData(this.getApplicationContext()).setBussinessName(_companyName);

        String _name = name.getText().toString();
        this.postObject.getContact().setName(_name);
        QSavedUserData.savedData(this.getApplicationContext()).setContactName(_name);

        String _email = email.getText().toString();
        this.postObject.getContact().setEmail(_email);
        QSavedUserData.savedData(this.getApplicationContext()).setContactEmail(_email);

        String _phone = phoneNumber.getText().toString();
        this.postObject.getContact().setPhone(_phone);
        QSavedUserData.savedData(this.getApplicationContext()).setContactPhoneNumber(_phone);
    }

    /**
     * Collects the label of each missing or bad field, one per line, and shows them in a single
     * alert. The location must have an address, city and country, and a gap in any of them adds
     * the location label once. An empty email and a badly formed email both add the email label.
     * For example, a Business offer with an empty company and an empty phone gives "company
     * name\nphone number" and returns false. With no labels collected it returns true.
     */
    private boolean isValid() {

        String message = "";
        QLocation location = postObject.getOffer().getQLocation();

        if ((postObject.getOffer().getAdvertiserType() == BaseEnums.Advertiser.Business) && companyName.getText().toString().equals("")) {
            message = this.addToMessage(message, getString(R.string.companyname));
        }

        if (location == null) {
            message = this.addToMessage(message, getString(R.string.location));
        } else if (location.getAddress() == null) {
            message = this.addToMessage(message, getString(R.string.location));
        } else if (location.getCity() == null) {
            message = this.addToMessage(message, getString(R.string.location));
        } else if (location.getCountry() == null) {
            message = this.addToMessage(message, getString(R.string.location));
        }

        if (name.getText().toString().equals(""))
            message = this.addToMessage(message, getString(R.string.name));


        if (email.getText().toString().equals(""))
            message = this.addToMessage(message, getString(R.string.email));
        else if (!isValidEmail(email.getText().toString()))
            message = this.addToMessage(message, getString(R.string.email));

        if (phoneNumber.getText().toString().equals("")) {
            message = this.addToMessage(message, getString(R.string.phonenumber));
        }

        if (message.trim().equalsIgnoreCase(""))
            return true;
        else {
            Utils.showAlertView(this, getString(R.string.missing_information), message);
            return false;
        }
    }

    /**
     * A newline is added only when the message already holds text: "" plus "Name" gives "Name",
     * and "Name" plus "Email" gives "Name\nEmail".
     */
    private String addToMessage(String msg, String missing) {
        String message = msg;
        if (!message.trim().equalsIgnoreCase("")) {
            message += "\n";
        }
        message += missing;
        return message;
    }

    /**
     * Returns false for null; otherwise the whole text must match Android's EMAIL_ADDRESS pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Shows the upload error; pressing OK opens HomeView with FLAG_ACTIVITY_CLEAR_TOP and the
     * extra "success" set to true.
     */
    public void showImageUploadErrorAlertView(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String title = getString(R.string.error);
        alert.setTitle(title);
        alert.setMessage(message);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), HomeView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("success", true);
                startActivity(intent);
            }
        });
        alert.show();
    }

    /**
     * Only upload errors are handled. The callback may run on any thread, so the dialog is posted
     * to the main looper.
     */
    public ImageBlock getUploadListener() {
        return new ImageBlock() {
            public void imageErrorUploading(final Error error) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showImageUploadErrorAlertView(error.getMessage());
                    }
                });
            }
        };
    }
}
