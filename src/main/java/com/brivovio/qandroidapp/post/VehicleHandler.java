/*
 * Drives the vehicle part of the ad creation screen, linking the transmission, fuel, mileage,
 * make, model and model-year inputs to the ad's Vehicle model. initialize first loads reference
 * data and fills missing model defaults. It then looks up views, shows current values, wires
 * listeners and applies visibility rules; displaying the values depends on the defaults being in
 * place. Transmission and fuel are chosen from selection dialogs that write both the model and
 * their labels directly, while typed text goes through a shared dispatcher. The make, model and
 * year fields also rebuild their suggestion lists on every edit, each narrowed by the fields
 * before it.
 */
package com.brivovio.qandroidapp.post;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.NetworkManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.BaseEnums.Department;
import com.brivovio.qandroidapp.objects.BaseEnums.Fuel;
import com.brivovio.qandroidapp.objects.BaseEnums.Lenght;
import com.brivovio.qandroidapp.objects.BaseEnums.OfferType;
import com.brivovio.qandroidapp.objects.BaseEnums.Transmission;
import com.brivovio.qandroidapp.objects.BoundDomainAttributeInfo;
import com.brivovio.qandroidapp.objects.BoundDomainObjectInfo;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.postobjects.Vehicle;
import com.brivovio.qandroidapp.utils.TextWatcherAdapter;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VehicleHandler extends CreateAdPartHandler {

    private View _vwTransmission;
    private TextView _tvTransmissionValue;
    private View _vwFuel;
    private TextView _tvFuelValue;
    private View _vwMileage;
    private AutoCompleteTextView _tvMileageValue;
    private TextView _tvMileageUnit;
    private View _vwMake;
    private AutoCompleteTextView _tvMakeValue;
    private AutoCompleteTextView _tvModelValue;
    private AutoCompleteTextView _tvModelYearValue;

    public VehicleHandler(CreateAdActivity activity) {
        super(activity, R.id.lay_create_ad_vehicle);
    }

    @Override
    public void initialize(final Bundle savedInstanceState) {

        // initializeDefaultModelValues must run before initializeViewValues, which dereferences
        // the transmission and fuel values and would fail on null.
        initializeReferenceData();
        initializeDefaultModelValues();
        initializeViewVariables();
        initializeViewValues();
        attachViewBehaviors();
        applyViewRules();
    }

    private void initializeReferenceData(){
        try{
            // When the department is not Vehicle the method returns before any list is filled,
            // leaving the picker option lists empty.
            if(getDepartment() != Department.Vehicle) return;

            // A failure while loading make and model data is reported to analytics and swallowed,
            // so the lists below are still filled.
            sharedFetcher().getMakeAndModelInfoForCar(_activity.getBaseContext());
        } catch(final Exception e){
            getAnalytics().sendErrorReport(e);
        }

        // Transmission labels follow the order of Transmission.values(), so a dialog index is also
        // a position in that order.
        for(final Transmission transmission : Transmission.values()){
            _transmissionTypes.add(S(transmission.nameResorce));
        }

        // Only these five fuels are offered, in this order; _fuelTypesStrings is built from this
        // list, so index i names the same fuel in both lists.
        _fuelTypes.add(Fuel.Gasoline);
        _fuelTypes.add(Fuel.Diesel);
        _fuelTypes.add(Fuel.Gasoline_electric_hybrid);
        _fuelTypes.add(Fuel.Diesel_electric_hybrid);
        _fuelTypes.add(Fuel.Electric);

        for(final Fuel fuel : _fuelTypes){
            _fuelTypesStrings.add(S(fuel.nameResorce));
        }

        _transmissionVechicles.addAll(CategoryManager.personalCarSet);
        _transmissionVechicles.add(CategoryManager.motorcycles);
        _transmissionVechicles.add(CategoryManager.moped);
        _transmissionVechicles.add(CategoryManager.travelTrailerRecreational);
        _transmissionVechicles.add(CategoryManager.bus);

        // _fuelVehicles holds category id strings and is checked against the current category in
        // applyViewRules to show or hide the fuel row.
        _fuelVehicles.addAll(CategoryManager.personalCarSet);
        _fuelVehicles.add(CategoryManager.travelTrailerRecreational);
        _fuelVehicles.add(CategoryManager.truckForklift);
        _fuelVehicles.add(CategoryManager.bus);
        _fuelVehicles.add(CategoryManager.boats);
    }

    private void initializeDefaultModelValues(){
        // Only missing values are filled, so values already on the ad are kept; transmission is
        // stored by its id, while fuel and mileage unit are stored as enum values.
        if(getVehicle().get(Vehicle._Transmission) == null){
            getVehicle().set(Vehicle._Transmission, Transmission.Manual.id);
        }

        if(getVehicle().get(Vehicle._Fuel) == null){
            getVehicle().set(Vehicle._Fuel, Fuel.Gasoline);
        }

        if(getVehicle().get(Vehicle._MileageUnit) == null){
            getVehicle().set(Vehicle._MileageUnit, Lenght.Kilometers);
        }
    }

    private void initializeViewVariables(){
        _vwTransmission = findView(R.id.lay_create_ad_vehicle_transmission);
        _tvTransmissionValue = findTextView(R.id.tv_create_ad_vehicle_transmission_value);

        _vwFuel = findView(R.id.lay_create_ad_vehicle_fuel);
        _tvFuelValue = findTextView(R.id.tv_create_ad_vehicle_fuel_value);

        _vwMileage = findView(R.id.lay_create_ad_vehicle_milage);
        _tvMileageValue = findAcTextView(R.id.tv_create_ad_vehicle_mileage_value);
        _tvMileageUnit = findTextView(R.id.tv_create_ad_vehicle_mileage_unit_value);

        _vwMake = findView(R.id.lay_create_ad_vehicle_make);
        _tvMakeValue = findAcTextView(R.id.tv_create_ad_vehicle_make_value);
        _tvModelValue = findAcTextView(R.id.tv_create_ad_vehicle_model_value);
        _tvModelYearValue = findAcTextView(R.id.tv_create_ad_vehicle_modelyear_value);
    }

    private void initializeViewValues(){
        // setText receives a string resource id, not text; the stored transmission id is turned
        // back into its enum through getTransmission.
        _tvTransmissionValue.setText(Transmission.getTransmission(getAd().getVehicle().get(Vehicle._Transmission)).nameResorce);
        _tvFuelValue.setText(getVehicle().get(Vehicle._Fuel).nameResorce);

        ensureLeftToRightHint(_tvMakeValue,_tvModelValue,_tvModelYearValue,_tvMileageValue);
    }

    private void attachViewBehaviors(){
        initializeTransmissionPicker();
        initializeFuelPicker();

        // Make, model and year get both the model dispatcher and a suggestion watcher; mileage
        // gets only the dispatcher.
        dispatchTextChange(_tvMakeValue, getTextToModelDispatcher());
        dispatchTextChange(_tvModelValue, getTextToModelDispatcher());
        dispatchTextChange(_tvModelYearValue, getTextToModelDispatcher());
        dispatchTextChange(_tvMileageValue, getTextToModelDispatcher());

        attachAutoComplete(_tvMakeValue);
        attachAutoComplete(_tvModelValue);
        attachAutoComplete(_tvModelYearValue);
    }

    private void attachAutoComplete(final AutoCompleteTextView textView) {
        // Runs on every text change of the field and replaces its adapter each time, rather than
        // filtering an existing one.
        textView.addTextChangedListener(new TextWatcherAdapter(){

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {
                ArrayAdapter<String> adapter = null;
                // Both texts are read at change time, so model suggestions follow the make
                // currently typed, and year suggestions follow both make and model.
                final String make = _tvMakeValue.getText().toString();
                final String model = _tvModelValue.getText().toString();

                if(textView == _tvMakeValue){
                    adapter = getMakeAutoCompleteAdapter();
                }
                else if(textView == _tvModelValue){
                    adapter = getModelsAutoCompleteAdapter(make);
                }
                else if(textView == _tvModelYearValue){
                    adapter =  getCarModelYearsAutoCompleteAdapter(make,
                            model);
                }

                textView.setAdapter(adapter);
                // A threshold of 1 makes suggestions appear after a single typed character.
                textView.setThreshold(1);
            }
        });
    }

    private NetworkManager sharedFetcher() {
        return NetworkManager.sharedFetcher(getContext());
    }

    private ArrayAdapter<String> arrayAdapter(final List<String> items) {
        // A null list gives a zero-length array and so an empty adapter; otherwise the items are
        // copied in order.
        final String[] returnStrings = new String[items == null ? 0 : items.size()];
        for (int i = 0; i < returnStrings.length; i++) {
            returnStrings[i] = items.get(i);
        }

        return new ArrayAdapter<String>(_activity,
                android.R.layout.simple_spinner_dropdown_item,
                returnStrings);
    }

    private ArrayAdapter<String> getMakeAutoCompleteAdapter() {
        final List<String> makes = sharedFetcher().getCarMakes(_activity.getBaseContext());
        return arrayAdapter(makes);
    }

    private ArrayAdapter<String> getModelsAutoCompleteAdapter(final String make) {
        final List<String> models = NetworkManager.sharedFetcher(getContext()).getCarModels(getContext(),
                make);
        return arrayAdapter(models);
    }

    private ArrayAdapter<String> getCarModelYearsAutoCompleteAdapter(final String make, final String model) {
        final List<String> modelYears = NetworkManager.sharedFetcher(getContext()).getCarModelsYears(getContext(),
                make,
                model);
        return arrayAdapter(modelYears);
    }

    private List<String> _transmissionTypes = new ArrayList<String>();
    private Set<String> _transmissionVechicles = new HashSet<String>();
    private void initializeTransmissionPicker(){
        attachSelectDialog(_vwTransmission,
                S(R.string.transmission),
                _transmissionTypes,
                new SelectionDialogResultHandler() {

                    @Override
                    public void handleResult(View view, int index) {
                        // The dialog position is stored as the transmission value, and the label
                        // is looked up from that same position through getTransmission.
                        getVehicle().set(Vehicle._Transmission, index);
                        _tvTransmissionValue.setText(BaseEnums.Transmission.getTransmission(index).nameResorce);
                    }
                });
    }

    private List<Fuel> _fuelTypes = new ArrayList<Fuel>();
    private List<String> _fuelTypesStrings = new ArrayList<String>();
    private Set<String> _fuelVehicles = new HashSet<String>();
    private void initializeFuelPicker(){
        attachSelectDialog(_vwFuel,
                S(R.string.fuel),
                _fuelTypesStrings,
                new SelectionDialogResultHandler() {

                    @Override
                    public void handleResult(View view, int index) {
                        // Example: the third entry, index 2, stores Fuel.Gasoline_electric_hybrid
                        // and shows its localized name, since both lists share one order.
                        getVehicle().set(Vehicle._Fuel, _fuelTypes.get(index));
                        _tvFuelValue.setText(_fuelTypesStrings.get(index));
                    }
                });
    }

    /**
     * Returns names (in string) for list of enum items
     */
    public List<String> getNames(final List<Lenght> enumItems) {
        // Each name is resolved from the item's nameResource, keeping the input order.
        final List<String> names = new ArrayList<String>();
        for (final Lenght enumItem : enumItems) {
            names.add(S(enumItem.nameResource));
        }
        return names;
    }

    public boolean isRentOffer(){
        // True both for renting out and for wanting to rent.
        return getOffer().isOfType(OfferType.ForRent, OfferType.WantToRent);
    }

    TextViewChangeHandler _textToModelDispatcher;
    /**
     * Built once and shared by all four fields, which are told apart by view identity.
     */
    private TextViewChangeHandler getTextToModelDispatcher(){
        if(_textToModelDispatcher == null){
            _textToModelDispatcher = new TextViewChangeHandler(){

                @Override
                public void handleTextChange(final TextView tv, final String value, final boolean isEmpty) {

                    if(tv == _tvMakeValue){
                        // Make and model store the passed text as it is, without the isEmpty check
                        // that the numeric fields use.
                        getVehicle().set(Vehicle._Make, value);
                    }
                    else if(tv == _tvModelValue){
                        getVehicle().set(Vehicle._Model, value);
                    }
                    else if(tv == _tvModelYearValue){
                        // Text that is not a whole number throws NumberFormatException here, and
                        // the dispatcher then stores null.
                        getVehicle().set(Vehicle._ModelYear, !isEmpty ? Integer.valueOf(value) : null);
                    }
                    else if(tv == _tvMileageValue){
                        getVehicle().set(Vehicle._Mileage, !isEmpty ? Integer.valueOf(value) : null);
                    }
                }
            };
        }
        return _textToModelDispatcher;
    }

    @Override
    protected void applyDomainRules() {

    }

    @Override
    protected void applyViewRules() {
        // Binding happens before the department check, so it runs even when the section ends up
        // hidden.
        final BoundDomainObjectInfo<RegisterProductObject, Vehicle> vehicleInfo = Vehicle.info.bind(getAd(), getVehicle());

        if(getAd().getProductDepartment() != Department.Vehicle){
            getMainView().setVisibility(View.GONE);
        }
        else{
            // Unlike the real-estate section, this section stays visible even if every row below
            // is hidden.
            getMainView().setVisibility(View.VISIBLE);

            final String categoryId = getCategoryID();
            {
                final BoundDomainAttributeInfo transmission = vehicleInfo.forAttribute(Vehicle._Transmission);
                final boolean showTransmission = transmission.isApplicable();
                Utils.setVisible( _vwTransmission, showTransmission);
            }
            {
                // Fuel is the one row decided by category membership rather than by attribute
                // metadata: a category id in _fuelVehicles, for example the bus category, shows
                // the row, and any other id hides it.
                int visibility =  (_fuelVehicles.contains(categoryId) ? View.VISIBLE : View.GONE);
                _vwFuel.setVisibility(visibility);
            }
            {
                final BoundDomainAttributeInfo mileage = vehicleInfo.forAttribute(Vehicle._Mileage);
                boolean showMileage = mileage.isApplicable();
                Utils.setVisible(_vwMileage, showMileage);
            }

            {
                final BoundDomainAttributeInfo make = vehicleInfo.forAttribute(Vehicle._Make);
                final boolean showModels = make.isApplicable();
                // The make row follows the applicability of the make attribute alone.
                Utils.setVisible(_vwMake, showModels);
            }

        }
    }

    @Override
    protected void updateView() {

    }
}
