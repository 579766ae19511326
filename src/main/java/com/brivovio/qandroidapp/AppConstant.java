/*
 * Holds compile-time settings shared across the app: endpoint URLs for creating, listing,
 * querying, editing, contacting and reporting listings in three categories, help and terms pages,
 * image and geodata roots, fixed reference coordinates, key names and build switches. The private
 * constructor makes it a holder of static finals that is never instantiated. Many URLs end in "?",
 * "=" or "/", so callers append a query string, a value or a path segment directly, with no
 * separator of their own.
 */
package com.brivovio.qandroidapp;

import com.brivovio.qandroidapp.objects.QLocation;

public class AppConstant {

    public static final String QALIXA_STATIC = "http://cdn.market.example/";

    /**
     * Both image roots are concatenated from the static root when the class is initialised, so
     * changing that root moves them too; as written they resolve to the same string.
     */
    public static final String CATEGORY_IMAGE_PATH = AppConstant.QALIXA_STATIC + "imaging/scaled/";
    public static final String IMAGE_SCALED_LARGE_PATH = AppConstant.QALIXA_STATIC + "imaging/scaled/";
    public static final String IMAGE_UPLOAD_PATH = "https://www.market.example/imaging/register";

    /**
     * Each pair is (latitude, longitude), the same order GPSTracker uses when it builds a
     * QLocation from a device fix. These constants are package-private, and
     * GPSTracker.getBaseLocation returns one of them as its fallback and initial location.
     */
    static final QLocation LOCATION_TEHRAN = new QLocation(35.709803, 51.422603);
    static final QLocation LOCATION_STOCKHOLM = new QLocation(59.330205, 18.068279);
    static final QLocation LOCATION_BERLIN = new QLocation(52.519155, 13.405246);
    static final QLocation LOCATION_WASHINGTON = new QLocation(38.900417, -77.040316);
    static final QLocation LOCATION_PARIS = new QLocation(48.860084, 2.350641);
    static final QLocation LOCATION_MADRID = new QLocation(40.411404, -3.701795);

    /**
     * The value is stored as a double and carries no unit here, so whoever reads it decides what
     * the number means.
     */
    public static final double SEARCH_RADIUS_DEFAULT  = 15000;
    /**
     * The primitive and String constants in this class are compile-time constants, so Java inlines
     * their values into every class that reads them. After changing one, rebuild all dependants,
     * or they keep the old value.
     */
    public static final boolean LOG = false;

    public static final String ARTICLE_POST_CLASSIFIED_PATH_v1_0 = "https://www.market.example/v1/classified/create";
    /**
     * List URLs end in "?" so a query string can be appended as-is, while the matching query URLs
     * have no trailing separator.
     */
    public static final String ARTICLE_CLASSIFIED_SEARCH_DATA_PATH_v1_0 = "https://www.market.example/v1/classified/list?";

    public static final String ARTICLE_VEHICLE_SEARCH_QUERY_PATH_v1_0 = "https://www.market.example/v1/vehicle/query";
    public static final String ARTICLE_VEHICLE_SEARCH_DATA_PATH_v1_0 = "https://www.market.example/v1/vehicle/list?";
    public static final String ARTICLE_POST_VEHICLE_PATH_v1_0 = "https://www.market.example/v1/vehicle/create";

    public static final String ARTICLE_CLASSIFIED_SEARCH_QUERY_PATH_v1_0 = "https://www.market.example/v1/classified/query";

    public static final String ARTICLE_REALESTATE_SEARCH_DATA_PATH_v1_0 = "https://www.market.example/v1/realestate/list?";
    public static final String ARTICLE_REALESTATE_SEARCH_QUERY_PATH_v1_0 = "https://www.market.example/v1/realestate/query";
    public static final String ARTICLE_POST_REALESTATE_PATH_v1_0 = "https://www.market.example/v1/realestate/create";


    /**
     * Edit paths end with "/", so the caller appends the target as the final path segment; the
     * contact and report paths below follow the same rule.
     */
    public static final String EDIT_CLASSIFIED_PATH_v1_0 = "https://www.market.example/v1/classified/edit/";
    public static final String EDIT_VEHICLE_PATH_v1_0 = "https://www.market.example/v1/vehicle/edit/";
    public static final String EDIT_REALESTATE_PATH_v1_0 = "https://www.market.example/v1/realestate/edit/";

