/*
 * Turns a real-estate offer's JSON into a QOffer subclass and formats its property details for
 * display. The constructor lets the parent parse the common fields, then copies optional numbers
 * from the nested "subject" object. getKeyFeatures builds a short summary list on top of the
 * parent's and caches it. getFeatures and getVerticalFeatures rebuild labelled QFeature rows on
 * every call through addVerticalFeatures. Digits are converted with ArabicUtil whenever the
 * default locale's language matches the Persian code.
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

public class QRealestate extends QOffer {

	private static final long serialVersionUID = -351182405856604981L;

	/**
	 * These details default to 0, and every display method treats 0 as not set, so a real value of
	 * 0 is never shown.
	 */
	private int stories;
	private int floor;
	private double spaceSize;
	private int buildYear;
	private int rooms;
	private double lotSize;

	/**
	 * Filled by the first getKeyFeatures call; null means it has not been built yet.
	 */
	private List<String> keyFeatures;

	public QRealestate(Context c, JSONObject j) throws JSONException {
		super(c, j);
		// Without a "subject" object all details stay 0. isNull is true both for an absent key and
		// for JSON null, so either case skips the setter. A present but non-numeric value makes
		// getInt or getDouble throw JSONException out of the constructor.
		if (j.has("subject")) {
			JSONObject subject = j.getJSONObject("subject");
			if (!subject.isNull("stories")) {
				setStories(subject.getInt("stories"));
			}
			if (!subject.isNull("floor")) {
				setFloor(subject.getInt("floor"));
			}
			if (!subject.isNull("spacesize")) {
				setSpaceSize(subject.getDouble("spacesize"));
			}
			if (!subject.isNull("buildyear")) {
				setBuildYear(subject.getInt("buildyear"));
			}
			if (!subject.isNull("rooms")) {
				setRooms(subject.getInt("rooms"));
			}
			if (!subject.isNull("lotsize")) {
				setLotSize(subject.getDouble("lotsize"));
			}
		}
	}

	public QRealestate() {
		super();
	}

	/**
	 * Built once: later calls return the same list, so a locale change or setter call made after
	 * the first call does not change the result. Entries follow the parent's items in the order
	 * rooms, space, lot, build year.
	 */
	@Override
	public List<String> getKeyFeatures(Context c) {
		if (keyFeatures == null) {
			keyFeatures = super.getKeyFeatures(c);

			boolean isPersian = Locale.getDefault().getLanguage().equals(BaseEnums.Language.persian.languageCode);
			if (rooms != 0) {
				String f = isPersian ? ArabicUtil.convertDigits(rooms) : String.valueOf(rooms);
				keyFeatures.add(f + " " + c.getString(R.string.realestate_property_rooms));
			}
			// A double prints with its fraction, so spaceSize 120 gives "120.0" followed by the
			// area unit string. Persian output puts a space before the unit; other languages put
			// none.
			if (spaceSize != 0) {
				String f = isPersian ? ArabicUtil.convertDigits(spaceSize) : String.valueOf(spaceSize);
				String simb = isPersian ? " " : "";
				keyFeatures.add(f + simb + c.getString(BaseEnums.Area.m2.nameResource));
			}
			if (lotSize != 0) {
				String f = isPersian ? ArabicUtil.convertDigits(lotSize) : String.valueOf(lotSize);
				String simb = isPersian ? " " : "";
				keyFeatures.add(f + simb + c.getString(BaseEnums.Area.m2.nameResource));
			}
			// The build-year label comes before the number, unlike the entries above, where the
			// number comes first.
			if (buildYear != 0) {
				String f = isPersian ? ArabicUtil.convertDigits(buildYear) : String.valueOf(buildYear);
				keyFeatures.add(c.getString(R.string.buildyear) + " " + f);
			}
		}
		return keyFeatures;
	}

	/**
	 * Holds only this class's detail rows, in a new list on each call.
	 */
	@Override
	public List<QFeature> getVerticalFeatures(Context context) {
		List<QFeature> features = new ArrayList<QFeature>();
		addVerticalFeatures(context, features);
		return features;
	}

	/**
	 * The parent's rows come first, then the detail rows are appended to the same list.
	 */
	@Override
	public List<QFeature> getFeatures(Context context) {
		List<QFeature> features = super.getFeatures(context);
		addVerticalFeatures(context, features);
		return features;
	}

	/**
	 * Appends one row per non-zero field, in the order space, lot, rooms, floor, stories, build
	 * year, each pairing a label string with the formatted value. Nothing is cached, so the locale
	 * is read again on every call.
	 */
	public void addVerticalFeatures(Context c, List<QFeature> features) {
		boolean isPersian = Locale.getDefault().getLanguage().equals(BaseEnums.Language.persian.languageCode);

		if (spaceSize != 0) {
			String f = isPersian ? ArabicUtil.convertDigits(spaceSize) : String.valueOf(spaceSize);
			String simb = isPersian ? " " : "";
			features.add(
					new QFeature(c.getString(R.string.realestate_spacesize), f + simb + c.getString(BaseEnums.Area.m2.nameResource)));
		}
		if (lotSize != 0) {
			String f = isPersian ? ArabicUtil.convertDigits(lotSize) : String.valueOf(lotSize);
			String simb = isPersian ? " " : "";
			features.add(
					new QFeature(c.getString(R.string.realestate_lotsize), f + simb + c.getString(BaseEnums.Area.m2.nameResource)));
		}
		if (rooms != 0) {
			String f = isPersian ? ArabicUtil.convertDigits(rooms) : String.valueOf(rooms);
			features.add(new QFeature(c.getString(R.string.numberofrooms), f));
		}
		// Floor 0 is skipped exactly like an unset floor.
		if (floor != 0) {
			String f = isPersian ? ArabicUtil.convertDigits(floor) : String.valueOf(floor);
			features.add(new QFeature(c.getString(R.string.floorlevel), f));
		}
		if (stories != 0) {
			String f = isPersian ? ArabicUtil.convertDigits(stories) : String.valueOf(stories);
			features.add(new QFeature(c.getString(R.string.totalstoreysaboveground), f));
		}
		if (buildYear != 0) {
			String f = isPersian ? ArabicUtil.convertDigits(buildYear) : String.valueOf(buildYear);
			features.add(new QFeature(c.getString(R.string.buildyear), f));
		}
	}

	public int getStories() {
		return stories;
	}

	public void setStories(int stories) {
		this.stories = stories;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public double getSpaceSize() {
		return spaceSize;
	}

	public void setSpaceSize(double spaceSize) {
		this.spaceSize = spaceSize;
	}

	public int getBuildYear() {
		return buildYear;
	}

	public void setBuildYear(int buildYear) {
		this.buildYear = buildYear;
	}

	public int getRooms() {
		return rooms;
	}

	public void setRooms(int rooms) {
		this.rooms = rooms;
	}

	public double getLotSize() {
		return lotSize;
	}

	public void setLotSize(double lotSize) {
		this.lotSize = lotSize;
	}

}
