/*
 * Holds the editable fields of one listing: advertiser kind, condition, offer type, text, price or
 * fee with its interval, images, location and category. Most members are plain accessors, but
 * setAdvertiserType also rewrites the condition, so an explicit setCondition must come after it to
 * stick. Generic code reads offer type, category and condition through get with the three static
 * definitions. Any other definition, and every write through set, throws. Two-step lookups are
 * passed to Navigate.get.
 */
package com.brivovio.qandroidapp.postobjects;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.DomainAttributeContainer;
import com.brivovio.qandroidapp.objects.DomainAttributeDef;
import com.brivovio.qandroidapp.objects.Navigate;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Offer implements Serializable, DomainAttributeContainer<Offer> {
	private static final long serialVersionUID = -9124025382354433586L;
    /**
     * get compares these instances by reference, so only these exact objects resolve.
     */
    public static final DomainAttributeDef<Offer, BaseEnums.OfferType> _OfferType = new DomainAttributeDef<>(R.string.offertype);
    public static final DomainAttributeDef<Offer, QCategory> _Category = new DomainAttributeDef<>(R.string.category);
    public static final DomainAttributeDef<Offer, BaseEnums.Condition> _Condition = new DomainAttributeDef<>(R.string.condition);

    /**
     * The defaults describe an individual selling a used item, which matches the condition
     * setAdvertiserType picks for Individual.
     */
    private BaseEnums.Advertiser advertiserType = BaseEnums.Advertiser.Individual;
	private BaseEnums.Condition condition = BaseEnums.Condition.Used;
	private BaseEnums.OfferType offerType = BaseEnums.OfferType.ForSale;
	private String description;
	private long expiry;
	private String currency;
	private Double price;
	private List<String> images = new ArrayList<String>();
	private QLocation qLocation;
	private String title;
	private Double fee;
	private BaseEnums.Interval feeInterval;
	private QCategory category;

    public BaseEnums.Advertiser getAdvertiserType() {
		return advertiserType;
	}
	public void setAdvertiserType(BaseEnums.Advertiser value) {
		advertiserType = value;
		// Business forces New and Individual forces Used, overwriting any earlier condition. Any
		// other advertiser value leaves the condition unchanged.
		if (advertiserType == BaseEnums.Advertiser.Business) {
			setCondition(BaseEnums.Condition.New);
		}
		else if (advertiserType == BaseEnums.Advertiser.Individual) {
			setCondition(BaseEnums.Condition.Used);
		}
	}

	public BaseEnums.Condition getCondition() {
		return condition;
	}
	public void setCondition(BaseEnums.Condition value) {
		condition = value;
	}

	public BaseEnums.OfferType getOfferType() {
		return offerType;
	}
	public void setOfferType(BaseEnums.OfferType value) {
		offerType = value;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String value) {
		description = value;
	}
	public long getExpiry() {
		return expiry;
	}
	public void setExpiry(long value) {
		expiry = value;		
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String value) {
		currency = value;
	}
	public Double getPrice() {
		// A null price reads as 0.0 while the field stays null, so callers cannot tell an unset
		// price from a zero one.
		return price == null ? 0.0 : price;
	}
	public void setPrice(Double value) {
		price = value;
	}
	
	public List<String> getImages() {
		// Returns the stored list itself, so the caller's changes alter this offer. After
		// setImages(null), this returns null.
		return images;
	}
	public void setImages(List<String> value) {
		images = value;
	}

	public QLocation getQLocation() {
		return qLocation;
	}
	public void setQLocation(QLocation value) {
		qLocation = value;
	}
	public String getLocation() {
		// Converts the location id to text with String.valueOf, and gives null when no location is
		// set.
		return qLocation != null ? String.valueOf(qLocation.getLocationId()) : null;
	}
	
	public QCategory getCategory() {
		return category;
	}
	public void setCategory(QCategory value) {
		category = value;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String value) {
		title = value;
	}
	
	public Double getFee() {
		return fee == null ? 0.0 : fee;
	}
	public void setFee(Double value) {
		fee = value;
	}
	
	public BaseEnums.Interval getFeeInterval() {
		return feeInterval;
	}
	public void setFeeInterval(BaseEnums.Interval value) {
		feeInterval = value;
	}
	
	/**
	 * Returns true when any argument equals the current type. For example, a default offer gives
	 * true for isOfType(ForSale). With no arguments the loop never runs and the result is false.
	 */
	public boolean isOfType(BaseEnums.OfferType... offerTypes){
		boolean result = false;
		for (BaseEnums.OfferType type : offerTypes) {
			if(type == offerType){
				result = true;
				break;
			}
		}
		return result;
	}

	public void setDefaultFeeInterval(BaseEnums.Department department) {
		// Departments other than these three leave feeInterval untouched, possibly null. A null
		// department throws NullPointerException at the switch.
		switch (department) {
		    case Classified: setFeeInterval(BaseEnums.Interval.Daily); break;
			case Vehicle: setFeeInterval(BaseEnums.Interval.Weekly); break;
			case Realestate: setFeeInterval(BaseEnums.Interval.Monthly); break;
			default: break;
		}
	}

    @Override
    public <TAttr> TAttr get(DomainAttributeDef<Offer, TAttr> attribute) {
        // The definitions are matched by identity against the static fields, each returning its
        // own getter's value.
        if(attribute == _OfferType){
            return (TAttr)getOfferType();
        }
        else if(attribute == _Category){
            return (TAttr)getCategory();
        }
        else if(attribute == _Condition){
            return (TAttr)getCondition();
        }
        else {
            throw new RuntimeException("NOt implemented yet...");
        }
    }

    @Override
    public <TAttr> void set(DomainAttributeDef<Offer, TAttr> attr, TAttr value) {
        // Writes through a definition are rejected outright, so callers must use the typed
        // setters.
        throw new RuntimeException("NOt supported yet...");
    }

    @Override
    public <TAttr extends DomainAttributeContainer<TAttr>, TAttr2> TAttr2 get(DomainAttributeDef<Offer, TAttr> attr, DomainAttributeDef<TAttr, TAttr2> attr2) {
        // Resolves attr on this offer, then reads attr2 from the resulting container, for example
        // a value held by the category.
        return Navigate.get(this, attr, attr2);
    }
}
