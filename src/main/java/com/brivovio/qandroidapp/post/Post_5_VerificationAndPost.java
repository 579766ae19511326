/*
 * Final step of posting an offer: it shows the offer's title and lets the user set a price or a
 * rental fee, with its currency and billing interval, accept the terms, and publish. The posting
 * object arrives as a serialized intent extra. Text watchers, dialogs and the currency picker
 * result all edit it in place, and it is handed back to the previous screen on back. Publishing
 * first checks that every image counted by the shared upload manager has finished uploading and
 * that the terms box is ticked. It then builds JSON from the posting object and sends it
 * synchronously to a department-specific endpoint, taking a non-empty response without the text
 * Error as the new product id. An upload listener on the shared image upload manager keeps a
 * progress dialog in step with the uploads.
 */
package com.brivovio.qandroidapp.post;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.HomeView;
import com.brivovio.qandroidapp.activities.QCoreActivity;
import com.brivovio.qandroidapp.activities.QalixaWebView;
import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.brivovio.qandroidapp.managers.ImageUploadManager;
import com.brivovio.qandroidapp.managers.NetworkManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCurrency;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.searchobjects.QOffer;
import com.brivovio.qandroidapp.utils.FileUtils;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for the currency labels, interval label, terms row and publish button through the
 * single onClick switch below.
 */
public class Post_5_VerificationAndPost extends QCoreActivity implements View.OnClickListener {
	
	/**
	 * Posting state received from the previous step; every edit on this screen is written into its
	 * offer, and onBackPressed returns it.
	 */
	private RegisterProductObject postObject = null;
	
	private TextView title;
	
	/**
	 * Only one of the price and fee layouts stays visible; fixViewRules hides the other based on
	 * the offer type.
	 */
	private RelativeLayout price_lyo;
	private RelativeLayout fee_lyo;
	
	private Button publish;
	private CheckBox terms;
	
	private EditText price;
	private EditText fee;
	
	private TextView currency_price;
	private TextView currency_fee;
	
	/**
	 * Shared by isValid and the upload listener: max is the total image count and progress is the
	 * uploaded count.
	 */
	private ProgressDialog pDialogImages;
	
	private TextView intervall;
	
	/**
	 * Request code for the currency picker; onActivityResult acts only on results carrying it.
	 */
	private final static int CurrencyData = 789;
	
