/*
 * Tests RegisterProductObject.validate, which appends string resource ids for the fields it
 * refuses to the list it is given. The two static helpers build ads: ad() fills contact, location,
 * title, price, category and accepted terms for a given department and category, and
 * completeVehicleAd() adds the vehicle fields to a sedan ad. Each test starts from such an ad and
 * changes one or two fields. It then expects either an empty list or exactly the resource id of
 * the changed field. The categories come from the shared CategoryManager of the Robolectric
 * application.
 */
package com.brivovio.qandroidapp.postobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.brivovio.qandroidapp.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class RegisterProductObjectTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same manager is used to look up each ad's category and is passed to validate, so the
     * rules see the categories the ad was built from.
     */
    private final CategoryManager categories = CategoryManager.sharedManager(context);

    /** A used car for sale with everything the rules ask for. */
    static RegisterProductObject completeVehicleAd(CategoryManager categories) {
        // getVehicle() is called on an ad that never had a vehicle set, so these lines depend on
        // it returning an object for a Vehicle-department ad.
        RegisterProductObject ad = ad(BaseEnums.Department.Vehicle, categories, CategoryManager.personalCar_Sedan);
        ad.getVehicle().set(Vehicle._Make, "Peugeot");
        ad.getVehicle().set(Vehicle._Model, "206");
        ad.getVehicle().set(Vehicle._ModelYear, 2012);
        ad.getVehicle().set(Vehicle._Transmission, BaseEnums.Transmission.Manual.id);
        ad.getVehicle().set(Vehicle._Fuel, BaseEnums.Fuel.Gasoline);
        ad.getVehicle().set(Vehicle._Mileage, 90000);
        ad.getVehicle().set(Vehicle._MileageUnit, BaseEnums.Lenght.Kilometers);
        return ad;
    }

    static RegisterProductObject ad(BaseEnums.Department department, CategoryManager categories, String categoryId) {
        RegisterProductObject ad = new RegisterProductObject();
        ad.setProductDepartment(department);
        ad.setOffer(new Offer());
        ad.setContact(new Contact());
        ad.getContact().setName("Ali");
        ad.getContact().setEmail("ali@example.com");
        ad.getContact().setPhone("09120000000");
        QLocation location = new QLocation(35.7, 51.4);
        location.setCity("Tehran");
        location.setCountry("Iran");
        ad.getOffer().setQLocation(location);
        ad.getOffer().setTitle("An offer");
        ad.getOffer().setPrice(1000.0);
        ad.getOffer().setCategory(categories.loadCategory(categoryId, null));
        ad.setTermsAccepted(true);
        return ad;
    }

    /**
     * A fresh list for each call keeps the errors of an earlier call in the same test out of the
     * next assertion.
     */
    private List<Integer> validate(RegisterProductObject ad) {
        List<Integer> errors = new ArrayList<Integer>();
        ad.validate(context, errors, categories);
        return errors;
    }

    @Test
    public void aCompleteVehicleAdPassesAndAMissingPriceIsListed() {
        RegisterProductObject ad = completeVehicleAd(categories);
        // assertEquals on lists compares size, order and elements, so a single-element expectation
        // such as List.of(R.string.price) also proves that no other error is listed.
        assertEquals(new ArrayList<Integer>(), validate(ad));
        ad.getOffer().setPrice(null);
        assertEquals(List.of(R.string.price), validate(ad));
    }

    @Test
    public void aVehicleAdWithoutVehicleDataListsItsMake() {
        RegisterProductObject ad = ad(BaseEnums.Department.Vehicle, categories, CategoryManager.personalCar_Sedan);
        assertTrue(validate(ad).contains(R.string.make));
    }

    @Test
    public void aBusinessAdNeedsItsCompanyName() {
        RegisterProductObject ad = completeVehicleAd(categories);
        // Switching the advertiser to Business adds the company-name rule, and setting a company
        // name clears it again.
        ad.getOffer().setAdvertiserType(BaseEnums.Advertiser.Business);
        assertEquals(List.of(R.string.companyname), validate(ad));
        ad.getContact().setCompanyName("Acme");
        assertEquals(new ArrayList<Integer>(), validate(ad));
    }

    @Test
    public void aVehicleForRentAsksForNeitherMileageNorPrice() {
        RegisterProductObject ad = completeVehicleAd(categories);
        // For a rental, a null price, mileage and mileage unit are all accepted together.
        ad.getOffer().setOfferType(BaseEnums.OfferType.ForRent);
        ad.getOffer().setPrice(null);
        ad.getVehicle().set(Vehicle._Mileage, null);
        ad.getVehicle().set(Vehicle._MileageUnit, null);
        assertEquals(new ArrayList<Integer>(), validate(ad));
    }

    @Test
    public void aModelYearOutOfRangeIsRefused() {
        RegisterProductObject ad = completeVehicleAd(categories);
        ad.getVehicle().set(Vehicle._ModelYear, 1299);
        assertEquals(List.of(R.string.modelyear), validate(ad));
        // The upper bound is computed from the clock when the test runs, so "next year" stays one
        // year beyond the current year whenever it runs.
        ad.getVehicle().set(Vehicle._ModelYear, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1);
        assertEquals(List.of(R.string.modelyear), validate(ad));
    }

    @Test
    public void anApartmentWithoutItsRequiredAttributesIsRefused() {
        RegisterProductObject ad = ad(BaseEnums.Department.Realestate, categories, CategoryManager.residential_Apartment);
        List<Integer> errors = validate(ad);
        // Passing errors.toString() as the message prints the whole list if the first check fails.
        assertTrue(errors.toString(), errors.contains(R.string.realestate_spacesize));
        assertTrue(errors.contains(R.string.numberofrooms));
        assertTrue(errors.contains(R.string.floorlevel));

        // After the three missing attributes are set, an apartment has no other errors left.
        ad.getRealEstate().set(RealEstate._SpaceSize, 120.0);
        ad.getRealEstate().set(RealEstate._NumberOfRooms, 3);
        ad.getRealEstate().set(RealEstate._FloorLevel, 2);
        assertEquals(new ArrayList<Integer>(), validate(ad));
    }

    @Test
    public void aCategoryWithSubcategoriesAtTheTopIsRefused() {
        // This id comes from the test name's case of a top-level category that has subcategories,
        // and only the category error is expected.
        RegisterProductObject ad = ad(BaseEnums.Department.Classified, categories, "AFAA");
        assertEquals(List.of(R.string.category), validate(ad));
    }
}
