/*
 * Base class for each section of the ad form. A handler reads and edits the activity's shared ad
 * through these accessors and calls onModelUpdate after a change. The activity then runs
 * handleUpdate on every handler.
 */
package com.brivovio.qandroidapp.post;

import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.postobjects.Offer;
import com.brivovio.qandroidapp.postobjects.RealEstate;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.postobjects.Vehicle;

public abstract class CreateAdPartHandler extends AbstractActivityPartHandler<CreateAdActivity> {

	CreateAdPartHandler(CreateAdActivity activity, int viewId) {
		super(activity, viewId);
	}

	protected RegisterProductObject getAd() {
		return _activity._ad;
	}
	
	protected BaseEnums.Department getDepartment() {
		return getAd().getProductDepartment();
	}

	protected Offer getOffer() {
		return getAd().getOffer();
	}
	
	/**
	 * Returns null when no category has been chosen yet.
	 */
	protected String getCategoryID() {
		QCategory category = getOffer().getCategory();
		return category == null ? null : category.getCategoryID();
	}

	protected RealEstate getRealEstate() {
		return getAd().getRealEstate();
	}

	protected Vehicle getVehicle() {
		return getAd().getVehicle();
	}

	protected BaseEnums.OfferType getOfferType() {
		return getOffer().getOfferType();
	}
	
	protected abstract void updateView();

	protected abstract void applyDomainRules();

	protected abstract void applyViewRules();
	
	protected final void onModelUpdate() {
		_activity.onModelUpdate(this);
	}

	/**
	 * The order is fixed: domain rules first, then the view refresh, then the view rules.
	 * Subclasses supply each of the three steps.
	 */
	public final void handleUpdate() {
		applyDomainRules();
		updateView();
		applyViewRules();		
	}

}
