/*
 * Builds the validation rules for the vehicle part of a product registration. The constructor runs
 * one describe chain per vehicle field and then calls build(). Each chain marks the field required
 * and attaches conditions that read the root object's offer. The offer type is checked for every
 * field, the condition only for the two mileage fields, and the offer category for transmission,
 * fuel and mileage. Model year also gets a range check. The category predicates share
 * makeCategoryPredicate and are created while the constructor runs, so each rule holds its own set
 * of category IDs.
 */
package com.brivovio.qandroidapp;

import com.android.internal.util.Predicate;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.DomainObjectInfo;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.postobjects.Offer;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.postobjects.Vehicle;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class VehicleDomainInfo extends DomainObjectInfo<RegisterProductObject, Vehicle> {

    public VehicleDomainInfo() {
        // Make, Model and ModelYear carry only the offer-type condition, listing both rent and
        // sale, with no category filter.
        describe(Vehicle._Make)
                .required()
                .whenRoot(RegisterProductObject._Offer, Offer._OfferType)
                .isIn(BaseEnums.OfferType.ForRent, BaseEnums.OfferType.ForSale);

        describe(Vehicle._Model)
                .required()
                .whenRoot(RegisterProductObject._Offer, Offer._OfferType)
                .isIn(BaseEnums.OfferType.ForRent, BaseEnums.OfferType.ForSale);

        describe(Vehicle._ModelYear)
                .validate(isPersianOrCommonYear())
                .required()
                .whenRoot(RegisterProductObject._Offer, Offer._OfferType)
                .isIn(BaseEnums.OfferType.ForRent, BaseEnums.OfferType.ForSale);

        // The trailing when() adds the category predicate, so transmission also depends on the
        // offer's category ID being in the transmission set.
        describe(Vehicle._Transmission)
                .required()
                .whenRoot(RegisterProductObject._Offer, Offer._OfferType)
                .isIn(BaseEnums.OfferType.ForRent, BaseEnums.OfferType.ForSale)
                .when(isTransitionCategory());

        describe(Vehicle._Fuel)
                .required()
                .whenRoot(RegisterProductObject._Offer, Offer._OfferType)
                .isIn(BaseEnums.OfferType.ForRent, BaseEnums.OfferType.ForSale)
                .when(isFuelCategory());

        // Mileage lists only ForSale, not ForRent, and adds a second whenRoot on the offer
        // condition. A sale of a used personal car therefore meets every listed condition, while a
        // rental or a new car does not.
        describe(Vehicle._Mileage)
                .required()
                .whenRoot(RegisterProductObject._Offer, Offer._OfferType)
                .isIn(BaseEnums.OfferType.ForSale)
                .whenRoot(RegisterProductObject._Offer, Offer._Condition)
                .isIn(BaseEnums.Condition.Used)
                .when(isMileageCategory());

        describe(Vehicle._MileageUnit)
                .required()
                .whenRoot(RegisterProductObject._Offer, Offer._OfferType)
                .isIn(BaseEnums.OfferType.ForSale)
                .whenRoot(RegisterProductObject._Offer, Offer._Condition)
                .isIn(BaseEnums.Condition.Used)
                .when(isMileageCategory());

        // build() is the last step, after every describe chain has been attached.
        build();
    }

    /**
     * Accepts years from 1300 up to the current year, which is read from the device calendar on
     * each call, so the upper bound moves with the clock. For example, 1299 fails, 1300 passes,
     * and next year's value fails until that year arrives.
     */
    private Predicate<Integer> isPersianOrCommonYear() {
        return new Predicate<Integer>() {
            @Override
            public boolean apply(Integer modelYear) {
                int commonYear = Calendar.getInstance().get(Calendar.YEAR);

                return
                        modelYear >= 1300 &&
                                modelYear <= commonYear;
            }
        };
    }

    /**
     * Returns false when the offer has no category; otherwise it tests whether the category ID
     * string is in the given set. The set is captured in the anonymous class and is not copied.
     */
    private Predicate<RegisterProductObject> makeCategoryPredicate(final Set<String> categories) {
        return new Predicate<RegisterProductObject>() {
            @Override
            public boolean apply(RegisterProductObject productObject) {
                QCategory cat = productObject.getOffer().getCategory();
                if (cat == null) {
                    return false;
                }

                return categories.contains(cat.getCategoryID());
            }
        };
    }

    /**
     * Personal car categories plus four more need a transmission; the set is built once, when the
     * constructor runs.
     */
    private Predicate<RegisterProductObject> isTransitionCategory() {
        Set<String> transmissionRequired = new HashSet<>();
        transmissionRequired.addAll(CategoryManager.personalCarSet);
        transmissionRequired.add(CategoryManager.motorcycles);
        transmissionRequired.add(CategoryManager.moped);
        transmissionRequired.add(CategoryManager.travelTrailerRecreational);
        transmissionRequired.add(CategoryManager.bus);

        return makeCategoryPredicate(transmissionRequired);
    }

    /**
     * Differs from the transmission set: travel trailers and buses are in both, trucks and boats
     * only here, motorcycles and mopeds only there.
     */
    private Predicate<RegisterProductObject> isFuelCategory() {
        Set<String> fuelRequired = new HashSet<>();
        fuelRequired.addAll(CategoryManager.personalCarSet);
        fuelRequired.add(CategoryManager.travelTrailerRecreational);
        fuelRequired.add(CategoryManager.truckForklift);
        fuelRequired.add(CategoryManager.bus);
        fuelRequired.add(CategoryManager.boats);

        return makeCategoryPredicate(fuelRequired);
    }

    /**
     * Holds only the personal car IDs, so mileage applies to fewer categories than transmission or
     * fuel.
     */
    private Predicate<RegisterProductObject> isMileageCategory() {
        Set<String> milageRequired = new HashSet<>();
        milageRequired.addAll(CategoryManager.personalCarSet);

        return makeCategoryPredicate(milageRequired);
    }
}
