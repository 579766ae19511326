package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;
import com.brivovio.qandroidapp.postobjects.RealEstate;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;

import java.util.HashSet;
import java.util.Set;

public class RealEstateDomainInfo extends DomainObjectInfo<RegisterProductObject, RealEstate> {
    {
        // Each describe call lists its rules in order; required and optional rules for one
        // attribute are built as separate applicability rules from the same category test.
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
        build();
    }

    /**
     * An offer without a category matches no set, so none of these rules apply to it. A null offer
     * is not guarded and throws.
     */
    private Predicate<RegisterProductObject> makeCategoryPredicate(final Set<String> categories) {
        return new Predicate<RegisterProductObject>() {
            @Override
            public boolean apply(RegisterProductObject o) {
                // The predicate reads the category at evaluation time, not when the rule is built,
                // so later category changes on the offer are seen.
                QCategory cat = o.getOffer().getCategory();
                return cat == null ? false : categories.contains(cat.getCategoryID());
            }
        };
    }

    /**
     * Every set below is built once per instance initializer run and captured by its predicate;
     * the codes are compared as exact strings.
     */
    private Predicate<RegisterProductObject> isRequiredSpaceSizeCategory() {
        final Set<String> spaceSizeRequred = new HashSet<>();
        spaceSizeRequred.add("RAAAAA");
        spaceSizeRequred.add("RAAAAE");
        spaceSizeRequred.add("RAAAAC");
        spaceSizeRequred.add("RAAAAD");
        spaceSizeRequred.add("RAAAAB");
        spaceSizeRequred.add("RAABAA");
        spaceSizeRequred.add("RAABAB");
        spaceSizeRequred.add("RAABAD");
        spaceSizeRequred.add("RAABAE");
        spaceSizeRequred.add("RAABAF");
        spaceSizeRequred.add("RAABAG");
        spaceSizeRequred.add("RAABAH");
        spaceSizeRequred.add("RAABAI");

        return makeCategoryPredicate(spaceSizeRequred);
    }

    /**
     * Some codes here also appear in the optional plot size set. Codes "RAAC" and "RAAD" match
     * only exactly, not as prefixes of longer codes.
     */
    private Predicate<RegisterProductObject> isRequiredPlotSizeCategory() {
        final Set<String> plotSizeRequred = new HashSet<>();
        plotSizeRequred.add("RAAAAE");
        plotSizeRequred.add("RAAAAC");
        plotSizeRequred.add("RAAAAD");
        plotSizeRequred.add("RAAAAB");
        plotSizeRequred.add("RAAC");
        plotSizeRequred.add("RAAD");

        return makeCategoryPredicate(plotSizeRequred);
    }

    private Predicate<RegisterProductObject> isOptionalPlotSizeCategory() {

        final Set<String> plotSizeRequred = new HashSet<>();
        plotSizeRequred.add("RAAAAA");
        plotSizeRequred.add("RAABAA");
        plotSizeRequred.add("RAABAB");
        plotSizeRequred.add("RAABAD");
        plotSizeRequred.add("RAABAE");
        plotSizeRequred.add("RAABAF");
        plotSizeRequred.add("RAABAG");
        plotSizeRequred.add("RAABAH");
        plotSizeRequred.add("RAABAI");

        return makeCategoryPredicate(plotSizeRequred);
    }

    private Predicate<RegisterProductObject> isRequiredNumberOfRoomsCategory() {
        final Set<String> numberOfRoomsRequired = new HashSet<>();
        // "RAAAAA" is in both the required and the optional set for rooms, so both rules apply to
        // that category.
        numberOfRoomsRequired.add("RAAAAA");
        numberOfRoomsRequired.add("RAAAAB");
        numberOfRoomsRequired.add("RAAAAE");
        numberOfRoomsRequired.add("RAAAAC");
        numberOfRoomsRequired.add("RAAAAD");

        return makeCategoryPredicate(numberOfRoomsRequired);
    }

    private Predicate<RegisterProductObject> isOptionalNumberOfRoomsCategory() {
        final Set<String> numberOfRoomsOptional = new HashSet<>();
        numberOfRoomsOptional.add("RAAAAA");
        numberOfRoomsOptional.add("RAABAA");
        numberOfRoomsOptional.add("RAABAB");
        numberOfRoomsOptional.add("RAABAD");
        numberOfRoomsOptional.add("RAABAE");
        numberOfRoomsOptional.add("RAABAF");
        numberOfRoomsOptional.add("RAABAG");
        numberOfRoomsOptional.add("RAABAH");
        numberOfRoomsOptional.add("RAABAI");

        return makeCategoryPredicate(numberOfRoomsOptional);
    }

    private Predicate<RegisterProductObject> isRequiredFloorLevelCategory() {
        // Only "RAAAAA" requires a floor level, and that code also appears in the optional floor
        // level set.
        Set<String> requiredFloorLevels = new HashSet<>();
        requiredFloorLevels.add("RAAAAA");
        return makeCategoryPredicate(requiredFloorLevels);
    }

    private Predicate<RegisterProductObject> isOptionalFloorLevelCategory() {
        final Set<String> optionalFloorLevels = new HashSet<>();
        optionalFloorLevels.add("RAAAAA");
        optionalFloorLevels.add("RAABAA");
        optionalFloorLevels.add("RAABAB");
        optionalFloorLevels.add("RAABAD");
        optionalFloorLevels.add("RAABAE");
        optionalFloorLevels.add("RAABAF");
        optionalFloorLevels.add("RAABAG");
        optionalFloorLevels.add("RAABAH");
        optionalFloorLevels.add("RAABAI");

        return makeCategoryPredicate(optionalFloorLevels);
    }

    /**
     * This set holds the same thirteen codes as the year built set below, so stories and year
     * built apply to the same categories.
     */
    private Predicate<RegisterProductObject> isOptionalStoriesCategory() {
        final Set<String> optionalYearBuilt = new HashSet<>();
        optionalYearBuilt.add("RAAAAA");
        optionalYearBuilt.add("RAAAAE");
        optionalYearBuilt.add("RAAAAC");
        optionalYearBuilt.add("RAAAAD");
        optionalYearBuilt.add("RAAAAB");
        optionalYearBuilt.add("RAABAA");
        optionalYearBuilt.add("RAABAB");
        optionalYearBuilt.add("RAABAD");
        optionalYearBuilt.add("RAABAE");
        optionalYearBuilt.add("RAABAF");
        optionalYearBuilt.add("RAABAG");
        optionalYearBuilt.add("RAABAH");
        optionalYearBuilt.add("RAABAI");

        return makeCategoryPredicate(optionalYearBuilt);
    }

    private Predicate<RegisterProductObject> isOptionalYearBuiltCategory() {
        final Set<String> optionalYearBuilt = new HashSet<>();
        optionalYearBuilt.add("RAAAAA");
        optionalYearBuilt.add("RAAAAE");
        optionalYearBuilt.add("RAAAAC");
        optionalYearBuilt.add("RAAAAD");
        optionalYearBuilt.add("RAAAAB");
        optionalYearBuilt.add("RAABAA");
        optionalYearBuilt.add("RAABAB");
        optionalYearBuilt.add("RAABAD");
        optionalYearBuilt.add("RAABAE");
        optionalYearBuilt.add("RAABAF");
        optionalYearBuilt.add("RAABAG");
        optionalYearBuilt.add("RAABAH");
        optionalYearBuilt.add("RAABAI");

        return makeCategoryPredicate(optionalYearBuilt);
    }

}
