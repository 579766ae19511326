/*
 * Runs the main offer-browsing screen. It restores a saved search filter for the current
 * department, lets the user edit it in a sliding search drawer, and copies it into an
 * ArticleSearchManager whose results fill a paged GridView. Results come back through one
 * ArticleSearchBlock. That block passes fetched offers to the UI thread, where they either seed
 * productsList before an adapter exists or are appended to the adapter. Scrolling forward loads
 * more pages and hides the action bar and footer, and scrolling back shows them again. searchInput
 * holds the editable filter, savedSearchInput is the copy taken when the drawer last closed, and
 * updateViews redraws every drawer field from searchInput.
 */
package com.brivovio.qandroidapp.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovio.qandroidapp.AppConstant;
import com.brivovio.qandroidapp.GPSTracker;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.adapter.ProductArrayAdapter;
import com.brivovio.qandroidapp.adapter.QOfferWithState;
import com.brivovio.qandroidapp.adapter.QOfferWithState.InfoViewMode;
import com.brivovio.qandroidapp.adapter.QOfferWithState.TextViewModeProvider;
import com.brivovio.qandroidapp.blocks.ArticleSearchBlock;
import com.brivovio.qandroidapp.blocks.BooleanBlock;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.blocks.LocationBlock;
import com.brivovio.qandroidapp.managers.ArticleSearchManager;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QLocationManager;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.BaseEnums.Advertiser;
import com.brivovio.qandroidapp.objects.BaseEnums.Condition;
import com.brivovio.qandroidapp.objects.BaseEnums.Department;
import com.brivovio.qandroidapp.objects.BaseEnums.OfferType;
import com.brivovio.qandroidapp.objects.BaseEnums.Sort;
import com.brivovio.qandroidapp.objects.BaseEnums.ViewType;
import com.brivovio.qandroidapp.objects.ExtendedEditText;
import com.brivovio.qandroidapp.objects.FilterSearch;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.QSearchLocation;
import com.brivovio.qandroidapp.objects.SearchInput;
import com.brivovio.qandroidapp.post.CreateAdActivity;
import com.brivovio.qandroidapp.searchobjects.QOffer;
import com.brivovio.qandroidapp.utils.ArabicUtil;
import com.brivovio.qandroidapp.utils.TextWatcherAdapter;
import com.brivovio.qandroidapp.utils.Utils;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Serves as the click listener for the footer buttons and the category and location rows. It is
 * also the device LocationListener, registered at the end of onCreate and removed in onDestroy.
 */
public class HomeView extends QCoreActivity implements View.OnClickListener, LocationListener {

    /**
     * Kept so onDestroy can compare it with the tracker's current block and unregister only this
     * screen's own block from the shared GPSTracker.
     */
    private LocationBlock listeningBlock;
    private TextView tvCategoryLabel;
    private TextView tvCategoryValue;
    private RelativeLayout vwCategory;

    /**
     * First visible grid position from the previous scroll callback. Comparing it with the new
     * position gives the scroll direction.
     */
    private int preFirstVisibleItem = 0;
    private LinearLayout footer;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ActionBar actionBar;

    /**
     * Request codes passed to startActivityForResult. onActivityResult matches against these to
     * tell which picker screen answered.
     */
    private static int CategoryData= 1;
    private static int LocationDataWithMap= 8;


    private static int FilterData= 13;
    private static int SortData= 17;

    public GridView gridView;
    private ProductArrayAdapter gridAdapter;

    private TextView status_title;
    private TextView status_message;

    private ArticleSearchBlock searchBlock;
    private ArticleSearchManager asm;

    /**
     * The filter the drawer edits. Changes stay local until toggleSearchBox closes the drawer and
     * pushes them to the search manager.
     */
    private SearchInput searchInput;
    /**
     * Copy of searchInput taken at the last drawer close. onBackPressed restores it to discard
     * edits made since then, and it stays null until the first close.
     */
    private SearchInput savedSearchInput;

    private InputMethodManager inputManager;

    private ImageView viewTypeButton;
    /**
     * Current grid layout. It is restored from saved user data and advanced by changeViewLayout.
     */
    private BaseEnums.ViewType viewType;
    private BaseEnums.Department selectedDepartment;

    private EditText etSearch;
    private EditText searchField;
    private SlidingDrawer searchBar;

    private RelativeLayout vwAdvertiser;
    private TextView tvAdvertiserLabel;
    private TextView tvAdvertiserValue;

    private RelativeLayout vwOfferType;
    private TextView tvOfferTypeLabel;
    private TextView tvOfferTypeValue;

    private View vwCondition;
    private TextView tvConditionLabel;
    private TextView tvConditionValue;

    private TextView tvMustHaveImagesLabel;
    private CheckBox cbMustHaveImages;

    private TextView tvPriceLabel;
    private EditText etMinPrice;
    private EditText etMaxPrice;

    private RelativeLayout vwSort;
    private TextView tvSortLabel;
    private TextView tvSortValue;

    private RelativeLayout vwLocation;
    private TextView tvLocationLabel;
    private TextView tvLocationValue;

    private QActionBar qActionBar;

    /**
     * Kilometre choices for the search-area dialog. The dialog puts the map option at index 0, so
     * dialog index n maps to entry n-1, and the chosen value is stored in metres.
     */
    final int[] _searchDistancesKm = {1, 5, 10, 25, 50, 100, 200};
    /**
     * Order of the sort dialog's labels. The selected dialog index indexes straight back into this
     * array.
     */
    final BaseEnums.Sort[] _sortOptions = {BaseEnums.Sort.dateDesc, BaseEnums.Sort.dateAsc, BaseEnums.Sort.priceAsc, BaseEnums.Sort.priceDesc};

    /**
     * Backing list given to ProductArrayAdapter when the adapter is first created.
     * selectedproductAtIndex reads offers from it by grid position.
     */
    private List<QOfferWithState> productsList = new ArrayList<>();
    /**
     * One mode object shared by every QOfferWithState. changeViewLayout updates this same object,
     * so items already wrapped see the new mode.
     */
    private TextViewModeProvider infoViewMode = new TextViewModeProvider(InfoViewMode.Image);
    /**
     * Which list the grid shows: ads matching the filter, the user's own ads, or favorites. It
     * decides the action-bar title and what a pull-to-refresh does.
     */
    private HomeViewMode viewMode = HomeViewMode.ads;

    private static int animationLenghtInMilliSeconds=300;
    /**
     * footerVisible and footerAnimating gate the show and hide animations. A new animation starts
     * only when none is running and the footer is in the opposite state.
     */
    private boolean footerVisible=true;
    private boolean footerAnimating=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView. In overlay mode the action bar can hide and show over
        // the grid without the content being laid out again.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        QAnalytics.trackScreen(getApplicationContext(), "Home View");

        // The tracker calls this block once a location resolves or fails, and a search is sent
        // either way. A successful fix is first stored as the session search location, so the
        // request covers the new area.
        GPSTracker.sharedInstance(getApplicationContext()).setListeningBlock(listeningBlock = new LocationBlock() {
            @Override
            public void loadedLocation(QLocation loadedLocation) {
                QSessionManager.sharedInstance(getApplicationContext()).setSearchLocation(new SearchLocation(new QSearchLocation(loadedLocation)));
                HomeView.this.sendSearchRequest();
            }

            @Override
            public void errorLoadingLocation(Error error) {
                HomeView.this.sendSearchRequest();
            }
        });

