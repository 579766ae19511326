/*
 * Keeps real-estate properties in a map keyed by attribute definition rather than in fields, so
 * get and set accept any definition, including undeclared ones. The constructor presets both area
 * units to square metres. Validation goes to one shared RealEstateDomainInfo, with the enclosing
 * RegisterProductObject as root. Nested two-step lookups always yield null.
 */
package com.brivovio.qandroidapp.postobjects;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.DomainAttributeContainer;
import com.brivovio.qandroidapp.objects.DomainAttributeDef;
import com.brivovio.qandroidapp.objects.DomainObjectInfo;
import com.brivovio.qandroidapp.objects.RealEstateDomainInfo;
import com.brivovio.qandroidapp.objects.Validatable;
import com.brivovio.qandroidapp.objects.ValidationResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealEstate implements Serializable, DomainAttributeContainer<RealEstate>, Validatable <RegisterProductObject, RealEstate> {
	private static final long serialVersionUID = -2621209930650788893L;

    public static final DomainAttributeDef<RealEstate, Double> _SpaceSize = new DomainAttributeDef<>(R.string.realestate_spacesize);
    /**
     * The unit definitions reuse the label resource of their matching size definitions.
     */
    public static final DomainAttributeDef<RealEstate, BaseEnums.Area> _SpaceSizeUnit = new DomainAttributeDef<>(R.string.realestate_spacesize);
    public static final DomainAttributeDef<RealEstate, Double> _PlotSize = new DomainAttributeDef<>(R.string.plotsize);
    public static final DomainAttributeDef<RealEstate, BaseEnums.Area> _PlotSizeUnit = new DomainAttributeDef<>(R.string.plotsize);
    public static final DomainAttributeDef<RealEstate, Integer> _NumberOfRooms = new DomainAttributeDef<>(R.string.numberofrooms);
    public static final DomainAttributeDef<RealEstate, Integer> _FloorLevel = new DomainAttributeDef<>(R.string.floorlevel);
    public static final DomainAttributeDef<RealEstate, Integer> _Stories = new DomainAttributeDef<>(R.string.totalstoreysaboveground);
    public static final DomainAttributeDef<RealEstate, Integer> _YearBuilt = new DomainAttributeDef<>(R.string.yearbuilt);

    /**
     * Static, so every instance validates through the same object.
     */
    public static final DomainObjectInfo info = new RealEstateDomainInfo();

    /**
     * Values are stored untyped; correctness rests on reading with the same definition used to
     * write.
     */
    private final Map<DomainAttributeDef, Object> attributeValues = new HashMap<>();

    public RealEstate() {
        set(_SpaceSizeUnit, BaseEnums.Area.m2);
        set(_PlotSizeUnit, BaseEnums.Area.m2);
    }

    /**
     * Passes this object as the target along with the root, and findings are appended to the
     * caller's results list.
     */
    @Override
    public void validate(RegisterProductObject root, RealEstate target, List<ValidationResult> results) {
        info.validate(root, target, results);
    }

    @Override
    public <TAttr> TAttr get(DomainAttributeDef<RealEstate, TAttr> attribute) {
        // The cast is unchecked. An attribute never set returns null; for example, _YearBuilt read
        // before any set gives null, and unboxing that to int would throw.
        return (TAttr)attributeValues.get(attribute);
    }

    @Override
    public <TAttr> void set(DomainAttributeDef<RealEstate, TAttr> attr, TAttr value) {
        // Replaces any earlier value. Storing null keeps the key, but reads the same as an absent
        // one.
        attributeValues.put(attr, value);
    }

    @Override
    public <TAttr extends DomainAttributeContainer<TAttr>, TAttr2> TAttr2 get(DomainAttributeDef<RealEstate, TAttr> attr, DomainAttributeDef<TAttr, TAttr2> attr2) {
        // Nested attribute navigation is not supported here.
        return null;
    }
}
