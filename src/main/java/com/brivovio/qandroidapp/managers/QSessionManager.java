/*
 * Holds session state in one process-wide instance and acts as a read-through cache in front of
 * QSavedUserData. The getters for currency, category, device location, search location and
 * currencies load from preferences on first use while their field is null. The matching setters
 * write both the field and the preferences, so later reads skip Gson parsing. The ad being
 * registered, the available update and locationError live only in memory. The current department
 * is read from preferences on every call, and favorites and the root category are resolved against
 * it.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brivovio.qandroidapp.activities.SearchLocation;
import com.brivovio.qandroidapp.objects.BaseEnums.Department;
import com.brivovio.qandroidapp.objects.BaseEnums.Language;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QCurrency;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.QSearchLocation;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class QSessionManager {
    /**
     * Built with the first Context given to sharedInstance. Later contexts are ignored, and every
     * preference access goes through this first one.
     */
    private static QSessionManager mInstance;
    private Context sessionContext;
    private RegisterProductObject ad;

    private QCategory currentCategory;
    private QCurrency currentCurrency;

    private QLocation deviceLocation;
    public Error locationError;
    private String availableUpdate;

    public boolean checkForNewUpdate;

    private HashMap<String, QCurrency> _currencies;
    private HashSet<String> _favorites;
    private Department _favoritesDepartment;
    private SearchLocation searchLocation;

    public static QSessionManager sharedInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QSessionManager(context);
        }
        return mInstance;
    }

    private QSessionManager(final Context context) {
        sessionContext = context;
    }

    public QCurrency getCurrentCurrency() {
        if (currentCurrency == null) {
            currentCurrency = userPreferences().getCurrentCurrency();
        }

        // If nothing was saved and the currency map is already held in the field, XTM becomes the
        // current currency and is persisted. The check reads _currencies directly, so if the map
        // was never loaded the result stays null.
        if (currentCurrency == null && _currencies != null) {
            setCurrentCurrency(getCurrency("XTM"));
        }

        return currentCurrency;
    }

    public void setCurrentCurrency(QCurrency currentCurrency) {
        // Preferences are written before the field, so the value is persisted even though the
        // field is updated second.
        userPreferences().setCurrentCurrency(currentCurrency);
        this.currentCurrency = currentCurrency;
    }

    private QSavedUserData userPreferences() {
        return QSavedUserData.savedData(sessionContext);
    }

    public void updateTomanToLanguage(String lang) {
        // Renames the cached XTM entry in place: the Persian spelling for the Persian language
        // code, Toman for any other language. The saved currencies JSON is not rewritten, so the
        // change lasts only until the map is reloaded from preferences.
        QCurrency xtm = getCurrency("XTM");
        if (xtm != null) {
            String xtmName;

            if (lang.equalsIgnoreCase(Language.persian.languageCode)) {
                xtmName = "تومان";
            } else {
                xtmName = "Toman";
            }

            xtm.setCurrencyMark(xtmName);
            xtm.setName(xtmName);
        }
    }

    public boolean hasLocation() {
        // Reads the field directly, not getDeviceLocation, so a location that is saved in
        // preferences but not yet loaded counts as missing. Any recorded locationError also makes
        // the result false.
        return locationError == null && deviceLocation != null;
    }

    public boolean hasLocationError() {
        return locationError != null;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public Department getCurrentDepartment(Context context) {
        int currentDepartment = QSavedUserData.savedData(context).getCurrentDepartment();
        return Department.getDepartmentWithId(currentDepartment);
    }

    public QLocation getDeviceLocation() {
        if (deviceLocation == null) {
            deviceLocation = userPreferences().getDeviceLocation();
        }

        return deviceLocation;
    }

    public void setDeviceLocation(QLocation deviceLocation) {
        this.deviceLocation = deviceLocation;
        userPreferences().setDeviceLocation(deviceLocation);
    }

    public static double getDefaultSearchRadius() {
        // intValue truncates the default radius to a whole number before it is widened back to
        // double; for example, 2.7 would become 2.0.
        return QSearchLocation.DEFAULT_SEARCH_RADIUS.intValue();
    }

    public SearchLocation getSearchLocation() {
        if (searchLocation == null) {
            searchLocation = userPreferences().getSearchLocation();
        }

        return searchLocation;
    }

    public void setSearchLocation(SearchLocation searchLocation) {
        this.searchLocation = searchLocation;
        userPreferences().setSearchLocation(searchLocation);
    }

    public String getAvailableUpdate() {
        return availableUpdate;
    }

    public void setAvailableVersion(String availableVersion) {
        this.availableUpdate = availableVersion;
    }

    public QCategory getCurrentCategory() {
        if (currentCategory == null) {
            currentCategory = userPreferences().getCurrentCategory();
        }

        return currentCategory;
    }

    public void setCurrentCategory(QCategory currentCategory) {
        this.currentCategory = currentCategory;
        userPreferences().setCurrentCategory(currentCategory);
    }

    public static LatLngBounds getDefaultSearchBoundsFor(LatLng latLng) {
        double radius = getDefaultSearchRadius();

        // Offsets the point by the radius in both directions on both axes. This gives a box
        // centred on latLng whose side is twice the radius.
        LatLng southWest = Utils.getLocationByOffset(latLng, -radius, -radius);
        LatLng northEast = Utils.getLocationByOffset(latLng, radius, radius);

        return new LatLngBounds(southWest, northEast);
    }

    public RegisterProductObject getAd() {
        return ad;
    }

    public void setAd(RegisterProductObject ad) {
        this.ad = ad;
    }

    public QCategory resetCategoryToRootDepartment() {
        QCategory qCategory = getDepartmentCategory();

        // The category is persisted as well as cached, so the reset survives a restart.
        setCurrentCategory(qCategory);
        return qCategory;
    }

    public QCategory getDepartmentCategory() {
        // Resolves the current department's top-level category in the device's default language.
        String departmentCategory = getCurrentDepartment(sessionContext).topLevelCategory;
        return CategoryManager.sharedManager(sessionContext).loadCategory(departmentCategory, Locale.getDefault().getLanguage());
    }

    public QCurrency getCurrency(String currencyCode) {
        // Goes through getCurrencies, so the map is loaded from preferences on first use.
        return getCurrencies().get(currencyCode);
    }

    public HashMap<String, QCurrency> getCurrencies() {
        if (_currencies == null) {
            _currencies = userPreferences().getCurrencies();
        }

        return _currencies;
    }

    public void setCurrencies(HashMap<String, QCurrency> currencies) {
        userPreferences().setCurrencies(currencies);
        _currencies = currencies;
    }

    /**
     * Each change saves the whole set under the current department.
     */
    public void addFavorite(String productUid) {
        // getFavorites first reloads the set if the department changed, so the id lands in the set
        // of the department it is then saved under. Adding an id that is already present leaves
        // the set unchanged but still rewrites it.
        getFavorites().add(productUid);
        userPreferences().setFavorites(getCurrentDepartment(sessionContext), _favorites);
    }

    public Set<String> getFavorites() {
        Department department = getCurrentDepartment(sessionContext);
        // Loaded again whenever the current department is not the one the set was loaded for.
        if (_favorites == null || department != _favoritesDepartment) {
            _favorites = userPreferences().getFavorites(department);
            _favoritesDepartment = department;
        }
        return _favorites;
    }

    public void removeFavorite(String productId) {
        // As in addFavorite, removing an id that is not in the set still rewrites the saved set.
        getFavorites().remove(productId);
        userPreferences().setFavorites(getCurrentDepartment(sessionContext), _favorites);
    }
}