        Intent intent = getIntent();
        // When launched with both success and offer extras, the offer is opened in ProductView on
        // top of this screen.
        if(intent.hasExtra("success") && intent.hasExtra("offer")){
            Intent i = new Intent(getApplicationContext(), ProductView.class);
            i.putExtra("offer", intent.getSerializableExtra("offer"));
            startActivity(i);
        }

        // The department must be known before initializeData runs, because saved filters are keyed
        // by the department's top-level category.
        selectedDepartment = QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext());
        setContentView(R.layout.home_view_layout);
        inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        Random r = new Random();
        int i1 = r.nextInt();

        Log.d("HOME VIEW", "ON CREATE - " + i1);

        // Order matters here. Data comes first (searchInput, viewType). Then the views are found,
        // styled and wired, which needs the views to exist. The search manager comes last, because
        // it copies searchInput and may send the first request.
        initializeData();
        initializeActionBar();
        initializeViewVariables();
        initializeTypeface();
        attachViewBehaviors();
        articleSearcherSetup();

        // The alert asking to enable location services appears only when the tracker is not
        // already resolving a location.
        if (!GPSTracker.sharedInstance(getApplicationContext()).isResolvingLocation()) {
            showGPSAlertView();
        }

        GPSTracker.sharedInstance(getApplicationContext()).listenToDeviceLocationChanges(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored. A fix becomes the session device location and moves the centre
        // of any distance-based search.
        if (location != null) {
            QLocation qLocation = new QLocation(location.getLatitude(), location.getLongitude());
            QSessionManager.sharedInstance(getApplicationContext()).setDeviceLocation(qLocation);

            ensureDistanceBasedSearchLocation(qLocation);
        }
    }

    /**
     * Only distance-based searches follow the device. The distance is kept and the centre becomes
     * the new fix. The result is saved and pushed into the manager, and it is mirrored into
     * savedSearchInput so a back press does not restore the old centre. Map-picked areas are left
     * alone, and no request is sent here.
     */
    private void ensureDistanceBasedSearchLocation(QLocation deviceLocation){
        if(searchInput != null && searchInput.getLocation().isDistanceBased()){
            SearchLocation sLocation = new SearchLocation(deviceLocation, searchInput.getLocation().getDistance());
            searchInput.setLocation(sLocation);
            persistSearchFilter();
            asm.setLocation(searchInput.getLocation().getBoundedLocation());
            if(savedSearchInput != null){
                savedSearchInput.setLocation(sLocation);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    private void initializeData() {
        initializeSearchInput();
        initializeViewType();
    }

    /**
     * Copies every field of searchInput into the search manager. The user-email search is reset
     * first, so a previous my-ads search does not narrow a filter search. Call this before a
     * from-start search so the new filter takes effect.
     */
    private void updateSearchManagerFilter() {
        asm.resetUserEmailSearch();
        asm.setAdvertiser(searchInput.filter.GetAdvertiser());
        asm.setType(searchInput.filter.GetType());
        asm.setCondition(searchInput.filter.GetCondition());
        asm.setQuery(searchInput.getTextFilter());
        asm.setLocation(searchInput.getLocation().getBoundedLocation());
        asm.setCategory(searchInput.category);
        asm.setMinPrice(searchInput.filter.GetMinPrice());
        asm.setMaxPrice(searchInput.filter.GetMaxPrice());
        asm.setMustHaveImages(searchInput.filter.GetMustHaveImages());
        asm.setSort(searchInput.sort);
    }

    private void initializeViewVariables() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.QalixaLogoColor, R.color.strongRed, R.color.strongGreen, R.color.strongBlue);
        swipeRefreshLayout.setOnRefreshListener(getOnRefreshListener());

        gridView = (GridView)findViewById(R.id.prodlist_grid);

        status_title = (TextView) findViewById(R.id.status_title);
        status_message = (TextView) findViewById(R.id.status_message);

        footer = (LinearLayout)findViewById(R.id.footer);
        View departmentButton = findViewById(R.id.footer_home);
        // All five footer buttons route to onClick, which switches on their view ids.
        View userButton = (ImageView)findViewById(R.id.footer_user);
        viewTypeButton = (ImageView)findViewById(R.id.footer_view);
        View postButton = findViewById(R.id.footer_add);
        View more_settingsButton = findViewById(R.id.footer_set);

        departmentButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        viewTypeButton.setOnClickListener(this);
        postButton.setOnClickListener(this);
        more_settingsButton.setOnClickListener(this);

        //search view
        searchBar = (SlidingDrawer) findViewById(R.id.searchDrawer);

        // Same view id as searchField below. etSearch is used for writing text and hint in
        // updateSearchTextView, and searchField for the typeface, the text listener and the
        // keyboard token.
        etSearch = (EditText) findViewById(R.id.Search_field);

        vwCategory  = (RelativeLayout) findViewById(R.id.sb_cat);
        tvCategoryLabel = (TextView) findViewById(R.id.sb_cat_title);
        tvCategoryValue = (TextView) findViewById(R.id.sb_cat_value);

        vwAdvertiser = (RelativeLayout) findViewById(R.id.lay_advertiser);
        tvAdvertiserLabel = (TextView) findViewById(R.id.tv_advertiser_label);
        tvAdvertiserValue = (TextView) findViewById(R.id.tv_advertiser_value);

        vwOfferType = (RelativeLayout) findViewById(R.id.lay_offertype);
        tvOfferTypeLabel = (TextView) findViewById(R.id.tv_offertype_label);
        tvOfferTypeValue = (TextView) findViewById(R.id.tv_offertype_value);

        vwCondition = findViewById(R.id.lay_condition);
        tvConditionLabel = (TextView) findViewById(R.id.tv_condition_label);
        tvConditionValue = (TextView) findViewById(R.id.tv_condition_value);

        tvMustHaveImagesLabel = (TextView) findViewById(R.id.tv_must_have_images_label);
        cbMustHaveImages = (CheckBox) findViewById(R.id.cb_must_have_images_value);

        tvPriceLabel = (TextView) findViewById(R.id.tv_price_label);
        etMinPrice = (EditText) findViewById(R.id.et_filter_min_price);
        etMaxPrice = (EditText) findViewById(R.id.et_filter_max_price);

        tvSortLabel = (TextView) findViewById(R.id.sb_sort_title);
        tvSortValue = (TextView) findViewById(R.id.sb_sort_value);

        tvLocationLabel = (TextView) findViewById(R.id.sb_loc_title);
        tvLocationValue = (TextView) findViewById(R.id.sb_loc_value);

        searchField = (ExtendedEditText)findViewById(R.id.Search_field);

        vwSort = (RelativeLayout) findViewById(R.id.sb_sort);
        vwLocation = (RelativeLayout) findViewById(R.id.sb_loc);

        // Runs once the remote config fetch finishes and rebuilds the grid layout unless the view
        // type is the plain list. The error argument is not examined, so success and failure
        // behave the same.
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                if(!ViewType.vList.equals(viewType)){
                    updateGridLayout();
                }
            }
        });
    }

    /**
     * Falls back to the info-text list when no view type was saved.
     */
    private void initializeViewType() {
        // Load saved view type.
        viewType = QSavedUserData.savedData(getApplicationContext()).getViewType();

        if(viewType == null){
            viewType = ViewType.vInfoTextList;
        }
    }

    /**
     * Shows the action bar with the department as its title and a search icon as its option
     * button. attachViewBehaviors wires that button to toggleSearchBox.
     */
    private void initializeActionBar() {
        actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.show();
            qActionBar = new QActionBar(this, QActionBar.Department.On, QActionBar.OptionAction.On, QActionBar.UpAction.Off);
            qActionBar.setDepartmentAsTitle();
            qActionBar.setOption(R.drawable.ic_action_search_white);
        }
    }

    /**
     * Applies the same Iran typeface to the status texts, every drawer label and value, and the
     * search field.
     */
    private void initializeTypeface() {

        status_message.setTypeface(Utils.getIranTypeFace());
        status_title.setTypeface(Utils.getIranTypeFace());
        tvCategoryLabel.setTypeface(Utils.getIranTypeFace());
        tvCategoryValue.setTypeface(Utils.getIranTypeFace());

        tvAdvertiserLabel.setTypeface(Utils.getIranTypeFace());
        tvAdvertiserValue.setTypeface(Utils.getIranTypeFace());

        tvOfferTypeLabel.setTypeface(Utils.getIranTypeFace());
        tvOfferTypeValue.setTypeface(Utils.getIranTypeFace());

        tvConditionLabel.setTypeface(Utils.getIranTypeFace());
        tvConditionValue.setTypeface(Utils.getIranTypeFace());

        tvPriceLabel.setTypeface(Utils.getIranTypeFace());

        tvMustHaveImagesLabel.setTypeface(Utils.getIranTypeFace());

        tvSortLabel.setTypeface(Utils.getIranTypeFace());
        tvSortValue.setTypeface(Utils.getIranTypeFace());

        tvLocationLabel.setTypeface(Utils.getIranTypeFace());
        tvLocationValue.setTypeface(Utils.getIranTypeFace());

        searchField.setTypeface(Utils.getIranTypeFace());
    }

    /**
     * Drawer controls only change searchInput, and dialog choices also redraw the drawer. Nothing
     * is searched until toggleSearchBox closes the drawer.
     */
    private void attachViewBehaviors() {
        qActionBar.setOptionAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearchBox();
            }
        });

        // Each change writes the whole field text into searchInput as the text filter.
        searchField.addTextChangedListener(new TextWatcherAdapter(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchInput.setTextFilter(s.toString());
            }
        });

        vwAdvertiser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdvertiserPicker();
            }
        });

        vwOfferType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOfferTypePicker();
            }
        });

        vwCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConditionPicker();
            }
        });

        cbMustHaveImages.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                searchInput.filter.SetMustHaveImages(isChecked);
            }
        });

        // Each change reparses the whole field and stores the result as the minimum price.
        // updatePriceViews writes a null minimum back as an empty field.
        etMinPrice.addTextChangedListener(new TextWatcherAdapter(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Double value = Utils.tryParseDouble(etMinPrice.getText().toString());
                searchInput.filter.SetMinPrice(value);
            }
        });
        // Same as the minimum price field, for the maximum.
        etMaxPrice.addTextChangedListener(new TextWatcherAdapter(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Double value = Utils.tryParseDouble(etMaxPrice.getText().toString());
                searchInput.filter.SetMaxPrice(value);
            }
        });

        vwCategory.setOnClickListener(this);
        vwLocation.setOnClickListener(this);
        // Labels are built in _sortOptions order, so the selected index maps straight back to a
        // Sort. Example: index 2 gives priceAsc, which is stored in searchInput and shown at once
        // through updateViews.
        vwSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> sortOptions = new ArrayList<>();

                for (Sort sortOption: _sortOptions)
                {
                    sortOptions.add(getString(sortOption.nameId));
                }

                Utils.showSelectionDialog(HomeView.this, getString(R.string.sort_by), sortOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedIndex) {
                        Sort sort = _sortOptions[selectedIndex];
                        searchInput.sort = sort;
                        updateViews();
                        getAnalytics().reportEvent("filterDialog", "User selected sortOrder", getString(sort.nameId));
                    }
                });
            }
        });
    }

    /**
     * Lists every Advertiser value in declaration order. getAdvertiserOnClickListener reads the
     * dialog index as an ordinal into Advertiser.values().
     */
    private void openAdvertiserPicker() {
        List<String> advertiserList = new ArrayList<>();

        for (Advertiser type : Advertiser.values()) {
            advertiserList.add(getString(type.nameResorce));
        }

        Utils.showSelectionDialog(this, getString(R.string.advertiser), advertiserList, getAdvertiserOnClickListener());
    }

    private DialogInterface.OnClickListener getAdvertiserOnClickListener(){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                searchInput.filter.SetAdvertiser(Advertiser.values()[index]);
                updateViews();
            }
        };
    }

    /**
     * Cv, Job and GiveAway are left out of the list. The click listener takes the chosen index as
     * an ordinal into OfferType.values().
     */
    private void openOfferTypePicker() {
        List<String> offerTypeList = new ArrayList<>();

        for (OfferType type : OfferType.values()) {
            if(type != OfferType.Cv && type != OfferType.Job && type != OfferType.GiveAway)
            offerTypeList.add(getString(type.nameResorce));
        }

        Utils.showSelectionDialog(this, getString(R.string.offertype), offerTypeList, getOfferTypeOnClickListener());
    }

    private DialogInterface.OnClickListener getOfferTypeOnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                OfferType offerType = OfferType.values()[index];
                searchInput.filter.SetType(offerType);

                // When the chosen type has no condition (a rental type, or any type in the
                // real-estate department), the condition is reset to All. updateConditionView then
                // hides the row, so a hidden value cannot keep narrowing the search.
                if (!isConditionApplicable(offerType)) {
                    searchInput.filter.SetCondition(Condition.All);
                }

                updateViews();
            }
        };
    }

    /**
     * Example: a rental type gives false, and so does any type while the department is Realestate.
     * Both cases hide the condition row and reset the condition.
     */
    private boolean isConditionApplicable(OfferType offerType) {
        return !offerType.isRental() && selectedDepartment != Department.Realestate;
    }

    /**
     * Lists every Condition value in declaration order, so the dialog index is an ordinal into
     * Condition.values().
     */
    private void openConditionPicker() {
        List<String> conditionList = new ArrayList<>();

        for (Condition type : Condition.values()) {
            conditionList.add(getString(type.nameResorce));
        }

        Utils.showSelectionDialog(this, getString(R.string.condition), conditionList, getConditionOnClickListener());
    }

    private DialogInterface.OnClickListener getConditionOnClickListener(){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                searchInput.filter.SetCondition(Condition.values()[index]);
                updateViews();
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Persists the filter under the department key rather than in the bundle.
        // initializeSearchInput reads it back from there on the next creation.
        QSavedUserData.savedData(getApplicationContext()).setSearchFilter(getCurrentDepartmentCategoryId(), searchInput);
    }

    /**
     * Saved filters are keyed by this value, so each department keeps its own filter.
     */
    private String getCurrentDepartmentCategoryId() {
        return selectedDepartment.topLevelCategory;
    }

    /**
     * Reuses the saved filter for this department and moves a distance-based area's centre to the
     * latest device location. Without a saved filter it starts a new one: default distance around
     * the device, a bounding box, and the session's current category. A null category stops with a
     * RuntimeException. Also called by onBackPressed to drop drawer edits when nothing has been
     * searched yet.
     */
    private void initializeSearchInput() {
        QLocation deviceLocation = QSessionManager.sharedInstance(getApplicationContext()).getDeviceLocation();
        searchInput = QSavedUserData.savedData(getApplicationContext()).getSearchFilter(getCurrentDepartmentCategoryId());

        if (searchInput != null) {
            // If it's a distance search, update it to use the new device location.
            SearchLocation savedLocation = searchInput.getLocation();
            if (savedLocation.isDistanceBased()) {
                SearchLocation sLocation = new SearchLocation(deviceLocation, savedLocation.getDistance());
                searchInput.setLocation(sLocation);
            }
        }
        else {
            searchInput = new SearchInput();
            SearchLocation sLocation = SearchLocation.withDefaultDistance(deviceLocation);
            searchInput.setLocation(sLocation);

            ensureSearchLocationBoundingBox();

            searchInput.category = QSessionManager.sharedInstance(getApplicationContext()).getCurrentCategory();
            if(searchInput.category == null){
                throw new RuntimeException("CURRENT CATEGORY WAS NULL");
            }
        }
    }

    /**
     * One label per distance, in the same order. Example: 25 gives the digits for 25, a space,
     * then the km_from_you text.
     */
    private ArrayList<String> getDistanceStrings(int[] distances){
        ArrayList<String> result = new ArrayList<>();
        for(int distance:distances){
            result.add(getDistanceDisplayString(distance));
        }
        return  result;
    }

    @NonNull
    private String getDistanceDisplayString(int distance) {
        return ensureArabicNumeral(distance) + " " +  getString(R.string.km_from_you);
    }

    /**
     * A Persian locale gets its digits from ArabicUtil.convertDigits, and other locales use plain
     * decimal digits.
     */
    private String ensureArabicNumeral(int x){
        return isPersianLanguage() ? ArabicUtil.convertDigits(x) : String.valueOf(x);
    }

    @Override
    protected void onStart() {

        // Reapplies the default locale to the app resources and reloads the current category in
        // that language before the screen becomes visible. searchInput must already be set,
        // because updateCategoryData reads its category.
        final Locale myLocale = Locale.getDefault();
        changeLang(myLocale);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the drawer from searchInput, which covers changes made while the screen was
        // paused.
        updateViews();

        // The session flag is cleared right after the check starts, so one flag raise gives one
        // check.
        if(QSessionManager.sharedInstance(getApplicationContext()).checkForNewUpdate){
            checkInstalledVersion();
            QSessionManager.sharedInstance(getApplicationContext()).checkForNewUpdate = false;
        }
    }

    private void checkInstalledVersion() {
        // A false result leads to the update prompt, and a true result does nothing.
        Utils.isLatestVersion(getApplicationContext(), new BooleanBlock() {
            @Override
            public void result(boolean installed) {
                if(!installed){
                    askIfUpdate();

                }
            }
        });
    }

    /**
     * OK opens the download screen. Cancel posts a notification that opens the same screen later.
     * Both choices are reported to analytics with the current app version.
     */
    private void askIfUpdate() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.update);
        alertDialog.setMessage(R.string.app_update_available);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                getAnalytics().reportEvent("updateRequest", "popupSelection", "ok - " + Utils.getCurrentAppVersion(getApplicationContext()));
                startUpdateOfApplication();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getAnalytics().reportEvent("updateRequest", "popupSelection", "cancel - " + Utils.getCurrentAppVersion(getApplicationContext()));
                sendNotificationUpdate();
            }
        });

        AlertDialog dialog = alertDialog.show();
        // The dialog's content view exists only after show(), so the typeface can be applied only
        // at this point.
        View contentView = dialog.findViewById(R.id.content);

        setTypefaceRecursively(contentView, Utils.getIranTypeFace());
    }

    /**
     * Depth-first walk. A TextView, including subclasses such as buttons, gets the typeface. Any
     * other ViewGroup has each child visited, and any other view, or null, is skipped.
     */
    private void setTypefaceRecursively(View view, Typeface typeface) {
        if(view instanceof TextView){
            ((TextView) view).setTypeface(typeface);
        }
        else {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    setTypefaceRecursively(viewGroup.getChildAt(index), typeface);
                }
            }
        }
    }

    private void startUpdateOfApplication() {
        Intent updateIntent = new Intent(getApplicationContext(), DownloadLatestApplicationView.class);
        startActivity(updateIntent);
    }

    private void sendNotificationUpdate() {
        String title = getString(R.string.update) + " " + getString(R.string.appname);
        Utils.sendNotification(this, title, getString(R.string.app_update_available), new Intent(getApplicationContext(), DownloadLatestApplicationView.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate handed to the tracker and the location service.
        GPSTracker tracker = GPSTracker.sharedInstance(getApplicationContext());
        // Compared by identity, so a block set on the shared tracker by another screen is left in
        // place.
        if (tracker.getListeningBlock() == listeningBlock) {
            tracker.setListeningBlock(null);
        }
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Cancels the manager's running search. Called before leaving the screen, changing the layout
     * or opening pickers, and after a page has arrived.
     */
    private void clearSearches(){
        asm.cancelSearch();
    }

    private void articleSearcherSetup(){
        // Creates the manager, copies the filter into it, and builds the one result block that
        // every request from this screen uses. Then it decides whether to send the first request
        // now.
        asm = new ArticleSearchManager(getApplicationContext());
        updateSearchManagerFilter();

        searchBlock = new ArticleSearchBlock() {
            @Override
            public void fetchedProduct(QOffer product) {
            }

            @Override
            public void fetchedAllProducts(List<QOffer> fetchedProductsList) {
                // Each offer is wrapped with the shared infoViewMode, so it follows later layout
                // changes.
                List<QOfferWithState> fetchedProductsWithStateList = new ArrayList<>();
                for(QOffer offer: fetchedProductsList){
                    fetchedProductsWithStateList.add(new QOfferWithState(infoViewMode, offer));
                }

                clearSearches();
                // The block can be called off the main thread, so every view change is posted to
                // the UI thread.
                HomeView.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if(swipeRefreshLayout != null){
                            swipeRefreshLayout.setRefreshing(false);
                            status_title.setText("");
                            status_message.setText("");
                        }
                        // Before the first non-empty page there is no adapter, so items go into
                        // productsList and updateGridLayout creates the adapter from it. After
                        // that, items are appended through the adapter.
                        if(gridAdapter == null){
                            productsList.addAll(fetchedProductsWithStateList);
                            updateGridLayout();
                        }
                        else{
                            gridAdapter.addAll(fetchedProductsWithStateList);
                        }

                        // An empty page shows the not-found title and tip in place of the status
                        // that was just cleared.
                        if (fetchedProductsList.size() == 0) {
                            status_title.setText(getString(R.string.search_result_notfound));
                            status_message.setText(getString(R.string.search_result_notfound_tip) + getString(R.string.search_result_notfound_tip_department));
                        }
                    }
                });
            }

            @Override
            public void searchStopped(final int stopCode) {
                HomeView.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if(swipeRefreshLayout != null){
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // When every page has been fetched the adapter stops asking for more. No
                        // error and already working leave the screen unchanged. Any other code
                        // only ends the refresh spinner.
                        if (stopCode == ArticleSearchBlock.AS_ALL_PRODUCTS_LOADED && gridAdapter != null && !gridAdapter.allProducsLoaded) {
                            gridAdapter.allProducsLoaded = true;
                            gridAdapter.notifyDataSetChanged();
                        }
                        else if (stopCode == ArticleSearchBlock.AS_ALREADY_WORKING || stopCode == ArticleSearchBlock.AS_NO_ERROR) {
                            // Nothing to show for these codes.
                        }
                        else if(stopCode == ArticleSearchBlock.AS_NO_PRODUCTS_FOUND) {
                            // No product found
                            if(gridAdapter != null) {
                                // Marks the list complete so no more pages are requested. The
                                // not-found texts are then shown even if earlier pages are already
                                // in the grid.
                                gridAdapter.allProducsLoaded = true;
                            }

                            status_title.setText(getString(R.string.search_result_notfound));
                            status_message.setText(getString(R.string.search_result_notfound_tip) + " " + getString(R.string.search_result_notfound_tip_department));
                        }
                        else if(stopCode == ArticleSearchBlock.AS_ERROR){
                            status_title.setText(getString(R.string.encountered_server_error_please_try_again));
                            status_message.setText("");
                        }
                    }
                });
            }
        };

        // Falls back to the tracker's base location when the session has no search location. The
        // two are then compared by exact coordinate equality.
        SearchLocation sLoc = QSessionManager.sharedInstance(getApplicationContext()).getSearchLocation();
        QLocation bLoc = GPSTracker.sharedInstance(getApplicationContext()).getBaseLocation();
        if(sLoc == null)
        {
            sLoc = new SearchLocation(bLoc.getLatLng());
        }

        boolean sameAsBaseLocaiton = false;
        if(sLoc.getLatitude() == bLoc.getLatitude() && sLoc.getLongitude() == bLoc.getLongitude()){
            sameAsBaseLocaiton = true;
        }

        boolean isResolvingLocation = GPSTracker.sharedInstance(getApplicationContext()).isResolvingLocation();

        // The request is skipped only when the location still equals the base location and a fix
        // is being resolved. In that case the tracker's listening block sends it once the fix
        // arrives or fails. Example: a session location that differs from the base sends at once,
        // whatever the tracker is doing.
        if(sameAsBaseLocaiton && !isResolvingLocation){
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            sendSearchRequest();
        } else if(!sameAsBaseLocaiton) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            sendSearchRequest();
        }
    }

    /**
     * Any exception from starting an activity, such as no activity matching one of the custom
     * action strings, is logged and the screen stays open.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        }
        catch (Exception e) {
            QLog.w("Qalixa", e.getMessage() + Utils.getStackTraceString());
        }
    }

    /**
     * Sends a request with the manager's current offset and size without clearing anything. The
     * scroll listener uses it to fetch further pages. The from-start variants reset paging and
     * lists before calling it. It also shows the loading title.
     */
    public void sendSearchRequest() {
        asm.sendSearchRequest(searchBlock);
        status_title.setText(getString(R.string.loading___));
        status_message.setText("");
    }

    /**
     * Resets paging to the base offset and size and empties the lists, so the grid shows only the
     * new result set.
     */
    private void sendSearchRequestFromStart(){
        asm.setOffset(ArticleSearchManager.ARTICLE_SEARCH_BASE_OFFSET);
        asm.setSize(ArticleSearchManager.ARTICLE_SEARCH_BASE_SIZE);

        clearLists();
        sendSearchRequest();
    }

    /**
     * Same reset, then limits the search to the given offer ids. The ids must be set after
     * clearLists, because clearLists removes them.
     */
    private void sendSearchRequestFromStartWithOfferIds(List<String> offerIds){
        asm.setOffset(ArticleSearchManager.ARTICLE_SEARCH_BASE_OFFSET);
        asm.setSize(ArticleSearchManager.ARTICLE_SEARCH_BASE_SIZE);

        clearLists();
        asm.setOfferIds(offerIds);
        sendSearchRequest();
    }

    private void clearLists(){
        // The adapter does not exist until the first non-empty page has arrived.
        if(gridAdapter != null) {
            gridAdapter.clear();
        }
        productsList.clear();
        // The offer-id restriction is per search. It is cleared here, and the favorites path sets
        // its ids again after this call. An id search sends no email.
        asm.clearOfferIds();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each picker result only updates searchInput, and updateViews redraws the drawer
        // afterwards. Cancelled or unknown results still reach updateViews.
        if (requestCode == CategoryData && resultCode == RESULT_OK) {
            // Picking a category clears the text filter before the category itself is loaded.
            searchInput.setTextFilter("");
            String catId = data.getStringExtra(AppConstant.SELECTED_CATEGORY_KEY);
            if (catId != null) {
                updateSeachCategory("filterDialog", catId);
            }
            else {
                getAnalytics().sendErrorReport("Category browser returned null catId to HomeView");
            }
        }
        else if (requestCode == FilterData && resultCode == RESULT_OK) {
            // Replaces the whole filter object with the one the filter screen returned.
            searchInput.filter = (FilterSearch) data.getSerializableExtra("result_filterSearch");
            getAnalytics().reportEvent("filterDialog", "User selected filter", searchInput.filter.toString());
        }
        else if (requestCode == SortData && resultCode == RESULT_OK) {
            // Missing extras default to dateDesc's property and order. getSortFromIdAndOrder turns
            // the pair back into a Sort.
            int sortProperty = data.getIntExtra("sortProperty", Sort.dateDesc.type);
            boolean sortReversed = data.getBooleanExtra("sortReversed", Sort.dateDesc.order);
            searchInput.sort = Sort.getSortFromIdAndOrder(sortProperty, sortReversed);
            getAnalytics().reportEvent("filterDialog", "User selected sortOrder", getString(searchInput.sort.nameId));
        }
        else if(requestCode == LocationDataWithMap && resultCode == RESULT_OK) {
            // Takes the area chosen on the map as it was returned.
            SearchLocation location = (SearchLocation) data.getSerializableExtra("location");
            searchInput.setLocation(location);
         }

        updateViews();
    }

    private void updateSeachCategory(final String filterDataCategoryString, String catId) {
        // Loads the category in the device language through a callback. On success it becomes the
        // search category and the drawer is redrawn. On null, an error report names the id. The
        // first argument is used only as the analytics event category.
        CategoryManager
                .sharedManager(getApplicationContext())
                .loadCategory(catId, Locale.getDefault().getLanguage(), new CategoryBlock() {
                    @Override
                    public void loadedCategory(QCategory category, boolean cached) {
                        if (category != null) {
                            searchInput.category = category;
                            updateViews();
                            getAnalytics().reportEvent(filterDataCategoryString, "User selected category", category.toString());
                        }
                        else {
                            getAnalytics().sendErrorReport("Error getting category from categoryId: " + catId);
                        }
                    }
                });
    }

    /*
        Asynchronously updates the location view with the given location.
        Fetches the city name for the current location in the background.
    */
    private void updateCityInBackground(final SearchLocation location) {
        // Looks up the area's centre. A found city is stored on the SearchLocation, so
        // updateLocationView can show it directly next time. No city, a null result or an error
        // all show the select_location prompt instead.
        QLocationManager.getLocation(getApplicationContext(), location.getLatitude(), location.getLongitude(), false, new LocationBlock() {
            @Override
            public void loadedLocation(final QLocation loadedLocation) {
                if (loadedLocation != null) {
                    HomeView.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String locString;
                            if(Utils.hasContent(loadedLocation.getCity())){
                                locString = loadedLocation.getCity();
                                location.setCity(locString);
                            }
                            else{
                                locString = getString(R.string.select_location);
                            }

                            tvLocationValue.setText(locString);
                        }
                    });
                } else {
                    errorLoadingLocation(new Error("Location was null " + Utils.getStackTraceString()));
                }
            }

            @Override
            public void errorLoadingLocation(Error error) {
                QLog.w("Qalixa", error.getMessage() + Utils.getStackTraceString());
                HomeView.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        tvLocationValue.setText(getString(R.string.select_location));
                    }
                });
            }
        });
    }

    public void onClick(View v) {
        // Paths that leave the screen, post an ad, change the layout or open the sort menu cancel
        // the running search first.
        switch (v.getId()) {
            case R.id.footer_home:
                clearSearches();
                getAnalytics().reportEvent("action", "home_pressed", "HOME");
                Intent departmentSelector = new Intent(getApplicationContext(), DepartmentSelector.class);
                startActivity(departmentSelector);
                // Finishes this activity after starting the department selector, so this instance
                // does not stay underneath it.
                finish();
                break;

            case R.id.footer_user:
                openUserMenu(v);
                break;

            case R.id.footer_add:
                clearSearches();

                getAnalytics().reportEvent("post", "startedPost", "With location available " + (QSessionManager.sharedInstance(getApplicationContext()).hasLocation() ? "YES" : "NO"));
                getAnalytics().reportEvent("action", "home_pressed", "HOME");
                // Resets the session category to the department root before the post screen
                // starts.
                QSessionManager.sharedInstance(getApplicationContext()).resetCategoryToRootDepartment();
                Intent createAdIntent = new Intent(getApplicationContext(), CreateAdActivity.class);
                startActivity(createAdIntent);
                break;

            case R.id.footer_view:
                clearSearches();
                changeViewLayout();
                break;

            case R.id.footer_set:
                // Implicit intents by action string. An unmatched action throws from startActivity
                // here, because only startActivityForResult is wrapped.
                Intent openSetting = new Intent("com.brivovio.qandroidapp.SETTING");
                startActivity(openSetting);
                break;

            case R.id.sb_cat:
                openCategoryBrowser();
                break;

            case R.id.sb_loc:
                showLocationOptions();
                break;

            case R.id.sb_sort:
                clearSearches();
                Intent openSortMenu = new Intent("com.brivovio.qandroidapp.SORTMENU");
                openSortMenu.putExtra("sortProperty", searchInput.sort.type);
                openSortMenu.putExtra("sortReversed", searchInput.sort.order);
                startActivityForResult(openSortMenu, SortData);
                break;
        }
    }

    private void openLocationFinder() {
        Intent openLocation = new Intent("com.brivovio.qandroidapp.LOCATIONFINDER");
        openLocation.putExtra("location", searchInput.getLocation());
        // The finder gets the current area and returns the chosen one under the same extra key,
        // handled in onActivityResult.
        startActivityForResult(openLocation, LocationDataWithMap);
    }

    private void showLocationOptions() {
        // Index 0 opens the map finder. Index n uses _searchDistancesKm[n-1] in metres around the
        // device location. Example: index 3 gives 10 km, stored as 10000 around the current device
        // position.
        ArrayList<String> distanceStrings = getDistanceStrings(_searchDistancesKm);
        distanceStrings.add(0, getString(R.string.select_from_map));

        Utils.showSelectionDialog(HomeView.this, getString(R.string.search_area), distanceStrings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedIndex) {
                clearSearches();
                if (selectedIndex == 0) {
                    openLocationFinder();
                } else {
                    int distance = _searchDistancesKm[selectedIndex - 1] * 1000;
                    QLocation currentLocation = QSessionManager.sharedInstance(getApplicationContext()).getDeviceLocation();
                    SearchLocation searchLocation = new SearchLocation(new QSearchLocation(currentLocation.getLatitude(), currentLocation.getLongitude()), distance);
                    searchInput.setLocation(searchLocation);
                    updateViews();
                }
            }
        });
    }

    private void openCategoryBrowser(){
        clearSearches();
        Intent openCategoryMenu = new Intent("com.brivovio.qandroidapp.CATEGORYBROWSER");
        openCategoryMenu.putExtra("owner", this.getClass().toString());
        // Opens the browser at the department category when it has children, otherwise at its
        // parent. A missing department category is logged, reported and rethrown as a
        // RuntimeException.
        QCategory sendCategory = QSessionManager.sharedInstance(getApplicationContext()).getDepartmentCategory();

        if (sendCategory == null) {
            final String msg = "Unable to open category for category browser";

            QLog.e("Qalixa", msg);
            RuntimeException e = new RuntimeException(msg);
            getAnalytics().sendErrorReport(e);
            throw e;
        }

        if (sendCategory.haveChildren()) {
            openCategoryMenu.putExtra(AppConstant.SELECTED_CATEGORY_KEY, sendCategory.getCategoryID());
        }
        else {
            openCategoryMenu.putExtra(AppConstant.SELECTED_CATEGORY_KEY, sendCategory.getParentCategoryID());
        }

        startActivityForResult(openCategoryMenu, CategoryData);
    }

    public void onBackPressed(){
        // Acts only while the drawer is open. Drawer edits are discarded by reloading the saved
        // filter, or by restoring the copy from the last search, and then the drawer closes. With
        // the drawer closed, this override does nothing.
        if(searchBar.isOpened()){
            if(savedSearchInput == null){
                // Initialize search input to restore it to its previous state.
                initializeSearchInput();
            }
            else{
                // Restoring input to the previous copy made when search was performed.
                searchInput = savedSearchInput.copy();
                persistSearchFilter();
            }

            searchBar.toggle();
            updateViews();
        }
    }

    private void openUserMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.profile_menu, popup.getMenu());

        // Both menu entries replace the grid contents with a from-start search and switch
        // viewMode.
        popup.getMenu().findItem(R.id.myads).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                showMyAds();
                return true;
            }
        });

        popup.getMenu().findItem(R.id.favorites).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                showFavorites();
                return true;
            }
        });

        popup.show();
    }

    private void showMyAds() {
        // Sets the email search and restarts from the first page. viewMode myAds keeps the title
        // on later updateViews calls. The email search stays set until updateSearchManagerFilter
        // resets it on the next drawer close.
        String email = QSavedUserData.savedData(getApplicationContext()).getContactEmail();
        asm.setUserMailSearch(email);
        sendSearchRequestFromStart();
        viewMode = HomeViewMode.myAds;
        setActionBarTitleToMyAds();
        status_message.setText("");
    }

    private void showFavorites() {
        // Copies the favorite id set into a list and searches only those offers from the first
        // page.
        Set<String> favorites = QSessionManager.sharedInstance(getApplicationContext()).getFavorites();
        sendSearchRequestFromStartWithOfferIds(new ArrayList<String>(favorites));
        viewMode = HomeViewMode.favorites;
        setActionBarTitleToFavorites();
        status_message.setText("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Toast.makeText(this, "keyboard", Toast.LENGTH_LONG).show();
        super.onConfigurationChanged(newConfig);
    }

    public void selectedproductAtIndex(int index) {
        // A null or too-short list is logged and ignored. Otherwise the search is cancelled and
        // the offer at that position opens in ProductView.
        if (productsList == null) {
            QLog.e("Qalixa", "Productlist == null" + Utils.getLineInfo());
        }
        else if (productsList.size() <= index) {
            QLog.e("Qalixa", "Productlist was to small" + Utils.getLineInfo());
        }
        else {
            clearSearches();
            Intent i = new Intent(getApplicationContext(), ProductView.class);
            i.putExtra("offer", productsList.get(index).offer);
            startActivity(i);
        }
    }

    private OnScrollListener getScrollListener() {
        // Only a change in the first visible position counts, so scrolling within the same row
        // does nothing. Scrolling forward checks for more pages and hides the bars, and scrolling
        // back shows them.
        return new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (preFirstVisibleItem < firstVisibleItem) {
                    checkIfScrollShouldLoadMoreArticles(view);
                    if (actionBar.isShowing()) {
                        hideHeaderAndFooter();
                    }
                }

                if (preFirstVisibleItem > firstVisibleItem) {
                    if (!actionBar.isShowing()) {
                        showHeaderAndFooter();
                    }
                }
                preFirstVisibleItem = firstVisibleItem;
            }
        };
    }

    private void changeViewLayout() {
        // Moves to the next view type and updates the shared info mode in place. It gives the two
        // info list types one background and the rest another, saves the choice, and rebuilds the
        // grid.
        viewType = ViewType.getNextLayout(viewType);
        infoViewMode.updateMode(viewType.infoMode);

        if(viewType == ViewType.vInfoImageList || viewType == ViewType.vInfoTextList) {
            gridView.setBackgroundColor(Color.parseColor("#EFEFEB"));
        }
        else {
            gridView.setBackgroundColor(Color.parseColor("#d9d9d9"));
        }

        QSavedUserData.savedData(getApplicationContext()).setViewType(viewType);
        updateGridLayout();
   }

    private void updateGridLayout(){
        // Without an adapter (no products yet) only the bars are shown. Otherwise the adapter,
        // column count and scroll listener are applied, and the button shows the icon of the
        // layout a tap will switch to.
        gridAdapter = getProductAdapter(viewType);

        if(gridAdapter != null) {
            gridView.setAdapter(gridAdapter);
            gridView.setNumColumns(viewType.numberOfColumns);
            viewTypeButton.setImageResource(ViewType.getNextLayout(viewType).buttonId);
            gridView.setOnScrollListener(getScrollListener());
        }

        showHeaderAndFooter();
    }

    private ProductArrayAdapter getProductAdapter(BaseEnums.ViewType viewType) {
        // Creates the adapter lazily, once productsList has items, and otherwise only updates the
        // view type of the existing one. Returns null until the first non-empty page.
        if ((gridAdapter == null) && (productsList.size() > 0)) {
            gridAdapter = new ProductArrayAdapter(this, productsList, viewType);
        }

        if (gridAdapter != null) {
            gridAdapter.setViewType(viewType);
        }

        return gridAdapter;
    }


    public void showHeaderAndFooter() {
        // Does nothing while an animation runs or when the bars are already visible. Resets the
        // footer's X to 0, then scales its height from zero to full, anchored at its bottom edge.
        // The visible state is set only when the animation ends.
        if(!footerAnimating && !footerVisible) {
            QLog.i("Qalixa", "show H & F");
            actionBar.show();

            footer.setClickable(true);
            footer.setOnClickListener(this);
            footerAnimating = true;

            footer.setX(0);

            Animation animation = new ScaleAnimation(1f, 1f, 0f, 1f, 0, footer.getMeasuredHeight());
            animation.setDuration(animationLenghtInMilliSeconds);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    footerAnimating = false;
                    footerVisible = true;
                }
            });

            footer.startAnimation(animation);
        }
    }

    private void hideHeaderAndFooter() {
        // The reverse of showHeaderAndFooter. The footer stops taking clicks, its height scales to
        // zero at the bottom edge, and fillAfter keeps it collapsed. When the animation ends its X
        // is set to 10000, which showHeaderAndFooter resets to 0.
        if(!footerAnimating && footerVisible) {
            QLog.i("Qalixa", "hide H & F");
            actionBar.hide();

            footer.setClickable(false);
            footer.setOnClickListener(null);
            footerAnimating = true;

            Animation animation = new ScaleAnimation(1f, 1f, 1f, 0f, 0, footer.getMeasuredHeight());
            animation.setDuration(animationLenghtInMilliSeconds);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    footerAnimating = false;
                    footerVisible = false;
                    footer.setX(10000);
                }
            });

            footer.startAnimation(animation);
        }
    }

    private void checkIfScrollShouldLoadMoreArticles(AbsListView view){
        // Skips while the manager is working. Otherwise it requests the next page when the items
        // below the last visible one number at most 70% of the page size, rounded up. Example:
        // page size 20 gives a threshold of 14. With 40 items and last visible position 25, 40 -
        // 26 = 14 remain, so a request is sent.
        if(!asm.isWorking()){
            int totalItem = view.getCount();
            int visibleItem = view.getLastVisiblePosition() + 1;
            int remaining = totalItem - visibleItem;

            double loadMoreThreshold = Math.ceil(asm.getSize() * 0.7);
            if (remaining <= loadMoreThreshold) {
                sendSearchRequest();
            }
        }
    }

    public void toggleSearchBox() {
        getAnalytics().reportEvent("search", "home_search_pressed", "searchButton");
        // Opening the drawer only makes sure the area has a bounding box. Closing it applies the
        // edits: the filter goes to the manager, location and category go to the session, and the
        // filter is saved. A copy is kept for back presses, a from-start search is sent, the
        // keyboard is hidden and the ads mode returns.
        searchBar.toggle();

        if(searchBar.isOpened()){
            ensureSearchLocationBoundingBox();
        }
        else{
            updateSearchManagerFilter();
            QSessionManager.sharedInstance(getApplicationContext()).setSearchLocation(searchInput.getLocation());
            QSessionManager.sharedInstance(getApplicationContext()).setCurrentCategory(searchInput.category);
            persistSearchFilter();
            savedSearchInput = searchInput.copy();
            clearLists();

            sendSearchRequestFromStart();
            hideKeyboard();
            viewMode = HomeViewMode.ads;
        }

        updateViews();
    }

    private void persistSearchFilter(){
        QSavedUserData.savedData(getApplicationContext()).setSearchFilter(getCurrentDepartmentCategoryId(), searchInput);
    }

    private void ensureSearchLocationBoundingBox(){
        // An area without a bounding box gets a default box around its centre.
        SearchLocation sLocation = searchInput.getLocation();
        if(sLocation != null && sLocation.getBoundingBox() == null){
            searchInput.setLocation(SearchLocation.withDefaultBoundingBox(sLocation.getBoundedLocation()));
        }
    }

    private void hideKeyboard(){
        inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    private void changeLang(Locale myLocale) {
        // Writes the locale into the app resources' configuration, then reloads the category so
        // its name is in that language.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());

        updateCategoryData(myLocale);
    }

    private void updateCategoryData(Locale locale){
        // Synchronous reload by id. The returned category replaces searchInput.category as it is.
        String catId = searchInput.category.getCategoryID();
        QCategory category = CategoryManager.sharedManager(getApplicationContext()).loadCategory(catId, locale.getLanguage());
        searchInput.category = category;
    }

    private void updateCategoryViews() {
        // Falls back to the department name when the category or its id is null. With the drawer
        // open the title reads "search in" plus the category. In ads mode it is the quoted search
        // text in the category, or just the category name. Favorites and my-ads show their fixed
        // titles.
        String currentCategoryName = getString(selectedDepartment.nameResorce);
        QCategory currentCategory = searchInput.category;
        if(currentCategory != null && currentCategory.getCategoryID() != null){
            currentCategoryName = currentCategory.getName();
        }
        tvCategoryValue.setText(currentCategoryName);

        if(searchBar.isOpened()) {
            String title = getString(R.string.search_in) + " " + currentCategoryName;
            qActionBar.setTitle(title);
        }
        else if(viewMode == HomeViewMode.ads){
            String searchText = searchInput.getTextFilter();
            if(Utils.hasContent(searchText)){
                String title = "\"" + searchText + "\" " + getString(R.string.in) + " " + currentCategory.getName();

                if(isPersianLanguage()) {
                    // In Persian, right-to-left marks around the quoted text and the word for "in"
                    // keep the quotes and words in right-to-left order.
                    title = "\u200F" + "\"" + searchText + "\u200F" +"\" " + "\u200F" + getString(R.string.in) + " " + currentCategory.getName() + "\u200F";
                }

                qActionBar.setTitle(title);
            }
            else{
                qActionBar.setTitle(currentCategoryName);
            }
        }
        else if(viewMode == HomeViewMode.favorites) {
            setActionBarTitleToFavorites();
        }
        else if(viewMode == HomeViewMode.myAds) {
            setActionBarTitleToMyAds();
        }
    }

    private void setActionBarTitleToMyAds(){
        qActionBar.setTitle(getString(R.string.myads));
    }

    private void setActionBarTitleToFavorites(){
        qActionBar.setTitle(getString(R.string.favorites));
    }

    private void updateAdvertiserView() {
        // A null value leaves the previous text in the row. The same holds for offer type and
        // condition below.
        if(searchInput.filter.GetAdvertiser() != null) {
            tvAdvertiserValue.setText(getString(searchInput.filter.GetAdvertiser().nameResorce));
        }
    }

    private void updateOfferTypeView() {
        if(searchInput.filter.GetType() != null) {
            tvOfferTypeValue.setText(getString(searchInput.filter.GetType().nameResorce));
        }
    }

    private void updateConditionView() {
        if(searchInput.filter.GetCondition() != null) {
            tvConditionValue.setText(getString(searchInput.filter.GetCondition().nameResorce));
        }

        // The condition row is shown only when a condition applies to the current type and
        // department.
        Utils.setVisible(vwCondition, isConditionApplicable(searchInput.filter.GetType()));
    }

    private void updateMustHaveImagesView() {
        cbMustHaveImages.setChecked(searchInput.filter.GetMustHaveImages());
    }

    private void updatePriceViews() {
        etMinPrice.setText(searchInput.filter.GetMinPrice() != null ? searchInput.filter.GetMinPrice().toString() : "");
        etMaxPrice.setText(searchInput.filter.GetMaxPrice() != null ? searchInput.filter.GetMaxPrice().toString() : "");
    }

    /**
     * Redraws every drawer field and the action-bar title from searchInput. Call it after any
     * change to searchInput.
     */
    private void updateViews() {
        updateLabels();
        updateCategoryViews();
        updateAdvertiserView();
        updateOfferTypeView();
        updateConditionView();
        updateMustHaveImagesView();
        updatePriceViews();
        updateSearchTextView();
        updateSortView();
        updateLocationView();
    }

    private void updateSortView() {
        tvSortValue.setText(getString(searchInput.sort.nameId));
    }

    private void updateLabels() {
        tvCategoryLabel.setText(R.string.category);
        tvAdvertiserLabel.setText(R.string.advertiser);
        tvOfferTypeLabel.setText(R.string.offertype);
        tvConditionLabel.setText(R.string.condition);
        tvMustHaveImagesLabel.setText(R.string.show_only_ads_with_images);
        tvPriceLabel.setText(R.string.price);
        etMinPrice.setHint(R.string.min);
        etMaxPrice.setHint(R.string.max);
        tvSortLabel.setText(R.string.sort_by);
        tvLocationLabel.setText(R.string.search_area);
    }

    private void updateLocationView() {
        final SearchLocation loc = searchInput.getLocation();
        if (loc == null){
            tvLocationValue.setText("NO LOCATION");
        }
        else {
            if (loc.isDistanceBased()) {
                // Distance areas are stored in metres and shown in km. Example: 25000 shows 25
                // with the km_from_you text.
                tvLocationValue.setText(getDistanceDisplayString(loc.getDistance() / 1000));
            } else if (loc.getCity() != null) {
                tvLocationValue.setText(loc.getCity());
            } else {
                // A map-picked area without a cached city starts a lookup that fills the label
                // later.
                updateCityInBackground(loc);
            }
        }
    }

    private void updateSearchTextView(){
        // An empty filter shows the hint text in place of an empty field.
        if(Utils.isNullOrEmpty(searchInput.getTextFilter())){
            etSearch.setText("");
            etSearch.setHint(R.string.searchqalixa);
        } else{
            etSearch.setText(searchInput.getTextFilter());
        }
    }

    private void showGPSAlertView() {
        // OK opens the system location settings, and Cancel only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.error));
        alert.setMessage(R.string.please_activate_your_location_services);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsOptionsIntent);
            }
        });

        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState){
        // With no session location: if both the GPS and network providers are off, the alert is
        // shown; otherwise the tracker starts loading an initial location.
        if(!QSessionManager.sharedInstance(getApplicationContext()).hasLocation()){
            if(!GPSTracker.sharedInstance(getApplicationContext()).isGPSEnabled && !GPSTracker.sharedInstance(getApplicationContext()).isNetworkEnabled){
                showGPSAlertView();
            }
            else{
                GPSTracker.sharedInstance(getApplicationContext()).loadInitialLocation();
                GPSTracker.sharedInstance(getApplicationContext()).loadInitialLocation();
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public int getFooterHeight(){
        return footer.getMeasuredHeight();
    }

    public SwipeRefreshLayout.OnRefreshListener getOnRefreshListener(){

        // Favorites re-run their id search. Any other mode restarts the manager's current search
        // from the first page, which includes a my-ads email search that is still set.
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Favorites are a search by their ids, so a refresh searches them again.
                if (viewMode == HomeViewMode.favorites) {
                    showFavorites();
                } else {
                    sendSearchRequestFromStart();
                }

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(true);
                }

            }
        };
    }

    private boolean isPersianLanguage(){
        // Compares the default locale's language with the Persian code from BaseEnums.
        return Locale.getDefault().getLanguage().equals(BaseEnums.Language.persian.languageCode);
    }

    public String getSearchFilterSummary() {
        // Joins the names of the filter parts that are set, with commas: advertiser, type,
        // condition (only for ForSale or WantToBuy), and the price label when hasPriceFilter is
        // true. With no parts it returns the "all" text. Example: an advertiser plus ForSale with
        // a condition gives three names.
        List<String> filter = new ArrayList<>();
        if (searchInput.filter.GetAdvertiser() != null) {
            filter.add(getString(searchInput.filter.GetAdvertiser().nameResorce));
        }
        if (searchInput.filter.GetType() != null) {
            filter.add(getString(searchInput.filter.GetType().nameResorce));
        }
        if ((searchInput.filter.GetType() == OfferType.ForSale || searchInput.filter.GetType() == OfferType.WantToBuy) && searchInput.filter.GetCondition() != null) {
            filter.add(getString(searchInput.filter.GetCondition().nameResorce));
        }
        if (searchInput.filter.hasPriceFilter()) {
            filter.add(getString(R.string.price));
        }

        return filter.size() == 0 ? getString(R.string.all) : Utils.join(filter, ", ");
    }
}
