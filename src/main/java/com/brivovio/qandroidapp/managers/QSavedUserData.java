/*
 * Persists user settings and cached app objects in the app's default SharedPreferences, behind a
 * lazily created singleton returned by savedData. Enum choices are stored as int ids, or as the
 * ordinal for ViewType. Strings and booleans are stored directly. Locations, filters, categories,
 * currencies and favorite sets are stored as Gson JSON strings and parsed again on each read.
 * Every write opens an Editor and calls apply(), so the in-memory preference map changes at once
 * while the disk write happens in the background. savedData must run before any getter or setter,
 * because it is what binds sharedPrefs.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivovio.qandroidapp.activities.SearchLocation;
import com.brivovio.qandroidapp.objects.BaseEnums.Advertiser;
import com.brivovio.qandroidapp.objects.BaseEnums.Condition;
import com.brivovio.qandroidapp.objects.BaseEnums.Department;
import com.brivovio.qandroidapp.objects.BaseEnums.OfferType;
import com.brivovio.qandroidapp.objects.BaseEnums.ViewType;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QCurrency;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.SearchInput;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class QSavedUserData {
    private static final String PREF_KEY_ADVERTISER = "Pref_Key_Advertiser";
    private static final String PREF_KEY_OFFERTYPE = "Pref_Key_OfferType";
    private static final String PREF_KEY_CONDITION = "Pref_Key_Condition";

    private static final String PREF_KEY_BUSSINESS_NAME = "Pref_key_Bussiness_Name";

    private static final String PREF_KEY_HIDEPHONE = "Pref_key_HidePhone";
    private static final String PREF_KEY_HIDELOCATION = "Pref_key_HideLocation";

    private static final String PREF_KEY_CONTACT_NAME = "Pref_key_Contact_Name";
    private static final String PREF_KEY_CONTACT_EMAIL = "Pref_key_Contact_Email";
    private static final String PREF_KEY_CONTACT_PHONENUMBER = "Pref_key_Contact_PhoneNumber";

    private static final String PREF_KEY_LOCALE_LANGUAGE = "Pref_key_Locale_Language";
    private static final String PREF_KEY_LOCALE_COUNTRY = "Pref_key_Locale_Country";

    private static final String PREF_KEY_TERMS_ACCEPTED = "Pref_key_Terms_Accepted";

    private static final String PREF_KEY_VIEW_TYPE = "Pref_key_View_Type";

    private static final String PREF_KEY_SEARCH_LOCATION = "Pref_key_Search_Location";
    private static final String PREF_KEY_OFFER_LOCATION = "Pref_key_Offer_Location";
    private static final String PREF_KEY_DEVICE_LOCATION = "Pref_key_Device_Location";
    private static final String PREF_KEY_SEARCH_FILTER = "Pref_key_Search_Filter";

    private static final String PREF_KEY_CURRENCIES = "Pref_key_Currencies";
    private static final String PREF_KEY_CURRENT_CURRENCY = "Pref_key_Current_Currency";
    private static final String PREF_KEY_CURRENT_CATEGORY = "Pref_key_Current_Category";
    private static final String PREF_KEY_CURRENT_DEPARTMENT = "Pref_key_Current_Department";

    private static final String PREF_KEY_FAVORITES = "Pref_key_Favorites";

    /**
     * The single shared instance, created on the first savedData call and reused for the rest of
     * the process.
     */
    private static QSavedUserData sharedObject = null;

    /**
     * Stays null until setupSharedPrefs binds it through savedData, so an instance built with the
     * public constructor has no preferences to read or write.
     */
    private SharedPreferences sharedPrefs;

    public QSavedUserData() {

    }

    /**
     * Returns the singleton and binds preferences if they are not yet bound. Once sharedPrefs is
     * set, contexts passed by later calls have no effect.
     */
    public static QSavedUserData savedData(Context context) {
        if (sharedObject == null) {
            sharedObject = new QSavedUserData();
        }
        sharedObject.setupSharedPrefs(context);
        return sharedObject;
    }

    private void setupSharedPrefs(Context context) {
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public Advertiser getAdvertiser() {
        // The enum is stored as its id and mapped back through Advertiser.getAdvertiser. When
        // nothing was saved, the id of Individual is read, so the default is Individual.
        int ad = sharedPrefs.getInt(PREF_KEY_ADVERTISER, Advertiser.Individual.id);
        return Advertiser.getAdvertiser(ad);
    }

    public void setAdvertiser(Advertiser advertiser) {
        int id = advertiser.id;
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putInt(PREF_KEY_ADVERTISER, id);
        editorPrefs.apply();
    }

    public Condition getCondition() {
        // Same id scheme as the advertiser; Used is the default when nothing was saved.
        int condition = sharedPrefs.getInt(PREF_KEY_CONDITION, Condition.Used.id);
        return Condition.getCondition(condition);
    }

    public void setCondition(Condition condition) {
        int id = condition.id;
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putInt(PREF_KEY_CONDITION, id);
        editorPrefs.apply();
    }

    public OfferType getOfferType() {
        // Same id scheme; ForSale is the default when nothing was saved.
        int type = sharedPrefs.getInt(PREF_KEY_OFFERTYPE, OfferType.ForSale.id);
        return OfferType.getOfferType(type);
    }

    public void setOfferType(OfferType offerType) {
        int id = offerType.id;
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putInt(PREF_KEY_OFFERTYPE, id);
        editorPrefs.apply();
    }

    public String getBussinessName() {
        // A missing text field reads back as an empty string, not null. The three contact getters
        // below do the same.
        return sharedPrefs.getString(PREF_KEY_BUSSINESS_NAME, "");
    }

    public void setBussinessName(String name) {
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putString(PREF_KEY_BUSSINESS_NAME, name);
        editorPrefs.apply();
    }

    public String getContactName() {
        return sharedPrefs.getString(PREF_KEY_CONTACT_NAME, "");
    }

    public void setContactName(String name) {
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putString(PREF_KEY_CONTACT_NAME, name);
        editorPrefs.apply();
    }

    public String getContactEmail() {
        return sharedPrefs.getString(PREF_KEY_CONTACT_EMAIL, "");
    }

    public void setContactEmail(String email) {
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putString(PREF_KEY_CONTACT_EMAIL, email);
        editorPrefs.apply();
    }

    public String getContactPhonenumber() {
        return sharedPrefs.getString(PREF_KEY_CONTACT_PHONENUMBER, "");
    }

    public void setContactPhoneNumber(String phonenumber) {
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putString(PREF_KEY_CONTACT_PHONENUMBER, phonenumber);
        editorPrefs.apply();
    }

    public boolean getHideLocation() {
        // Boolean flags read as false until they are first saved.
        return sharedPrefs.getBoolean(PREF_KEY_HIDELOCATION, false);
    }

    public void setHideLocation(boolean hideLocation) {
        putBoolean(PREF_KEY_HIDELOCATION, hideLocation);
    }

    public boolean getHidePhoneNumber() {
        return sharedPrefs.getBoolean(PREF_KEY_HIDEPHONE, false);
    }

    public void setHidePhoneNumber(boolean hidePhoneNumber) {
        putBoolean(PREF_KEY_HIDEPHONE, hidePhoneNumber);
    }

    public boolean getTermsAccepted() {
        return sharedPrefs.getBoolean(PREF_KEY_TERMS_ACCEPTED, false);
    }

    public void setTermsAccepted(boolean value) {
        putBoolean(PREF_KEY_TERMS_ACCEPTED, value);
    }

    public void setLocale(Locale locale) {
        // Language and country go under two separate keys that getLocale reads back together. For
        // example, a locale with language en and country US is stored as en and US.
        putString(PREF_KEY_LOCALE_LANGUAGE, locale.getLanguage());
        putString(PREF_KEY_LOCALE_COUNTRY, locale.getCountry());
    }

    public Locale getLocale() {
        String lang = sharedPrefs.getString(PREF_KEY_LOCALE_LANGUAGE, null);
        String country = sharedPrefs.getString(PREF_KEY_LOCALE_COUNTRY, null);

        // Returns null when no language was ever saved. Otherwise the Locale is rebuilt from the
        // stored language and country pair.
        return lang != null ? new Locale(lang, country) : null;
    }

    public void setViewType(ViewType viewType) {
        // Stored by ordinal, so reordering or inserting ViewType constants would change which type
        // an already saved value maps to.
        putInt(PREF_KEY_VIEW_TYPE, viewType.ordinal());
    }

    public ViewType getViewType() {
        int ordinal = sharedPrefs.getInt(PREF_KEY_VIEW_TYPE, -1);
        // -1 marks a value that was never set and yields null; any other value indexes values()
        // directly.
        return ordinal == -1 ? null : ViewType.values()[ordinal];
    }

    public void setSearchLocation(SearchLocation location) {
        // Location objects are saved as Gson JSON of their fields and rebuilt with a new Gson
        // instance on each read. The offer and device locations below follow the same pattern
        // under their own keys.
        String locationJson = new Gson().toJson(location);
        putString(PREF_KEY_SEARCH_LOCATION, locationJson);
    }

    public SearchLocation getSearchLocation() {
        String json = sharedPrefs.getString(PREF_KEY_SEARCH_LOCATION, null);

        return json != null ? new Gson().fromJson(json, SearchLocation.class) : null;
    }

    public void setOfferLocation(QLocation location) {
        String locationJson = new Gson().toJson(location);
        putString(PREF_KEY_OFFER_LOCATION, locationJson);
    }

    public QLocation getOfferLocation() {
        String json = sharedPrefs.getString(PREF_KEY_OFFER_LOCATION, null);

        return json != null ? new Gson().fromJson(json, QLocation.class) : null;
    }

    public void setDeviceLocation(QLocation location) {
        String locationJson = new Gson().toJson(location);
        putString(PREF_KEY_DEVICE_LOCATION, locationJson);
    }

    public QLocation getDeviceLocation() {
        String json = sharedPrefs.getString(PREF_KEY_DEVICE_LOCATION, null);

        return json != null ? new Gson().fromJson(json, QLocation.class) : null;
    }

    public void setSearchFilter(String category, SearchInput filter) {
        String filterJson = new Gson().toJson(filter);
        // Each category gets its own entry: the key is the base key, an underscore and the
        // category. For example, category cars is stored under Pref_key_Search_Filter_cars, so
        // filters of different categories never overwrite each other.
        putString(PREF_KEY_SEARCH_FILTER + "_" + category, filterJson);
    }

    public SearchInput getSearchFilter(String category) {
        String json = sharedPrefs.getString(PREF_KEY_SEARCH_FILTER + "_" + category, null);

        return json != null ? new Gson().fromJson(json, SearchInput.class) : null;
    }

    public void setCurrencies(HashMap<String, QCurrency> currencies) {
        String json = new Gson().toJson(currencies);
        putString(PREF_KEY_CURRENCIES, json);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, QCurrency> getCurrencies() {
        HashMap<String, QCurrency> currencies = null;
        String json = sharedPrefs.getString(PREF_KEY_CURRENCIES, null);

        // Stays null when nothing was saved, unlike getFavorites, which returns an empty set.
        if (json != null) {
            // TypeToken keeps the generic map type that erasure would drop, so Gson builds
            // QCurrency values instead of its own generic maps.
            Type typeOfHashMap = new TypeToken<HashMap<String, QCurrency>>() { }.getType();
            currencies = new Gson().fromJson(json, typeOfHashMap);
        }

        return currencies;
    }

    public void setCurrentCategory(QCategory category) {
        String json = new Gson().toJson(category);
        putString(PREF_KEY_CURRENT_CATEGORY, json);
    }

    public QCategory getCurrentCategory() {
        String json = sharedPrefs.getString(PREF_KEY_CURRENT_CATEGORY, null);
        return json != null ? new Gson().fromJson(json, QCategory.class) : null;
    }

    public void setCurrentCurrency(QCurrency value) {
        String json = new Gson().toJson(value);
        putString(PREF_KEY_CURRENT_CURRENCY, json);
    }

    public QCurrency getCurrentCurrency() {
        String json = sharedPrefs.getString(PREF_KEY_CURRENT_CURRENCY, null);
        return json != null ? new Gson().fromJson(json, QCurrency.class) : null;
    }

    public void setCurrentDepartment(int currentDepartment) {
        putInt(PREF_KEY_CURRENT_DEPARTMENT, currentDepartment);
    }

    public int getCurrentDepartment() {
        // Department id 0 is returned when none was saved.
        return sharedPrefs.getInt(PREF_KEY_CURRENT_DEPARTMENT, 0);
    }

    public void setFavorites(Department department, HashSet<String> favorites) {
        String json = new Gson().toJson(favorites);
        // The department's enum name is appended with no separator, which gives one favorites
        // entry per department.
        putString(PREF_KEY_FAVORITES + department.name(), json);
    }

    @SuppressWarnings("unchecked")
    public HashSet<String> getFavorites(Department department) {
        HashSet<String> favorites;

        String json = sharedPrefs.getString(PREF_KEY_FAVORITES + department.name(), null);

        // When no set was saved, a new empty set is returned, so callers can add to the result
        // without a null check.
        if (json == null) {
            favorites = new HashSet<>();
        }
        else {
            // The TypeToken is needed for the same erasure reason as in getCurrencies, so the
            // elements come back as Strings.
            Type typeOfHashSet = new TypeToken<HashSet<String>>() { }.getType();
            favorites = new Gson().fromJson(json, typeOfHashSet);
        }

        return favorites;
    }

    /**
     * Each helper below opens an editor, writes one key and applies the change asynchronously.
     */
    private void putFloat(String key, float value) {
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putFloat(key, value);
        editorPrefs.apply();
    }

    private void putInt(String key, int value) {
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putInt(key, value);
        editorPrefs.apply();
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putString(key, value);
        editorPrefs.apply();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editorPrefs = sharedPrefs.edit();
        editorPrefs.putBoolean(key, value);
        editorPrefs.apply();
    }
}
