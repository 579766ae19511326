/*
 * Parses a vehicle offer's JSON into a QOffer subclass and formats its make, model, year, mileage,
 * transmission and fuel for display. After the parent parses the common fields, the constructor
 * reads optional values from the nested "subject" object. It then calls getKeyFeatures, so the
 * summary list is built and cached with the locale and offer type of that moment. getFeatures and
 * getVerticalFeatures rebuild labelled QFeature rows on each call through addVerticalFeatures.
 * Offers of type ForRent or WantToRent hide mileage and fuel in both outputs.
 */
package com.brivovio.qandroidapp.searchobjects;

import android.content.Context;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.utils.ArabicUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QVehicle extends QOffer {

	private static final long serialVersionUID = 1550487290912597403L;

	/**
	 * Unset strings and enums stay null and unset numbers stay 0; the display methods skip those
	 * values.
	 */
	private String make;
	private String model;
	private int year;
	private int milage;
	private BaseEnums.Transmission transmission;
	private BaseEnums.Fuel fuel;

	private List<String> keyFeatures;

	public QVehicle(Context c, JSONObject j) throws JSONException {
		super(c, j);

		if (j.has("subject")) {
			JSONObject subject = j.getJSONObject("subject");

			if (!subject.isNull("make")) {
				setMake(subject.getString("make"));
			}
			if (!subject.isNull("model")) {
				setModel(subject.getString("model"));
			}
			if (!subject.isNull("year")) {
				setYear(subject.getInt("year"));
			}
			if (!subject.isNull("milage")) {
				setMilage(subject.getInt("milage"));
			}
			// The transmission and fuel strings are mapped through BaseEnums lookups. Whatever a
			// lookup returns is stored, and a null result is later skipped like a missing value.
			if (!subject.isNull("transmission")) {
				setTransmission(BaseEnums.Transmission.getTransmission(subject.getString("transmission")));
			}
			if (!subject.isNull("fuel")) {
				setFuel(BaseEnums.Fuel.getFuel(subject.getString("fuel")));
			}
		}
		// Building the list here means the cache reflects the values parsed above. Objects made
		// with the no-argument constructor build it on their first getKeyFeatures call instead,
		// after any setters.
		getKeyFeatures(c);
	}

	public QVehicle() {
		super();
	}

	/**
	 * Cached after the first call, so later setter changes do not reach the list. Example: a
	 * ForRent offer with milage 50000, a transmission and a fuel adds only the transmission name
	 * after the parent's items.
	 */
	@Override
	public List<String> getKeyFeatures(Context c) {

		if (keyFeatures == null) {
			keyFeatures = super.getKeyFeatures(c);

			boolean isRent = (getType() == BaseEnums.OfferType.ForRent) || (getType() == BaseEnums.OfferType.WantToRent);

			// The locale is read only inside this branch, since mileage is the only numeric entry
			// here.
			if ((milage != 0) && !isRent) {
				boolean isPersian = Locale.getDefault().getLanguage().equals(BaseEnums.Language.persian.languageCode);
				String mlg = (isPersian) ? ArabicUtil.convertDigits(milage) : String.valueOf(milage);
				keyFeatures.add(mlg + " " + c.getString(BaseEnums.Lenght.Kilometers.nameResource));
			}
			if (transmission != null) {
				keyFeatures.add(c.getString(transmission.nameResorce));
			}
			if ((fuel != null) && !isRent) {
				keyFeatures.add(c.getString(fuel.nameResorce));
			}
		}

		return keyFeatures;
	}

	@Override
	public List<QFeature> getVerticalFeatures(Context context) {
		List<QFeature> features = new ArrayList<QFeature>();
		addVerticalFeatures(context, features);
		return features;
	}

	@Override
	public List<QFeature> getFeatures(Context context) {
		List<QFeature> features = super.getFeatures(context);
		addVerticalFeatures(context, features);
		return features;
	}

	/**
	 * Unlike the key features, mileage appears here only when the condition is Used as well as not
	 * a rental. A New vehicle's mileage therefore shows in the summary but not in these rows.
	 */
	public void addVerticalFeatures(Context context, List<QFeature> features) {

		boolean isRent = (getType() == BaseEnums.OfferType.ForRent) || (getType() == BaseEnums.OfferType.WantToRent);

		boolean isPersian = Locale.getDefault().getLanguage().equals(BaseEnums.Language.persian.languageCode);
		// Make and model are shown as received, without digit conversion.
		if (make != null) {
			features.add(new QFeature(context.getString(R.string.make), make));
		}
		if (model != null) {
			features.add(new QFeature(context.getString(R.string.model), model));
		}
		if (year != 0) {
			String y = isPersian ? ArabicUtil.convertDigits(year) : String.valueOf(year);
			features.add(new QFeature(context.getString(R.string.modelyear), y));
		}
		if ((milage != 0) && (getCondition() == BaseEnums.Condition.Used) && !isRent) {
			String mlg = (isPersian) ? ArabicUtil.convertDigits(milage) : String.valueOf(milage);
			features.add(new QFeature(context.getString(R.string.mileage), mlg + " " + context.getString(BaseEnums.Lenght.Kilometers.nameResource)));
		}
		if (transmission != null) {
			features.add(new QFeature(context.getString(R.string.transmission), context.getString(transmission.nameResorce)));
		}
		if ((fuel != null) && !isRent) {
			features.add(new QFeature(context.getString(R.string.fuel), context.getString(fuel.nameResorce)));
		}
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMilage() {
		return milage;
	}

	public void setMilage(int milage) {
		this.milage = milage;
	}

	public BaseEnums.Transmission getTransmission() {
		return transmission;
	}

	public void setTransmission(BaseEnums.Transmission transmission) {
		this.transmission = transmission;
	}

	public BaseEnums.Fuel getFuel() {
		return fuel;
	}

	public void setFuel(BaseEnums.Fuel fuel) {
		this.fuel = fuel;
	}
}
