/*
 * Lets the user edit a FilterSearch received under the intent extra "filter" and returns it under
 * "result_filterSearch" with RESULT_OK. onCreate fills the labels, checkbox and price fields from
 * the incoming filter. Clicking the advertiser, offer type or condition row opens a selection
 * dialog, and its listener writes the pick straight into the shared _filterSearch and updates the
 * row's label. updateCondition hides the condition row and forces Condition.All whenever the offer
 * type is a rental or the session department is real estate. The action bar's check button calls
 * sendResulte, which reads the prices and the checkbox only at that point, so these fields have no
 * effect until the user confirms.
 */
package com.brivovio.qandroidapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.FilterSearch;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FilterMenu extends QCoreActivity implements View.OnClickListener {

	static final int ADVERTISER_DIALOG_ID = 2222;
	static final int OFFER_DIALOG_ID = 3333;
	static final int CONDITION_DIALOG_ID = 4444;
	
	private CheckBox cbOnlyShowAdsWithImages;
	/**
	 * Mirrors the checkbox through its change listener and is read only in sendResulte, so it has
	 * to follow every checkbox change, including the initial setChecked in onCreate.
	 */
	private boolean onlyAdsWithImages;
	EditText minPrice;
	EditText maxPrice;
	BaseEnums.Department department;
	RelativeLayout advertiser_lyo, offerType_lyo, candition_lyo;
	TextView advertiserT,offerT, conditionT;
	
	private FilterSearch _filterSearch;
	private InputMethodManager inputMethodManager;
	
	/**
	 * Hold the last advertiser and condition picked in the dialogs; the filter that is returned
	 * lives in _filterSearch, not in these fields.
	 */
	BaseEnums.Advertiser advertiser = BaseEnums.Advertiser.Individual;
	BaseEnums.Condition condition = BaseEnums.Condition.Used;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView (R.layout.filter_drawer);

	    _filterSearch = new FilterSearch();

		QActionBar actionBar = new QActionBar(FilterMenu.this,QActionBar.Department.On,QActionBar.OptionAction.On,QActionBar.UpAction.On);
		actionBar.setTitle(R.string.search_filter);
	    actionBar.setOption(R.drawable.ic_check_white);
	    actionBar.setOptionAction(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		sendResulte();
	    	}
	    });
	    
		advertiserT = (TextView) findViewById(R.id.filter_lay_adv_type_tv2);
		offerT = (TextView) findViewById(R.id.filter_lay_offer_tv2);
		conditionT = (TextView) findViewById(R.id.filter_lay_con_tv2);

		advertiser_lyo = (RelativeLayout) findViewById(R.id.filter_lay_adv_type);
		offerType_lyo = (RelativeLayout) findViewById(R.id.filter_lay_offer);
		candition_lyo = (RelativeLayout) findViewById(R.id.filter_lay_con);
	
		this.cbOnlyShowAdsWithImages = (CheckBox) findViewById(R.id.cb_must_have_images_value);
		this.cbOnlyShowAdsWithImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{ @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{ onlyAdsWithImages = isChecked;
			} 
		});
		
	    minPrice = (EditText) findViewById(R.id.filter_min_price);
	    maxPrice = (EditText) findViewById(R.id.filter_max_price);
	    
		advertiser_lyo.setOnClickListener(this);
		candition_lyo.setOnClickListener(this);
		offerType_lyo.setOnClickListener(this);

	    // Replaces the blank FilterSearch created above, so the caller must put a FilterSearch
	    // under "filter" before starting this screen.
	    _filterSearch = (FilterSearch) this.getIntent().getSerializableExtra("filter");
	    
	    // Labels are set only for values the incoming filter already has; otherwise the layout's
	    // own text stays.
	    if(_filterSearch.GetAdvertiser() != null)
	    	advertiserT.setText(_filterSearch.GetAdvertiser().nameResorce);
	    
	    if(_filterSearch.GetCondition() != null)
	    	conditionT.setText(_filterSearch.GetCondition().nameResorce);
	    
	    if(_filterSearch.GetType() != null)
	    	offerT.setText(_filterSearch.GetType().nameResorce);
				    
		// The checked-change listener is already registered, so a stored true flips the box and
		// also sets onlyAdsWithImages; a stored false leaves both at false.
		this.cbOnlyShowAdsWithImages.setChecked(_filterSearch.GetMustHaveImages());
		
	    if(_filterSearch.GetMinPrice() != null)
	    	minPrice.setText(_filterSearch.GetMinPrice().toString());
	
	    if(_filterSearch.GetMaxPrice() != null)
	    	maxPrice.setText(_filterSearch.GetMaxPrice().toString());
		
		// Toggles the soft keyboard when the screen opens; sendResulte toggles it back if it is
		// still accepting text.
		inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		
		// The department must be loaded before updateCondition, which checks it against
		// Realestate.
		department = QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext());
		
		updateCondition();
		
	    QAnalytics.trackScreen(getApplicationContext(),"Filter view");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v) {

		// Each row builds its dialog list from the enum's nameResorce strings, in the enum's
		// declared order.
		switch (v.getId()) {
		case R.id.filter_lay_adv_type:
		
			List<String> advertiserList = new ArrayList<String>();
			for (BaseEnums.Advertiser type : BaseEnums.Advertiser.values()) {
				advertiserList.add(getString(type.nameResorce));
			}
			
			Utils.showSelectionDialog(this, getString(R.string.advertiser), advertiserList, getAdvertiserOnClickListener());
			
			break;
		case R.id.filter_lay_offer:
			
			List<String> offerTypeList = new ArrayList<String>();
			
			for (BaseEnums.OfferType type : BaseEnums.OfferType.values()) {
				// These three offer types are left out of the offer-type dialog list.
				if (type == BaseEnums.OfferType.Cv || type == BaseEnums.OfferType.Job || type == BaseEnums.OfferType.GiveAway){
					continue;
				}
				offerTypeList.add(getString(type.nameResorce));
			}
			
			Utils.showSelectionDialog(this, getString(R.string.offertype), offerTypeList, getOfferTypeOnClickListener());
			
			break;
		case R.id.filter_lay_con:
			
			List<String> conditionList = new ArrayList<String>();
			
			for (BaseEnums.Condition type : BaseEnums.Condition.values()) {
				conditionList.add(getString(type.nameResorce));
			}
			
			Utils.showSelectionDialog(this, getString(R.string.condition), conditionList, getConditionOnClickListener());
			
			break;
		default:
			break;
		}
	}
	
	private DialogInterface.OnClickListener getConditionOnClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The dialog lists every Condition in values() order, so the clicked index maps
				// directly to the enum constant; the advertiser listener relies on the same match.
				condition = BaseEnums.Condition.values()[item];
				_filterSearch.SetCondition(condition);
				conditionT.setText(condition.nameResorce);
			}
		};
	}

	private DialogInterface.OnClickListener getOfferTypeOnClickListener() {
		return new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				_filterSearch.SetType(BaseEnums.OfferType.values()[which]);
				offerT.setText(BaseEnums.OfferType.values()[which].nameResorce);
				// A new offer type can switch between rental and non-rental, so the condition
				// row's visibility is recomputed after each pick.
				updateCondition();
			}
		};
	}
	
	private void updateCondition()
	{
		// Example: when a rental offer type is picked, the row is hidden and the condition is
		// reset to All, so a Used choice made earlier is not sent back; a non-rental type outside
		// real estate shows the row again but keeps whatever condition is stored.
		if((_filterSearch.GetType() != null && _filterSearch.GetType().isRental()) || department == BaseEnums.Department.Realestate){
			candition_lyo.setVisibility(View.GONE);
			_filterSearch.SetCondition(BaseEnums.Condition.All);
		}else{
			candition_lyo.setVisibility(View.VISIBLE);
		}
	}
	
	private DialogInterface.OnClickListener getAdvertiserOnClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				advertiser = BaseEnums.Advertiser.values()[item];
				_filterSearch.SetAdvertiser(advertiser);
				advertiserT.setText(advertiser.nameResorce);
			}
		};
	}
	
	private void sendResulte() {
		
		// Closes the keyboard only if a text field still has input, so the toggle does not open it
		// instead.
		if (inputMethodManager != null && inputMethodManager.isAcceptingText())
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		
		// The price fields are parsed only here, on confirm, so typed prices are lost if the user
		// leaves any other way.
		_filterSearch.SetMaxPrice(Utils.tryParseDouble(maxPrice.getText().toString()));
		_filterSearch.SetMinPrice(Utils.tryParseDouble(minPrice.getText().toString()));
		_filterSearch.SetMustHaveImages(onlyAdsWithImages);
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result_filterSearch", _filterSearch);
		// The caller receives the filter through onActivityResult, and finish() closes the screen
		// right after the result is set.
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
}
