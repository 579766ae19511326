/*
 * Drives the real-estate part of the ad creation screen: it binds six input rows to attributes of
 * the ad's RealEstate model and keeps the two area unit labels in step with the model. initialize
 * runs a fixed sequence in which the unit lists are filled before the pickers read them, and the
 * views are looked up before anything else touches them. Typed text flows through one shared
 * dispatcher that converts it to Double or Integer and writes the matching attribute. Unit choices
 * from the selection dialogs are written straight into the model. applyViewRules shows each row
 * only when its attribute applies to the bound ad, and hides the whole section when none applies
 * or the department is not real estate.
 */
package com.brivovio.qandroidapp.post;

import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.BaseEnums.Area;
import com.brivovio.qandroidapp.objects.BaseEnums.Department;
import com.brivovio.qandroidapp.objects.BaseEnums.Language;
import com.brivovio.qandroidapp.objects.BoundDomainAttributeInfo;
import com.brivovio.qandroidapp.objects.BoundDomainObjectInfo;
import com.brivovio.qandroidapp.objects.DomainAttributeDef;
import com.brivovio.qandroidapp.postobjects.RealEstate;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RealEstateHandler extends CreateAdPartHandler {

    /**
     * Each input row has a container view, used only for visibility in applyViewRules, and a value
     * field whose text feeds the dispatcher; the two size rows also have a unit label that opens a
     * picker.
     */
    private View _spaceSizeView;
    private EditText _spaceSizeValue;
    private TextView _spaceSizeUnit;

    private View _plotSizeView;
    private EditText _plotSizeValue;
    private TextView _plotSizeUnit;

    private View _noOfRoomsView;
    private AutoCompleteTextView _noOfRoomsValue;

    private View _buildYearView;
    private AutoCompleteTextView _buildYearValue;

    private View _floorLevelView;
    private AutoCompleteTextView _floorLevelValue;

    private View _storiesView;
    private AutoCompleteTextView _storiesValue;

    public RealEstateHandler(CreateAdActivity activity) {
        super(activity, R.id.lay_create_ad_real_estate);
    }

    @Override
    public void initialize(final Bundle savedInstanceState) {
        // The order matters: the unit lists must be filled before attachViewBehaviors builds the
        // dialog strings from them, and the view fields must be assigned before
        // initializeViewValues and applyViewRules use them, or those calls would hit null fields.
        initializeReferenceData();
        initializeViewVariables();
        initializeViewValues();
        attachViewBehaviors();
        applyViewRules();
    }

    /**
     * List order defines the dialog positions, so index 0 is m2, 1 is f2 and, for the plot only, 2
     * is acre. Each call appends, so a second call would list every unit twice.
     */
    private void initializeReferenceData(){
        _spaceSizeUnits.add(BaseEnums.Area.m2);
        _spaceSizeUnits.add(BaseEnums.Area.f2);
        _plotSizeUnits.add(BaseEnums.Area.m2);
        _plotSizeUnits.add(BaseEnums.Area.f2);
        _plotSizeUnits.add(BaseEnums.Area.acre);
    }

    private void initializeViewVariables(){
        _spaceSizeView = findView(R.id.lay_create_ad_real_estate_space_size);
        _spaceSizeValue = findEditText(R.id.et_create_ad_real_estate_space_size_value);
        _spaceSizeUnit = findTextView(R.id.tv_create_ad_real_estate_space_size_unit);

        _plotSizeView = findView(R.id.lay_create_ad_real_estate_plot_size);
        _plotSizeValue = findEditText(R.id.et_create_ad_real_estate_plot_size_value);
        _plotSizeUnit = findTextView(R.id.tv_create_ad_real_estate_plot_size_unit);

        _noOfRoomsView = findView(R.id.lay_create_ad_real_estate_no_of_rooms);
        _noOfRoomsValue = findAcTextView(R.id.tv_create_ad_real_estate_no_of_rooms_value);

        _buildYearView = findView(R.id.lay_create_ad_real_estate_build_year);
        _buildYearValue = findAcTextView(R.id.tv_create_ad_real_estate_build_year_value);

        _floorLevelView = findView(R.id.lay_create_ad_real_estate_floor_level);
        _floorLevelValue = findAcTextView(R.id.tv_create_ad_real_estate_floor_level_value);

        _storiesView = findView(R.id.lay_create_ad_real_estate_stories);
        _storiesValue = findAcTextView(R.id.tv_create_ad_real_estate_stories_value);
    }

    private void initializeViewValues(){
        // The unit is read from the model and dereferenced directly, so both unit attributes must
        // already be set when initialize runs; nothing in this class supplies a default.
        _spaceSizeUnit.setText(S(getRealEstate().get(RealEstate._SpaceSizeUnit).nameResource));
        _plotSizeUnit.setText(S(getRealEstate().get(RealEstate._PlotSizeUnit).nameResource));

        // Prefix hints with a left-to-right mark for Persian locale
        if(Locale.getDefault().getLanguage().equalsIgnoreCase(Language.persian.languageCode)){
            // Each hint is read back as the layout set it and rewritten with the mark in front, so
            // running this again would add a second mark.
            _spaceSizeValue.setHint("\u200e"+_spaceSizeValue.getHint());
            _plotSizeValue.setHint("\u200e"+_plotSizeValue.getHint());
            _noOfRoomsValue.setHint("\u200e"+_noOfRoomsValue.getHint());
            _buildYearValue.setHint("\u200e"+_buildYearValue.getHint());
            _floorLevelValue.setHint("\u200e"+_floorLevelValue.getHint());
            _storiesValue.setHint("\u200e"+_storiesValue.getHint());
        }
    }

    private void attachViewBehaviors(){
        initializeSpaceSizePicker();
        initializePlotSizePicker();

        // All six fields share one dispatcher instance, which tells them apart by comparing the
        // passed view with each field.
        dispatchTextChange(_spaceSizeValue, getTextToModelDispatcher());
        dispatchTextChange (_plotSizeValue, getTextToModelDispatcher());
        dispatchTextChange(_noOfRoomsValue, getTextToModelDispatcher());
        dispatchTextChange(_buildYearValue, getTextToModelDispatcher());
        dispatchTextChange(_floorLevelValue, getTextToModelDispatcher());
        dispatchTextChange(_storiesValue, getTextToModelDispatcher());
    }

    private void initializeSpaceSizePicker() {
        // The dialog opens from the unit label, and its entries come from _spaceSizeUnits in the
        // same order, so the index it reports can be used directly on that list.
        attachSelectDialog(_spaceSizeUnit,
                S(R.string.realestate_spacesize),
                getSpaceSizeUnitStrings(),
                new SelectionDialogResultHandler() {

                    @Override
                    public void handleResult(View view, int index) {
                        // Example: picking the second entry gives index 1, which stores Area.f2.
                        // The label is not set here; updateView sets both unit labels from the
                        // model.
                        getRealEstate().set(RealEstate._SpaceSizeUnit, _spaceSizeUnits.get(index));

                        onModelUpdate();
                    }
                });
    }

    private void initializePlotSizePicker() {
        attachSelectDialog(_plotSizeUnit,
                S(R.string.plotsize),
                getPlotSizeUnitStrings(),
                new SelectionDialogResultHandler() {

                    @Override
                    public void handleResult(View view, int index) {

                        // Index 2 exists only in this list and maps to Area.acre.
                        getRealEstate().set(RealEstate._PlotSizeUnit, _plotSizeUnits.get(index));
                        onModelUpdate();
                    }
                });
    }

    /**
     * Field initializers run during construction, so both lists exist, empty, before initialize
     * fills them, even though they are declared below their first use.
     */
    private List<Area> _plotSizeUnits = new ArrayList<Area>();
    private List<Area> _spaceSizeUnits = new ArrayList<Area>();

    TextViewChangeHandler _textToModelDispatcher;
    /**
     * Creates the handler on the first call and returns the same one afterwards.
     */
    private TextViewChangeHandler getTextToModelDispatcher(){
        if(_textToModelDispatcher == null){
            _textToModelDispatcher = new TextViewChangeHandler(){

                @Override
                public void handleTextChange(final TextView tv, final String value, final boolean isEmpty) {
                    // A null branch keeps each conditional of the attribute's own type, so an
                    // empty field stores null instead of unboxing.
                    if(tv == _spaceSizeValue){
                         // Text that does not parse as a number, such as "1.2.3", throws
                         // NumberFormatException, and the dispatcher then stores null, as for an
                         // empty field.
                         getRealEstate().set(RealEstate._SpaceSize, !isEmpty ? Double.valueOf(value) : null);
                    }
                    else if(tv == _plotSizeValue){
                        getRealEstate().set(RealEstate._PlotSize, !isEmpty ? Double.valueOf(value) : null);
                    }
                    else if(tv == _noOfRoomsValue){
                        // Whole-number fields go through Integer.valueOf, so "3.5" throws here and
                        // stores null.
                        getRealEstate().set(RealEstate._NumberOfRooms, !isEmpty ? Integer.valueOf(value) : null);
                    }
                    else if(tv == _buildYearValue){
                        getRealEstate().set(RealEstate._YearBuilt, !isEmpty ? Integer.valueOf(value) : null);
                    }
                    else if(tv == _floorLevelValue){
                        getRealEstate().set(RealEstate._FloorLevel, !isEmpty ? Integer.valueOf(value) : null);
                    }
                    else if(tv == _storiesValue){
                        getRealEstate().set(RealEstate._Stories, !isEmpty ? Integer.valueOf(value) : null);
                    }
                }
            };
        }
        return _textToModelDispatcher;
    }


    /**
     * Lists each unit's name field, not the localized nameResource string that the labels show, in
     * the same order as _spaceSizeUnits; each call returns a new list.
     */
    public List<String> getSpaceSizeUnitStrings(){
        final List<String> strings = new ArrayList<String>();
        for(final Area item : _spaceSizeUnits){
            strings.add(item.name);
        }
        return strings;
    }

    public List<String> getPlotSizeUnitStrings(){
        final List<String> strings = new ArrayList<String>();
        for(final Area item : _plotSizeUnits){
            strings.add(item.name);
        }
        return strings;
    }

    @Override
    protected void applyDomainRules() {

    }

    @Override
    protected void applyViewRules() {
        // For any other department the section is hidden and no row is examined.
        if(getDepartment() != Department.Realestate){
            getMainView().setVisibility(View.GONE);
        }
        else{
            getMainView().setVisibility(View.VISIBLE);

            // Binds the attribute metadata to the current ad and its RealEstate object, so each
            // attribute can report whether it applies.
            final BoundDomainObjectInfo<RegisterProductObject, RealEstate> info = RealEstate.info.bind(getAd(), getRealEstate());

            final Map<View, DomainAttributeDef> viewAttributeMappings = new HashMap<View, DomainAttributeDef>();

            viewAttributeMappings.put(_spaceSizeView, RealEstate._SpaceSize);
            viewAttributeMappings.put(_plotSizeView, RealEstate._PlotSize);
            viewAttributeMappings.put(_noOfRoomsView, RealEstate._NumberOfRooms);
            viewAttributeMappings.put(_floorLevelView, RealEstate._FloorLevel);
            viewAttributeMappings.put(_storiesView, RealEstate._Stories);
            viewAttributeMappings.put(_buildYearView, RealEstate._YearBuilt);

            final boolean anyVisible = handleVisibility(info, viewAttributeMappings);
            // This can undo the VISIBLE set above: if no row applies, the whole section is hidden
            // again.
            Utils.setVisible(getMainView(), anyVisible);
        }
    }

    /**
     * Sets every mapped row visible or hidden from its attribute's isApplicable and returns true
     * if any row was shown. Example: if only space size and floor level apply, those two rows
     * show, the other four hide, and the result is true; an empty map returns false.
     */
    private boolean handleVisibility(BoundDomainObjectInfo<RegisterProductObject, RealEstate> info, Map<View, DomainAttributeDef> viewAttributeMappings) {
        boolean result = false;

        for(View view : viewAttributeMappings.keySet()){
            DomainAttributeDef attr = viewAttributeMappings.get(view);
            final BoundDomainAttributeInfo attrInfo = info.forAttribute(attr);

            boolean visible = attrInfo.isApplicable();
            Utils.setVisible(view, visible);
            if(visible){
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void updateView() {
        // Rereads both unit attributes from the model and shows their localized names, so the
        // labels track whatever the pickers stored.
        _plotSizeUnit.setText(S(getRealEstate().get(RealEstate._PlotSizeUnit).nameResource));
        _spaceSizeUnit.setText(S(getRealEstate().get(RealEstate._SpaceSizeUnit).nameResource));
    }

}
