/*
 * Declares, for each real estate attribute, which offer categories make it required and which make
 * it optional when a product is registered. Each rule is a predicate over a RegisterProductObject
 * that reads the offer's category ID and checks it against a fixed set of category codes from
 * CategoryManager. The instance initializer wires every predicate to its attribute through the
 * describe builder chain and then calls build(), so the rules exist once an instance is
 * constructed. A category that is in neither set for an attribute gets no rule for that attribute,
 * and an offer with no category matches none.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.postobjects.RealEstate;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;

import java.util.HashSet;
import java.util.Set;

public class RealEstateDomainInfo extends DomainObjectInfo<RegisterProductObject, RealEstate> {
    {
        // In each chain, every required() or optional() starts a separate rule for the same
        // attribute, and the when() after it guards only that rule. Example: for an apartment,
        // SpaceSize, NumberOfRooms and FloorLevel get a required rule, and NumberOfRooms and
        // FloorLevel also get an optional rule; for land, only PlotSize matches.
        describe(RealEstate._SpaceSize).required().when(isRequiredSpaceSizeCategory());
        describe(RealEstate._PlotSize)
                .required().when(isRequiredPlotSizeCategory())
                .optional().when(isOptionalPlotSizeCategory());
        describe(RealEstate._NumberOfRooms)
                .required().when(isRequiredNumberOfRoomsCategory())
                .optional().when(isOptionalNumberOfRoomsCategory());
        describe(RealEstate._FloorLevel)
                .required().when(isRequiredFloorLevelCategory())
                .optional().when(isOptionalFloorLevelCategory());
        describe(RealEstate._Stories).optional().when(isOptionalStoriesCategory());
        describe(RealEstate._YearBuilt).optional().when(isOptionalYearBuiltCategory());
        // Runs after all six describe calls; being in the instance initializer, it runs on every
        // construction, after the superclass constructor.
        build();
    }

    /**
     * The anonymous predicate captures the given set, so each rule keeps the set its factory
     * method built. Matching uses the set's contains, so a category ID must equal a listed code
     * exactly.
     */
    private Predicate<RegisterProductObject> makeCategoryPredicate(final Set<String> categories) {
        return new Predicate<RegisterProductObject>() {
            @Override
            public boolean apply(RegisterProductObject o) {
                QCategory cat = o.getOffer().getCategory();
                // A null category yields false, so an offer without a category gets no rule from
                // this class. Example: an offer whose category ID equals residential_Villa makes
                // the space size predicate true.
                return cat == null ? false : categories.contains(cat.getCategoryID());
            }
        };
    }

    private Predicate<RegisterProductObject> isRequiredSpaceSizeCategory() {
        // A new set is built on each call; the initializer calls each factory once per instance.
        final Set<String> spaceSizeRequired = new HashSet<>();
        spaceSizeRequired.add(CategoryManager.residential_Apartment);
        spaceSizeRequired.add(CategoryManager.residential_Cottage);
        spaceSizeRequired.add(CategoryManager.residential_Duplex);
        spaceSizeRequired.add(CategoryManager.residential_TerracedHouse);
        spaceSizeRequired.add(CategoryManager.residential_Villa);
        spaceSizeRequired.add(CategoryManager.commercial_StoreShops);
        spaceSizeRequired.add(CategoryManager.commercial_Offices);
        spaceSizeRequired.add(CategoryManager.commercial_WorkshopGarage);
        spaceSizeRequired.add(CategoryManager.commercial_WarehouseStorage);
        spaceSizeRequired.add(CategoryManager.commercial_HotelsResturants);
        spaceSizeRequired.add(CategoryManager.commercial_PublicHouses);
        spaceSizeRequired.add(CategoryManager.commercial_SportsFacilities);
        spaceSizeRequired.add(CategoryManager.commercial_HelthCare);

        // The five residential and eight commercial codes, the same thirteen that make stories and
        // year built optional.
        return makeCategoryPredicate(spaceSizeRequired);
    }

    /**
     * Some categories here also appear in the optional plot size set. Land and farms match only
     * exactly, not as prefixes of longer codes.
     */
    private Predicate<RegisterProductObject> isRequiredPlotSizeCategory() {
        final Set<String> plotSizeRequired = new HashSet<>();
        plotSizeRequired.add(CategoryManager.residential_Cottage);
        plotSizeRequired.add(CategoryManager.residential_Duplex);
        plotSizeRequired.add(CategoryManager.residential_TerracedHouse);
        plotSizeRequired.add(CategoryManager.residential_Villa);
        // Land and farms appear in no other set in this class, so plot size is the only attribute
        // they get a rule for.
        plotSizeRequired.add(CategoryManager.land);
        plotSizeRequired.add(CategoryManager.farms);

        return makeCategoryPredicate(plotSizeRequired);
    }

    private Predicate<RegisterProductObject> isOptionalPlotSizeCategory() {

        // Apartments and the eight commercial codes, the same nine used for optional rooms and
        // optional floor level.
        final Set<String> plotSizeOptional = new HashSet<>();
        plotSizeOptional.add(CategoryManager.residential_Apartment);
        plotSizeOptional.add(CategoryManager.commercial_StoreShops);
        plotSizeOptional.add(CategoryManager.commercial_Offices);
        plotSizeOptional.add(CategoryManager.commercial_WorkshopGarage);
        plotSizeOptional.add(CategoryManager.commercial_WarehouseStorage);
        plotSizeOptional.add(CategoryManager.commercial_HotelsResturants);
        plotSizeOptional.add(CategoryManager.commercial_PublicHouses);
        plotSizeOptional.add(CategoryManager.commercial_SportsFacilities);
        plotSizeOptional.add(CategoryManager.commercial_HelthCare);

        return makeCategoryPredicate(plotSizeOptional);
    }

    private Predicate<RegisterProductObject> isRequiredNumberOfRoomsCategory() {
        final Set<String> numberOfRoomsRequired = new HashSet<>();
        // Apartments are in both the required and the optional set for rooms, so both rules apply
        // to that category.
        numberOfRoomsRequired.add(CategoryManager.residential_Apartment);
        // Only residential codes are listed, so commercial categories get a room count only as
        // optional.
        numberOfRoomsRequired.add(CategoryManager.residential_Villa);
        numberOfRoomsRequired.add(CategoryManager.residential_Cottage);
        numberOfRoomsRequired.add(CategoryManager.residential_Duplex);
        numberOfRoomsRequired.add(CategoryManager.residential_TerracedHouse);

        return makeCategoryPredicate(numberOfRoomsRequired);
    }

    private Predicate<RegisterProductObject> isOptionalNumberOfRoomsCategory() {
        final Set<String> numberOfRoomsOptional = new HashSet<>();
        numberOfRoomsOptional.add(CategoryManager.residential_Apartment);
        numberOfRoomsOptional.add(CategoryManager.commercial_StoreShops);
        numberOfRoomsOptional.add(CategoryManager.commercial_Offices);
        numberOfRoomsOptional.add(CategoryManager.commercial_WorkshopGarage);
        numberOfRoomsOptional.add(CategoryManager.commercial_WarehouseStorage);
        numberOfRoomsOptional.add(CategoryManager.commercial_HotelsResturants);
        numberOfRoomsOptional.add(CategoryManager.commercial_PublicHouses);
        numberOfRoomsOptional.add(CategoryManager.commercial_SportsFacilities);
        numberOfRoomsOptional.add(CategoryManager.commercial_HelthCare);

        return makeCategoryPredicate(numberOfRoomsOptional);
    }

    private Predicate<RegisterProductObject> isRequiredFloorLevelCategory() {
        // Only apartments require a floor level, and that category also appears in the optional
        // floor level set.
        Set<String> requiredFloorLevels = new HashSet<>();
        requiredFloorLevels.add(CategoryManager.residential_Apartment);
        return makeCategoryPredicate(requiredFloorLevels);
    }

    private Predicate<RegisterProductObject> isOptionalFloorLevelCategory() {
        final Set<String> optionalFloorLevels = new HashSet<>();
        optionalFloorLevels.add(CategoryManager.residential_Apartment);
        optionalFloorLevels.add(CategoryManager.commercial_StoreShops);
        optionalFloorLevels.add(CategoryManager.commercial_Offices);
        optionalFloorLevels.add(CategoryManager.commercial_WorkshopGarage);
        optionalFloorLevels.add(CategoryManager.commercial_WarehouseStorage);
        optionalFloorLevels.add(CategoryManager.commercial_HotelsResturants);
        optionalFloorLevels.add(CategoryManager.commercial_PublicHouses);
        optionalFloorLevels.add(CategoryManager.commercial_SportsFacilities);
        optionalFloorLevels.add(CategoryManager.commercial_HelthCare);

        return makeCategoryPredicate(optionalFloorLevels);
    }

    private Predicate<RegisterProductObject> isOptionalStoriesCategory() {
        // Every residential and commercial code used in this class; land and farms are left out.
        final Set<String> optionalStories = new HashSet<>();
        optionalStories.add(CategoryManager.residential_Apartment);
        optionalStories.add(CategoryManager.residential_Cottage);
        optionalStories.add(CategoryManager.residential_Duplex);
        optionalStories.add(CategoryManager.residential_TerracedHouse);
        optionalStories.add(CategoryManager.residential_Villa);
        optionalStories.add(CategoryManager.commercial_StoreShops);
        optionalStories.add(CategoryManager.commercial_Offices);
        optionalStories.add(CategoryManager.commercial_WorkshopGarage);
        optionalStories.add(CategoryManager.commercial_WarehouseStorage);
        optionalStories.add(CategoryManager.commercial_HotelsResturants);
        optionalStories.add(CategoryManager.commercial_PublicHouses);
        optionalStories.add(CategoryManager.commercial_SportsFacilities);
        optionalStories.add(CategoryManager.commercial_HelthCare);

        return makeCategoryPredicate(optionalStories);
    }

    private Predicate<RegisterProductObject> isOptionalYearBuiltCategory() {
        final Set<String> optionalYearBuilt = new HashSet<>();
        optionalYearBuilt.add(CategoryManager.residential_Apartment);
        optionalYearBuilt.add(CategoryManager.residential_Cottage);
        optionalYearBuilt.add(CategoryManager.residential_Duplex);
        optionalYearBuilt.add(CategoryManager.residential_TerracedHouse);
        optionalYearBuilt.add(CategoryManager.residential_Villa);
        optionalYearBuilt.add(CategoryManager.commercial_StoreShops);
        optionalYearBuilt.add(CategoryManager.commercial_Offices);
        optionalYearBuilt.add(CategoryManager.commercial_WorkshopGarage);
        optionalYearBuilt.add(CategoryManager.commercial_WarehouseStorage);
        optionalYearBuilt.add(CategoryManager.commercial_HotelsResturants);
        optionalYearBuilt.add(CategoryManager.commercial_PublicHouses);
        optionalYearBuilt.add(CategoryManager.commercial_SportsFacilities);
        optionalYearBuilt.add(CategoryManager.commercial_HelthCare);

        return makeCategoryPredicate(optionalYearBuilt);
    }

}
