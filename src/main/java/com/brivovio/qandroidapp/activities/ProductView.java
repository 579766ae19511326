/*
 * Shows one classified offer on a single screen and wires up its contact, share, favorite, map and
 * gallery actions. onCreate takes a serialized offer from the intent, or, when opened from a link,
 * fetches the offer by id through JSONFetcher and the block built in getFetchProductJsonBlock.
 * Once an offer exists, updateView fills every view from it, and again on each onResume.
 * attachViewBehaviors then installs the click listeners, most of which read the shared offer field
 * at click time. initializeViewVariables must bind the view fields before either of these runs.
 * Favorites live in QSessionManager, and sharing writes the displayed bitmap to a cache file.
 */
package com.brivovio.qandroidapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.adapter.SelectedProductFeature;
import com.brivovio.qandroidapp.blocks.JSONBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.ImageManager;
import com.brivovio.qandroidapp.managers.JSONFetcher;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.searchobjects.QFeature;
import com.brivovio.qandroidapp.searchobjects.QOffer;
import com.brivovio.qandroidapp.utils.ArabicUtil;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so initializeViewVariables can register this activity directly.
 * onClick then dispatches by view id to the back, contact, edit and report actions.
 */
public class ProductView extends QCoreActivity implements View.OnClickListener {

    /**
     * Created in onCreate with the department and up actions on and the option action off.
     * updateView sets its title to the offer title.
     */
    QActionBar actionBar;
    /**
     * True when the default locale's language code matches the Persian entry in BaseEnums.
     * updateView uses it to choose how the distance digits are written.
     */
    private boolean isPersianLang;

    private RelativeLayout vwAdPhoto;
    private ImageView imgFavorite;
    private NetworkImageView imgAdPhoto;
    private TextView tvImageCount;
    private TextView tvPrice;
    private TextView tvPublishedDate;

    private View vwDescription;
    private TextView tvDescription;
    private TextView tvDescriptionVertical;

    private View btnCall, btnSms, btnShare, btnEmail, btnMap;
    private Button btnEdit, btnReport;

    private View vwVerticalFeatures;
    private ListView lvVerticalFeatures;

    private TextView tvLocationSummary;
    private View vwLocationAddress;
    private TextView tvLocationAddress;
    private View vwLocationDistance;
    private TextView tvLocationDistance;
    private View imgOpenLocation;

    private View vwCompanySummary;
    private TextView tvCompanySummary;
    private TextView tvAdvertiserNameSummary;
    private TextView tvOfferTypeSummary;
    private TextView tvCategory;

    /**
     * Device location read once in onCreate. It may be null, in which case the distance row shows
     * "-".
     */
    private QLocation currentLocation;
    /**
     * The offer on display. When the screen is opened from a link it is set only after the fetch
     * succeeds. updateView, attachViewBehaviors and the action helpers dereference it, so they run
     * only once it is set.
     */
    private QOffer offer;

