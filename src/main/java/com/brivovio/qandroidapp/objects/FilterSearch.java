/*
 * Serializable set of search filter settings: condition, advertiser and offer type default to All,
 * both prices start unset as null, and the image requirement starts false.
 */
package com.brivovio.qandroidapp.objects;

import java.io.Serializable;

public class FilterSearch implements Serializable {	
	private BaseEnums.Condition condition = BaseEnums.Condition.All;
	private BaseEnums.Advertiser advertiser = BaseEnums.Advertiser.All;
	private BaseEnums.OfferType type = BaseEnums.OfferType.All;
	private Double maxPrice;
	private Double minPrice;
	private boolean mustHaveImages;

    public BaseEnums.Condition GetCondition()
    {
        return condition;
    }
    public void SetCondition(BaseEnums.Condition value)
    {
        condition = value;
    }

    public BaseEnums.Advertiser GetAdvertiser()
    {
        return advertiser;
    }
    public void SetAdvertiser(BaseEnums.Advertiser value)
    {
        advertiser = value;
    }

    public BaseEnums.OfferType GetType()
    {
        return type;
    }
    public void SetType(BaseEnums.OfferType value)
    {
        type = value;
    }
           
    
                        
    public Double GetMinPrice()
    {
        return minPrice;
    }
    public void SetMinPrice(Double value)
    {
    	minPrice = value;
    }

    public Double GetMaxPrice()
    {
    	return maxPrice;
    }
    public void SetMaxPrice(Double value)
    {
    	maxPrice = value;
    }
       
    @Override
    public String toString(){
    	// Unset prices print as null, and mustHaveImages is left out of this text.
    	return "A:" + advertiser + ", T:" + type + ", C:" + condition + " PR:" + minPrice + "-" + maxPrice;
    }                  

    public void SetMustHaveImages(boolean value)
    {
        mustHaveImages = value;
    }
    public  boolean GetMustHaveImages()
    {
        return this.mustHaveImages;
    }

	/**
	 * Checks whether a price range has been set.
	 */
	public boolean hasPriceFilter() {
        // Both bounds must be set and non-zero, since zero counts as unset: min 0 with max 500
        // gives false, while min 100 with max 500 gives true. Each Double is unboxed for the zero
        // comparison only after its null check passes.
        return GetMaxPrice() != null && GetMaxPrice() != 0
                        && GetMinPrice() != null && GetMinPrice() != 0;
	}
}
