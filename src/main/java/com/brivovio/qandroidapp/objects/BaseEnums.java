/*
 * Groups the app's fixed option sets as nested enums, each pairing a constant with a numeric id
 * and usually an Android string resource, some also with a text code or a conversion factor.
 * Static lookups turn stored ids or codes back into constants, and each enum picks its own answer
 * for no match: null, a default constant or an exception. Fuel and Lenght also implement
 * PostValueProvider, and ViewType fixes the list layouts and the order getNextLayout cycles
 * through.
 */
package com.brivovio.qandroidapp.objects;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.adapter.QOfferWithState;
import com.brivovio.qandroidapp.managers.ImageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseEnums {
    /**
     * UI languages; id is the stored number, languageName is the language's own name, and
     * languageCode is compared against locale language codes.
     */
    public enum Language {

        english(0, "English", "US", "en"),
        swedish(1, "Svenska", "SE", "sv"),
        german(2, "Deutsch", "DE", "de"),
        french(3, "Français", "FR", "fr"),
        spanish(4, "Español", "ES", "es"),
        persian(5, "فارسی", "IR", "fa");


        public final int id;
        public final String languageName;
        public final String countryCode;
        public final String languageCode;

        Language(int id, String languageName, String countryCode, String languageCode) {
            this.id = id;
            this.languageName = languageName;
            this.countryCode = countryCode;
            this.languageCode = languageCode;
        }

        /**
         * Linear search by id; returns null when no constant matches, for example 9, so callers
         * must check.
         */
        public static Language getLanguage(int i) {
            for (Language it : values()) {
                if (it.id == i)
                    return it;
            }
            return null;
        }

        /**
         * Matches languageCode ignoring case, so "SV" finds swedish; an unknown code or null gives
         * null.
         */
        public static Language getLanguage(String s) {
            for (Language it : values()) {
                if (it.languageCode.equalsIgnoreCase(s))
                    return it;
            }
            return null;
        }

        /**
         * Locale normalises case itself, lowering the language and raising the country, so swedish
         * yields sv_SE.
         */
        public Locale getLocale() {
            return new Locale(this.languageCode.toUpperCase(), this.countryCode.toLowerCase());
        }

        /**
         * Compares only the language part of the default locale, so en_GB still counts as english.
         */
        public boolean isCurrent(){
            return Locale.getDefault().getLanguage().equalsIgnoreCase(languageCode);
        }
    }

    /**
     * Image quality choices; id is what GetSpeed returns and Name holds a string resource id.
     */
    public enum ImageQuality {
        low(0, R.string.low),
        medium(1, R.string.medium),
        high(2, R.string.high),;

        public final int id;
        public final int Name;


        ImageQuality(int id, int Name) {
            this.id = id;
            this.Name = Name;
        }

        /**
         * Returns the id, from 0 for low up to 2 for high.
         */
        public int GetSpeed() {
            return this.id;
        }

        /**
         * Returns a string resource id, not text; it has to be resolved through Android resources.
         */
        public int GetSpeedName() {
            return this.Name;
        }
    }

    /**
     * Publication states with ids 0 to 2, read through GetPublishStatus because id is private.
     */
    public enum PublishStatus {
        published(0),
        pendingConfirmation(1),
        needsVerification(2);

        private final int id;
        PublishStatus(int id) {
            this.id = id;
        }
        public int GetPublishStatus() {
            return this.id;
        }
    }

    /**
     * All carries -1, apart from the real conditions New 0 and Used 1.
     */
    public enum Condition {
        All(-1, R.string.all),
        New(0, R.string.New),
        Used(1, R.string.used);

        public final int id;
        public final int nameResorce;

        Condition(int id, int nameResorce) {
            this.id = id;
            this.nameResorce = nameResorce;
        }

        /**
         * Unknown ids fall back to All rather than null; for example getCondition(5) returns All.
         */
        public static Condition getCondition(int i) {
            for (Condition it : values()) {
                if (it.id == i)
                    return it;
            }
            return All;
        }
    }

    /**
     * Offer kinds; stringCode is the text matched by getOfferType(String), and All uses -1 as
     * Condition.All does.
     */
    public enum OfferType {
        All(-1, R.string.all, "-"),
        ForSale(0, R.string.forsale, "FORSALE"),
        ForRent(1, R.string.forrent, "FORRENT"),
        WantToBuy(2, R.string.wanttobuy, "WANTTOBUY"),
        WantToRent(3, R.string.wanttorent, "WANTTORENT"),
        GiveAway(4, R.string.giveaway, ""),
        Cv(5, R.string.cv, ""),
        Job(6, R.string.job, ""),;

        public final int id;
        public final int nameResorce;
        public final String stringCode;

        OfferType(int id, int nameResorce, String stringCode) {
            this.id = id;
            this.nameResorce = nameResorce;
            this.stringCode = stringCode;
        }

        /**
         * Falls back to ForSale, not All, for an unknown id: getOfferType(9) gives ForSale while
         * getOfferType(-1) gives All.
         */
        public static OfferType getOfferType(int i) {
            for (OfferType it : values()) {
                if (it.id == i)
                    return it;
            }
            return ForSale;
        }

        /**
         * Case-insensitive match on stringCode, and null when nothing matches. GiveAway, Cv and
         * Job share one code, so that code always resolves to GiveAway, the first of them
         * declared.
         */
        public static OfferType getOfferType(final String filters_offerType) {
            for (OfferType it : values()) {
                if (it.stringCode.equalsIgnoreCase(filters_offerType))
                    return it;
            }
            return null;
        }

        /**
         * True only for ForRent and WantToRent.
         */
        public boolean isRental() {
            return this == ForRent || this == WantToRent;
        }
    }

    /**
     * Advertiser kinds; All is -1, and getAdvertiser returns it for any id it cannot match.
     */
    public enum Advertiser {
        All(-1, R.string.all),
        Individual(0, R.string.Private),
        Business(1, R.string.business);

        public final int id;
        public final int nameResorce;

        Advertiser(int id, int nameResorce) {
            this.id = id;
            this.nameResorce = nameResorce;
        }

        public static Advertiser getAdvertiser(int i) {
            for (Advertiser it : values()) {
                if (it.id == i)
                    return it;
            }
            return All;
        }
    }

    /**
     * Area units, each with an id, a display symbol and a string resource; toSquareMeter brings
     * values to m².
     */
    public enum Area {
        m2(0, "m²", R.string.m2),
        f2(1, "f²", R.string.f2),
        acre(2, "acre", R.string.acre);

        public final int id;
        public final String name;
        public final int nameResource;

        Area(int _id, String _name, int _nameResource) {
            id = _id;
            name = _name;
            nameResource = _nameResource;
        }

        /**
         * Maps 0, 1 and 2 to m2, f2 and acre; any other id leaves res null.
         */
        public static Area getArea(int i) {

            Area res = null;
            switch (i) {
                case 0:
                    res = m2;
                    break;
                case 1:
                    res = f2;
                    break;
                case 2:
                    res = acre;
                    break;
            }
            return res;
        }

        /**
         * Picks the factor by comparing ids and multiplies by the unit's size in square meters.
         * For example 100 f² gives 9.290304 and 2 acre gives 8093.71284, while m2 returns val
         * unchanged.
         */
        public double toSquareMeter(double val) {
            if (id == m2.id) return val;

            else if (id == f2.id) {
                final double meterToF2 = 0.09290304;
                return val * meterToF2;
            } else if (id == acre.id) {
                final double meterToAcre = 4046.85642;
                return val * meterToAcre;
            }
            return 0;
        }
    }

    /**
     * Top-level sections, each with name, image and description resources and a two-letter
     * topLevelCategory code.
     */
    public enum Department {
        Classified(0, R.string.classified, R.drawable.start_other, R.string.browse_clothes_electronics_furniture_and_more, "AF"),
        Vehicle(1, R.string.vehicle_meta_title, R.drawable.start_cars, R.string.how_fast_do_you_want_to_go, "VA"),
        Realestate(2, R.string.realestate, R.drawable.start_realestate, R.string.find_your_New_home, "RA");

        public final int id;
        public final int nameResorce;
        public final int imageResorce;
        public final int descriptionResorce;
        public final String topLevelCategory;

        Department(int id, int nameResorce, int imageResorce, int descriptionResorce, String topLevelCategory) {
            this.id = id;
            this.nameResorce = nameResorce;
            this.imageResorce = imageResorce;
            this.descriptionResorce = descriptionResorce;
            this.topLevelCategory = topLevelCategory;
        }

        /**
         * Unlike the other lookups, this one throws a RuntimeException for any id outside 0, 1 and
         * 2 instead of returning a default.
         */
        public static Department getDepartmentWithId(int did) {
            Department res = null;

            if (did == Classified.id)
                res = Classified;
            else if (did == Realestate.id)
                res = Realestate;
            else if (did == Vehicle.id)
                res = Vehicle;
            else
                throw new RuntimeException("Tried to load with invalid Department id");

            return res;
        }
    }

    /**
     * Fuel types; postValue is the code returned by getPostValue and matched by getFuel(String).
     */
    public enum Fuel implements PostValueProvider {
        Gasoline(0, R.string.gasoline, "GASOLINE"),
        Diesel(1, R.string.diesel, "DIESEL"),
        Gasoline_electric_hybrid(2, R.string.gasoline_electric_hybrid, "GASOLINE_ELECTRIC"),
        Diesel_electric_hybrid(3, R.string.diesel_electric_hybrid, "DIESEL_ELECTRIC"),
        Electric(4, R.string.electric, "ELECTRIC"),
        FlexFuel(5, R.string.flex_fuel, "FLEX_FUEL"),
        NaturalGasCNG(6, R.string.naturalgascng, "NATURAL_GAS"),
        BioFuel(7, R.string.biofuel, "BIOFUEL");

        public final int id;
        public final int nameResorce;
        public final String postValue;

        Fuel(int _id, int _nameResorce, String _postValue) {
            id = _id;
            nameResorce = _nameResorce;
            postValue = _postValue;

        }

        /**
         * Unknown ids fall back to Gasoline.
         */
        public static Fuel getFuel(int i) {
            for (Fuel it : values()) {
                if (it.id == i)
                    return it;
            }
            return Gasoline;
        }

        /**
         * Matches postValue ignoring case, so "diesel" gives Diesel; anything unmatched, null
         * included, gives Gasoline.
         */
        public static Fuel getFuel(String i) {
            for (Fuel it : values()) {
                if (it.postValue.equalsIgnoreCase(i))
                    return it;
            }
            return Gasoline;
        }

        @Override
        public Object getPostValue() {
            return postValue;
        }
    }

    /**
     * Transmission types with the same id, resource and code layout as Fuel, but not a
     * PostValueProvider.
     */
    public enum Transmission {
        Automatic(0, R.string.automatic, "AUTOMATIC"),
        Manual(1, R.string.manual, "MANUAL");

        public final int id;
        public final int nameResorce;
        public final String postValue;

        Transmission(int _id, int _nameResorce, String _postValue) {
            id = _id;
            nameResorce = _nameResorce;
            postValue = _postValue;
        }

        /**
         * Falls back to Manual for an unknown id.
         */
        public static Transmission getTransmission(int i) {
            for (Transmission it : values()) {
                if (it.id == i)
                    return it;
            }
            return Manual;
        }

        /**
         * Case-insensitive code match; unmatched text or null gives Manual.
         */
        public static Transmission getTransmission(String i) {
            for (Transmission it : values()) {
                if (it.postValue.equalsIgnoreCase(i))
                    return it;
            }
            return Manual;
        }
    }

    /**
     * Length units; kmRatio is how many kilometres one unit equals, and it is the common base used
     * by convertInto.
     */
    public enum Lenght implements PostValueProvider {
        Centimeters(0, "cm", R.string.cm, 0.00001),
        Decimeters(1, "dm", R.string.dm, 0.0001),
        Meters(2, "m", R.string.m, 0.001),
        Kilometers(3, "km", R.string.km, 1),
        Feet(4, "feet", R.string.feet, 0.0003048),
        Inch(5, "\"", R.string.inches, 0.0000254),
        Miles(6, "miles", R.string.miles, 1.609344);


        public final int id;
        public final String name;
        public final int nameResource;

        private final double kmRatio;

        Lenght(int _id, String _name, int _nameResource, double _kmRatio) {
            id = _id;
            name = _name;
            nameResource = _nameResource;
            kmRatio = _kmRatio;
        }

        /**
         * Converts through kilometres. For example 10 Feet into Meters is 10 × 0.0003048 =
         * 0.003048 km, which divided by 0.001 gives 3.048.
         */
        public double convertInto(double val, Lenght newLenght) {
            double inKM = val * kmRatio;
            return inKM / newLenght.kmRatio;
        }

        /**
         * Unknown ids fall back to Kilometers.
         */
        public static Lenght getLenght(int i) {
            for (Lenght it : values()) {
                if (it.id == i)
                    return it;
            }
            return Kilometers;
        }

        /**
         * Returns the numeric id, boxed as an Integer, rather than a text code as Fuel does.
         */
        @Override
        public Object getPostValue() {
            return id;
        }
    }

    /**
     * Time intervals, each with an id, a string resource and a text code in stringValue.
     */
    public enum Interval {
        Daily(0, R.string.daily, "DAILY"),
        Weekly(1, R.string.weekly, "WEEKLY"),
        Monthly(2, R.string.monthly, "MONTHLY"),
        Yearly(3, R.string.yearly, "YEARLY");

        public final int id;
        public final int nameResource;
        public final String stringValue;

        Interval(int _id, int _nameResource, String _postValue) {
            id = _id;
            nameResource = _nameResource;
            stringValue = _postValue;
        }

        /**
         * Both lookups fall back to Monthly, for an unknown id and for an unmatched or null code
         * alike.
         */
        public static Interval getIntervall(int i) {
            for (Interval it : values()) {
                if (it.id == i)
                    return it;
            }
            return Monthly;
        }

        /**
         * Matches stringValue ignoring case, so "weekly" gives Weekly.
         */
        public static Interval getIntervall(String i) {
            for (Interval it : values()) {
                if (it.stringValue.equalsIgnoreCase(i))
                    return it;
            }
            return Monthly;
        }
    }

    /**
     * Sort choices. type groups each ascending and descending pair, order is true for the
     * descending one, and stringValue holds the text code.
     */
    public enum Sort {
        NONE(0, false, R.string.not_selected, "NONE"),
        priceAsc(1, false, R.string.sort_price_asc, "PRICE"),
        priceDesc(1, true, R.string.sort_price_desc, "RPRICE"),
        dateAsc(2, false, R.string.sort_modified_asc, "MODIFIED"),
        dateDesc(2, true, R.string.sort_modified_desc, "RMODIFIED"),;

        public final int type;
        public final boolean order;
        public final int nameId;
        public final String stringValue;

        Sort(int _type, boolean _order, int _nameId, String _postValue) {
            type = _type;
            order = _order;
            nameId = _nameId;
            stringValue = _postValue;
        }

        /**
         * Picks the constant whose type and order both match, so (2, true) gives dateDesc and (1,
         * false) gives priceAsc. Anything else, type 0 or 3 included, gives NONE.
         */
        public static Sort getSortFromIdAndOrder(int sortId, boolean sortingOrder) {
            if (sortId == priceAsc.type && sortingOrder == priceAsc.order) {
                return priceAsc;
            } else if (sortId == priceDesc.type && sortingOrder == priceDesc.order) {
                return priceDesc;
            } else if (sortId == dateAsc.type && sortingOrder == dateAsc.order) {
                return dateAsc;
            } else if (sortId == dateDesc.type && sortingOrder == dateDesc.order) {
                return dateDesc;
            } else {
                return NONE;
            }
        }
    }

    /**
     * List display modes; each sets the item layout, columns, rows as a fraction (1.3 for
     * vGridBig), button drawable, fixed height, image size and info mode.
     */
    public enum ViewType {
        /**
         * Image sizes come from ImageManager calls made while the enum class initialises, so those
         * calls run on the first use of ViewType.
         */
        vList(R.layout.item_list_normal, 1, 4, R.drawable.ic_view_list_gray, true, ImageManager.get160ImageSize(), QOfferWithState.InfoViewMode.Image),
        vGrid(R.layout.item_tile_normal, 2, 2, R.drawable.ic_view_tile_gray, true, ImageManager.get160ImageSize(), QOfferWithState.InfoViewMode.Image),
        vGridBig(R.layout.item_big_list_normal, 1, 1.3, R.drawable.ic_view_big_gray, true, ImageManager.get300ImageSize(), QOfferWithState.InfoViewMode.Image),
        vInfoImageList(R.layout.item_list_textonly, 1, 3, R.drawable.ic_view_info_image_gray, false, ImageManager.get160ImageSize(), QOfferWithState.InfoViewMode.Image),
        vInfoTextList(R.layout.item_list_textonly, 1, 3, R.drawable.ic_view_info_text_gray, false, ImageManager.get160ImageSize(), QOfferWithState.InfoViewMode.Info),;

        /**
         * Private, and read through getLayoutID.
         */
        private final int layoutId_normal;
        public final int numberOfColumns;
        public final double numberOfRows;
        public final int buttonId;
        public final boolean hasFixedHeight;
        public final int imageSize;
        public final QOfferWithState.InfoViewMode infoMode;

        ViewType(int _layoutId_normal, int _numberOfColumns, double _numberofRows, int _buttonId, boolean _hasFixedHeight, int _imageSize, QOfferWithState.InfoViewMode _infoMode) {
            layoutId_normal = _layoutId_normal;
            numberOfColumns = _numberOfColumns;
            numberOfRows = _numberofRows;
            buttonId = _buttonId;
            hasFixedHeight = _hasFixedHeight;
            imageSize = _imageSize;
            infoMode = _infoMode;
        }

        public int getLayoutID() {
            return layoutId_normal;
        }


        /**
         * Cycles vList, vGrid, vGridBig, vInfoTextList, vInfoImageList and then back to vList.
         * This order differs from the declaration order, so ordinal cannot stand in for the list.
         * A null input starts at vList.
         */
        public static ViewType getNextLayout(ViewType currentLayout) {
            ViewType newView;

            List<ViewType> typeOrder = new ArrayList<>();
            typeOrder.add(vList);
            typeOrder.add(vGrid);
            typeOrder.add(vGridBig);
            typeOrder.add(vInfoTextList);
            typeOrder.add(vInfoImageList);

            if (currentLayout != null) {
                int i = typeOrder.indexOf(currentLayout) + 1;
                // Stepping past the last entry wraps to index 0: vInfoImageList sits at 4, so i
                // becomes 5 and is reset to 0, which gives vList.
                if (typeOrder.size() <= i)
                    i = 0;
                newView = typeOrder.get(i);
            } else {
                newView = vList;
            }

            return newView;
        }
    }
}
