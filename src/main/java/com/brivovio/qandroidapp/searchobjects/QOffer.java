/*
 * Turns one search-list offer's server JSON into fields, a nested QCompany and QContact, and
 * display strings. The JSON constructor fills everything at once and resolves the currency code
 * and the feature names through the session and feature managers. fromJSON picks the subclass by
 * department. The formatting methods read the session's current currency at each call, so the same
 * offer shows different text once that currency changes.
 */
package com.brivovio.qandroidapp.searchobjects;

import android.content.Context;

import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.ImageManager;
import com.brivovio.qandroidapp.managers.QFeatureManager;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QCurrency;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer as the search list returns it. Prices are kept both in the offer's currency (price, fee)
 * and in USD (indexPrice, indexFee); the list shows the USD price in the session's currency.
 */
public class QOffer implements Serializable {

    /**
     * Part of the serialized form: changing it makes offers serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = -4226120930442131740L;

    private String id = "";
    private String title;
    private String description;
    private BaseEnums.OfferType type;
    /**
     * All stands for unknown; the JSON constructor replaces it only when "used" has a value.
     */
    private BaseEnums.Condition condition = BaseEnums.Condition.All;
    private boolean bussiness;
    private String categoryID;
    /**
     * A missing amount is read as 0, and the cost string treats 0 in both price and indexPrice as
     * no price.
     */
    private double price;
    private double indexPrice;
    private double fee;
    private double indexFee;
    private BaseEnums.Interval feeInterval;
    private QCurrency currency;
    private String[] images;
    private long created;
    /**
     * Maps raw feature keys to values; the keys become display titles only in getFeatures.
     */
    private HashMap<String, String> features = new HashMap<String, String>();
    private QCompany company;
    private QContact contact;

    public QOffer() {
    }

    public QOffer(Context c, JSONObject j) throws JSONException {
        // The id is required: getString throws JSONException when "id" is missing, so the whole
        // offer fails to parse.
        id = j.getString("id");
        title = j.optString("title", null);
        description = j.optString("description", null);
        type = BaseEnums.OfferType.getOfferType(j.optString("type"));
        // isNull is true both for a missing key and an explicit null, so either case leaves the
        // condition as All. true gives Used and false gives New.
        if (!j.isNull("used")) {
            condition = j.getBoolean("used") ? BaseEnums.Condition.Used : BaseEnums.Condition.New;
        }
        bussiness = j.optBoolean("business");
        categoryID = j.optString("category", null);
        price = j.optDouble("price", 0);
        indexPrice = j.optDouble("indexPrice", 0);
        fee = j.optDouble("fee", 0);
        indexFee = j.optDouble("indexFee", 0);
        feeInterval = BaseEnums.Interval.getIntervall(j.optString("feeInterval"));
        String currencyCode = j.optString("currency", null);
        QSessionManager session = QSessionManager.sharedInstance(c);
        // The currency stays null when the offer has no code or the session has not loaded its
        // currencies; the cost strings then print the number with no currency name.
        if (currencyCode != null && session.getCurrencies() != null) {
            currency = session.getCurrency(currencyCode);
        }
        JSONArray imageArray = j.optJSONArray("images");
        // A missing "images" array gives an empty array rather than null, so hasImageURLs returns
        // false instead of failing.
        images = new String[imageArray == null ? 0 : imageArray.length()];
        for (int i = 0; i < images.length; i++) {
            images[i] = imageArray.getString(i);
        }
        created = j.optLong("created");
        JSONObject featureObject = j.optJSONObject("features");
        if (featureObject != null) {
            // Every key of the feature object is copied with its value; the order shown later
            // follows HashMap iteration, not the server's order.
            for (Iterator<String> keys = featureObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                features.put(key, featureObject.getString(key));
            }
        }
        JSONObject companyObject = j.optJSONObject("company");
        // After JSON parsing the company is always set, and it is empty when the server sends
        // none; the no-argument constructor leaves it null.
        company = new QCompany();
        if (companyObject != null) {
            company.setId(companyObject.optString("id"));
            company.setName(companyObject.optString("name", null));
            company.setWebpage(companyObject.optString("webpage"));
            company.setLogo(companyObject.optString("logo"));
            company.setAbout(companyObject.optString("about"));
            company.setExtension(companyObject.optString("extension"));
            company.setProductCount(companyObject.optInt("productCount"));
        }
        // Unlike the company, the contact is required: getJSONObject throws JSONException when it
        // is missing.
        JSONObject contactObject = j.getJSONObject("contact");
        // Missing coordinates fall back to 0, 0, which looks the same as a real position at that
        // point.
        QLocation location = new QLocation(contactObject.optDouble("latitude", 0), contactObject.optDouble("longitude", 0));
        location.setCountry(contactObject.optString("country", null));
        location.setCity(contactObject.optString("town", null));
        location.setAdministrativeArea(contactObject.optString("administrative_area", null));
        location.setLocality(contactObject.optString("locality", null));
        location.setAddress(contactObject.optString("address", null));
        contact = new QContact();
        contact.setName(contactObject.optString("name", null));
        contact.setEmail(contactObject.optString("email", null));
        contact.setPhone(contactObject.optString("phone", null));
        contact.setHidePhone(contactObject.optBoolean("hidePhone"));
        contact.setHideLocation(contactObject.optBoolean("hideLocation"));
        contact.setScore(contactObject.optInt("score"));
        contact.setWebshop(contactObject.optBoolean("webshop"));
        contact.setLocation(location);
    }