    public static final String GIST_PLACE_PATH = "http://cdn.market.example/gis/place.json?";

    public static final String GIST_ADDRESS_PATH = "http://www.market.example/gis/address.json?";

    public static final String QALIXA_TERMS_PATH = "http://www.market.example/terms_listings.html";
	public static final String BAZAARGANAN_TERMS_PATH = "http://www.market.example/terms_market.html";
    public static final String NETWORK_TEST_PATH = "http://www.market.example/appTest.html";
    /**
     * Each help page URL ends in "locale=", so the locale value is appended directly to build the
     * full address.
     */
    public static final String ABOUT_PATH = "http://www.market.example/help/about.html?locale=";
    public static final String FAQ_PATH = "http://www.market.example/help/faq.html?locale=";
    public static final String HOWTOSELLFAST_PATH = "http://www.market.example/help/howtosellfast.html?locale=";
    public static final String STAYSAFE_PATH = "http://www.market.example/help/staysafe.html?locale=";

    public static final String CURRENCY_PATH_v1_0 = "http://cdn.market.example/currency/get.json";

    public static final String LOCATION_REVGEOCODE_PATH_v1_0 = "http://cdn.market.example/v1/location/revgeocode/";
    public static final String LOCATION_PLACES_PATH_v1_0 = "http://cdn.market.example/v1/location/places/";

    /**
     * The string itself is the lookup name. Changing its text breaks any lookup of data stored
     * under the old text.
     */
    public static final String LANGUAGE_KEY = "LANGUAGE_KEY";
    /**
     * GPSTracker passes this tag to QLog when it logs location events.
     */
    public static final String QALIXA_LOG_TAG = "Listings";

    /**
     * This URL ends in "id=", so the caller appends the identifier directly.
     */
    public static final String PRODUCT_FOR_SALE_PATH = "http://www.market.example/data/product/forsale?id=";
    public static final String INTERNET_SPEED_KEY = "INTERNET_SPEED_KEY";
    private static final String QALIXA_HOST = "http://www.listings.example/";
    private static final String BAZAARGAHAN_HOST = "http://www.market.example/";
    public static final String BASE_URL = "http://www.market.example/";

    public static final boolean BAZAARGAHAN = true;

    public static final boolean CLEAR_CACHE = false;
    static final private String BETA_QALIXA_HOST = "http://beta.listings.example/";

    public static final String CONTACT_CLASSIFIED_PATH_v1_0 = "https://www.market.example/v1/classified/contact/";
    public static final String CONTACT_VEHICLE_PATH_v1_0 = "https://www.market.example/v1/vehicle/contact/";
    public static final String CONTACT_REALESTATE_PATH_v1_0 = "https://www.market.example/v1/realestate/contact/";


    public static final String REPORT_VEHICLE_PATH_v1_0 = "https://www.market.example/v1/vehicle/report/";
    public static final String REPORT_CLASSIFIED_PATH_v1_0 = "https://www.market.example/v1/classified/report/";
    public static final String REPORT_REALESTATE_PATH_v1_0 = "https://www.market.example/v1/realestate/report/";

    /**
     * These strings act as key names, so sender and receiver must use the same constant.
     */
    public static final String INTENTKEY_LOCATION = "location";
    public static final String INTENTKEY_OFFER = "offer";
    public static final String INTENTKEY_POST_OFFER = "postObject";
    public static final String INTENTKEY_POST_SUCCESS = "success";
    public static final String SELECTED_CATEGORY_KEY = "SelectedCategory_key";

    public static final String CATEGORY_BACKGROUND_IMAGE_PATH = "http://cdn.market.example/img/category/backgrounds/";
    public static final String CATEGORY_BACKGROUND_IMAGE_SMALL_PATH = "http://cdn.market.example/img/category/backgrounds/small/";

    public static final String QALIXA_STATIC_IMG = "http://cdn.market.example/";

	public static final boolean BETA_BUILD = false;
    public static final boolean EVENT_TRACKING_ENABLED = true;
    
    /**
     * The private constructor means no instance can be created, so the constants are read only
     * through the class name.
     */
    private AppConstant() {
    }
}
