/*
 * Stores a vehicle listing's attributes (make, model, year, transmission code, fuel, mileage and
 * its unit) as values in a map keyed by typed DomainAttributeDef constants. Generic code, such as
 * the JSON builder and createOffer in RegisterProductObject, reads them by key. Validation goes to
 * the shared VehicleDomainInfo, which receives the owning RegisterProductObject as root.
 */
package com.brivovio.qandroidapp.postobjects;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.VehicleDomainInfo;
import com.brivovio.qandroidapp.objects.BaseEnums.Fuel;
import com.brivovio.qandroidapp.objects.BaseEnums.Lenght;
import com.brivovio.qandroidapp.objects.DomainAttributeContainer;
import com.brivovio.qandroidapp.objects.DomainAttributeDef;
import com.brivovio.qandroidapp.objects.DomainObjectInfo;
import com.brivovio.qandroidapp.searchobjects.QFeature;
import com.brivovio.qandroidapp.objects.Validatable;
import com.brivovio.qandroidapp.objects.ValidationResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Vehicle implements
         Serializable, DomainAttributeContainer<Vehicle>, Validatable<RegisterProductObject, Vehicle> {
  private static final long serialVersionUID = 2771715816639231819L;

  /**
   * Each key fixes the value type stored under it and carries a string resource used as its label.
   */
  public static final DomainAttributeDef<Vehicle, String> _Make = new DomainAttributeDef<Vehicle, String>(R.string.make);
  public static final DomainAttributeDef<Vehicle, String> _Model = new DomainAttributeDef<Vehicle, String>(R.string.model);
  public static final DomainAttributeDef<Vehicle, Integer> _ModelYear = new DomainAttributeDef<Vehicle, Integer>(R.string.modelyear);
  public static final DomainAttributeDef<Vehicle, Integer> _Transmission = new DomainAttributeDef<Vehicle, Integer>(R.string.transmission);
  public static final DomainAttributeDef<Vehicle, Fuel> _Fuel = new DomainAttributeDef<Vehicle, Fuel>(R.string.fuel);

  public static final DomainAttributeDef<Vehicle, Integer> _Mileage = new DomainAttributeDef<Vehicle, Integer>(R.string.mileage);
  /**
   * Shares its label resource with _Mileage.
   */
  public static final DomainAttributeDef<Vehicle, Lenght> _MileageUnit = new DomainAttributeDef<Vehicle, Lenght>(R.string.mileage);
  /**
   * One instance shared by all vehicles; it validates them and is bound per listing when the post
   * JSON is built.
   */
  public static final DomainObjectInfo info = new VehicleDomainInfo();


  public List<QFeature> features;
  /**
   * Holds only attributes that have been set; reading an unset key returns null.
   */
  private final Map<DomainAttributeDef, Object> attributeValues = new HashMap<>();

  @Override
  public void validate(RegisterProductObject root, Vehicle target, List<ValidationResult> errors) {
    info.validate(root, target, errors);
  }

  @Override
  public <TAttr> TAttr get(DomainAttributeDef<Vehicle, TAttr> attr) {
    // The unchecked cast holds because set accepts only values of the key's declared type.
    return (TAttr)attributeValues.get(attr);
  }

  @Override
  public <TAttr> void set(DomainAttributeDef<Vehicle, TAttr> attr, TAttr value) {
    attributeValues.put(attr, value);
  }

  @Override
  public <TAttr extends DomainAttributeContainer<TAttr>, TAttr2> TAttr2 get(
      DomainAttributeDef<Vehicle, TAttr> attr, DomainAttributeDef<TAttr, TAttr2> attr2) {
    return null;
  }
}
