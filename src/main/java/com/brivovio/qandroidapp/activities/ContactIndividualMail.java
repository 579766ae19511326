/*
 * Lets the user send one of three messages about an offer: a contact message to its poster, a
 * report, or a request for edit instructions, picked by the intent's "type" extra. onCreate reads
 * the intent first, then builds the views, because view setup depends on the mode flags and the
 * offer. A button click validates the fields, builds a JSON body and queues a background post to a
 * department-specific URL ending in the offer id. The reply code comes back on the UI thread and
 * is shown to the user. A shared pressed flag blocks repeat sends until a failed reply clears it.
 */
package com.brivovio.qandroidapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.AssyncTaskQueueManager;
import com.brivovio.qandroidapp.managers.NetworkManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.searchobjects.QOffer;
import com.brivovio.qandroidapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactIndividualMail extends QCoreActivity implements View.OnClickListener {

    private EditText nameEt, emailEt, messageEt;
    private Button sendBtn;
    /**
     * Set by managerIntentData, which sets at most one of the three. If the type matches none of
     * them, all stay false and getUrl returns null.
     */
    private boolean typeContact = false, typeReport = false, typeEdit = false;

    private ProgressDialog progressDialog;
    /**
     * Becomes true as soon as a send starts and is reset only by a non-2xx reply, so canSendMail
     * refuses new sends while one is in flight and after a success.
     */
    private boolean messageButtonpressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call super
        super.onCreate(savedInstanceState);

        // Created before anything else in onCreate so that onBackPressed and onPause always have a
        // dialog to dismiss.
        progressDialog = new ProgressDialog(this, R.style.CustomAlertDialogStyle);

        // Manage intent
        managerIntentData();

        // Load in XML
        loadViewProperties();

    }

    /**
     * Read from the session once, when the intent is handled; the three URL builders switch on it
     * to pick the base path.
     */
    private BaseEnums.Department selecteDepartment;
    private QOffer offer;

    private void managerIntentData() {
        // Get Intent Data
        Intent passedIntent = getIntent();

        // Get type
        String type = passedIntent.getStringExtra("type");
        // Expects the "type" extra to be present. Case is ignored, so "Contact" also selects
        // contact mode.
        if (type.equalsIgnoreCase("contact")) {
            typeContact = true;
        } else if (type.equalsIgnoreCase("report")) {
            typeReport = true;
        } else if (type.equalsIgnoreCase("edit")) {
            typeEdit = true;
        }

        // Get the Recently selected Department
        selecteDepartment = QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext());

        // Get the offer
        offer = (QOffer) passedIntent.getSerializableExtra("offer");

        // Set Title and Manage Action Bar
        QActionBar actionBar = new QActionBar(this, QActionBar.Department.Off, QActionBar.OptionAction.Off, QActionBar.UpAction.On);
        // The title follows the same mode flags; with no matching mode the action bar keeps no
        // title from here.
        if (typeContact) {
            actionBar.setTitle(R.string.contact);
        } else if (typeReport) {
            actionBar.setTitle(R.string.report_placement);
        } else if (typeEdit) {
            actionBar.setTitle(R.string.edit);
        }
    }

    @Override
    public void onBackPressed() {
        // Dismissing first keeps the dialog from outliving the activity's window when it closes.
        progressDialog.dismiss();
        super.onBackPressed();
    }

    /**
     * Must run after managerIntentData, since every branch below reads the mode flags and contact
     * mode reads the offer.
     */
    private void loadViewProperties() {
        // Get view
        setContentView(R.layout.contact_report_edit_view);

        // Get text fields [ name, email and message ]
        nameEt = (EditText) findViewById(R.id.contact_name);
        emailEt = (EditText) findViewById(R.id.contact_email);
        messageEt = (EditText) findViewById(R.id.contact_message);

        // Get button [ Send or Report ]
        sendBtn = (Button) findViewById(R.id.contact_send_btn);

        // Set Name, email - if there is info in saved data
        nameEt.setText(QSavedUserData.savedData(getApplicationContext()).getContactName());
        // Name and email are prefilled from saved user data, so returning users may already pass
        // validation.
        emailEt.setText(QSavedUserData.savedData(getApplicationContext()).getContactEmail());


        // Set button click listener
        sendBtn.setOnClickListener(this);

        // Manage them based on different factors
        if (typeContact) {

            sendBtn.setText(R.string.send);

            // The template may hold a "%@" placeholder. With name "Shop", "Write to %@" becomes
            // "Write to Shop"; a template without the placeholder gets the name appended. A null
            // name just removes the placeholder.
            String hintString = getString(R.string.write_message_to_);
            if (offer.getContact().getName() != null) {
                if (hintString.contains("%@")) {
                    hintString = hintString.replace("%@", offer.getContact().getName());
                } else {
                    hintString += offer.getContact().getName();
                }
            } else {
                if (hintString.contains("%@")) {
                    hintString = hintString.replace("%@", "");
                }
            }

            // Set hint text
            messageEt.setHint(hintString);

            // Track Screen
            QAnalytics.trackScreen(getApplicationContext(), "Contact message view");

        } else if (typeReport) {

            // Report mode hides the name field, so canSendMail does not require a name here.
            sendBtn.setText(R.string.report_placement);

            // Hide Name TextField
            nameEt.setVisibility(View.GONE);

            // Set Hint Text
            messageEt.setHint(R.string.please_write_your_complaint_here);

            // Track Screen
            QAnalytics.trackScreen(getApplicationContext(), "Report message view");

        } else if (typeEdit) {

            sendBtn.setText(R.string.send);

            // Hide Name TextField
            nameEt.setVisibility(View.GONE);
            messageEt.setVisibility(View.VISIBLE);
            // Edit mode fills the message field with instructions instead of a hint; canSendMail
            // does not check the message in this mode.
            messageEt.setText(R.string.edit_ad_instructions);

            // Track Screen
            QAnalytics.trackScreen(getApplicationContext(), "Edit message view");

        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.contact_send_btn: {
                // Validation runs first, and it also refuses when a send is already under way.
                if (canSendMail()) {
                    try {
                        sendMessage();
                    } catch (JSONException e) {
                        // A JSON failure is sent to analytics and no request is queued.
                        getAnalytics().sendErrorReport(e);
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds a newline-separated list of the missing field labels for the current mode: name only
     * in contact mode, email always, and message in contact and report modes. For example, contact
     * mode with an empty name and email alerts "Name\nEmail address\n" (the real text comes from
     * the string resources). It returns false without any alert once a send has been pressed.
     */
    private boolean canSendMail() {
        boolean canSend = false;

        // Check if user has already pressed the button
        if (!messageButtonpressed) {

            String message = "";

            // Loop over all fields and make sure they are filled in
            if (typeContact && nameEt.getText().toString().isEmpty()) {
                message += getString(R.string.name) + "\n";
            }

            if (emailEt.getText().toString().isEmpty()) {
                message += getString(R.string.email_address) + "\n";
            }

            if ((typeContact || typeReport) && messageEt.getText().toString().isEmpty()) {
                message += getString(R.string.message) + "\n";
            }

            // Check if there is a message to show the user
            if (message.isEmpty()) {

                // If user filled in all those fiels, sender can send it
                canSend = true;

            } else {

                Utils.showAlertView(ContactIndividualMail.this, R.string.missing_fields, message);

            }

        }

        return canSend;

    }

    private void sendMessage() throws JSONException {

        // Show that the send button is being used
        messageButtonpressed = true;
        // Marks the button as busy before the request is built, matching the pressed flag.
        sendBtn.setBackgroundResource(R.color.QalixaGrayColor);

        // Get Message
        String action = "contact";
        // Keys differ by mode: contact sends name/from/message/id, report sends from/reason/id,
        // and edit sends email/id.
        final JSONObject messageObject = new JSONObject();
        if (typeContact) {

            messageObject.put("name", nameEt.getText());
            messageObject.put("from", emailEt.getText());
            messageObject.put("message", messageEt.getText());
            messageObject.put("id", offer.getId());

        } else if (typeReport) {

            messageObject.put("from", emailEt.getText());
            messageObject.put("reason", messageEt.getText());
            messageObject.put("id", offer.getId());
            action = "report offer";

        } else if (typeEdit) {

            messageObject.put("email", emailEt.getText());
            messageObject.put("id", offer.getId());
            action = "get edit message";

        }

        // Build URL
        String url = getUrl() + offer.getId();

        // Check for random " in url that we've seen
        if (url.contains("\"")) {
            // Quote characters are stripped from the URL before it is used, and the action name is
            // included in the error report.
            url = url.replace("\"", "");
            getAnalytics().sendErrorReport("Got " + "\"" + " in id while trying to " + action);
        }

        // Set URL as final for runnable to work as expected
        final String urlFinal = url;

        // Turn message into string it can be sent to server
        final String messageString = messageObject.toString();

        // Show progress indicator
        progressDialog.show();

        // The network call runs on the queue's thread. Its result is posted back with
        // runOnUiThread because hiding the dialog and showing alerts touch views.
        Runnable sendTask = new Runnable() {

            @Override
            public void run() {
                // Start getting data
                final int responceCode = NetworkManager.sharedFetcher(getApplicationContext()).sendContactMessage(urlFinal, messageString);

                // Go back up to UI thread to set data
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Hide progress indicator
                        progressDialog.hide();

                        // Let user know message was sent
                        messageReturnedWithStatusCode(responceCode);

                    }
                });

            }

        };

        // Send task in queue
        AssyncTaskQueueManager.queue(sendTask);

    }

    private String getUrl() {
        // Picks the builder by mode; with no mode set it returns null.
        return typeContact ? getContactUrl() : typeReport ? getReportUrl() : typeEdit ? getEditUrl() : null;
    }

    private String getContactUrl() {

        // Dynamic URL Builder
        final String url;

        // Departments other than these three give a null base URL.
        switch (selecteDepartment) {
            case Vehicle: {
                url = "https://www.classifieds.example/v1/vehicle/contact/";
                break;
            }
            case Realestate: {
                url = "https://www.classifieds.example/v1/realestate/contact/";
                break;
            }
            case Classified: {
                url = "https://www.classifieds.example/v1/classified/contact/";
                break;
            }
            default: {
                url = null;
                break;
            }
        }

        return url;

    }

    private String getReportUrl() {

        // Dynamic URL Builder
        final String url;

        switch (selecteDepartment) {
            case Vehicle: {
                url = "https://www.classifieds.example/v1/vehicle/report/";
                break;
            }
            case Realestate: {
                url = "https://www.classifieds.example/v1/realestate/report/";
                break;
            }
            case Classified: {
                url = "https://www.classifieds.example/v1/classified/report/";
                break;
            }
            default: {
                url = null;
                break;
            }
        }

        return url;

    }

    private String getEditUrl() {

        // Dynamic URL Builder
        final String url;

        switch (selecteDepartment) {
            case Vehicle: {
                url = "https://www.classifieds.example/v1/vehicle/edit/";
                break;
            }
            case Realestate: {
                url = "https://www.classifieds.example/v1/realestate/edit/";
                break;
            }
            case Classified: {
                url = "https://www.classifieds.example/v1/classified/edit/";
                break;
            }
            default: {
                url = null;
                break;
            }
        }

        return url;

    }

    private void messageReturnedWithStatusCode(final int statusCode) {

        // Any 2xx code counts as success. The pressed flag stays true, so the button stays
        // disabled. Any other code, for example 500, shows the server-error text followed by "
        // [500]", logs the code, and re-enables sending by clearing the flag and restoring the
        // button color.
        if (statusCode >= 200 && statusCode < 300) {

            Utils.showAlertView(ContactIndividualMail.this, R.string.success, R.string.your_message_was_sent);

        } else {

            // Let user know we have an error
            Utils.showAlertView(ContactIndividualMail.this, getString(R.string.error), getString(R.string.encountered_server_error_please_try_again) + " [" + statusCode + "]");

            // Log Error
            getAnalytics().sendErrorReport("Send message got server response code: " + statusCode);

            // Reset Button
            messageButtonpressed = false;
            sendBtn.setBackgroundResource(R.color.QalixaLogoColor);

        }

    }

    @Override
    protected void onPause() {
        // Leaving the screen in any way dismisses the dialog and finishes the activity, so it is
        // never resumed later.
        super.onPause();
        progressDialog.dismiss();
        finish();
    }

}
