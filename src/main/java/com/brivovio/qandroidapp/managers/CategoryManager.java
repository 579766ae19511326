/*
 * Loads category trees from a per-language JSON asset when first asked for and serves them by ID
 * from an in-memory cache keyed first by language, then by category ID. A lookup checks the cache.
 * On a miss it picks the asset path for that language, or the fallback file when none exists,
 * parses it with Gson into a QCategory array, and walks each tree to store every node. It then
 * looks up again. The asset checks and reads use the Context given to the one-argument
 * constructor. The class also holds the category code constants, a set of the personal-car codes
 * and a shared backdrop bitmap decoded on first use.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CategoryManager {
    /**
     * Singleton made by sharedManager; it stays null until sharedManager has run once.
     */
    private static CategoryManager stManager;

    /**
     * The outer key is the language string passed to loadCategory, and the inner key is the
     * category ID. Only prepareCategoryForCache fills it, and nothing clears it, so an ID missing
     * from a language's asset makes every lookup of it read and parse the whole asset again.
     */
    private final Map<String, HashMap<String, QCategory>> categoryCache = new HashMap<String, HashMap<String, QCategory>>();

    public static final String boats = "VAAJ";
    public static final String bus = "VAAF";
    public static final String commercial_HelthCare = "RAABAI";
    public static final String commercial_HotelsResturants = "RAABAF";
    public static final String commercial_Industrial = "RAABAC";
    public static final String commercial_Offices = "RAABAB";
    public static final String commercial_PublicHouses = "RAABAG";
    public static final String commercial_SportsFacilities = "RAABAH";
    public static final String commercial_StoreShops = "RAABAA";
    public static final String commercial_WarehouseStorage = "RAABAE";
    public static final String commercial_WorkshopGarage = "RAABAD";

    public static final String farms = "RAAD";
    public static final String harvesterAgriculturalMachinery = "VAAI";
    public static final String heavyContructionEquipments = "VAAG";
    public static final String land = "RAAC";
    public static final String moped = "VAAC";
    public static final String motorcycles = "VAAB";

    public static final String personalCar_Convertable = "VAAAAD";
    public static final String personalCar_Coupe = "VAAAAE";
    public static final String personalCar_Crossover = "VAAAAH";
    public static final String personalCar_Hatchback = "VAAAAB";
    public static final String personalCar_Minivan = "VAAAAI";
    public static final String personalCar_PickupTruck = "VAAAAK";
    public static final String personalCar_Roadster = "VAAAAF";
    public static final String personalCar_SUV = "VAAAAG";
    public static final String personalCar_Sedan = "VAAAAA";
    public static final String personalCar_StationWagon = "VAAAAC";
    public static final String personalCar_Van = "VAAAAJ";

    /**
     * Membership set of the eleven personal-car codes, filled once by the static initializer
     * below.
     */
    public static final Set<String> personalCarSet;

    static {
        personalCarSet = newHashSet(personalCar_Sedan, personalCar_Hatchback, personalCar_StationWagon, personalCar_Convertable,
                personalCar_Coupe, personalCar_Roadster, personalCar_SUV, personalCar_Crossover, personalCar_Minivan,
                personalCar_Van, personalCar_PickupTruck);
    }

    /**
     * Collects the varargs into a new mutable HashSet; duplicates collapse to one entry.
     */
    private static Set<String> newHashSet(String... strings) {
        HashSet<String> set = new HashSet<>();
        Collections.addAll(set, strings);
        return set;
    }

    public static final String residential_Apartment = "RAAAAA";
    public static final String residential_Cottage = "RAAAAE";
    public static final String residential_Duplex = "RAAAAC";
    public static final String residential_TerracedHouse = "RAAAAD";
    public static final String residential_Villa = "RAAAAB";

    public static final String snowmobile = "VAAK";
    public static final String tractor = "VAAH";
    public static final String travelTrailerRecreational = "VAAD";
    public static final String truckForklift = "VAAE";
    private Context context;

    /**
     * Shared by all instances and decoded at most once when decoding succeeds.
     */
    private static Bitmap backdrop;

    /**
     * Decodes with inSampleSize 4, which divides each dimension by 4: a 2048x1024 drawable becomes
     * 512x256, a sixteenth of the pixels. On OutOfMemoryError it returns null and leaves the field
     * null, so the next call tries again.
     */
    public static Bitmap getBackdropBitmap(Context mContext) {
        if (backdrop == null) {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                int sampleSize = 4;
                bmOptions.inSampleSize = sampleSize;
                bmOptions.inDither = true;
                backdrop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.backdrop, bmOptions);
            } catch (OutOfMemoryError e) {
                QLog.e("Qalixa", "OOM when decoding image");
                return null;
            }
        }
        return backdrop;
    }

    /**
     * Returns the singleton without creating it, so it is null if sharedManager has never been
     * called.
     */
    public static CategoryManager looseSharedManager() {
        return stManager;
    }

    /**
     * Only the first call's context is kept; later arguments are ignored once the instance exists.
     */
    public static CategoryManager sharedManager(Context context) {
        if (stManager == null) {
            stManager = new CategoryManager(context);
        }
        return stManager;
    }

    public CategoryManager(Context context) {
        this();
        this.context = context;
    }

    public CategoryManager() {
    }

    /**
     * Loads a category for the given language, or the current locale when it is null
     *
     * @param categoryID : the category ID to load
     * @return A QCategory object. Null if not found
     */
    public QCategory loadCategory(String categoryID, String lan) {

        // A null language becomes the device's default language code, for example "en". That code
        // is both the cache key and part of the asset file name.
        if (lan == null) {
            lan = Locale.getDefault().getLanguage();
        }

        QCategory aCategory = loadCategoryFromCache(categoryID, lan);
        if (aCategory == null) {
            // Loads the whole language file into the cache. It returns true even when the
            // requested ID is not in the file, in which case the second lookup is still null.
            boolean loaded = loadCategoriesToCache(lan);
            if (loaded) {
                aCategory = loadCategoryFromCache(categoryID, lan);
            } else {
                // Reported only when reading or parsing the asset failed, not when the ID is
                // merely absent.
                QAnalytics.sharedInstance(context).sendErrorReport("Unable to load category in to cache: " + categoryID + " - " + lan);
            }
        }
        if (aCategory == null) {
            QLog.e("Qalixa", "Error loading category: " + categoryID);
            return null;
        }
        return aCategory;
    }

    /**
     * Runs synchronously on the caller's thread. The block receives (category, true) or (null,
     * false). With a null block the result is only logged.
     */
    public void loadCategory(String categoryID, String lan, CategoryBlock block) {
        QCategory category = loadCategory(categoryID, lan);

        if (block != null) {
            if (category != null) {
                block.loadedCategory(category, true);
            } else {
                block.loadedCategory(null, false);
                QLog.e("Qalixa", "Error loading category: " + categoryID);
            }
        } else {
            if (category != null) {
                QLog.w("Qalixa", "Loaded category but block was null.");
            }
        }
    }

    /**
     * Returns true only when the asset text is non-blank and every tree was parsed and stored
     * without an exception. If an exception occurs partway through, nodes stored before it stay in
     * the cache.
     */
    private boolean loadCategoriesToCache(String lan) {
        boolean toReturn = false;
        String loadPath = fixAssetPath(lan);
        String json = loadJSONFromAsset(loadPath);

        if (json != null && !json.trim().equalsIgnoreCase("")) {
            try {
                Gson gson = new Gson();
                // The top level of the JSON must be an array of category objects; each element is
                // the root of one tree.
                QCategory[] categories = gson.fromJson(json, QCategory[].class);
                for (QCategory aCategory : categories) {
                    prepareCategoryForCache(aCategory, lan);
                }
                toReturn = true;
            } catch (Exception e) {
                QLog.e("Qalixa", "ERROR: " + e.getMessage());
            }
        } else {
            QAnalytics.sharedInstance(context).sendErrorReport("JSON string from asset " + loadPath + " was null/empty");
        }
        return toReturn;
    }

    /**
     * For lan "de" this gives "cat/taxonomy.de.json". If that file is absent it gives the fallback
     * "cat/taxonomy.fa.json", while the cache key stays "de".
     */
    private String fixAssetPath(String lan) {
        String fileName = "taxonomy." + lan + ".json";
        String folderName = "cat";
        String loadPath = folderName + "/" + fileName;
        if (!Utils.doesFileExists(context, fileName, folderName)) {
            //No taxonomy for this language, fall back to the Persian one
            QAnalytics.sharedInstance(context).reportEvent("loadFile", "taxonomy", "Tried to load " + loadPath);
            loadPath = folderName + "/" + "taxonomy.fa.json";
        }
        return loadPath;
    }

    /**
     * Reads the asset into a buffer sized by available() and decodes it as UTF-8. Any exception is
     * reported and yields null, which loadCategoriesToCache treats as empty.
     */
    private String loadJSONFromAsset(String path) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(path);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (Exception e) {
            QAnalytics.sharedInstance(context).sendErrorReport("Error loading category asset: " + path, e);
            return null;
        }
        return json;
    }

    /**
     * Stores the children first, recursively, then the node itself, so every descendant is
     * findable by its own ID. getChildren() must return an array, possibly empty. A null would
     * throw here, which ends the load through the catch in loadCategoriesToCache.
     */
    private void prepareCategoryForCache(QCategory category, String lan) {
        for (int i = 0; i < category.getChildren().length; i++) {
            QCategory aCategory = category.getChildren()[i];
            prepareCategoryForCache(aCategory, lan);
        }
        // The cache key is the lan passed to loadCategory, the one its lookup uses.
        category.setLanguage(lan);
        saveCategoryInCache(category);
    }
    // ---------------- CATEGORY CACHING -----------------

    private QCategory loadCategoryFromCache(String categoryID, String lang) {
        // Returns null both when the language has no map yet and when the ID is missing from it.
        QCategory toReturn = null;
        if (categoryCache.containsKey(lang)) {
            if (categoryCache.get(lang).containsKey(categoryID)) {
                toReturn = categoryCache.get(lang).get(categoryID);
            } else {
                return null;
            }
        }
        return toReturn;
    }

    /**
     * Creates the inner map the first time a language is seen. A later category with the same ID
     * replaces the earlier one.
     */
    private void saveCategoryInCache(QCategory category) {
        if (category != null) {
            if (categoryCache.containsKey(category.getLanguage()) == false) {
                categoryCache.put(category.getLanguage(), new HashMap<String, QCategory>());
            }
            categoryCache.get(category.getLanguage()).put(category.getCategoryID(), category);
        }
    }

    // ---------------------- END OF CATEGORY CACHING -------------------------
}
