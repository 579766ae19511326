/*
 * Describes one currency by full name, short code, display mark and a rate against US dollars.
 * Prices stored in dollars are multiplied by the rate for display and divided by it to go back.
 * Formatting returns null for zero prices. The code "XTM" gets its own treatment: a plain decimal
 * number followed by the mark, and the name instead of the code on screen. Any other code is
 * formatted with a cached locale currency format, set up from the currency that the session
 * currently selects.
 */
package com.brivovio.qandroidapp.objects;

import android.content.Context;

import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class QCurrency implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization and rebuilt lazily by getNumberFormat.
	 */
	private transient NumberFormat format;
    private String name;
	private String nameShort;
	private String currencyMark;
	private double currencyRate;

    private QCurrency() {

    }

    public QCurrency(String _name, String _nameShort, String _currencyMark, double _currencyRate) {
        currencyRate = _currencyRate;
        this.name = _name;
        this.nameShort = _nameShort;
        this.currencyMark = _currencyMark;
    }
	
	
	/**
	 * Reads name, currency code and dollar ratio from the JSON object; currencyMark is not set
	 * here. On a JSONException the fields read so far stay set, the rest keep their defaults (a
	 * rate of 0), and the error goes to analytics.
	 */
	public QCurrency(Context ctx, JSONObject jsonObject) {
		try{
			this.name = jsonObject.getString("name");
			this.nameShort = jsonObject.getString("currency");
			this.currencyRate = jsonObject.getDouble("usdRatio");
		}
		catch(JSONException e){
			QAnalytics.sharedInstance(ctx).sendErrorReport(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same text as both full name and short code, with a fixed negative rate.
	 */
	public QCurrency(String defaultCurrencyName) {
		this.name = defaultCurrencyName;
		this.nameShort = defaultCurrencyName;
		this.currencyRate = -13.37;
	}
	

	public double getCurrencyRate() {
		return currencyRate;
	}

	public String getName(){
		return name;
	}

    public void setName(String name) {
        this.name = name;
    }
	
	public String getNameShort(){
		return nameShort;
	}
	
	/**
	 * For example, a rate of 0.9 turns 20 dollars into 18. revertPrice divides instead, so a rate
	 * of 0 yields an infinite or NaN double rather than an exception.
	 */
	public double convertPrice(double usdPrice){
		return getCurrencyRate()*usdPrice;
	}
	
	public double revertPrice(double currencyPrice){
		return currencyPrice/getCurrencyRate();
	}
	
	public String getCurrencyMark(){
		return currencyMark;

	}
	
	/**
	 * Returns null for a price of exactly zero; any other dollar price is converted first and then
	 * formatted.
	 */
	public String getPriceAsLabeledString(double usdPrice, Context ctx){
		String priceStr = null;
		
		if(usdPrice==0){
			// a zero price has no label
		}
		else{
			double cPrice = convertPrice(usdPrice);
			priceStr = getUnconvertedPriceAsLabeledString(cPrice, ctx);
		}
		
		return priceStr;
	}
	
	/**
	 * Expects a price already in this currency. For "XTM", 1234.567 is rounded to at most two
	 * decimals, grouped by the default locale and followed by a space and the mark.
	 */
	public String getUnconvertedPriceAsLabeledString(double price, Context ctx){
		
		String priceStr = null;
		
		if(price==0){
			// a zero price has no label
		}
		else if(nameShort.equalsIgnoreCase("XTM")){
			DecimalFormat formater = new DecimalFormat();
			formater.setMaximumFractionDigits(2);
			priceStr=formater.format(price)+" "+currencyMark;
		}
		else{		
			final NumberFormat formater = getNumberFormat(ctx);

			priceStr=formater.format(price);
		}
		
		return priceStr;
	}

	@Override
	public String toString(){
		return nameShort + " " + name + " - " + currencyRate;
	}
	
	/**
	 * Configures the cached format with the session's current currency, not with this object's
	 * code, and changes that shared format on every call. "XTM" is replaced by "IRR" because
	 * Currency.getInstance accepts only ISO codes and throws IllegalArgumentException for unknown
	 * ones. The minimum of zero fraction digits lets 5.0 print without decimals, while the maximum
	 * follows the currency's own default, for example 2 for USD.
	 */
	public NumberFormat getNumberFormat(Context ctx){
		if(format==null){
			format = NumberFormat.getCurrencyInstance();
		}

		String currencyCode = QSessionManager.sharedInstance(ctx).getCurrentCurrency().getNameShort();
		
		if(currencyCode.equalsIgnoreCase("XTM")){
			currencyCode = "IRR";
		}
		Currency c = Currency.getInstance(currencyCode);
		format.setCurrency(c);
		format.setMaximumFractionDigits(c.getDefaultFractionDigits());
		format.setMinimumFractionDigits(0);
		format.setGroupingUsed(true);
		format.setMaximumIntegerDigits(1000);

		return format;
	}

    public void setCurrencyMark(String s) {
        currencyMark = s;
    }

    /**
     * For "XTM" the full name is shown instead of the code.
     */
    public String getDisplayNameShort() {
        return getNameShort().equalsIgnoreCase("XTM") ? getName() : getNameShort();
    }
}