    /**
     * Set in onCreate when the intent carries uriValues. It makes onBackPressed open Splash
     * instead of only finishing.
     */
    private boolean openedFromExternalURL = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_view);

        actionBar = new QActionBar(this, QActionBar.Department.On, QActionBar.OptionAction.Off, QActionBar.UpAction.On);
        isPersianLang = (Locale.getDefault().getLanguage().equals(BaseEnums.Language.persian.languageCode));

        currentLocation = QSessionManager.sharedInstance(getApplicationContext()).getDeviceLocation();

        // Binds all view fields, which updateView and attachViewBehaviors use directly.
        initializeViewVariables();

        Intent i = getIntent();

        QAnalytics.trackScreen(getApplicationContext(), "Article view");

        // Without "uriValues" the offer extra must be present, because the view report below and
        // updateView dereference it right away.
        offer = (QOffer) i.getSerializableExtra("offer");
        // A link with an id starts an asynchronous fetch. A link without one leaves the screen at
        // once through onBackPressed.
        if(i.hasExtra("uriValues")) {
            openedFromExternalURL = true;
            HashMap<String, String> uriValues = (HashMap<String, String>) i.getSerializableExtra("uriValues");
            QAnalytics.trackScreen(getApplicationContext(), "Article view via external url: " + uriValues.toString());
            if(uriValues.containsKey("id")) {
                // The fetch block later sets offer, renders it and attaches the listeners. Until
                // then the null check below skips rendering.
                openProductFromID(uriValues.get("id"));
            } else {
                onBackPressed();
            }
        } else {
            getAnalytics().reportEvent("viewArticle", "view product", offer.getTitle());
        }

        // updateView also runs again in onResume, so the first display is filled twice. Both runs
        // must give the same result. A linked offer is shown once it has been fetched.
        if (offer != null) {
            updateView();

            attachViewBehaviors();
        }
    }

    /**
     * Installs the click listeners. Call it only after initializeViewVariables has bound the
     * buttons and offer is set. Edit and report both open ContactIndividualMail and differ only in
     * the type extra.
     */
    private void attachViewBehaviors() {
        imgOpenLocation.setOnClickListener(new View.OnClickListener() {

            // Field initializers of this anonymous listener run when it is created. The geo URI
            // therefore uses the location the offer had when listeners were attached, not when the
            // image is tapped.
            QLocation location = offer.getContact().getLocation();
            // Example: latitude 35.7 and longitude 51.4 give geo:35.7,51.4?q=35.7,51.4, where the
            // q part asks the map app to mark that same point.
            String locationUriString = "geo:" + location.getLatitude() + "," + location.getLongitude() + "?q=" + location.getLatitude() + "," + location.getLongitude();
            Intent locationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(locationUriString));

            @Override
            public void onClick(View v) {
                startActivity(locationIntent);
            }
        });

        vwAdPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without image URLs a tap does nothing. Otherwise the gallery receives the whole
                // offer.
                if(offer.hasImageURLs()) {
                    Intent openImage = new Intent(getApplicationContext(), ImageGalleryView.class);
                    openImage.putExtra("product", offer);
                    ProductView.this.startActivity(openImage);
                }
            }
        });

        imgFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles this offer's id in the session favorites, then redraws the heart so its
                // color and visibility match the new state.
                if (isFavorite()) {
                    QSessionManager.sharedInstance(getApplicationContext()).removeFavorite(offer.getId());
                } else {
                    QSessionManager.sharedInstance(getApplicationContext()).addFavorite(offer.getId());
                }
                updateFavoriteView();
            }
        });

        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShowMap();
            }
        });

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnalytics().reportEvent("contact", "contactButtonPressedCall", offer.getId());
                startCall();
            }
        });

        btnSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnalytics().reportEvent("contact", "contactButtonPressedText", offer.getId());
                startSms();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share intent is rebuilt on every tap, so the currently shown photo is
                // written to a new cache file each time.
                startActivity(Intent.createChooser(getShareIntent(), getString(R.string.send)));
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnalytics().reportEvent("contact", "contactButtonPressedMail", offer.getId());
                startEmail();
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ContactIndividualMail.class);
                i.putExtra("type", "edit");
                i.putExtra("offer", offer);
                ProductView.this.startActivity(i);
            }
        });

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ContactIndividualMail.class);
                i.putExtra("type", "report");
                i.putExtra("offer", offer);
                ProductView.this.startActivity(i);
            }
        });
    }

    /**
     * Opens the contact screen with the offer only when its location is not hidden. Otherwise an
     * alert says the location is hidden.
     */
    private void startShowMap() {
        if (canShowMap()) {
            Intent openContact = new Intent(getApplicationContext(), ContactIndividual.class);
            openContact.putExtra("offer", offer);
            startActivity(openContact);
        } else {
            Utils.showAlertView(this, R.string.message, R.string.the_exact_offer_location_is_hidden);
        }
    }

    /**
     * ACTION_VIEW with an sms: URI opens a messaging app with the number filled in. Nothing is
     * sent from here.
     */
    private void startSms() {
        if (canText()) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:" + offer.getContact().getPhone()));
            startActivity(sendIntent);
        } else {
            Utils.showAlertView(this, R.string.error, R.string.no_number_is_available_);
        }

    }

    /**
     * ACTION_DIAL only fills in the dialer, so the user still places the call and no call
     * permission is needed.
     */
    private void startCall() {
        if (canCall()) {
            final Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + offer.getContact().getPhone()));
            startActivity(intent);
        } else {
            Utils.showAlertView(this, R.string.message, R.string.no_number_is_available_);
        }
    }

    /**
     * Needs all three: the device has a phone, the offer has a number, and the number is not
     * hidden. Any one missing gives false.
     */
    private boolean canCall() {
        // PHONE_TYPE_NONE is reported on devices without telephony, which makes the call button
        // show an alert instead.
        TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneServiceAvailable = tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        boolean phoneNumberAvailable = offer.hasPhoneNumber();
        boolean hidePhoneNumber = offer.getContact().isHidePhone();

        if (!phoneServiceAvailable) {
            return false;
        } else if (!phoneNumberAvailable) {
            return false;
        } else if (hidePhoneNumber) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same three checks as canCall: telephony present, number present and number not
     * hidden.
     */
    private boolean canText() {
        TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneServiceAvailable = tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        boolean phoneNumberAvailable = offer.hasPhoneNumber();
        boolean hidePhoneNumber = offer.getContact().isHidePhone();

        if (!phoneServiceAvailable) {
            return false;
        } else if (!phoneNumberAvailable) {
            return false;
        } else if (hidePhoneNumber) {
            return false;
        }
        return true;
    }

    /**
     * True unless the contact asks to hide its location. It gates the map button.
     */
    private boolean canShowMap() {
        return !offer.getContact().isHideLocation();
    }

    /**
     * Email goes through the in-app mail screen with type "contact", carrying the offer, rather
     * than through an external mail app.
     */
    private void startEmail() {
        Intent openContact = new Intent(getApplicationContext(), ContactIndividualMail.class);
        openContact.putExtra("type", "contact");
        openContact.putExtra("offer", offer);
        startActivity(openContact);
    }

    /**
     * Re-renders so that changes made on other screens, such as favorites, show on return. It is
     * skipped while a linked offer is still loading.
     */
    @Override
    protected void onResume() {

        if (offer != null) {
            updateView();
        }

        super.onResume();
    }

    // Update views
    private void updateView() {

        // The photo area is two thirds of the screen height, floored. For example, a 1920 px
        // screen gives floor(1280.0) = 1280.
        double screenheight = Utils.getScreenHeight(this);
        double imageViewHeightPercent = 2.0 / 3.0;

        int imageViewHeight = (int) Math.floor(screenheight * imageViewHeightPercent);

        ViewGroup.LayoutParams lp = vwAdPhoto.getLayoutParams();

        // Layout params can be null before the view is attached to a parent. In that case a
        // MATCH_PARENT width params object is created with the computed height.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageViewHeight);
        } else {
            lp.height = imageViewHeight;
        }

        vwAdPhoto.setLayoutParams(lp);

        // The counter starts at 1 because the first image is shown. For example, three images give
        // "1/3".
        if (offer.getImages() != null && offer.getImages().length > 0) {
            tvImageCount.setText("1/" + offer.getImages().length);
        } else {
            // The counter is only ever hidden here, never set visible again in this method.
            tvImageCount.setVisibility(View.GONE);
        }

        updateFavoriteView();

        actionBar.setTitle(offer.getTitle());

        // Sets the cost text first. The price and fee checks below may replace it.
        tvPrice.setText(offer.getFormatedCostString(getApplicationContext()));

        final String newDesc = offer.getDescription();

        // The plain description block is used only when the offer has no vertical features.
        // Otherwise createListsWithAdapter puts the description in tvDescriptionVertical, so it is
        // never shown twice.
        if (offer.getVerticalFeatures(getApplicationContext()).size() == 0) {
            if (newDesc == null || newDesc.trim().isEmpty()) {
                tvDescription.setText("");
                vwDescription.setVisibility(View.GONE);
            } else {
                tvDescription.setText(Html.fromHtml(newDesc), TextView.BufferType.SPANNABLE);
                vwDescription.setVisibility(View.VISIBLE);
            }
        } else {
            tvDescription.setText("");
            vwDescription.setVisibility(View.GONE);
        }

        tvPublishedDate.setText(Utils.getDateAsString(getApplicationContext(), offer.getCreated()));

        // A nonzero price keeps the cost string. A zero price with a nonzero fee switches to the
        // fee string. When both are zero, the cost string set above stays.
        if (offer.getPrice() != 0) {
            tvPrice.setText(offer.getFormatedCostString(getApplicationContext()));
        } else if (offer.getFee() != 0) {
            tvPrice.setText(offer.getFormatedFeeString(getApplicationContext()));
        }

        QLocation location = offer.getContact().getLocation();

        // The region summary shows even when the location is hidden; only the address and distance
        // rows depend on that flag.
        String locString = getLocationSummary(location);
        tvLocationSummary.setText(locString);

        if (offer.getContact().isHideLocation()) {
            tvLocationAddress.setVisibility(View.GONE);
            vwLocationAddress.setVisibility(View.GONE);
            vwLocationDistance.setVisibility(View.GONE);
        } else {
            // The address row and its container are shown only for a non-empty address.
            if (Utils.isNullOrEmpty(location.getAddress())) {
                tvLocationAddress.setVisibility(View.GONE);
                vwLocationAddress.setVisibility(View.GONE);
            } else {
                tvLocationAddress.setVisibility(View.VISIBLE);
                vwLocationAddress.setVisibility(View.VISIBLE);

                tvLocationAddress.setText(location.getAddress());
            }

            // The distance row appears whenever the location is not hidden, even without a device
            // location.
            vwLocationDistance.setVisibility(View.VISIBLE);

            String distanceStr = "-";
            if (currentLocation != null) {
                // Distance is in whole kilometres from the device. In the Persian locale the
                // number goes through ArabicUtil.convertDigits, otherwise through String.valueOf.
                int distance = location.calculateDistanceKilometersTo(currentLocation);
                if (isPersianLang) {
                    distanceStr = ArabicUtil.convertDigits(distance);
                } else {
                    distanceStr = String.valueOf(distance);
                }
            }

            // The result is the number or "-", then a space, then the km_from_you text. For
            // example, "12 " is followed by that string.
            distanceStr += " " + getString(R.string.km_from_you);
            tvLocationDistance.setText(distanceStr);
        }

        tvAdvertiserNameSummary.setText(getString(R.string.advertiser) + " - " + offer.getContact().getName());

        // The company line shows only for business offers whose company exists and has a non-empty
        // name. Every other case hides the whole company block.
        boolean showCompanySummary = true;
        if (offer.isBussiness()) {
            if (offer.getCompany() == null) {
                showCompanySummary = false;
            } else {
                if (Utils.isNullOrEmpty(offer.getCompany().getName())) {
                    showCompanySummary = false;
                }
            }
        } else {
            showCompanySummary = false;
        }

        if (showCompanySummary) {
            tvCompanySummary.setText(getString(R.string.company) + " - " + offer.getCompany().getName());
        } else {
            vwCompanySummary.setVisibility(View.GONE);
        }

        tvCategory.setText(offer.getCategoryName(getApplicationContext()));

        tvOfferTypeSummary.setText(createOfferTypeSummary());

        // imageURL stays null when the offer has no image URLs or when its first URL fails to
        // parse. Both cases fall back to the category image below.
        URL imageURL = null;
        if (offer.hasImageURLs()) {
            // Requests the 300-size variant of the first image.
            final String imageURLString = offer.getFirstImagePath(ImageManager.get300ImageSize());

            try {
                imageURL = new URL(imageURLString);
            } catch (MalformedURLException e) {
                getAnalytics().sendErrorReport("Image URL is malformed: " + imageURLString, e);
            }
        }

        if (imageURL != null) {

            // FIT_CENTER on white shows the whole photo, with white bars on the unused sides. The
            // category fallback uses a black background instead.
            imgAdPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgAdPhoto.setBackgroundColor(Color.WHITE);

            imgAdPhoto.setImageUrl(imageURL.toString(), ImageManager.sharedInstance(getApplicationContext()).getImageLoader());

        } else {
            // No offer image: fall back to the category image
            QCategory category = CategoryManager.sharedManager(getApplicationContext()).loadCategory(offer.getCategoryID(), Locale.getDefault().getLanguage());
            String imageUrl = category.getImageUrl(ImageManager.get300ImageSize());
            imgAdPhoto.setBackgroundColor(Color.BLACK);
            imgAdPhoto.setImageUrl(imageUrl, ImageManager.sharedInstance(getApplicationContext()).getImageLoader());

        }

        final ScrollView scrollview = (ScrollView) findViewById(R.id.pro_scrollView);
        // Posting defers the scroll until after the pending layout pass. It then runs against the
        // new content and lands at the top.
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // Runs last, so the feature list and its description reflect the same offer as the views
        // above.
        createListsWithAdapter();
    }

    /**
     * A favorite shows an orange heart. A non-favorite shows a gray heart, unless the favorites
     * list is full, in which case the heart is hidden so nothing more can be added. Removing a
     * favorite always stays possible.
     */
    private void updateFavoriteView() {
        if (isFavorite()) {
            imgFavorite.setVisibility(View.VISIBLE);
            imgFavorite.setImageResource(R.drawable.ic_heart_orange);
        } else {
            if (!canAddMoreFavorites()) {
                imgFavorite.setVisibility(View.GONE);
            } else {
                imgFavorite.setVisibility(View.VISIBLE);
                imgFavorite.setImageResource(R.drawable.ic_heart_gray);
            }
        }
    }

    /**
     * Joins country, administrative area, city and locality with " - ", skipping empty parts. For
     * example, country A, area B, city B and locality C give "A - B - C", because the city is
     * dropped when it equals the area.
     */
    @NonNull
    private static String getLocationSummary(QLocation location) {
        List<String> locationElements = new ArrayList<String>();

        if (!Utils.isNullOrEmpty(location.getCountry())) {
            locationElements.add(location.getCountry());
        }

        boolean hasAdminArea = false;

        if (!Utils.isNullOrEmpty(location.getAdministrativeArea())) {
            locationElements.add(location.getAdministrativeArea());
            hasAdminArea = true;
        }

        // hasAdminArea is checked first, so equals is called only on an area already found
        // non-empty.
        if (!Utils.isNullOrEmpty(location.getCity()) && (!hasAdminArea || !location.getAdministrativeArea().equals(location.getCity()))) {
            locationElements.add(location.getCity());
        }

        if (!Utils.isNullOrEmpty(location.getLocality())) {
            locationElements.add(location.getLocality());
        }

        return Utils.join(locationElements, " - ");
    }

    private String createOfferTypeSummary() {
        return offer.getOfferTypeSummary(getApplicationContext());
    }

    /**
     * Binds every view field from product_view. The photo, counter and heart are looked up inside
     * vwAdPhoto, since they are its children.
     */
    private void initializeViewVariables() {
        vwAdPhoto = (RelativeLayout) findViewById(R.id.lay_ad_photo);
        imgAdPhoto = (NetworkImageView) vwAdPhoto.findViewById(R.id.img_ad_photo);
        tvImageCount = (TextView) vwAdPhoto.findViewById(R.id.tv_image_count);
        imgFavorite = (ImageView) vwAdPhoto.findViewById(R.id.img_favorite);

        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvPublishedDate = (TextView) findViewById(R.id.tv_published_date);

        vwDescription = findViewById(R.id.lay_description);
        tvDescription = (TextView) findViewById(R.id.tv_description);
        tvDescriptionVertical = (TextView) findViewById(R.id.tv_description_vertical);

        btnCall = findViewById(R.id.lay_call);
        btnSms = findViewById(R.id.lay_sms);
        btnEmail = findViewById(R.id.lay_email);
        btnShare = findViewById(R.id.lay_share);
        btnMap = findViewById(R.id.lay_map);
        btnEdit = (Button) findViewById(R.id.btn_edit);
        btnReport = (Button) findViewById(R.id.btn_report);

        vwVerticalFeatures = findViewById(R.id.lay_vertical_features);
        lvVerticalFeatures = (ListView) findViewById(R.id.lv_vertical_features);

        tvLocationSummary = (TextView) findViewById(R.id.tv_location_summary);
        tvLocationAddress = (TextView) findViewById(R.id.tv_location_address);
        vwLocationAddress = findViewById(R.id.lay_location_address);
        vwLocationDistance = findViewById(R.id.lay_location_distance);
        tvLocationDistance = (TextView) findViewById(R.id.tv_location_distance);
        imgOpenLocation = findViewById(R.id.img_open_google_maps);

        vwCompanySummary = findViewById(R.id.lay_company_summary);
        tvCompanySummary = (TextView) findViewById(R.id.tv_company_summary);
        tvAdvertiserNameSummary = (TextView) findViewById(R.id.tv_advertiser_name_summary);
        tvOfferTypeSummary = (TextView) findViewById(R.id.tv_offer_type_summary);
        tvCategory = (TextView) findViewById(R.id.tv_category);

        // These registrations route to this activity's onClick. attachViewBehaviors later sets its
        // own listeners on btnMap, btnEdit and btnReport, which replace these because a view holds
        // one click listener.
        btnMap.setOnClickListener(this);

        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_report).setOnClickListener(this);
    }

    /**
     * Backs both the feature adapter and the item click listener. It is replaced with the offer's
     * list on each createListsWithAdapter call.
     */
    private List<QFeature> features = new ArrayList<QFeature>();

    private void createListsWithAdapter() {
        features.clear();
        features = offer.getVerticalFeatures(getApplicationContext());
        // With features present, the list is shown at full height and the description moves below
        // it. With none, the whole feature block is hidden.
        if (features.size() > 0) {
            vwVerticalFeatures.setVisibility(View.VISIBLE);
            lvVerticalFeatures.setVisibility(View.VISIBLE);
            lvVerticalFeatures.setAdapter(new SelectedProductFeature(ProductView.this,
                    features));

            if (lvVerticalFeatures != null) {
                // The cast requires the list's parent to be a LinearLayout. Fixing the height to
                // getListViewHeight gives every row room instead of letting the list scroll on its
                // own.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lvVerticalFeatures.getLayoutParams();
                lp.height = getListViewHeight(lvVerticalFeatures);
                lvVerticalFeatures.setLayoutParams(lp);
            }

            lvVerticalFeatures.setOnItemClickListener(featureOnItemClickListener());

            final String newDesc = offer.getDescription();

            if (newDesc == null || newDesc.trim().isEmpty()) {
                tvDescriptionVertical.setText("");
                tvDescriptionVertical.setVisibility(View.GONE);
            } else {
                tvDescriptionVertical.setText(Html.fromHtml(newDesc), TextView.BufferType.SPANNABLE);
                tvDescriptionVertical.setVisibility(View.VISIBLE);
            }
        } else {
            vwVerticalFeatures.setVisibility(View.GONE);
        }
    }

    /**
     * Rows whose feature carries an intent launch that intent. Any exception from starting it,
     * such as no matching activity, is logged and swallowed, so the screen stays open.
     */
    private AdapterView.OnItemClickListener featureOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QFeature feature = null;

                if (features.size() >= position) {
                    feature = features.get(position);
                }

                if (feature == null) {
                    return;
                }

                if (feature.getIntent() != null) {
                    try {
                        startActivity(feature.getIntent());
                    } catch (Exception e) {
                        QLog.e("Marketplace", e.getMessage() + " " + Utils.getStackTraceString());
                    }
                }
            }
        };
    }

    // Height of the list when every row is as tall as the measured list plus dividers
    private int getListViewHeight(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Measuring with UNSPECIFIED in both directions lets the list report its natural height.
        // For example, a measured height of 60, five rows and a divider of 2 give 60*5 + 5*2 =
        // 310.
        list.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return (list.getMeasuredHeight() * adapter.getCount()) + (adapter.getCount() * list.getDividerHeight());
    }

    private Intent getShareIntent() {
        Intent sharingIntent = new Intent();
        return fixShareIntent(sharingIntent);
    }

    /**
     * Builds a plain-text ACTION_SEND with the title as subject and "title - link" as text. The
     * photo stream is attached only when a bitmap was saved and the offer has its own images, so a
     * category fallback image is not shared.
     */
    private Intent fixShareIntent(Intent intent) {
        Uri uri = getLocalBitmapUri(imgAdPhoto);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, offer.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, offer.getTitle() + " - " + getShareUrl(offer.getId()));
        if (uri != null && offer.hasImageURLs()) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        return intent;
    }

    /**
     * Writes the bitmap currently in imageView to a new, time-stamped file under the cache's
     * shareImages folder and returns its file URI. It returns null when the drawable is not a
     * BitmapDrawable or when writing fails.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable){
            bmp = ((BitmapDrawable) drawable).getBitmap();
        } else {
            return null;
        }
        Uri bmpUri = null;
        try {
            String cache = Utils.getCachePath(getApplicationContext());
            File file =  new File(cache, "shareImages");
            File imgFile = new  File(file, "share_image_" + System.currentTimeMillis() + ".png");
            // The folder must exist before the output stream opens the file inside it.
            file.mkdirs();
            FileOutputStream out = new FileOutputStream(imgFile);
            // Compresses at quality 90 into the stream. The stream is closed before the URI is
            // built, so the file is complete when it is shared.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(imgFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bmpUri;
    }

    /**
     * Public article link for the id, tagged with the device's language code.
     */
    private String getShareUrl(String id) {
        return "http://www.shop.example/article.shtml?locale=" + Locale.getDefault().getLanguage() + "&id=" + id;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first. For a link launch, Splash is then
        // started with CLEAR_TOP, which removes any activities above an existing Splash in the
        // task.
        super.onBackPressed();

        if(openedFromExternalURL) {

            // Opened from a link: go back to the start screen
            Intent intent = new Intent(getApplicationContext(), Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else {

            finish();

        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here, including those registered in initializeViewVariables, fall through
        // to default and do nothing.
        switch (v.getId()) {

            case R.id.head_b_left:
                onBackPressed();
                break;

            case R.id.pro_shop:
                Intent openContact = new Intent(getApplicationContext(), ContactIndividual.class);
                openContact.putExtra("offer", offer);
                startActivity(openContact);
                break;

            case R.id.edit_button:
                Intent i = new Intent(getApplicationContext(), ContactIndividualMail.class);
                i.putExtra("type", "edit");
                i.putExtra("offer", offer);
                startActivity(i);
                break;
            case R.id.report_button:
                Intent reportIntent = new Intent(getApplicationContext(), ContactIndividualMail.class);
                reportIntent.putExtra("type", "report");
                reportIntent.putExtra("offer", offer);
                startActivity(reportIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Requests the offer JSON for this id under the PRODUCT_TAG tag. The result arrives through
     * the block from getFetchProductJsonBlock.
     */
    private void openProductFromID(final String productID) {

        final String urlString = "http://www.shop.example/data/product/forsale?id=" + productID;

        JSONFetcher.sharedInstance(getApplicationContext()).getJSONFromUrl(urlString, "PRODUCT_TAG", getFetchProductJsonBlock());

    }

    private JSONBlock getFetchProductJsonBlock() {
        return new JSONBlock() {
            @Override
            public void fetchedJSONString(final String jsonString) {
                try {
                    offer = QOffer.fromJSON(getApplicationContext(),
                            QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext()),
                            new JSONObject(jsonString));
                    updateView();
                    attachViewBehaviors();
                } catch (JSONException e) {
                    getAnalytics().sendErrorReport(e);
                }
            }

            @Override
            public void errorFetchingJSON(VolleyError error) {

            }
        };

    }

    /**
     * Tests whether this offer's id is among the session's stored favorite ids.
     */
    public boolean isFavorite() {
        return QSessionManager.sharedInstance(getApplicationContext()).getFavorites().contains(offer.getId());
    }

    /**
     * True while fewer than 50 favorites are stored. At 50, updateFavoriteView hides the heart for
     * offers that are not favorites.
     */
    public boolean canAddMoreFavorites() {
        return QSessionManager.sharedInstance(getApplicationContext()).getFavorites().size() < 50;
    }
}
