/*
 * Runs the offer-details step of posting an ad, where the user edits the title, description,
 * category and the vehicle or real-estate attributes of a RegisterProductObject passed in under
 * the "postObject" extra. onCreate reads that object first, then builds the views, hides the
 * sections that don't fit the department, and fills the fields from the object. Text watchers
 * write edits back into the object as the user types. Choosing a category re-runs the per-category
 * visibility rules, and Next validates the input before handing the object to
 * Post_5_VerificationAndPost. Back returns the object, edited or not, to the caller.
 */
package com.brivovio.qandroidapp.post;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovio.qandroidapp.AppConstant;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.HomeView;
import com.brivovio.qandroidapp.activities.QCoreActivity;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.ImageUploadManager;
import com.brivovio.qandroidapp.managers.NetworkManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.FontFitTextView;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.postobjects.Vehicle;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The same activity is the click listener for every tappable row registered in loadViewItems;
 * onClick tells the rows apart by view id.
 */
public class Post_4_OfferAttributes extends QCoreActivity implements View.OnClickListener {

    /**
     * Request code for the category browser, matched in onActivityResult.
     */
    private static final int CategoryData = 111;
    /**
     * Request code for the verification step; a RESULT_OK reply from that step replaces
     * postObject.
     */
    private static int postView5Id = 605;

    private LinearLayout vehicleViewContainer;
    private LinearLayout realestateViewContainer;

    private EditText description;
    private EditText title;

    /**
     * The shared draft that every watcher and dialog writes into; it must be set before
     * loadViewItems runs, because that method already reads and fills its vehicle part.
     */
    private RegisterProductObject postObject;

    /**
     * Filled only for the Vehicle department in fixViewRules, so for other departments the
     * transmission and fuel dialogs get empty lists.
     */
    private List<String> transmissionList = new ArrayList<String>();
    private List<String> fuelList = new ArrayList<String>();

    private TextView selectedCategory;

    //Vehicle
    private RelativeLayout transmission_lyo;
    private RelativeLayout fuel_lyo;
    private RelativeLayout milage_lyo;

    private FontFitTextView transmissionTextView;
    private FontFitTextView fuelTextView;
    private AutoCompleteTextView milage_text;
    private TextView milage_type_text;

    private TextView transmissionBorder;
    private TextView fuelBorder;

    /**
     * Filled only for the Vehicle department and shown as the choices in the mileage dialog.
     */
    private List<BaseEnums.Lenght> lenghtList = new ArrayList<>();

    private AutoCompleteTextView make_auto_text, model_auto_text, modelyear_auto_text;

    //Realestate
    private RelativeLayout spaceSize_lyo, plotSize_lyo, numberOfRooms_lyo, floorLevels_lyo, yearBuild_lyo, stories_lyo;

    private AutoCompleteTextView spaceSize_text, plotSize_text, numberOfRooms_text, yearBuildt_text, floorLevel_text, stories_text;
    private TextView spaceSize_type_text, plotSize_type_text;

    /**
     * Filled only for the Realestate department: space size offers two area units and plot size
     * adds acre as a third.
     */
    private List<BaseEnums.Area> spaceSizeTypeList = new ArrayList<>();
    private List<BaseEnums.Area> plotSizeTypeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Deserializes the draft from the launching intent; every later call in this method
        // depends on it being non-null.
        postObject = (RegisterProductObject) getIntent().getSerializableExtra("postObject");
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setTitle(getString(R.string.offer_details));

        // Order matters: loadViewItems inflates the layout and finds the views, fixViewRules hides
        // sections by department, and fillViewFromPostObject then writes values into views that
        // already exist.
        loadViewItems();
        fixViewRules();
        fillViewFromPostObject();