    /**
     * The offer of the department's kind, read from the JSON the server gives for it.
     */
    public static QOffer fromJSON(Context c, BaseEnums.Department department, JSONObject j) throws JSONException {
        // department must not be null, because switching on a null enum throws
        // NullPointerException. Any department other than Vehicle or Realestate is parsed as a
        // plain QClassified.
        switch (department) {
            case Vehicle:
                return new QVehicle(c, j);
            case Realestate:
                return new QRealestate(c, j);
            default:
                return new QClassified(c, j);
        }
    }

    /**
     * A new list on every call: subclasses cache it and append their own features.
     */
    public List<String> getKeyFeatures(Context c) {
        return new ArrayList<String>();
    }

    /**
     * Builds a fresh list on each call, with one QFeature per stored pair. Each key is replaced by
     * the facet title from QFeatureManager, and no intent is set on these rows.
     */
    public List<QFeature> getFeatures(Context c) {
        List<QFeature> list = new ArrayList<QFeature>();
        for (Map.Entry<String, String> feature : features.entrySet()) {
            list.add(new QFeature(QFeatureManager.sharedManager(c).getFacet(feature.getKey()), feature.getValue()));
        }
        return list;
    }

    /**
     * A plain classified has no vertical features; its description is shown instead.
     */
    public List<QFeature> getVerticalFeatures(Context c) {
        return new ArrayList<QFeature>();
    }

