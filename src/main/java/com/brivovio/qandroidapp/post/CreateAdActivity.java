/*
 * Runs the ad-posting screen. It takes the draft RegisterProductObject from the session manager,
 * or builds a new one filled from saved preferences, and a fixed list of part handlers edits that
 * draft. When the user publishes, the ad is validated, images are uploaded, a background thread
 * waits for them, and the ad is posted as JSON on the UI thread. A change reported by any handler
 * makes every handler run handleUpdate on the UI thread. The pending sub-activity handler index
 * and the first locale are kept in the saved-state bundle so the activity can rebuild them after
 * recreation.
 */
package com.brivovio.qandroidapp.post;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.HomeView;
import com.brivovio.qandroidapp.activities.QActionBar;
import com.brivovio.qandroidapp.activities.QCoreActivity;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.ImageUploadManager;
import com.brivovio.qandroidapp.managers.NetworkManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.postobjects.Contact;
import com.brivovio.qandroidapp.postobjects.Offer;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.searchobjects.QOffer;
import com.brivovio.qandroidapp.utils.FileUtils;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class CreateAdActivity extends QCoreActivity implements SubActivityStarter, CreateAdPartManager {

	/**
	 * Bundle key for the first locale, stored as "language,country" by toLocaleString.
	 */
	private static final String STATE_INITAL_LOCALE_STRING = "InitialLocaleString";
	/**
	 * Bundle key for the position in _viewHandlers of the handler waiting for a sub-activity
	 * result.
	 */
	private static final String STATE_CURRENT_ACTIVITY_HANDLER_IX = "CurrenHandlerIx";
	
	/**
	 * Locale recorded when the screen is first created. updateLocale puts it back as the default
	 * on recreation and after a sub-activity returns.
	 */
	private Locale _initialLocale;
	
	/**
	 * to understand who called onActivityResult
	 */
	private int _currentSubActivityHandlerIx = -1;	
	
	/**
	 * Handlers in creation order. _currentSubActivityHandlerIx stores a position in this list, so
	 * the order set in initializeViewHandlers must be the same when state is saved and when it is
	 * restored.
	 */
	private List<CreateAdPartHandler> _viewHandlers = new ArrayList<CreateAdPartHandler>();
	private Button _btnPublish;
	private ProgressDialog _progressDialogImages;
	
	/**
	 * Replaced in initializeAd by the session's shared draft. Handlers read it through getAd, so
	 * they all work on that same object.
	 */
	public RegisterProductObject _ad = new RegisterProductObject();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The locale is applied before super.onCreate and setContentView, so the layout is
			// inflated from resources configured for it.
			initializeLocale(savedInstanceState);
			
			super.onCreate(savedInstanceState);

			// Restores which handler, if any, is still waiting for a sub-activity result; -1 means
			// none.
			reInitializeCurrentActivityResultHandler(savedInstanceState);
			
			setContentView( R.layout.create_ad );
			// The ad is set up before initializeViewHandlers, because the handlers read _ad
			// through getAd.
			initializeAd();
			initializeActionBar();
			initializeViewVariables();
			attachViewBehaviors();
			initializeViewHandlers(savedInstanceState);
			QAnalytics.trackScreen(getApplicationContext(), "Advertiser image handler");
		} catch (Exception e) {
			// The error is reported and then rethrown, so the failure still ends creation and is
			// not swallowed.
			getAnalytics().sendErrorReport("ImageHandler.OnCreate", e, true);
			throw e;
		}
	}

	private void attachViewBehaviors() {			
		_btnPublish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPostAd();				
			}
		});
	}

	private void initializeViewVariables() {
		_btnPublish = (Button) findViewById(R.id.btn_create_ad_publish);
		// isValidAd shows this horizontal dialog while images are still uploading.
		// displayProgressDialog later replaces the field with a spinner dialog.
		_progressDialogImages = new ProgressDialog(this);
		_progressDialogImages.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialogImages.setCanceledOnTouchOutside(false);
	}

	private void initializeLocale(Bundle savedInstanceState) {
		// On first creation there is no bundle, so _initialLocale stays null and updateLocale
		// records the current default. On recreation the saved string is parsed first.
		if (savedInstanceState != null) {
			final String initialLocaleString = savedInstanceState.getString(STATE_INITAL_LOCALE_STRING, null);
			if (initialLocaleString != null) {
				_initialLocale = parseLocaleString(initialLocaleString);
			}
		}
		updateLocale();
	}

	private void updateLocale() {
		if (_initialLocale == null) {
			_initialLocale = Locale.getDefault();
		} else {
			final Locale currentLocale = Locale.getDefault();
			// The default and the app configuration are reset only when the locales differ. For
			// example, if the screen started under en_US and the device is now de_DE, the default
			// goes back to en_US.
			if (!_initialLocale.equals(currentLocale)) {
				Locale.setDefault(_initialLocale);
				Configuration config = new Configuration();
				config.locale = _initialLocale;
				getApplicationContext().getResources().updateConfiguration(config,
						getApplicationContext().getResources().getDisplayMetrics());
			}
		}
	}
	
	private void reInitializeCurrentActivityResultHandler(
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			_currentSubActivityHandlerIx = savedInstanceState.getInt(STATE_CURRENT_ACTIVITY_HANDLER_IX, -1);
		}
	}

	private static String toLocaleString(Locale locale) {
		// For example, "en,US". A locale with no country gives "en,", which parseLocaleString
		// reads back as language only.
		return locale.getLanguage() + "," + locale.getCountry();
	}
	
	/**
	 * With an empty country, StringTokenizer yields only one token ("en," gives just "en"), so
	 * country stays empty. Tokens are read in order, language then country.
	 */
	private static Locale parseLocaleString(String localeString) {
		StringTokenizer tokenizer = new StringTokenizer(localeString, ",");
		String lang = null;
		String country = "";
		if (tokenizer.hasMoreTokens()) {
			lang = tokenizer.nextToken();
		}
		if (tokenizer.hasMoreTokens()) {
			country = tokenizer.nextToken();
		}
		return new Locale(lang, country);		 
	}

	/**
	 * Called only after a successful publish. It stores this ad's choices as the starting values
	 * for the next new ad.
	 */
	private void savePreferences() {
		QSavedUserData userPrefs = QSavedUserData.savedData(getApplicationContext());
		userPrefs.setAdvertiser(getOffer().getAdvertiserType());
		userPrefs.setCondition(getOffer().getCondition());
		userPrefs.setOfferType(getOffer().getOfferType());
		userPrefs.setContactName(_ad.getContact().getName());
		userPrefs.setContactEmail(_ad.getContact().getEmail());
		userPrefs.setContactPhoneNumber(_ad.getContact().getPhone());
		userPrefs.setBussinessName(_ad.getContact().getCompanyName());
		userPrefs.setHideLocation(_ad.getContact().getHideLocation());
		userPrefs.setHidePhoneNumber(_ad.getContact().getHidePhone());
		userPrefs.setOfferLocation(_ad.getOffer().getQLocation());
		userPrefs.setTermsAccepted(_ad.getTermsAccepted());
	}

	/**
	 * Reverse of savePreferences: it fills a freshly built ad with the values stored last time.
	 */
	private void initializeAdFromPreferences() {
		QSavedUserData userPrefs = QSavedUserData.savedData(getApplicationContext());
		
		_ad.getOffer().setAdvertiserType(userPrefs.getAdvertiser());
		_ad.getOffer().setCondition(userPrefs.getCondition());
		_ad.getOffer().setOfferType(userPrefs.getOfferType());
		final QLocation location = userPrefs.getOfferLocation();
		_ad.getOffer().setQLocation(location);
		
		_ad.getContact().setName(userPrefs.getContactName());		
		_ad.getContact().setCompanyName(userPrefs.getBussinessName());
		_ad.getContact().setEmail(userPrefs.getContactEmail());
		_ad.getContact().setPhone(userPrefs.getContactPhonenumber());
		_ad.getContact().setHideLocation(userPrefs.getHideLocation());	
		_ad.getContact().setHidePhone(userPrefs.getHidePhoneNumber());
		_ad.setTermsAccepted(userPrefs.getTermsAccepted());
	}

	private void initializeAd() {
		// The session draft is reused only if it belongs to the current department. For example, a
		// vehicle draft is dropped when the current department is real estate, and a new prefilled
		// ad takes its place in the session.
		final BaseEnums.Department currentDepartment = QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext());		
		
		_ad = QSessionManager.sharedInstance(getApplicationContext()).getAd();
		final boolean adIsNotSet = _ad == null || _ad.getProductDepartment() != currentDepartment;
		if (adIsNotSet) {
			_ad = new RegisterProductObject();
			_ad.setOffer(new Offer());		      
			_ad.setContact(new Contact());
			_ad.setProductDepartment(currentDepartment);			
			initializeAdFromPreferences();
			QSessionManager.sharedInstance(getApplicationContext()).setAd(_ad);
		}
	}
	
	Offer getOffer() {
		return _ad.getOffer();
	}

	private void initializeViewHandlers(Bundle savedInstanceState)   {
		// Handlers are initialized, stored and later updated in this array order. Their indexes
		// are what survive recreation.
		final CreateAdPartHandler[] handlers = new CreateAdPartHandler[] {		
			new CategoryHandler(this),
            new AdvertiserHandler(this),
            new OfferTypeHandler(this),		    		
            new ConditionHandler(this),
            new ImageHandler(this),
		    new VehicleHandler(this),
		    new RealEstateHandler(this),
		    new DetailsHandler(this)
		};

		for (CreateAdPartHandler createAdPartHandler : handlers) {		
			// Each handler gets the same bundle it wrote its own keys into in onSaveInstanceState.
			createAdPartHandler.initialize(savedInstanceState);		
			_viewHandlers.add(createAdPartHandler);
		}
	}

	@Override
	public void onModelUpdate(CreateAdPartHandler createAdPartHandler) {
		// The update is posted to the UI thread because the caller may not be on it. Every handler
		// re-runs handleUpdate, including the one that reported the change.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (CreateAdPartHandler createAdPartHandler : _viewHandlers) {
					createAdPartHandler.handleUpdate(); 
				}
             }
        });				
   	}
	
	private void initializeActionBar() {
		QActionBar actionBar = new QActionBar(this, QActionBar.Department.On, QActionBar.OptionAction.Off, QActionBar.UpAction.On);
		actionBar.setTitle(R.string.postad);
		actionBar.setUpAction(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Going up does the same as back: the draft and its cached images are discarded.
				removeAd();
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first locale is reapplied before any handler refreshes its views with the result.
		updateLocale();
		// A result that arrives with no handler waiting is treated as an error.
		if (_currentSubActivityHandlerIx == -1) {
			throw new RuntimeException("Unexpected activity result - no currentHandler");
		} 		
		AbstractActivityPartHandler handler = _viewHandlers.get(_currentSubActivityHandlerIx);
		// The index is cleared before dispatch. If the handler starts another sub-activity while
		// handling the result, its new index is then kept and not wiped.
		_currentSubActivityHandlerIx = -1;		
		handler.onActivityResult(requestCode, data, resultCode);
	}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {    	
		// Each handler below adds its own keys to this same bundle.
		savedInstanceState.putInt(STATE_CURRENT_ACTIVITY_HANDLER_IX, _currentSubActivityHandlerIx);    	
		savedInstanceState.putString(STATE_INITAL_LOCALE_STRING, CreateAdActivity.toLocaleString(_initialLocale));
		for (AbstractActivityPartHandler handler : _viewHandlers) {
			handler.onSaveInstanceState(savedInstanceState);
		}
		super.onSaveInstanceState(savedInstanceState);
	}	
    
	@Override
	public void startActivityForResult(int requestCode, Intent intent, AbstractActivityPartHandler resultHandler) {
		// indexOf gives -1 for a handler that is not in the list, and onActivityResult then
		// rejects the result.
		_currentSubActivityHandlerIx = _viewHandlers.indexOf(resultHandler);
		startActivityForResult(intent, requestCode);
	}
	
	private void startPostAd() {
		// isValidAd either explains why the ad cannot be published yet or returns true.
		if (this.isValidAd()) {
			try {
				// The button stays disabled until the callback's finally block runs, or until
				// setup fails, so repeated taps cannot start a second post.
				disablePublishButton();
				uploadImagesInBackground();
				displayProgressDialog();
			} catch (Exception e) {
				closeProgressDialog();
				enablePublishButton();
				return;
			}							
			// The callback is run on the UI thread via runOnUiThread. The finally block dismisses
			// the dialog and re-enables the button on every path.
			waitForImageUpload(new ImageUploadProgressResultHandler() {
				@Override
				public void run() {
					try {
						if (this.success) {
							postAd();
						} else {
							closeProgressDialog();
							showEncounteredServerErrorMessage();
						}

					} finally {
						closeProgressDialog();
						enablePublishButton();
					}
				}
				
			});
		}
	}

	private void closeProgressDialog() {
		_progressDialogImages.dismiss();
	}

	private void enablePublishButton() {
		_btnPublish.setEnabled(true);
		_btnPublish.setBackgroundResource(R.color.QalixaLogoColor);
	}

	private void disablePublishButton() {
		_btnPublish.setEnabled(false);
		_btnPublish.setBackgroundResource(R.color.QalixaGrayColor);
	}

	private void displayProgressDialog() {						
		// A new spinner dialog replaces the field, so closeProgressDialog dismisses this one.
		_progressDialogImages = new ProgressDialog(this);
		_progressDialogImages.setTitle(R.string.publishing);
		_progressDialogImages.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialogImages.setCanceledOnTouchOutside(false);
		_progressDialogImages.setIndeterminate(true);
		_progressDialogImages.setProgress(0);		
		_progressDialogImages.show();
	}
	 
	private void showImageUploadFailure() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.publish_failed_please_try_again);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}  
	
	private void postAd() {
		// A non-null offer means the server returned an ID. Only then are preferences saved, the
		// session draft cleared and the image cache removed.
		final QOffer offer = publishProduct();
		closeProgressDialog();
		if (offer != null) {
          	savePreferences();
        	// Clearing the session draft means the next visit starts a new ad from preferences.
        	QSessionManager.sharedInstance(getApplicationContext()).setAd(null);
        	postFinishedView(offer);
        	autoApproveProduct(offer);
        	removeImageCacheForProduct();
		} else {
			showEncounteredServerErrorMessage();
		}
	}

	private void showEncounteredServerErrorMessage() {
		Utils.showAlertView(this, getString(R.string.error), getString(R.string.encountered_server_error_please_try_again));
	}
    
	/**
	 * Polls every 200 ms for up to 10 s until the uploaded count equals the count taken when the
	 * thread was created. If the limit passes without a match, the callback runs with success
	 * false.
	 */
	private void waitForImageUpload(final ImageUploadProgressResultHandler uploadProgressResult) {
		Thread t = new Thread() {
			final ImageUploadManager uploadManager = ImageUploadManager.sharedInstance(getApplicationContext());
			final int numberOfImages = uploadManager.getNumberOfImages();
			
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				while (true) {
					if ((System.currentTimeMillis() - start) >= 1000 * 10) {
						uploadProgressResult.success = false;
						runOnUiThread(uploadProgressResult);
						break;
					}
					try {
						final int numberOfUploadedImages = uploadManager.getNumberOfUploadedImages();  
						// For example, with 3 images queued the loop sleeps 200 ms at a time while
						// 0, 1 or 2 are uploaded, and reports success at 3.
						if (numberOfUploadedImages == numberOfImages) {
							uploadProgressResult.success = true;
							runOnUiThread(uploadProgressResult);
							break;
						} else {
							Thread.sleep(200);
						}
					} catch (InterruptedException e) {
						uploadProgressResult.success = false;
						runOnUiThread(uploadProgressResult);
						break;
					} 
				}
			}
		};
		t.start();
	}

	private void removeImageCacheForProduct() {
		// The cache folder is derived from _ad, which still holds the posted ad even after the
		// session draft is cleared.
		final File imageCacheFile = FileUtils.getPostOfferImageCacheFile(getApplicationContext(), _ad);
		if (Utils.deleteDir(imageCacheFile)) {
			QLog.i("PostAdApp", "Removed " + imageCacheFile.getAbsolutePath());
		} else {
			QLog.i("PostAdApp", "Unable to remove " + imageCacheFile.getAbsolutePath());
		}
	}

	private void postFinishedView(final QOffer offer){
	    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
	    String title = getString(R.string.success);
	    String message = getString(R.string.message_waitingforreview);
		alertBuilder.setTitle(title);
	    alertBuilder.setMessage(message);
	    alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	     		final Intent intent = new Intent(getApplicationContext(), HomeView.class);
	     		// CLEAR_TOP returns to an existing HomeView if there is one, passing it the new
	     		// offer and a success flag.
	     		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     		intent.putExtra("offer", offer);
	     		intent.putExtra("success", true);
	     		startActivity(intent);
	        }
	    });
	    alertBuilder.show();

	    // The event label is built from the current department's enum name.
	    getAnalytics().reportEvent("register", "offer", QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext()).name() + " - selloffer");
	}

	private boolean isValidAd() {
		final int numberOfImages = ImageUploadManager.sharedInstance(getApplicationContext()).getNumberOfImages();
		final int numberOfUploadedImages = ImageUploadManager.sharedInstance(getApplicationContext()).getNumberOfUploadedImages();
		// For example, with 2 of 5 images uploaded the dialog shows progress 2 out of 5 and
		// publishing is refused. The user must tap publish again later.
		if (numberOfUploadedImages < numberOfImages) {
			_progressDialogImages.setMax(numberOfImages);
			_progressDialogImages.setProgress(numberOfUploadedImages);
			_progressDialogImages.setTitle(getString(R.string.images_is_still_uploading_to_server_));
			_progressDialogImages.show();
			return false;
		} else {
			List<Integer> validationMessageCodes = new ArrayList<Integer>();
			CategoryManager categoryManager = CategoryManager.sharedManager(getApplicationContext());
			// validate adds one string resource ID for each problem it finds. An empty list means
			// the ad is valid.
			_ad.validate(getApplicationContext(), validationMessageCodes, categoryManager);
			if (validationMessageCodes.isEmpty()) {
				return true;
			} else {
				List<String> messages = new ArrayList<String>();
				for (int code : validationMessageCodes) {
					messages.add(getString(code));
				}
				// Each validation message goes on its own line in a single alert.
				Utils.showAlertView(this, getString(R.string.missing_information), Utils.join(messages, System.getProperty("line.separator")));
				return false;
			}
		}
	}

	private QOffer publishProduct() {
		// Site, image IDs and features are set on the ad before getPostObject builds the JSON from
		// it.
		_ad.setSite(getSiteString());
		_ad.setImages(getUploadedImageIds());
		_ad.setFeatures(getFeatures());

		final JSONObject obj = _ad.getPostObject(getApplicationContext());
		final String postURL = getPostURL();
		// If the JSON or the URL is null, the problem is logged and null is returned, which postAd
		// reports as a server error.
		if (obj != null && postURL != null ) {
			final String productID = this.sendPostDataToServer(obj, postURL);
			if(productID != null) {
				QOffer offer = _ad.createOffer(getApplicationContext());
				offer.setId(productID);
				return offer;
			}
		} else {
			QLog.e("PostAdApp", "postURL: " + postURL + " object: " + obj);
		}
		return null;
	}

	private String sendPostDataToServer(JSONObject object, String url) {
		try {
			final String response = NetworkManager.sharedFetcher(getApplicationContext()).getDataSynchronus(url, object.toString());
			// The raw response body is used as the new product ID when it is non-empty and does
			// not contain "Error". Any other response is reported and gives null, as does an
			// exception.
			if (response != null && !response.isEmpty() && !response.contains("Error") ) return response;
			getAnalytics().sendErrorReport(response + Utils.getLineInfo());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String getPostURL() {
		// The endpoint is chosen by the ad's department. Any department without a case here
		// throws.
		switch (_ad.getProductDepartment()) {
		case Classified:
			return "https://www.marketplace.example/v1/classified/create";
		case Vehicle:
			return "https://www.marketplace.example/v1/vehicle/create";
		case Realestate:
			return "https://www.marketplace.example/v1/realestate/create";
		default:
			throw new RuntimeException("getPostURL - Unexpected department " + _ad.getProductDepartment());
		}
	}

	private String[] getUploadedImageIds() {
		List<String> ids = ImageUploadManager.sharedInstance(getApplicationContext()).getImageIds();
		// The IDs come from the same shared upload manager whose counts isValidAd and
		// waitForImageUpload check.
		return ids.toArray(new String[ids.size()]);
	}
	 
	private JSONObject getFeatures() {
		return new JSONObject();
	}

	private String getSiteString() {
		return "marketplace.example";
	}

	private void autoApproveProduct(QOffer offer) {
	}

	@Override
	public void onBackPressed() {
		// Back discards the draft and its cached images before the screen closes.
		removeAd();
		super.onBackPressed();
	}

	private void removeAd() {
		removeImageCacheForProduct();
		QSessionManager.sharedInstance(getApplicationContext()).setAd(null);
	}    
	 
	private void uploadImagesInBackground() {
		// No upload is started for WantToBuy or WantToRent offers.
		if (!getOffer().isOfType(BaseEnums.OfferType.WantToBuy, BaseEnums.OfferType.WantToRent)) {
		    final ImageUploadManager uploadManager = ImageUploadManager.sharedInstance(getApplicationContext(), true);
	        uploadManager.execute(_ad.getImagePaths());
		} 
	}
	
}