        QAnalytics.trackScreen(getApplicationContext(), "Attributes post view");
    }

    /**
     * Copies the draft into the form. Because the text watchers are already attached, each setText
     * here fires them, which writes the same value back into postObject.
     */
    private void fillViewFromPostObject() {
        title.setText(postObject.getOffer().getTitle());
        description.setText(postObject.getOffer().getDescription());
        // With a category present, its name and the per-category visibility rules are applied only
        // once CategoryManager delivers the loaded category through the callback.
        if(postObject.getOffer().getCategory() != null) {
            CategoryManager.sharedManager(getApplicationContext()).loadCategory(postObject.getOffer().getCategory().getCategoryID(), Locale.getDefault().getLanguage(), new CategoryBlock() {

                @Override
                public void loadedCategory(QCategory category, boolean cached) {
                    selectedCategory.setText(category.getName());
                    fixViewRulesBasedOnCategoryId(category.getCategoryID());
                }
            });
        }
        // Only Vehicle and Realestate get extra filling; any other department falls through the
        // switch without action.
        BaseEnums.Department department = postObject.getProductDepartment();
                switch (department) {
                    case Vehicle:
                        fillViewFromPostVehicleObject();
                        break;
                    case Realestate:
                        fillViewFromPostRealestateObject();
                        break;
                }
    }

    private void fillViewFromPostRealestateObject() {
    }

    /**
     * Restores the make, model, model year, transmission and fuel fields, each only when the draft
     * holds a non-null value, so fields with nothing stored keep their hints.
     */
    private void fillViewFromPostVehicleObject() {

        // Reads the make through the two-key getter on the draft, while the following fields read
        // through getVehicle().
        if(postObject.get(RegisterProductObject._Vehicle, Vehicle._Make) != null) {
            make_auto_text.setText(postObject.get(RegisterProductObject._Vehicle, Vehicle._Make));
        }

        if(postObject.getVehicle().get(Vehicle._Model) != null) {
            model_auto_text.setText(postObject.getVehicle().get(Vehicle._Model));
        }

        if(postObject.getVehicle().get(Vehicle._ModelYear) != null) {
            // The model year is concatenated to an empty string to get text. Setting it fires the
            // model-year watcher, which parses the text back into the draft.
            modelyear_auto_text.setText("" + postObject.getVehicle().get(Vehicle._ModelYear));
        }

        if(postObject.getVehicle().get(Vehicle._Transmission) != null) {
            // Transmission is stored as an id and turned back into its enum to pick the label's
            // string resource; fuel is stored as the enum itself.
            transmissionTextView.setText(getString(BaseEnums.Transmission.getTransmission(postObject.getVehicle().get(Vehicle._Transmission)).nameResorce));
        }

        if(postObject.getVehicle().get(Vehicle._Fuel) != null) {
            fuelTextView.setText(getString(postObject.getVehicle().get(Vehicle._Fuel).nameResorce));
        }

    }

    /**
     * Inflates the layout, caches every view this activity uses, attaches click and text
     * listeners, and seeds default transmission and fuel values into the draft. Views for both
     * departments are looked up here, whichever department applies.
     */
    private void loadViewItems() {
        setContentView(R.layout.reg_oth_4);
        findViewById(R.id.reg_other4_lay_category).setOnClickListener(this);
        selectedCategory = (TextView) findViewById(R.id.reg_other4_lay_category_et2);
        description = (EditText) findViewById(R.id.reg_other4_description);
        if(Locale.getDefault().getLanguage().equalsIgnoreCase(BaseEnums.Language.persian.languageCode) ) {
            description.setHint("\u200e" + description.getHint());
        }

        title = (EditText) findViewById(R.id.reg_other4_lay_title_editText1);
        title.setHint("\u200e" + title.getHint());

        // The title and description watchers keep postObject's offer in step with each keystroke,
        // so the draft stays current whether the user leaves with Next or Back.
        title.addTextChangedListener(textwatcher(title));
        description.addTextChangedListener(textwatcher(description));

        //Vehicle
        vehicleViewContainer = (LinearLayout) findViewById(R.id.reg_other4_lay_vehicle_parent);
        transmission_lyo = (RelativeLayout) findViewById(R.id.reg_other4_lay_transmission);
        fuel_lyo = (RelativeLayout) findViewById(R.id.reg_other4_lay_fuel);
        milage_lyo = (RelativeLayout) findViewById(R.id.reg_other4_lay_mileage);

        make_auto_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_text_make);
        model_auto_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_text_model);
        modelyear_auto_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_text_modelyear);
        milage_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_text_milage);

        transmissionTextView = (FontFitTextView) findViewById(R.id.reg_other4_lay_transmission_tv2);
        fuelTextView = (FontFitTextView) findViewById(R.id.reg_other4_lay_fuel_tv2);
        transmissionBorder = (TextView)findViewById(R.id.reg_other4_lay_transmission_border);
        fuelBorder = (TextView)findViewById(R.id.reg_other4_lay_fuel_border);
        milage_type_text = (TextView)findViewById(R.id.reg_other4_type_milage);

        // This first group of watchers only swaps in autocomplete suggestions. The second group
        // attached further down stores the typed values, so make, model and model year each carry
        // two watchers.
        make_auto_text.addTextChangedListener(getOnTextWatcher());
        model_auto_text.addTextChangedListener(getOnTextWatcher());
        modelyear_auto_text.addTextChangedListener(getOnTextWatcher());

        // Missing transmission and fuel get defaults (Manual by id, Gasoline by enum). This way
        // the labels below always have a value to show and the transmission check in
        // isValidVehicle finds one.
        if (postObject.getVehicle().get(Vehicle._Transmission) == null) {
            postObject.getVehicle().set(Vehicle._Transmission, BaseEnums.Transmission.Manual.id);
        }
        if (postObject.getVehicle().get(Vehicle._Fuel) == null) {
            postObject.getVehicle().set(Vehicle._Fuel, BaseEnums.Fuel.Gasoline);
        }

        // Passes the string resource id straight to setText, which resolves it. The later fill
        // step shows the same label through getString.
        transmissionTextView.setText(BaseEnums.Transmission.getTransmission(postObject.getVehicle().get(Vehicle._Transmission)).nameResorce);
        fuelTextView.setText(postObject.getVehicle().get(Vehicle._Fuel).nameResorce);

        transmission_lyo.setOnClickListener(this);
        fuel_lyo.setOnClickListener(this);
        milage_lyo.setOnClickListener(this);

        // The mileage field gets a storing watcher but no suggestion watcher.
        make_auto_text.addTextChangedListener(textwatcher(make_auto_text));
        model_auto_text.addTextChangedListener(textwatcher(model_auto_text));
        modelyear_auto_text.addTextChangedListener(textwatcher(modelyear_auto_text));
        milage_text.addTextChangedListener(textwatcher(milage_text));

        if(Locale.getDefault().getLanguage().equalsIgnoreCase(BaseEnums.Language.persian.languageCode) ) {
            make_auto_text.setHint("\u200e" + make_auto_text.getHint());
            model_auto_text.setHint("\u200e" + model_auto_text.getHint());
            modelyear_auto_text.setHint("\u200e" + modelyear_auto_text.getHint());
            milage_text.setHint("\u200e" + milage_text.getHint());
        }

        //realestate
        realestateViewContainer = (LinearLayout) findViewById(R.id.reg_other4_lay_realestate_parent);

        spaceSize_lyo = (RelativeLayout) findViewById(R.id.reg_other4_lay_spacesize);
        plotSize_lyo = (RelativeLayout) findViewById(R.id.reg_other4_lay_plotsize);
        numberOfRooms_lyo = (RelativeLayout) findViewById(R.id.reg_other4_lay_number_of_rooms);
        yearBuild_lyo = (RelativeLayout) findViewById(R.id.reg_other4_lay_build_year);
        floorLevels_lyo = (RelativeLayout) findViewById(R.id.reg_other4_lay_floor_level);
        stories_lyo = (RelativeLayout) findViewById(R.id.reg_other4_lay_stories);

        spaceSize_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_lay_spacesize_et1);
        plotSize_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_lay_plotsize_et1);
        numberOfRooms_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_text_number_of_rooms);
        yearBuildt_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_text_build_year);
        floorLevel_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_text_floor_level);
        stories_text = (AutoCompleteTextView) findViewById(R.id.reg_other4_text_stories);

        spaceSize_type_text = (TextView) findViewById(R.id.reg_other4_lay_spacesize_tv2);
        plotSize_type_text = (TextView) findViewById(R.id.reg_other4_lay_plotsize_tv2);

        // Only space size, plot size and floor level rows get the click listener among the
        // real-estate rows; onClick has branches for space size and plot size.
        spaceSize_lyo.setOnClickListener(this);
        plotSize_lyo.setOnClickListener(this);

        floorLevels_lyo.setOnClickListener(this);


        spaceSize_text.addTextChangedListener(textwatcher(spaceSize_text));
        plotSize_text.addTextChangedListener(textwatcher(plotSize_text));
        numberOfRooms_text.addTextChangedListener(textwatcher(numberOfRooms_text));
        yearBuildt_text.addTextChangedListener(textwatcher(yearBuildt_text));
        floorLevel_text.addTextChangedListener(textwatcher(floorLevel_text));
        stories_text.addTextChangedListener(textwatcher(stories_text));

        if(Locale.getDefault().getLanguage().equalsIgnoreCase(BaseEnums.Language.persian.languageCode) ) {
            spaceSize_text.setHint("\u200e" + spaceSize_text.getHint());
            plotSize_text.setHint("\u200e" + plotSize_text.getHint());
            numberOfRooms_text.setHint("\u200e" + numberOfRooms_text.getHint());
            yearBuildt_text.setHint("\u200e" + yearBuildt_text.getHint());
            floorLevel_text.setHint("\u200e" + floorLevel_text.getHint());
            stories_text.setHint("\u200e" + stories_text.getHint());
        }
    }

    /**
     * Builds a watcher bound to one view. On each change it compares that view with the cached
     * fields by equality and writes its text into the matching part of the draft. The model-year
     * branch stores only a parsed integer or null.
     */
    private TextWatcher textwatcher(final View view) {
        return new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(view instanceof TextView) {
                    TextView tView = (TextView) view;

                    if (view.equals(title)) {
                        postObject.getOffer().setTitle(tView.getText().toString());
                    }
                    else if (view.equals(description)) {
                        postObject.getOffer().setDescription(tView.getText().toString());
                    }
                    else if (view.equals(spaceSize_text)  || view.equals(plotSize_text) || view.equals(numberOfRooms_text) || view.equals(yearBuildt_text) || view.equals(floorLevel_text) || view.equals(stories_text)) {

                    }
                    //Vehicle
                    else if(view.equals(make_auto_text)) {
                        postObject.getVehicle().set(Vehicle._Make, tView.getText().toString());
                    }
                    else if(view.equals(model_auto_text)) {
                        postObject.getVehicle().set(Vehicle._Model, tView.getText().toString());
                    }
                    else if(view.equals(modelyear_auto_text)) {
                        // Only whole numbers that fit an int are parsed; an empty field or other
                        // text (for example "19a5") stores null.
                        if(tView.getText().toString().matches("\\d{1,9}"))
                            postObject.getVehicle().set(Vehicle._ModelYear, Integer.valueOf(tView.getText().toString()));
                        else
                            postObject.getVehicle().set(Vehicle._ModelYear, null);
                    }
                    else if(view.equals(milage_text)) {
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Hides sections by department. Classified hides both attribute blocks, Vehicle hides real
     * estate and prepares the vehicle choice lists, and Realestate hides vehicles and prepares the
     * area-unit lists. Calling it twice would add the list entries twice, since the lists are
     * appended to and never cleared.
     */
    private void fixViewRules() {
        if(postObject.getProductDepartment() == BaseEnums.Department.Classified) {
            vehicleViewContainer.setVisibility(View.GONE);
            realestateViewContainer.setVisibility(View.GONE);
        }
        else if(postObject.getProductDepartment() == BaseEnums.Department.Vehicle) {
            realestateViewContainer.setVisibility(View.GONE);
            // Asks NetworkManager to fetch make and model data ahead of time, so later suggestion
            // lookups have something to return. Any exception is swallowed so the screen still
            // opens.
            try {
                NetworkManager.sharedFetcher(getApplicationContext()).getMakeAndModelInfoForCar(getApplicationContext());
            } catch (Exception ignored) {}
            

            // The display order follows Transmission.values(), and the transmission dialog hands
            // back a position in this list.
            for (BaseEnums.Transmission t: BaseEnums.Transmission.values()) {
                transmissionList.add(getString(t.nameResorce));
            }

            fuelList.add(getString(BaseEnums.Fuel.Gasoline.nameResorce));
            fuelList.add(getString(BaseEnums.Fuel.Diesel.nameResorce));
            fuelList.add(getString(BaseEnums.Fuel.Gasoline_electric_hybrid.nameResorce));
            fuelList.add(getString(BaseEnums.Fuel.Diesel_electric_hybrid.nameResorce));
            fuelList.add(getString(BaseEnums.Fuel.Electric.nameResorce));

            lenghtList.add(BaseEnums.Lenght.Kilometers);
            lenghtList.add(BaseEnums.Lenght.Miles);
        }
        else if(postObject.getProductDepartment() == BaseEnums.Department.Realestate) {
            vehicleViewContainer.setVisibility(View.GONE);
            spaceSizeTypeList.add(BaseEnums.Area.m2);
            spaceSizeTypeList.add(BaseEnums.Area.f2);

            plotSizeTypeList.add(BaseEnums.Area.m2);
            plotSizeTypeList.add(BaseEnums.Area.f2);
            plotSizeTypeList.add(BaseEnums.Area.acre);
        }
    }

    /**
     * Dispatches to the department's per-category rules on the UI thread, because it is called
     * from CategoryBlock callbacks whose thread is not set here, and view visibility must change
     * on the UI thread.
     */
    private void fixViewRulesBasedOnCategoryId(final String catID) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    BaseEnums.Department department = postObject.getProductDepartment();
                    switch (department) {
                        case Vehicle:
                            fixViewRulesForVehicleBasedOnCategories(catID);
                            break;
                        case Realestate:
                            fixViewRulesForRealestateBasedOnCategories(catID);
                            break;
                        case Classified:
                            fixViewRulesForClassifiedBasedOnCategories(catID);
                            break;
                    }
                }
            });
    }

    private void fixViewRulesForClassifiedBasedOnCategories(String catID) {

    }

    /**
     * Land and farms show only the plot-size row. Any other category, including an unknown id,
     * shows all six real-estate rows. The first branch applies only to ids in hideFloorlevel.
     */
    private void fixViewRulesForRealestateBasedOnCategories(String catID) {
        Set<String> hideFloorlevel = new HashSet<String>();
        Set<String> onlyShowPlotSize = new HashSet<String>();

        onlyShowPlotSize.add(CategoryManager.land);
        onlyShowPlotSize.add(CategoryManager.farms);


        if (hideFloorlevel.contains(catID)) {
            spaceSize_lyo.setVisibility(View.VISIBLE);
            plotSize_lyo.setVisibility(View.VISIBLE);
            numberOfRooms_lyo.setVisibility(View.VISIBLE);
            floorLevels_lyo.setVisibility(View.GONE);
            stories_lyo.setVisibility(View.GONE);
            yearBuild_lyo.setVisibility(View.VISIBLE);
        } else if(onlyShowPlotSize.contains(catID)) {
            spaceSize_lyo.setVisibility(View.GONE);
            plotSize_lyo.setVisibility(View.VISIBLE);
            numberOfRooms_lyo.setVisibility(View.GONE);
            floorLevels_lyo.setVisibility(View.GONE);
            stories_lyo.setVisibility(View.GONE);
            yearBuild_lyo.setVisibility(View.GONE);
        } else {
            spaceSize_lyo.setVisibility(View.VISIBLE);
            plotSize_lyo.setVisibility(View.VISIBLE);
            numberOfRooms_lyo.setVisibility(View.VISIBLE);
            floorLevels_lyo.setVisibility(View.VISIBLE);
            stories_lyo.setVisibility(View.VISIBLE);
            yearBuild_lyo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the transmission, fuel and mileage rows by category id, offer type and condition.
     * Example: a used motorcycle for sale shows transmission and mileage but not fuel, because
     * motorcycles are not in showFuel.
     */
    private void fixViewRulesForVehicleBasedOnCategories(String catID) {
        boolean rentOffer = false;

        // Both rent directions (ForRent and WantToRent) count as renting, which hides the fuel and
        // mileage rows.
        if (postObject.getOffer().getOfferType() == BaseEnums.OfferType.ForRent || postObject.getOffer().getOfferType() == BaseEnums.OfferType.WantToRent) {
            rentOffer = true;
        }

        Set<String> showTransmission = new HashSet<String>();
        showTransmission.addAll(CategoryManager.personalCarSet);
        showTransmission.add(CategoryManager.motorcycles);
        showTransmission.add(CategoryManager.moped);
        showTransmission.add(CategoryManager.travelTrailerRecreational);
        showTransmission.add(CategoryManager.bus);

        // The border view is toggled with its row so a hidden row leaves no stray divider.
        if (showTransmission.contains(catID)) {
            transmission_lyo.setVisibility(View.VISIBLE);
            transmissionBorder.setVisibility(View.VISIBLE);

        } else {
            transmission_lyo.setVisibility(View.GONE);
            transmissionBorder.setVisibility(View.GONE);
        }

        Set<String> showFuel = new HashSet<String>();
        showFuel.addAll(CategoryManager.personalCarSet);
        showFuel.add(CategoryManager.travelTrailerRecreational);
        showFuel.add(CategoryManager.truckForklift);
        showFuel.add(CategoryManager.bus);
        showFuel.add(CategoryManager.boats);

        if (showFuel.contains(catID) && !rentOffer) {
            fuel_lyo.setVisibility(View.VISIBLE);
            fuelBorder.setVisibility(View.VISIBLE);

        } else {
            fuel_lyo.setVisibility(View.GONE);
            fuelBorder.setVisibility(View.GONE);
        }

        Set<String> showMilage = new HashSet<String>();
        showMilage.addAll(CategoryManager.personalCarSet);
        showMilage.add(CategoryManager.motorcycles);
        showMilage.add(CategoryManager.moped);
        showMilage.add(CategoryManager.travelTrailerRecreational);
        showMilage.add(CategoryManager.truckForklift);
        showMilage.add(CategoryManager.bus);

        boolean isUsed = false;

        if (postObject.getOffer().getCondition() == BaseEnums.Condition.Used) {
            isUsed = true;
        }

        // Mileage needs all three conditions. A used car for rent or a new car for sale both hide
        // it.
        if (showMilage.contains(catID) && isUsed && !rentOffer) {
            milage_lyo.setVisibility(View.VISIBLE);

        } else {
            milage_lyo.setVisibility(View.GONE);

        }

    }

    /**
     * Refreshes the suggestion adapter of the field being edited. It finds the field by comparing
     * the hash of the changed text with each field's current text hash, so every field whose hash
     * matches gets a new adapter.
     */
    private TextWatcher getOnTextWatcher() {
        return new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A threshold of 1 shows the dropdown after the first typed character.
                if(s.hashCode() == make_auto_text.getText().hashCode()) {
                    make_auto_text.setAdapter(getAutoCompleats("MAKE"));
                    make_auto_text.setThreshold(1);
                }
                if(s.hashCode() == model_auto_text.getText().hashCode()) {
                    model_auto_text.setAdapter(getAutoCompleats("MODEL"));
                    model_auto_text.setThreshold(1);
                }
                if(s.hashCode() == modelyear_auto_text.getText().hashCode()) {
                    modelyear_auto_text.setAdapter(getAutoCompleats("MODEL_YEAR"));
                    modelyear_auto_text.setThreshold(1);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        };

    }

    /**
     * Builds a one-line dropdown adapter from NetworkManager's lists. Models are looked up by the
     * current make text, and model years by both make and model. An unknown FIELD or a null list
     * gives an adapter over an empty array.
     */
    private ArrayAdapter<String> getAutoCompleats(String FIELD) {
        List<String> ts = null;
        if (FIELD.equalsIgnoreCase("MAKE")) {
            ts = NetworkManager.sharedFetcher(getApplicationContext()).getCarMakes(getApplicationContext());
        }

        if (FIELD.equalsIgnoreCase("MODEL")) {
            ts = NetworkManager.sharedFetcher(getApplicationContext()).getCarModels(getApplicationContext(), make_auto_text.getText().toString());
        }

        if (FIELD.equalsIgnoreCase("MODEL_YEAR")) {
            ts = NetworkManager.sharedFetcher(getApplicationContext()).getCarModelsYears(getApplicationContext(), make_auto_text.getText().toString(), model_auto_text.getText().toString());
        }

        // Starts as an empty array so the adapter always gets a non-null array, even when no list
        // came back.
        String[] s = {};
        int i = 0;
        if (ts != null) {
            s = new String[ts.size()];
            for (String string : ts) {
                s[i] = string;
                i++;
            }
        }
        ArrayAdapter<String> adapter_state = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, s);

        return adapter_state;

    }

    @Override
    protected void onResume() {
        // The upload listener is registered before super.onResume. That way, image-upload errors
        // raised while this screen is in front open an alert here.
        ImageUploadManager.sharedInstance(getApplicationContext()).setImageBlock(getUploadListener());
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.register_activity_actions, menu);

        final MenuItem item = menu.findItem(R.id.action_next);
        // The Next item uses a custom action view, which does not route taps to
        // onOptionsItemSelected by itself. This listener forwards the tap as a menu action so
        // nextButtonPressed still runs.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                menu.performIdentifierAction(item.getItemId(), 0);
            }
        });

        return true;
    }

    /**
     * Delegates to the private overload. Ids other than action_next fall back to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onOptionItemSelected(item);
    }

    private boolean onOptionItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
                nextButtonPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing when isValid fails; in that case isValid has already shown the alert listing
     * the missing fields.
     */
    private void nextButtonPressed() {
        if(isValid()) {
            // The draft travels as a serializable extra, so the next step works on its own
            // deserialized instance. Edits made there come back only through onActivityResult.
            final Intent post5_intent = new Intent(getApplicationContext(), Post_5_VerificationAndPost.class);
            post5_intent.putExtra("postObject", postObject);
            startActivityForResult(post5_intent, postView5Id);
        }
    }

    @Override
    public void onClick(View v) {

        // Routes row taps by view id. Ids without a case, such as the floor-level row, fall
        // through the switch without action.
        switch (v.getId()) {
            case R.id.reg_other4_lay_category:

                openCategoryBrowser();
                break;
            case R.id.reg_other4_lay_spacesize:

                List<String> spaceSizeListTemp = new ArrayList<String>();

                for(BaseEnums.Area area : spaceSizeTypeList) {
                    spaceSizeListTemp.add(area.name);
                }

                Utils.showSelectionDialog(this, getString(R.string.advertiser), spaceSizeListTemp, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                break;
            case R.id.reg_other4_lay_plotsize:

                List<String> plotSizeListTemp = new ArrayList<String>();

                for(BaseEnums.Area area : plotSizeTypeList) {
                    plotSizeListTemp.add(area.name);
                }

                Utils.showSelectionDialog(this, getString(R.string.advertiser), plotSizeListTemp, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                break;
            case R.id.reg_other4_lay_transmission:
                // Shows the transmission choices built in fixViewRules. The tapped position is
                // stored as the transmission value and also used to look up the label.
                Utils.showSelectionDialog(this, getString(R.string.advertiser), transmissionList, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position goes straight into the draft, so it must be a valid input
                        // to getTransmission for the label lookup on the next line to work.
                        postObject.getVehicle().set(Vehicle._Transmission, which);
                        transmissionTextView.setText(BaseEnums.Transmission.getTransmission(which).nameResorce);
                    }
                });

                break;
            case R.id.reg_other4_lay_fuel:
                Utils.showSelectionDialog(this, getString(R.string.advertiser), fuelList, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // fuelList follows the Fuel ids, so the position is the chosen fuel's id.
                        postObject.getVehicle().set(Vehicle._Fuel, BaseEnums.Fuel.getFuel(which));
                        // The label text is taken from fuelList by the same position, so it
                        // matches what the user tapped.
                        fuelTextView.setText(fuelList.get(which));
                    }
                });
                break;
            // Lists the length units as names for the mileage dialog. The chosen position is not
            // stored anywhere in the draft.
            case R.id.reg_other4_lay_mileage:
                List<String> lenghtListTemp = new ArrayList<String>();

                for(BaseEnums.Lenght l : lenghtList) {
                    lenghtListTemp.add(l.name);
                }
                Utils.showSelectionDialog(this, getString(R.string.mileage), lenghtListTemp, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                break;
        }
    }

    /**
     * Opens the category browser at a category chosen in this order: the offer's own category,
     * else the session's current category. If neither gives one, it loads the department's
     * top-level category asynchronously and opens from there.
     */
    private void openCategoryBrowser() {

        // Started through an implicit intent action. The owner extra carries this class's name as
        // returned by getClass().toString().
        final Intent openCategoryMenu = new Intent("com.brivovio.qandroidapp.CATEGORYBROWSER");
        openCategoryMenu.putExtra("owner", this.getClass().toString());


        QCategory sendCategory;
        // An offer without a category opens the browser at the session's category.
        String c = postObject.getOffer().getCategory() == null ? null : postObject.getOffer().getCategory().getCategoryID();
        if(c == null) {

            sendCategory = QSessionManager.sharedInstance(getApplicationContext()).getCurrentCategory();
        } else {
            sendCategory = CategoryManager.sharedManager(getApplicationContext()).loadCategory(c, Locale.getDefault().getLanguage());

        }
        // A category that has children is opened at itself, and a leaf category is opened at its
        // parent, so the browser shows the leaf among its siblings.
        if(sendCategory != null) {
            if(sendCategory.haveChildren())
                openCategoryMenu.putExtra(AppConstant.SELECTED_CATEGORY_KEY, sendCategory.getCategoryID());
            else
                openCategoryMenu.putExtra(AppConstant.SELECTED_CATEGORY_KEY, sendCategory.getParentCategoryID());
            startActivityForResult(openCategoryMenu, CategoryData);

        }
        else
            CategoryManager.sharedManager(getApplicationContext()).loadCategory( QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext()).topLevelCategory, Locale.getDefault().getLanguage(), new CategoryBlock() {

                @Override
                public void loadedCategory(QCategory category, boolean cached) {

                    // On this fallback path the loaded category object itself is put under
                    // SELECTED_CATEGORY_KEY, while the other paths put a category id string.
                    openCategoryMenu.putExtra(AppConstant.SELECTED_CATEGORY_KEY, category);
                    startActivityForResult(openCategoryMenu, CategoryData);
                }
            });

    }

    /**
     * Handles two results. The category browser returns an id that is reloaded and applied to the
     * draft and the view rules. The verification step may return an updated draft, which replaces
     * the current one without refilling the fields.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {

        if (requestCode == CategoryData && resultCode == Activity.RESULT_OK) {

            // The chosen category is stored in the draft only after the asynchronous load returns
            // the full QCategory. A quick Next before that runs validation against the previous
            // category.
            String catId = data.getStringExtra(AppConstant.SELECTED_CATEGORY_KEY);
            CategoryManager.sharedManager(getApplicationContext()).loadCategory(catId, Locale.getDefault().getLanguage(), new CategoryBlock() {

                @Override
                public void loadedCategory(QCategory category, boolean cached) {
                    postObject.getOffer().setCategory(category);
                    selectedCategory.setText(category.getName());
                    fixViewRulesBasedOnCategoryId(category.getCategoryID());
                }
            });

        } else if(requestCode == postView5Id && resultCode == Activity.RESULT_OK && data.hasExtra("postObject")) {
            // Requires both RESULT_OK and the extra. Otherwise the current draft is kept.
            postObject = (RegisterProductObject) data.getSerializableExtra("postObject");
        }
    }

    /**
     * Always returns RESULT_OK with the current draft, so the previous step receives whatever was
     * edited here even when the user backs out.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("postObject", postObject);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();

    }

    /**
     * Collects the names of missing fields into one newline-separated message and returns true
     * only when nothing was collected. It expects the offer to have a non-null title and category,
     * because both are dereferenced here.
     */
    private boolean isValid() {
        boolean result;

        String message = "";
        if (postObject.getOffer().getTitle().equalsIgnoreCase("")) {
            message = addToMessage(message, getString(R.string.title));
        }

        // Reloads the category synchronously to check it; a null result counts as no category
        // chosen.
        QCategory cat =  CategoryManager.sharedManager(getApplicationContext()).loadCategory(postObject.getOffer().getCategory().getCategoryID(), Locale.getDefault().getLanguage());

        // A category that has children and an id of at most four characters is treated as a
        // top-level pick, which is not specific enough. Example: id length 4 with children is
        // reported, while length 5 with children is accepted.
        if(cat == null || (cat.haveChildren() && cat.getCategoryID().length() <= 4)) {
            message = addToMessage(message, getString(R.string.category));
        }

        // Department-specific checks append to the same message, so the user sees every missing
        // field in one alert.
        BaseEnums.Department department = postObject.getProductDepartment();
        switch (department) {
            case Classified:
                break;
            case Realestate:
                message = isValidRealestate(message);
                break;
            case Vehicle:
                message = isValidVehicle(message);
                break;
        }

        // Uses trim so a message of only whitespace still counts as valid.
        if (message.trim().equalsIgnoreCase("")) {
            result = true;
        } else {
            Utils.showAlertView(this, getString(R.string.missing_information), message);
            result = false;
        }

        return result;
    }

    /**
     * Checks real-estate fields against per-category required sets and reads the text fields
     * directly rather than the draft. Example: a villa with empty plot size and empty rooms adds
     * both names, each on its own line.
     */
    private String isValidRealestate(String msg) {
        String message = msg;
        String catId = postObject.getOffer().getCategory().getCategoryID();

        Set<String> spaceSizeRequred = new HashSet<String>();
        spaceSizeRequred.add(CategoryManager.residential_Apartment);
        spaceSizeRequred.add(CategoryManager.residential_Cottage);
        spaceSizeRequred.add(CategoryManager.residential_Duplex);
        spaceSizeRequred.add(CategoryManager.residential_TerracedHouse);
        spaceSizeRequred.add(CategoryManager.residential_Villa);
        spaceSizeRequred.add(CategoryManager.commercial_StoreShops);
        spaceSizeRequred.add(CategoryManager.commercial_Offices);
        spaceSizeRequred.add(CategoryManager.commercial_WorkshopGarage);
        spaceSizeRequred.add(CategoryManager.commercial_WarehouseStorage);
        spaceSizeRequred.add(CategoryManager.commercial_HotelsResturants);
        spaceSizeRequred.add(CategoryManager.commercial_PublicHouses);
        spaceSizeRequred.add(CategoryManager.commercial_SportsFacilities);
        spaceSizeRequred.add(CategoryManager.commercial_HelthCare);


        if(spaceSizeRequred.contains(catId) && spaceSize_text.getText().toString().equals("")) {
            message = addToMessage(message, getString(R.string.realestate_spacesize));
        }

        Set<String> plotSizeRequired = new HashSet<String>();
        plotSizeRequired.add(CategoryManager.residential_Villa);
        plotSizeRequired.add(CategoryManager.residential_Cottage);
        plotSizeRequired.add(CategoryManager.residential_Duplex);
        plotSizeRequired.add(CategoryManager.residential_TerracedHouse);
        plotSizeRequired.add(CategoryManager.land);
        plotSizeRequired.add(CategoryManager.farms);


        if(plotSizeRequired.contains(catId) && plotSize_text.getText().toString().equals("")) {
            message = addToMessage(message, getString(R.string.realestate_lotsize));
        }

        Set<String> numberOfRoomsRequired = new HashSet<String>();
        numberOfRoomsRequired.add(CategoryManager.residential_Apartment);
        numberOfRoomsRequired.add(CategoryManager.residential_Villa);
        numberOfRoomsRequired.add(CategoryManager.residential_Cottage);
        numberOfRoomsRequired.add(CategoryManager.residential_Duplex);
        numberOfRoomsRequired.add(CategoryManager.residential_TerracedHouse);

        if(numberOfRoomsRequired.contains(catId) && numberOfRooms_text.getText().toString().equals("")) {
            message = addToMessage(message, getString(R.string.realestate_property_rooms));
        }

        Set<String> floorLevelRequired = new HashSet<String>();

        floorLevelRequired.add(CategoryManager.residential_Apartment);

        // Floor level is required only for apartments.
        if(floorLevelRequired.contains(catId) && floorLevel_text.getText().toString().isEmpty()) {
            message = addToMessage(message, getString(R.string.floorlevels));
        }

        Set<String> buildYearRequired = new HashSet<String>();
        if(buildYearRequired.contains(catId) && yearBuildt_text.getText().toString().equals("")) {
            message = addToMessage(message, getString(R.string.buildyear));
        }

        return message;
    }

    /**
     * Checks make, model, model year, transmission and mileage by category id, offer type and
     * condition. Every field is read from the text views except transmission, which is read from
     * the draft.
     */
    private String isValidVehicle(String msg){
        boolean isRentOffer;
        String message = msg;

        // Both rent directions count as renting; renting waives the mileage requirement.
        isRentOffer = (postObject.getOffer().getOfferType() == BaseEnums.OfferType.WantToRent || postObject.getOffer().getOfferType() == BaseEnums.OfferType.ForRent);

        boolean isWantToBuy = postObject.getOffer().getOfferType() == BaseEnums.OfferType.WantToBuy;
        boolean isUsed = postObject.getOffer().getCondition() == BaseEnums.Condition.Used;

        String catId = postObject.getOffer().getCategory().getCategoryID();


        Set<String> makeRequired = new HashSet<String>();
        makeRequired.addAll(CategoryManager.personalCarSet);
        makeRequired.add(CategoryManager.motorcycles);
        makeRequired.add(CategoryManager.moped);
        makeRequired.add(CategoryManager.travelTrailerRecreational);
        makeRequired.add(CategoryManager.truckForklift);
        makeRequired.add(CategoryManager.bus);
        makeRequired.add(CategoryManager.heavyContructionEquipments);
        makeRequired.add(CategoryManager.tractor);
        makeRequired.add(CategoryManager.harvesterAgriculturalMachinery);
        makeRequired.add(CategoryManager.boats);
        makeRequired.add(CategoryManager.snowmobile);


        if(makeRequired.contains(catId) && make_auto_text.getText().toString().equals("")) {
            message = addToMessage(message, getString(R.string.make));
        }

        Set<String> modelRequired = new HashSet<String>();
        modelRequired.addAll(CategoryManager.personalCarSet);
        modelRequired.add(CategoryManager.motorcycles);
        modelRequired.add(CategoryManager.moped);
        modelRequired.add(CategoryManager.travelTrailerRecreational);
        modelRequired.add(CategoryManager.truckForklift);
        modelRequired.add(CategoryManager.bus);
        modelRequired.add(CategoryManager.heavyContructionEquipments);
        modelRequired.add(CategoryManager.tractor);
        modelRequired.add(CategoryManager.harvesterAgriculturalMachinery);
        modelRequired.add(CategoryManager.boats);
        modelRequired.add(CategoryManager.snowmobile);

        if(modelRequired.contains(catId) && model_auto_text.getText().toString().equals("")) {
            message = addToMessage(message, getString(R.string.model));
        }

        Set<String> modelYearRequired = new HashSet<String>();
        modelYearRequired.addAll(CategoryManager.personalCarSet);
        modelYearRequired.add(CategoryManager.motorcycles);
        modelYearRequired.add(CategoryManager.moped);
        modelYearRequired.add(CategoryManager.travelTrailerRecreational);
        modelYearRequired.add(CategoryManager.truckForklift);
        modelYearRequired.add(CategoryManager.bus);
        modelYearRequired.add(CategoryManager.heavyContructionEquipments);
        modelYearRequired.add(CategoryManager.tractor);
        modelYearRequired.add(CategoryManager.harvesterAgriculturalMachinery);
        modelYearRequired.add(CategoryManager.boats);
        modelYearRequired.add(CategoryManager.snowmobile);

        // The model year must be 1 to 9 digits. Empty, signed or decimal text fails the regex and
        // is reported before any range check.
        if(modelYearRequired.contains(catId)) {
            if(!modelyear_auto_text.getText().toString().matches("\\d{1,9}")) {
                message = addToMessage(message, getString(R.string.modelyear));
            } else if (isNumeric(modelyear_auto_text.getText().toString())) {
                String sYear = modelyear_auto_text.getText().toString();
                int cYear = Calendar.getInstance().get(Calendar.YEAR);
                int tempModelYearInt = Integer.valueOf(sYear);
                // Accepts years from 1300 up to the current calendar year; a value such as 2999 or
                // 1200 is reported as missing model year, and so is decimal input like "2010.5".
                if (tempModelYearInt < 1300 || tempModelYearInt > cYear) {
                    message = addToMessage(message, getString(R.string.modelyear));
                }
            }

        }

        Set<String> transmissionRequired = new HashSet<String>();
        transmissionRequired.addAll(CategoryManager.personalCarSet);
        transmissionRequired.add(CategoryManager.motorcycles);
        transmissionRequired.add(CategoryManager.moped);
        transmissionRequired.add(CategoryManager.travelTrailerRecreational);
        transmissionRequired.add(CategoryManager.bus);


        // Checks the stored transmission id, not a text field. loadViewItems seeds Manual when it
        // is missing, so this finds a value whenever that default is still in place.
        if(transmissionRequired.contains(catId) && postObject.getVehicle().get(Vehicle._Transmission) == null) {
            message = addToMessage(message, getString(R.string.transmission));
        }

        Set<String> fuelRequired = new HashSet<String>();
        fuelRequired.addAll(CategoryManager.personalCarSet);
        fuelRequired.add(CategoryManager.travelTrailerRecreational);
        fuelRequired.add(CategoryManager.truckForklift);
        fuelRequired.add(CategoryManager.bus);
        fuelRequired.add(CategoryManager.boats);

        Set<String> milageRequired = new HashSet<String>();
        milageRequired.addAll(CategoryManager.personalCarSet);
        milageRequired.add(CategoryManager.motorcycles);
        milageRequired.add(CategoryManager.moped);
        milageRequired.add(CategoryManager.travelTrailerRecreational);
        milageRequired.add(CategoryManager.truckForklift);
        milageRequired.add(CategoryManager.bus);

        // Mileage accepts anything Double.parseDouble accepts. Example: "12000" and "1e3" pass,
        // while "12,000" fails and is reported.
        boolean isEmpty = milage_text.getText().toString().isEmpty();
        boolean isNumeric = isNumeric(milage_text.getText().toString());

        // Mileage is required only for a used vehicle in a listed category that is neither a rent
        // offer nor a want-to-buy offer.
        if (milageRequired.contains(catId) && !isRentOffer && isUsed && !isWantToBuy) {
            if (isEmpty || !isNumeric) {
                message = addToMessage(message, getString(R.string.mileage));
            }
        }
        return message;
    }

    /**
     * Returns whether Double.parseDouble accepts the string. This includes forms such as "NaN" or
     * "1e3"; a null argument would throw rather than return false.
     */
    private static boolean isNumeric(String str)  {
        boolean result = false;
        try {
            Double.parseDouble(str);
            result = true;
        } catch (NumberFormatException ignored) {}
        return result;
    }

    /**
     * Joins entries with a newline, adding none before the first. Example: "" plus "Title" gives
     * "Title", and adding "Category" then gives "Title", a newline, and "Category".
     */
    private String addToMessage(String msg, String missing) {
        String message = msg;
        if(!message.trim().isEmpty()) {
            message += "\n";
        }
        message += missing;
        return message;
    }
    /**
     * Shows an error dialog. Its OK button returns to HomeView with FLAG_ACTIVITY_CLEAR_TOP, which
     * removes activities above it, and a "success" extra set to true.
     */
    private void showImageUploadErrorAlertView(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String title = getString(R.string.error);

        alert.setTitle(title);
        alert.setMessage(message);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(getApplicationContext(), HomeView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("success", true);
                startActivity(intent);
            }
        });

        alert.show();
    }

    /**
     * Builds the listener registered in onResume. Error callbacks are posted to the main looper so
     * the dialog is built on the main thread, whichever thread reports the error.
     */
    public ImageBlock getUploadListener() {
        ImageBlock listener = new ImageBlock() {
            @Override
            public void imageErrorUploading(final Error e) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showImageUploadErrorAlertView(e.getMessage());
                    }
                });
            }
        };
        return listener;
    }
}