	/**
	 * Read from the session at creation; used to pick the create endpoint and stamped onto the
	 * posting object before sending.
	 */
	private BaseEnums.Department department;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_oth_5);
		
		department = QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext());

		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.publish));
		}
		
		// The extra is used at once through getOffer, so this screen expects a posting object with
		// an offer.
		postObject = (RegisterProductObject) getIntent().getSerializableExtra("postObject");
		
		title = (TextView) findViewById(R.id.reg_other5_lay_title_tv1);
		title.setText(postObject.getOffer().getTitle());
		
		price_lyo = (RelativeLayout) findViewById(R.id.reg_other5_lay_price);
		fee_lyo = (RelativeLayout) findViewById(R.id.reg_other5_lay_fee);
		
		publish = (Button) findViewById(R.id.reg_other5_publish);
		terms = (CheckBox) findViewById(R.id.reg_other5_lay_terms_tBtn1);
		
		price = (EditText) findViewById(R.id.reg_other5_lay_price_et1);
		fee = (EditText) findViewById(R.id.reg_other5_lay_fee_et1);
		
		currency_price = (TextView) findViewById(R.id.reg_other5_lay_price_tv2);
		currency_fee = (TextView) findViewById(R.id.reg_other5_lay_fee_tv2);
		
		intervall = (TextView) findViewById(R.id.reg_other5_lay_fee_tv3);

		View termCell = findViewById(R.id.reg_other5_lay_terms);
		
		currency_price.setOnClickListener(this);
		currency_fee.setOnClickListener(this);
		intervall.setOnClickListener(this);
		
		termCell.setOnClickListener(this);
		publish.setOnClickListener(this);
		
		// Without a saved interval, the default follows the department: Classified gets Daily,
		// Vehicle gets Weekly, Realestate gets Monthly.
		if (postObject.getOffer().getFeeInterval() == null){
			if (postObject.getProductDepartment() == BaseEnums.Department.Classified){
				postObject.getOffer().setFeeInterval(BaseEnums.Interval.Daily);
			}
			
			if (postObject.getProductDepartment() == BaseEnums.Department.Vehicle){
				postObject.getOffer().setFeeInterval(BaseEnums.Interval.Weekly);
			}
			
			if (postObject.getProductDepartment() == BaseEnums.Department.Realestate){
				postObject.getOffer().setFeeInterval(BaseEnums.Interval.Monthly);
			}
		}
		
		// Any other department falls back to Monthly, so fixViewRules always finds an interval to
		// display.
		if (postObject.getOffer().getFeeInterval() == null){
			postObject.getOffer().setFeeInterval(BaseEnums.Interval.Monthly);
		}
		
		pDialogImages = new ProgressDialog(this);
		pDialogImages.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialogImages.setCanceledOnTouchOutside(false);
		
		// Registered here and again in onResume, so upload callbacks update this instance's
		// progress dialog.
		ImageUploadManager.sharedInstance(getApplicationContext()).setImageBlock(getUploadListener());

		fixViewRules();
		
		QAnalytics.trackScreen(getApplicationContext(), "Publish post view");
	}
	
	/**
	 * Sets up which of price or fee is shown, fills the currency and interval labels, and attaches
	 * the text watchers; it runs once from onCreate after the views and defaults exist.
	 */
	private void fixViewRules(){
		// Fix layout for rent
		if (postObject.getOffer().getOfferType() == BaseEnums.OfferType.ForRent || postObject.getOffer().getOfferType() == BaseEnums.OfferType.WantToRent){
			price_lyo.setVisibility(View.GONE);
		} else {
			fee_lyo.setVisibility(View.GONE);
		}
		
		
		String currencyString = postObject.getOffer().getCurrency();
		// With no currency on the offer, the session's current short name is looked up; a match
		// stores that currency's short name, otherwise the raw name is kept, and the stored value
		// is read back for display.
		if (currencyString == null || currencyString.isEmpty()){
			currencyString = QSessionManager.sharedInstance(getApplicationContext()).getCurrentCurrency().getNameShort();
			QCurrency c = QSessionManager.sharedInstance(getApplicationContext()).getCurrency(currencyString);
			if (c != null){
				postObject.getOffer().setCurrency(c.getNameShort());
			} else {
				postObject.getOffer().setCurrency(currencyString);
			}
			currencyString = postObject.getOffer().getCurrency();
		}
		
		// Set currency
		if (currencyString.equalsIgnoreCase("XTM")){
			QCurrency currency = QSessionManager.sharedInstance(getApplicationContext()).getCurrency("XTM");
			currency_price.setText(currency.getName());
			currency_fee.setText(currency.getName());
		} else {
			currency_price.setText(currencyString);
			currency_fee.setText(currencyString);
		}
		
		// Set intervall
		if (postObject.getOffer().getFeeInterval() != null){
			intervall.setText(getString(postObject.getOffer().getFeeInterval().nameResource));
		}
		
		
		// Each field gets its own watcher, so the offer's price or fee follows every keystroke.
		price.addTextChangedListener(textwatcher(price));
		fee.addTextChangedListener(textwatcher(fee));
		
	}
	
	@Override
	protected void onResume() {
		// Re-registers the listener before the superclass resume, in case another screen set its
		// own block on the shared manager.
		ImageUploadManager.sharedInstance(getApplicationContext()).setImageBlock(getUploadListener());
		
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	// Neither resultCode nor data is checked; the currency is read back from the session, so
	// whatever the session holds once the picker closes is applied to both labels and the offer.
	if (requestCode == CurrencyData){
			QCurrency c = QSessionManager.sharedInstance(getApplicationContext()).getCurrentCurrency();
			
			if (c.getNameShort().equalsIgnoreCase("XTM")){
				currency_price.setText(c.getName());
				currency_fee.setText(c.getName());
			} else {
				currency_price.setText(c.getNameShort());
				currency_fee.setText(c.getNameShort());
			}
			
			
			postObject.getOffer().setCurrency(c.getNameShort());
		}
	
	super.onActivityResult(requestCode, resultCode, data);
}
	
	
	@Override
	public void onBackPressed() {
		// Returns the edited posting object with RESULT_OK, so the previous step keeps everything
		// entered here.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("postObject", postObject);
		this.setResult(Activity.RESULT_OK, resultIntent);
		this.finish();
	}
	
	
	@Override
	public void onClick(View v) {
		Intent openCurrency = null;
		switch (v.getId()) {
		// Both currency labels open the same picker and pass the offer's current currency.
		case R.id.reg_other5_lay_price_tv2:
		case R.id.reg_other5_lay_fee_tv2:
			openCurrency = new Intent("com.brivovio.qandroidapp.CURRENCYLISTNAME");
			openCurrency.putExtra("currentCurrency", postObject.getOffer().getCurrency());
			startActivityForResult(openCurrency, CurrencyData);
			
			break;
			
		case R.id.reg_other5_lay_fee_tv3:
			// The tapped index (0 for the first row) is turned back into an interval by
			// Interval.getIntervall, so reordering this list changes what each row selects unless
			// that method changes too.
			List<String> intervallList = new ArrayList<String>();
			intervallList.add(getString(BaseEnums.Interval.Daily.nameResource));
			intervallList.add(getString(BaseEnums.Interval.Weekly.nameResource));
			intervallList.add(getString(BaseEnums.Interval.Monthly.nameResource));
			intervallList.add(getString(BaseEnums.Interval.Yearly.nameResource));
		
			Utils.showSelectionDialog(Post_5_VerificationAndPost.this, "", intervallList, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseEnums.Interval i  = BaseEnums.Interval.getIntervall(which);
					postObject.getOffer().setFeeInterval(i);
					intervall.setText(getString(i.nameResource));
				}
				});
			
			break;

		case R.id.reg_other5_lay_terms:
			Intent openWebView = new Intent(getApplicationContext(), QalixaWebView.class);
			openWebView.putExtra("Title", getString(R.string.termsconditions));
			String urlString = "";
			
			// A Persian default locale gets a separate terms page; any other language gets the
			// default page.
			if (Locale.getDefault().getLanguage().equalsIgnoreCase(BaseEnums.Language.persian.languageCode)){
				urlString ="https://www.marketplace.example/terms_fa.html";
			} else {
				urlString ="https://www.marketplace.example/terms.html";
			}

			openWebView.putExtra("Url", urlString);
			startActivity(openWebView);
			
			break;
			
		case R.id.reg_other5_publish:
			startPostOfProduct();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The button is disabled and greyed first and is re-enabled only on failure. The server error
	 * alert appears only when validation passed, because a failed isValid has already shown its
	 * own dialog.
	 */
	private void startPostOfProduct() {
		// Disable publish button
		publish.setEnabled(false);
		publish.setBackgroundResource(R.color.QalixaGrayColor);
		
		// Check if everything is valid
		boolean valid = isValid();
		
		QOffer offer = null;

		// Publish product
		if (valid){
			offer = publishProduct();
		}
		
		
		// On success the confirmation dialog is shown first, then the offer's cached images are
		// deleted.
		if (offer != null){
			postFinishedView(offer);
			autoApproveProduct(offer);
			removeImageCacheForProduct();
		} else {
			publish.setEnabled(true);
			publish.setBackgroundResource(R.color.QalixaLogoColor);
			
			if (valid){
				Utils.showAlertView(Post_5_VerificationAndPost.this, getString(R.string.error), getString(R.string.encountered_server_error_please_try_again));
			}
		}
	}
	
	private void removeImageCacheForProduct() {
	// The cache location is derived from the posting object, so it must be the same object the
	// images were cached for.
	File imageCacheFile = FileUtils.getPostOfferImageCacheFile(getApplicationContext(), postObject);
		if (Utils.deleteDir(imageCacheFile)){
			QLog.i("MarketApp", "Removed "+imageCacheFile.getAbsolutePath());
		} else {
			QLog.i("MarketApp", "Unable to remove "+imageCacheFile.getAbsolutePath());
		}
		
		
	}
	
	private void autoApproveProduct(final QOffer offer) {
	}


	/**
	 * Fills department, site and features on the posting object, then builds its JSON. It returns
	 * null when the JSON or URL is null or the server call fails; otherwise it returns an offer
	 * built from the posting object carrying the returned id.
	 */
	private QOffer publishProduct() {
		
		// Setup department
		postObject.setProductDepartment(department);
		
		// Setup site
		postObject.setSite(getSiteString());

		// Setup features
		postObject.setFeatures(getFeatures());
		
		// Get json object
		JSONObject obj = postObject.getPostObject(getApplicationContext());
		
		// Get post url
		String postURL  = getPostURL();
		
		if (obj != null && postURL != null){
			String productID = sendPostDataToServer(obj, postURL);

			if (productID != null){
				// The offer is built locally from the posting object; only its id comes from the
				// server response.
				QOffer offer = postObject.createOffer(getApplicationContext());
				offer.setId(productID);
				return offer;
			}
		} else {
			QLog.e("MarketApp", "postURL: "+postURL+" object: "+obj);
		}
		
		return null;
	}
	
	/**
	 * Maps the department to its create endpoint; a department outside the three listed yields an
	 * empty string.
	 */
	private String getPostURL() {
		String postURL = "";
		
		if (department == BaseEnums.Department.Classified){
			postURL = "https://www.marketplace.example/v1/classified/create";
		} else if (department == BaseEnums.Department.Vehicle){
			postURL = "https://www.marketplace.example/v1/vehicle/create";
		} else if (department == BaseEnums.Department.Realestate){
			postURL = "https://www.marketplace.example/v1/realestate/create";
		}
		
		return postURL;
	}
	private String getSiteString(){
		return "marketplace.example";
	}
	
	/**
	 * Turns the upload manager's image ids into a JSON array, or an empty array when the manager
	 * returns null.
	 */
	private JSONArray getImages(){
		
		List<String> s = ImageUploadManager.sharedInstance(getApplicationContext()).getImageIds();
		JSONArray rArray;
		
		if (s != null) {
			rArray = new JSONArray(s);
		} else {
			rArray = new JSONArray();
		}
		
		return rArray;
	}
	
	private JSONObject getFeatures(){
		return new JSONObject();
	}
	
	/**
	 * Blocking request whose whole response body is taken as the product id. A null or empty body,
	 * or one containing Error, is reported to analytics with line info and gives null; any
	 * exception is printed and also gives null.
	 */
	private String sendPostDataToServer(JSONObject object, String url) {
		try {
			String response = NetworkManager.sharedFetcher(getApplicationContext()).getDataSynchronus(url, object.toString());
			if (response == null || response.isEmpty() || response.contains("Error")){
				QAnalytics.sharedInstance(getApplicationContext()).sendErrorReport(response+Utils.getLineInfo());
			} else {
				return response;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * One factory serves both fields; the watched view is compared with the price and fee fields
	 * to pick which offer value to set, and empty text clears that value to null.
	 */
	private TextWatcher textwatcher(final View view){
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (view instanceof TextView){
					TextView tView = (TextView) view;
					if (view.equals(price)){
						if (!tView.getText().toString().equalsIgnoreCase("")){
	    					postObject.getOffer().setPrice(DetailsHandler.parseDouble(tView.getText().toString()));
						} else {
							postObject.getOffer().setPrice(null);
						}
					}
					else if (view.equals(fee)){
						if (!tView.getText().toString().equalsIgnoreCase("")){
							postObject.getOffer().setFee(DetailsHandler.parseDouble(tView.getText().toString()));
						} else {
	    					postObject.getOffer().setFee(null);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
	}

	/**
	 * Returns false without an alert while uploads are pending and shows the progress dialog
	 * instead. For example, 3 images with 2 uploaded show a dialog at 2 of 3. Once all are
	 * uploaded, the price is parsed again and the terms checkbox is checked.
	 */
	private boolean isValid() {

		boolean isValid = false;

	int numberOfImages = ImageUploadManager.sharedInstance(getApplicationContext()).getNumberOfImages();
		int numberOfUploadedImages = ImageUploadManager.sharedInstance(getApplicationContext()).getNumberOfUploadedImages();
		
		
		if (numberOfUploadedImages < numberOfImages) {
			pDialogImages.setMax(numberOfImages);
			pDialogImages.setProgress(numberOfUploadedImages);
			pDialogImages.setTitle(getString(R.string.images_is_still_uploading_to_server_));
			pDialogImages.show();
			
		} else {
			String message = "";
			
			if (price.getText().toString().equals("")){
				postObject.getOffer().setPrice(null);
			} else {
				// Parsed here with Double.valueOf, while the watcher uses
				// DetailsHandler.parseDouble; this value is the one in place at publish time.
				postObject.getOffer().setPrice(Double.valueOf(price.getText().toString()));
			}
			
			if (!terms.isChecked()) {
				message = addToMessage(message, getString(R.string.please_accept_the_terms_and_conditions));
				QAnalytics.sharedInstance(getApplicationContext()).reportInvalidField("termsandconditions");
			}
			
			// Each failed check adds a line to message, so an empty message means every check
			// passed.
			if (message.trim().equalsIgnoreCase("")) {
				isValid = true;
			} else {
				Utils.showAlertView(Post_5_VerificationAndPost.this, getString(R.string.missing_information), message);
			}
		}
		
		return isValid;

	}

	/**
	 * Joins messages with a newline only when something is already there: "" plus "A" gives "A",
	 * and "A" plus "B" gives "A\nB".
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
	 * On OK, opens HomeView with CLEAR_TOP, the new offer and success true. The analytics event
	 * reads the department from the session at the moment it is sent.
	 */
	private void postFinishedView(final QOffer offer) {
		AlertDialog.Builder alert = new AlertDialog.Builder(Post_5_VerificationAndPost.this);
		String title = getString(R.string.success);
		String message = getString(R.string.message_waitingforreview);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				Intent intent = new Intent(getApplicationContext(), HomeView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("offer", offer);
				intent.putExtra("success", true);
				
				startActivity(intent);
			}
		});
		alert.show();


		QAnalytics.sharedInstance(getApplicationContext()).reportEvent("register", "offer", QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext()).name() + " - selloffer");
	}
	
	/**
	 * Failure counterpart of postFinishedView: it returns to HomeView with success false and no
	 * offer.
	 */
	private void showImageUploadErrorAlertView(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(Post_5_VerificationAndPost.this);
		String title = getString(R.string.error);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				Intent intent = new Intent(getApplicationContext(), HomeView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("success", false);
				
				startActivity(intent);
			}
		});
		alert.show();
	}
	
	/**
	 * Callbacks may arrive off the main thread, so all dialog work is posted to the main looper.
	 */
	public ImageBlock getUploadListener(){
		return new ImageBlock(){
			
			@Override
			public void imageDoneUploading(String response) {
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						
						int numberOfImages = ImageUploadManager.sharedInstance(getApplicationContext()).getNumberOfImages();
						int numberOfUploadedImages = ImageUploadManager.sharedInstance(getApplicationContext()).getNumberOfUploadedImages();
						
						pDialogImages.setMax(numberOfImages);
						pDialogImages.setProgress(numberOfUploadedImages);
						pDialogImages.setTitle(getString(R.string.images_is_still_uploading_to_server_));
						
						// The dialog is hidden once the counts match, for example 3 of 3;
						// otherwise it is shown if not already visible, so uploads that finish in
						// the background bring it up.
						if (numberOfImages==numberOfUploadedImages){
							pDialogImages.hide();
						} else {
							if (!pDialogImages.isShowing()){
								pDialogImages.show();
							}
						}
					}
				});
				
				// Runs right after posting, usually before the runnable above has executed on the
				// main thread.
				super.imageDoneUploading(response);
				
			}
			
			@Override
			public void imageErrorUploading(final Error e) {
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Any upload error hides the progress dialog and shows an alert whose OK
						// button leaves for HomeView.
						pDialogImages.hide();
						showImageUploadErrorAlertView(e.getMessage());
					}
				});
			}
		};
	}
}