    public BaseEnums.OfferType getType() { return type; }
    public void setType(BaseEnums.OfferType type) { this.type = type; }
    public BaseEnums.Condition getCondition() { return condition; }
    public void setCondition(BaseEnums.Condition condition) { this.condition = condition; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public boolean isBussiness() { return bussiness; }
    public void setBussiness(boolean bussiness) { this.bussiness = bussiness; }
    public String getCategoryID() { return categoryID; }
    public void setCategoryID(String categoryID) { this.categoryID = categoryID; }
    public QCompany getCompany() { return company; }
    public void setCompany(QCompany company) { this.company = company; }
    public QContact getContact() { return contact; }
    public void setContact(QContact contact) { this.contact = contact; }
    public long getCreated() { return created; }
    public void setCreated(long created) { this.created = created; }
    public void setCurrency(QCurrency currency) { this.currency = currency; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    /**
     * Copies the given map, so later changes to the caller's map do not reach the offer; a null
     * map throws NullPointerException.
     */
    public void setFeatures(Map<String, String> features) { this.features = new HashMap<String, String>(features); }
    public double getFee() { return fee; }
    public void setFee(double fee) { this.fee = fee; }
    public void setFeeInterval(BaseEnums.Interval feeInterval) { this.feeInterval = feeInterval; }
    public String[] getImages() { return images; }
    public void setImages(String[] images) { this.images = images; }
    public void setIndexFee(double indexFee) { this.indexFee = indexFee; }
    public void setIndexPrice(double indexPrice) { this.indexPrice = indexPrice; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }

    public boolean hasImageURLs() {
        return images != null && images.length > 0;
    }

    /**
     * size is passed to ImageManager.processImageUrl for the first image only. The result is null
     * when there are no images or when that call returns null.
     */
    public String getFirstImagePath(int size) {
        URL url = hasImageURLs() ? ImageManager.processImageUrl(images[0], size) : null;
        return url == null ? null : url.toString();
    }

    /**
     * A phone made only of spaces counts as no number, because it is trimmed before the empty
     * check.
     */
    public boolean hasPhoneNumber() {
        return contact != null && contact.getPhone() != null && !contact.getPhone().trim().isEmpty();
    }

    /**
     * Looks the category up in the device's current language. Returns null when the offer has no
     * category id or the lookup finds nothing.
     */
    public String getCategoryName(Context c) {
        QCategory category = categoryID == null ? null
                : CategoryManager.sharedManager(c).loadCategory(categoryID, Locale.getDefault().getLanguage());
        return category == null ? null : category.getName();
    }

    /**
     * The USD index price in the session's currency; an offer with no price shows its fee.
     */
    public String getFormatedCostString(Context c) {
        // The offer counts as fee-only only when both prices are 0. For example, a rental with
        // price 0 and fee 500 shows its fee string.
        if (indexPrice == 0 && price == 0) {
            return getFormatedFeeString(c);
        }
        QCurrency current = QSessionManager.sharedInstance(c).getCurrentCurrency();
        // With no current currency, the own-currency price is printed as it is: price 1500 with no
        // offer currency gives "1500.0 " with a trailing space.
        if (current == null) {
            return price + " " + (currency == null ? "" : currency.getNameShort());
        }
        // Formats the USD indexPrice, not price, with the current currency's labelling.
        return current.getPriceAsLabeledString(indexPrice, c);
    }

    public String getFormatedFeeString(Context c) {
        QCurrency current = QSessionManager.sharedInstance(c).getCurrentCurrency();
        String label = current == null ? fee + " " + (currency == null ? "" : currency.getNameShort())
                : current.getPriceAsLabeledString(indexFee, c);
        // The label is null only when getPriceAsLabeledString returns null, and in that case no
        // interval is added.
        if (label == null) {
            return null;
        }
        // When an interval is set, " / " and the interval's localized name follow the amount.
        return feeInterval == null ? label : label + " / " + c.getString(feeInterval.nameResource);
    }

    public String getAgeString(Context c) {
        return Utils.getTimeAsString(c, created);
    }

    /**
     * E.g. "For sale, Used, Private"; the condition only for sale and want-to-buy offers.
     */
    public String getOfferTypeSummary(Context c) {
        // The parts are collected in the order type, condition, advertiser and joined with ", ".
        // The advertiser part is always present.
        List<String> parts = new ArrayList<String>();
        if (type != null) {
            parts.add(c.getString(type.nameResorce));
        }
        // The condition is skipped for rent offers and when it is All. For example, a used ForRent
        // offer from a business gives only the type and the business label.
        if ((type == BaseEnums.OfferType.ForSale || type == BaseEnums.OfferType.WantToBuy)
                && condition != null && condition != BaseEnums.Condition.All) {
            parts.add(c.getString(condition.nameResorce));
        }
        parts.add(c.getString(bussiness ? BaseEnums.Advertiser.Business.nameResorce : BaseEnums.Advertiser.Individual.nameResorce));
        return Utils.join(parts, ", ");
    }

    /**
     * width sets the image size through getFirstImagePath; the path passed on is null when the
     * offer has no images.
     */
    public void fetchFirstImage(Context c, ImageBlock block, int width) {
        ImageManager.sharedInstance(c).getImageWithUrl(getFirstImagePath(width), block);
    }
}
