/*
 * Runs the details step of the ad-creation screen, binding the contact, title, description,
 * location, price or fee, and terms widgets to the ad's Offer and Contact models. initialize finds
 * the views, fills model defaults, copies the model into the views, and only then attaches
 * listeners. After that, one shared text handler writes each edited field back into the model. The
 * currency and location picker screens report back through onActivityResult, and manageLocation
 * runs a location lookup that fills missing location fields on the UI thread. applyViewRules shows
 * or hides the company-name, price-versus-fee and personal-info sections based on the offer's
 * advertiser and offer type.
 */
package com.brivovio.qandroidapp.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovio.qandroidapp.GPSTracker;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.QalixaWebView;
import com.brivovio.qandroidapp.blocks.LocationBlock;
import com.brivovio.qandroidapp.managers.QLocationManager;
import com.brivovio.qandroidapp.objects.BaseEnums.Advertiser;
import com.brivovio.qandroidapp.objects.BaseEnums.Interval;
import com.brivovio.qandroidapp.objects.BaseEnums.Language;
import com.brivovio.qandroidapp.objects.BaseEnums.OfferType;
import com.brivovio.qandroidapp.objects.PositionSelectionMethod;
import com.brivovio.qandroidapp.objects.QCurrency;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.postobjects.Contact;
import com.brivovio.qandroidapp.postobjects.Offer;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DetailsHandler extends CreateAdPartHandler {
	/**
	 * Distinct request codes that onActivityResult uses to route picker results; any other code
	 * reaching it throws.
	 */
	private static final int PICK_CURRENCY_REQUEST = 3000;
	private static final int SELECT_LOCATION_REQUEST = 3001;


	private EditText _etCompanyName;

	private View _vwPersonalInfo;
	private View _vwPersonalInfoSummary;
	private TextView _tvPersonalInfoSummary;
	private EditText _etAdvertiserName;
	private EditText _etEmail;
	private EditText _etPhoneNumber;
	private EditText _etTitle;
	private EditText _etDescription;
	private EditText _etLocationAddressValue;
	private EditText _etPrice;
	private EditText _etFee;
	private CheckBox _cbHidePhone;
	private CheckBox _cbHideLocation;
	private ImageView _imgFeeIntervalSelect;

	private TextView _tvPriceCurrency;
	private View _vwLocation;
	private View _vwLocationAddress;
	private TextView _tvLocationValue;

	private View _vwPrice;
	private View _vwFee;
	private View _vwCompanyName;

	private TextView _tvChangedTerms;
	private View _vwChangedTerms;
	private CheckBox _cbChangedTerms;
	private TextView _tvFeeCurrency;
	private TextView _tvFeeInterval;

	private static final int NULL_VIEW = -1;

	public DetailsHandler(CreateAdActivity activity) {
		super(activity, NULL_VIEW);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		// Views must be found first, because manageLocation, called from the defaults step,
		// already writes to the location label. applyViewRules runs last because it reads the
		// summary visibility set by initializeViewValues.
		initializeViewVariables();
		initializeDefaultModelValues();
		initializeViewValues();
		attachViewBehaviors();

		applyViewRules();
	}

	private void initializeDefaultModelValues() {
		Offer offer = getOffer();
		// LOCATION
		if (offer.getQLocation() == null)
			offer.setQLocation(getSessionManager().getDeviceLocation());
		// Passes a null selection method, so a successful lookup may fill every missing field,
		// including locality and address.
		manageLocation(true, null);
		// FEE INTERVAL
		if (offer.getFeeInterval() == null)
			offer.setDefaultFeeInterval(getDepartment());
		// CURRENCY
		String currencyString = getOffer().getCurrency();
		// Fallback order: take the session's current currency short name, look it up, and store
		// the looked-up short name. If the lookup returns null, store the raw string instead.
		// Either way the offer ends with a currency, which updateViewCurrency needs when it calls
		// equalsIgnoreCase.
		if (currencyString == null || currencyString.isEmpty()) {
			currencyString = getSessionManager().getCurrentCurrency().getNameShort();
			QCurrency c = getSessionManager().getCurrency(currencyString);
			String s = c != null ? c.getNameShort() : currencyString;
			getOffer().setCurrency(s);
		}
	}

	private void initializeViewVariables() {
		// personal info
		_vwCompanyName = findView(R.id.lay_create_ad_company_name);
		_vwPersonalInfo = findView(R.id.lay_create_ad_personal_info);
		_vwPersonalInfoSummary = findView(R.id.lay_create_ad_personal_info_summary);
		_tvPersonalInfoSummary = findTextView(R.id.tv_lay_create_ad_personal_info_summary);
		_etCompanyName = findEditText(R.id.et_create_ad_company_name);
		_etAdvertiserName = findEditText(R.id.et_create_ad_advertiser_name);
		_etEmail = findEditText(R.id.et_create_ad_advertiser_email);
		_etPhoneNumber = findEditText(R.id.et_create_ad_advertiser_phone);
		// ad identification
		_etTitle = findEditText(R.id.et_create_ad_title);
		_etDescription = findEditText(R.id.et_create_ad_description);
		// offer location
		_vwLocation = findView(R.id.lay_create_ad_offer_location);
		_tvLocationValue = findTextView(R.id.tv_create_ad_offer_location_value);
		_vwLocationAddress = findView(R.id.lay_create_ad_offer_location_address);
		_etLocationAddressValue = findEditText(R.id.et_create_ad_offer_location_address_value);
		_cbHidePhone = (CheckBox) findView(R.id.cb_create_ad_advertiser_hide_phone);
		_cbHideLocation = (CheckBox) findView(R.id.cb_create_ad_hide_offer_location_select);

		_vwPrice = findView(R.id.lay_create_ad_price);
		_etPrice = findEditText(R.id.et_create_ad_price_value);
		_tvPriceCurrency = findTextView(R.id.et_create_ad_currency_value);

		_vwFee = findView(R.id.lay_create_ad_fee);
		_etFee = findEditText(R.id.et_create_ad_fee_value);
		_tvFeeCurrency = findTextView(R.id.tv_create_ad_fee_currency);
		_tvFeeInterval = findTextView(R.id.tv_create_ad_fee_interval_value);
		_imgFeeIntervalSelect = (ImageView) findView(R.id.img_create_ad_fee_interval_select);

		_vwChangedTerms = findView(R.id.lay_create_ad_changed_terms);
		_tvChangedTerms = findTextView(R.id.tv_create_ad_changed_terms);
		_cbChangedTerms = (CheckBox) findView(R.id.cb_create_ad_changed_terms);
	}

	private void attachViewBehaviors() {
		initializeLocationPicker();
		initializeCurrencyPicker();
		initializeFeeIntervalPicker();
		initializeHidePhoneHandler();
		initializeHideLocationHandler();
		initializeTermsHandler();
		initializePersonalInfoSummaryHandler();
		// text model handlers
		dispatchTextChange(_etLocationAddressValue, getTextToModelDispatcher());
		dispatchTextChange(_etAdvertiserName, getTextToModelDispatcher());
		dispatchTextChange(_etCompanyName, getTextToModelDispatcher());
		dispatchTextChange(_etEmail, getTextToModelDispatcher());
		dispatchTextChange(_etPhoneNumber, getTextToModelDispatcher());
		dispatchTextChange(_etTitle, getTextToModelDispatcher());
		dispatchTextChange(_etDescription, getTextToModelDispatcher());
		dispatchTextChange(_etPrice, getTextToModelDispatcher());
		dispatchTextChange(_etFee, getTextToModelDispatcher());
	}

	/**
	 * Returns null instead of throwing. For example, "12.5" gives 12.5, while "", "abc" and null
	 * all give null, because the NullPointerException or NumberFormatException is caught. An
	 * emptied price or fee field therefore clears the model value.
	 */
	static Double parseDouble(String s) {
		Double d = null;
		try {
			d = Double.valueOf(s);
		}
		catch (Exception e) {
			// unparsable input leaves the value null
		}
		return d;
	}

	/**
	 * Created lazily by getTextToModelDispatcher and then reused, so the identity checks compare
	 * against fields that are already assigned.
	 */
	AbstractActivityPartHandler.TextViewChangeHandler _textToModelDispatcher;

	private AbstractActivityPartHandler.TextViewChangeHandler getTextToModelDispatcher() {
		if (_textToModelDispatcher == null) {
			_textToModelDispatcher = new AbstractActivityPartHandler.TextViewChangeHandler() {
				@Override
				public void handleTextChange(TextView tv, String value, boolean isEmpty) {
					// The address is written only when the offer already has a location; otherwise
					// the typed text is not stored.
					if (tv == _etLocationAddressValue) {
						QLocation location = getOffer().getQLocation();
						if (location != null) {
							location.setAddress(value);
						}
					}
					else if (tv == _etTitle) {
						getOffer().setTitle(value);
					}
					else if (tv == _etDescription) {
						getOffer().setDescription(value);
					}
					else if (tv == _etFee) {
						getOffer().setFee(parseDouble(value));
					}
					else if (tv == _etPrice) {
						getOffer().setPrice(parseDouble(value));
					}
					else if (tv == _etAdvertiserName) {
						getContact().setName(value);
					}
					else if (tv == _etCompanyName) {
						getContact().setCompanyName(value);
					}
					else if (tv == _etEmail) {
						getContact().setEmail(value);
					}
					else if (tv == _etPhoneNumber) {
						getContact().setPhone(value);
					}
				}
			};
		}

		return _textToModelDispatcher;
	}

	private void initializeCurrencyPicker() {
		OnClickListener handler = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both currency labels open the same picker and pass the offer's current code so
				// the list can mark it.
				Intent pickCurrencyIntent = new Intent("com.brivovio.qandroidapp.CURRENCYLISTNAME");
				pickCurrencyIntent.putExtra("currentCurrency", getOffer().getCurrency());
				startActivityForResult(PICK_CURRENCY_REQUEST, pickCurrencyIntent);
			}
		};
		_tvPriceCurrency.setOnClickListener(handler);
		_tvFeeCurrency.setOnClickListener(handler);

	}

	@Override
	protected void onActivityResult(int requestCode, Intent intent, int resultCode) {
		switch (requestCode) {
			case PICK_CURRENCY_REQUEST: {
				// The new currency is read from the session's current currency rather than from
				// the returned intent or the result code.
				QCurrency c = getSessionManager().getCurrentCurrency();
				getOffer().setCurrency(c.getNameShort());
				onModelUpdate();
				break;
			}
			case SELECT_LOCATION_REQUEST: {
				handleLocationResult(intent, resultCode);
				break;
			}
			default:
				// Any request code not issued by this handler reaches here and fails hard.
				throw new RuntimeException("UNEXPECTED ACTIVITY RESULT REQUEST CODE");

		}
	}

	private void initializeFeeIntervalPicker() {
		// The order of this list defines the dialog indexes. Index 0 is Daily and index 3 is
		// Yearly, and Interval.getIntervall receives that index directly.
		final List<String> intervallList = new ArrayList<String>();
		intervallList.add(S(Interval.Daily.nameResource));
		intervallList.add(S(Interval.Weekly.nameResource));
		intervallList.add(S(Interval.Monthly.nameResource));
		intervallList.add(S(Interval.Yearly.nameResource));
		OnClickListener handler = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.showSelectionDialog(_activity, "", intervallList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selectedIx) {
						// Stores the chosen interval in the model and updates the label at once,
						// without a full view refresh.
						Interval interval = Interval.getIntervall(selectedIx);
						getOffer().setFeeInterval(interval);
						_tvFeeInterval.setText(S(interval.nameResource));
					}
				});
			}
		};
		_tvFeeInterval.setOnClickListener(handler);
		_imgFeeIntervalSelect.setOnClickListener(handler);
	}

	private void initializeTermsHandler() {
		OnClickListener termsHandler = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openWebViewIntent = new Intent(getContext(), QalixaWebView.class);
				openWebViewIntent.putExtra("Title", S(R.string.termsconditions));
				String urlString;
				// Chooses the localized terms page only when the device language matches the
				// Persian language code; every other locale gets the global page.
				if (Locale.getDefault().getLanguage().equalsIgnoreCase(Language.persian.languageCode))
					urlString = "http://www.marketplace.example/terms_local.html";
				else
					urlString = "http://www.marketplace.example/terms_global.html";

				openWebViewIntent.putExtra("Url", urlString);

				startActivityForResult(-1, openWebViewIntent);
			}
		};
		_tvChangedTerms.setOnClickListener(termsHandler);
		_cbChangedTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the checkbox state on the ad itself, which initializeViewValues later
				// reads to decide whether the terms row is shown.
				getAd().setTermsAccepted(_cbChangedTerms.isChecked());
			}
		});
	}

	private void initializePersonalInfoSummaryHandler() {
		_vwPersonalInfoSummary.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the summary alone is not enough. applyViewRules must run afterwards so
				// that it sees the summary as gone and shows the full personal-info form.
				expandPersonalInfo();
				applyViewRules();
			}
		});
	}

	private void expandPersonalInfo() {
		_vwPersonalInfoSummary.setVisibility(View.GONE);
	}

	private void initializeHideLocationHandler() {
		_cbHideLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The model is updated before the view refresh, so updateLocationView hides or
				// shows the address row according to the new flag.
				getAd().getContact().setHideLocation(_cbHideLocation.isChecked());
				updateLocationView();
				QLog.i("MarketApp", getAd().getContact().getHideLocation()
						? "Location hide" : "Location show");
			}
		});
	}

	private void initializeHidePhoneHandler() {
		_cbHidePhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the model changes here; no other view depends on the hide-phone flag.
				getAd().getContact().setHidePhone(_cbHidePhone.isChecked());
				QLog.i("MarketApp", getAd().getContact().getHidePhone()
						? "Phone hide" : "Phone show");
			}

		});
	}

	private void initializeLocationPicker() {
		_vwLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent selectPostLocationIntent = new Intent(getContext(), Post_LocationView.class);
				// Passes the offer's current location so the picker can open on it; the result
				// returns under SELECT_LOCATION_REQUEST.
				selectPostLocationIntent.putExtra("location", getOffer().getQLocation());
				startActivityForResult(SELECT_LOCATION_REQUEST, selectPostLocationIntent);
			}
		});
	}

	private void handleLocationResult(Intent data, int resultCode) {
		// Results other than OK, such as a cancelled picker, leave the offer unchanged.
		if (resultCode == Activity.RESULT_OK) {
			QLocation location = (QLocation) data.getSerializableExtra("location");
			if (location == null) {
				getAnalytics().sendErrorReport("Retrived null location from post location view.");
				return;
			}
			getOffer().setQLocation(location);
			// A pinned position shows the location. A position chosen by search hides it and
			// clears locality and address; because locality is now null, manageLocation starts a
			// lookup, but that lookup skips refilling these two fields for Search.
			if (location.getPoitionSelectionMethod() == PositionSelectionMethod.Pin) {
				getContact().setHideLocation(false);
			}
			else if (location.getPoitionSelectionMethod() == PositionSelectionMethod.Search) {
				getContact().setHideLocation(true);
				location.setLocality(null);
				location.setAddress(null);
			}
			updateLocationView();
			// The hide flag may have changed above without any click, so the checkbox is synced
			// explicitly.
			updateHideLocationView();
			manageLocation(false, location.getPoitionSelectionMethod());
		}
	}

	private void manageLocation(boolean initializing, PositionSelectionMethod positionSelectionMethod) {
		// Uses the offer's location, falling back to the GPS base location when the offer has
		// none. In the fallback case the lookup result cannot be stored.
		QLocation qLocation =
				getAd().getOffer().getQLocation();
		if (qLocation == null) {
			qLocation =
					GPSTracker.sharedInstance(getContext()).getBaseLocation();
		}
		// A lookup starts when the address is missing during initialization, or at any time when
		// city, locality or administrative area is missing. When all fields are present, the label
		// is left as it is.
		if (qLocation == null)
			getAnalytics().sendErrorReport(
					"Location was null in manager location. "
							+ Utils.getStackTraceString());
		else if (
				(initializing && qLocation.getAddress() == null)
						|| qLocation.getCity() == null
						|| qLocation.getLocality() == null
						|| qLocation.getAdministrativeArea() == null) {
			// Shows a loading placeholder until the callback, which runs on another thread, calls
			// updateLocationView.
			_tvLocationValue.setText(S(R.string.loading___));
			QLocationManager.getLocation(getContext(), qLocation.getLatitude(),
					qLocation.getLongitude(), true, new LocationBlock() {
						@Override
						public void loadedLocation(final QLocation loadedLocation) {
							_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The callback writes into the offer's current location, not
									// the one the lookup started from. Only null fields are
									// filled, so values already set or entered by the user are
									// never overwritten. A lookup of the GPS fallback, which is
									// not the offer's location, only refreshes the view.
									QLocation loc = getOffer().getQLocation();
									if (loc == null) {
										updateLocationView();
										return;
									}
									if (loc.getCountry() == null)
										loc.setCountry(loadedLocation.getCountry());
									if (loc.getCity() == null)
										loc.setCity(loadedLocation.getCity());
									if (positionSelectionMethod != PositionSelectionMethod.Search) {
										if (loc.getLocality() == null)
											loc.setLocality(loadedLocation.getLocality());
										if (loc.getAdministrativeArea() == null)
											loc.setAdministrativeArea(loadedLocation
													.getAdministrativeArea());
										if (loc.getAddress() == null)
											loc.setAddress(loadedLocation.getAddress());
									}
									updateLocationView();
								}
							});
						}

						@Override
						public void errorLoadingLocation(Error error) {
							// Lookups that merely found no result are not reported. Every failure
							// still resets the label and hides the location.
							if (!error.getMessage().contains("ZERO_RESULTS"))
								getAnalytics().sendErrorReport(
										error.getMessage() + " "
												+ Utils.getLineInfo());
							_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_tvLocationValue.setText(S(R.string.select_location));
									// Both the checkbox and the model are set, since a
									// programmatic setChecked does not fire the click listener
									// that normally syncs them.
									_cbHideLocation.setChecked(true);
									getContact().setHideLocation(true);
								}
							});
						}
					});
		}
	}

	private Contact getContact() {
		return getAd().getContact();
	}

	private void initializeViewValues() {
		// Called before any text is set and before listeners are attached, so filling the fields
		// from the model happens before edits are dispatched back.
		ensureLeftToRightHint(_etCompanyName, _etAdvertiserName, _etEmail, _etPhoneNumber, _etTitle, _etDescription,
				_etPrice, _etFee, _etLocationAddressValue);
		// Personal Info
		_etCompanyName.setText(getContact().getCompanyName());
		_etAdvertiserName.setText(getContact().getName());
		_etEmail.setText(getContact().getEmail());
		_etPhoneNumber.setText(getContact().getPhone());
		_cbHidePhone.setChecked(getContact().getHidePhone());
		updateHideLocationView();
		String currencyString = getOffer().getCurrency();
		updateViewCurrency(currencyString);
		if (getOffer().getFeeInterval() != null)
			_tvFeeInterval.setText(S(getOffer().getFeeInterval().nameResource));
		updateLocationView();
		// A complete profile starts collapsed into the one-line summary; an incomplete one shows
		// the full form straight away.
		if (hasCompletePersonalInfo()) _vwPersonalInfoSummary.setVisibility(View.VISIBLE);
		else _vwPersonalInfoSummary.setVisibility(View.GONE);

		// Once terms have been accepted, the terms row stays hidden.
		if (getAd().getTermsAccepted()) _vwChangedTerms.setVisibility(View.GONE);
		else _vwChangedTerms.setVisibility(View.VISIBLE);
	}

	private void updateHideLocationView() {
		_cbHideLocation.setChecked(getContact().getHideLocation());
	}

	private void updateViewCurrency(String currencyString) {
		// For the code XTM, both labels show the full currency name from the session; for any
		// other code they show the code itself. currencyString must not be null.
		if (currencyString.equalsIgnoreCase("XTM")) {
			QCurrency currency = getSessionManager().getCurrency("XTM");
			_tvPriceCurrency.setText(currency.getName());
			_tvFeeCurrency.setText(currency.getName());
		}
		else {
			_tvPriceCurrency.setText(currencyString);
			_tvFeeCurrency.setText(currencyString);
		}
	}

	private void updateLocationView() {
		String townAndLocality = getLocationTownAndLocality();
		// With no town or locality, the label reads "not selected" and the address row is
		// disabled.
		if (Utils.isNullOrEmpty(townAndLocality)) {
			townAndLocality = S(R.string.not_selected);
			_vwLocationAddress.setEnabled(false);
		}
		else {
			_vwLocationAddress.setEnabled(true);
		}
		_tvLocationValue.setText(townAndLocality);
		// When the location is hidden, the address row is removed. Otherwise its text is refreshed
		// from the model's address.
		if (getContact().getHideLocation()) {
			_vwLocationAddress.setVisibility(View.GONE);
		}
		else {
			_etLocationAddressValue.setText(getLocationAddress());
			_vwLocationAddress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void updateView() {
		// Refreshes only the model-driven labels, currency and location; it does not reapply
		// section visibility.
		updateViewCurrency(getOffer().getCurrency());
		updateLocationView();
	}

	private boolean hasCompletePersonalInfo() {
		// A business advertiser also needs a company name. Every advertiser needs a non-blank
		// name, phone and email, plus a location with a town. For example, a private advertiser
		// with no company name but all other fields set counts as complete.
		return ((getOffer().getAdvertiserType() != Advertiser.Business || !nullOrEmpty(getContact().getCompanyName()))) &&
				!nullOrEmpty(getContact().getName())
				&& !nullOrEmpty(getContact().getPhone()) && !nullOrEmpty(getContact().getEmail()) &&
				getOffer().getQLocation() != null
				&& getOffer().getQLocation().getTown() != null;
	}

	private boolean nullOrEmpty(String s) {
		// Whitespace-only strings such as "  " count as empty.
		return s == null || s.trim().equals("");
	}

	@Override
	protected void applyViewRules() {
		if (getOffer().getAdvertiserType() == Advertiser.Business)
			_vwCompanyName.setVisibility(View.VISIBLE);
		else _vwCompanyName.setVisibility(View.GONE);

		// Rental offers, both offered and wanted, show the fee section; every other offer type
		// shows price.
		if (getOffer().isOfType(OfferType.ForRent, OfferType.WantToRent)) {
			_vwFee.setVisibility(View.VISIBLE);
			_vwPrice.setVisibility(View.GONE);
		}
		else {
			_vwFee.setVisibility(View.GONE);
			_vwPrice.setVisibility(View.VISIBLE);
		}

		// The summary text is rebuilt on every call, so it reflects the latest contact and
		// location.
		if (_vwPersonalInfoSummary.getVisibility() == View.VISIBLE) {
			_vwPersonalInfo.setVisibility(View.GONE);
			_tvPersonalInfoSummary.setText(getPersonalInfoSummary());
		}
		else {
			_vwPersonalInfo.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void applyDomainRules() {

	}

	public String getPersonalInfoSummary() {
		String companyName;
		// A business shows its company name and a private advertiser shows their own name. With
		// name N and town-locality T the result is "N - T", and without a town-locality it is just
		// "N".
		if (getOffer().getAdvertiserType() == Advertiser.Business)
			companyName = getContact().getCompanyName();
		else
			companyName = getContact().getName();
		return Utils.hasContent(getLocationTownAndLocality()) ?
				companyName + " - " + getLocationTownAndLocality() : companyName;
	}

	private String getLocationTownAndLocality() {
		// Returns null when the offer has no location; callers test for null or empty before using
		// it.
		String town = null;
		if (getOffer().getQLocation() != null)
			town = getOffer().getQLocation().getTownAndLocality();
		return town;
	}


	public String getLocationAddress() {
		// Returns null either when the offer has no location or when that location has no address.
		String address = null;
		if (getOffer().getQLocation() != null)
			address = getOffer().getQLocation().getAddress();
		return address;
	}

}
