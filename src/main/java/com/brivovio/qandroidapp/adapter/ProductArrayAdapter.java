/*
 * Feeds rows of offers to HomeView, binding each offer's title, price, age, place, distance,
 * category, description, vertical features and image into a row built from the current view type's
 * layout. getCount reports one extra trailing row while more offers are pending, and getView binds
 * that position as a loading row whose click opens the search box. Each row keeps a ViewHolder
 * with its looked-up views and the id of the offer it shows, so a recycled row showing the same
 * offer is returned without rebinding. Per-offer image/info state lives in QOfferWithState;
 * tapping a row's title bar or icons toggles it and reapplies visibility in place.
 */
package com.brivovio.qandroidapp.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.HomeView;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.ImageManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.searchobjects.QFeature;
import com.brivovio.qandroidapp.searchobjects.QOffer;
import com.brivovio.qandroidapp.utils.ArabicUtil;
import com.brivovio.qandroidapp.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductArrayAdapter extends ArrayAdapter<QOfferWithState> {

	private HomeView hv;
	/**
	 * Pixel height given to each newly inflated row when the view type has fixed height; computed
	 * in setViewType.
	 */
	private int rowHeight;
	/**
	 * Set by the owner once no more offers will come; while false, getCount adds the loading row.
	 */
	public boolean allProducsLoaded = false;
	/**
	 * Item count cached by the last getCount call; getView compares positions against it to tell
	 * offers from the loading row, so it only holds once the list has asked for the count.
	 */
	private int count = 0;

	public BaseEnums.ViewType viewType;
	private final QLocation currentLocation;
	
	/**
	 * Passes the view type's layout to the superclass and calls setViewType only after hv is
	 * assigned, because the row height computation reads the screen and footer height through it.
	 */
	public ProductArrayAdapter(final HomeView homeView, List<QOfferWithState> products,BaseEnums.ViewType viewType) {
		super(homeView.getApplicationContext(), viewType.getLayoutID(), products);
		this.hv = homeView;
		setViewType(viewType);
		currentLocation = QSessionManager.sharedInstance(homeView.getApplicationContext()).getDeviceLocation();
	}

	/**
	 * True when the default locale's language code equals the Persian code from BaseEnums;
	 * distances are then printed with converted digits.
	 */
	private boolean isPersianLang() {
		return Locale.getDefault().getLanguage()
				.equals(BaseEnums.Language.persian.languageCode);
	}

	/**
	 * Logs the previously cached count against a freshly computed one before the refresh; calling
	 * getCount here also updates the cache.
	 */
	public void notifyDataSetChanged() {
		QLog.i("Qalixa", "Reloading with " + count + " -> " + this.getCount()
				+ " cells");
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Example: 20 offers with more pending gives 21, and position 20 is the loading row; 20
		// offers all loaded gives 20; an empty list gives 0, so no lone loading row appears.
		count = super.getCount();
		// One extra cell for the loading row while more products are pending
		return count == 0 ? 0 : (allProducsLoaded ? count : count + 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null for positions at or past the cached count, which is how the loading row is
        // detected.
        QOfferWithState product = null;
		if (position < count)
			product = getItem(position);

		// Replaced by the tagged holder when a row is recycled.
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(hv
					.getApplicationContext());
			int identifier = viewType.getLayoutID();
			// Inflated without a parent, so the root has no layout params yet; the fixed-height
			// branch below creates them in that case.
			convertView = inflater.inflate(identifier, null);
			viewHolder.rootView = convertView.findViewById(R.id.lay_root);
			viewHolder.label = (TextView) convertView
					.findViewById(R.id.title_label);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.price_label);
			viewHolder.features = (TextView) convertView
					.findViewById(R.id.features_label);
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.date_label);
			viewHolder.imageView = (NetworkImageView) convertView
					.findViewById(R.id.image_view);
            viewHolder.imgShowPhoto = (ImageView) convertView.findViewById(R.id.img_show_photo);
            viewHolder.imgShowInfo = (ImageView) convertView.findViewById(R.id.img_show_info);
			viewHolder.category = (TextView) convertView
					.findViewById(R.id.tv_category);
			viewHolder.distance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			viewHolder.offerTypeSummary = (TextView) convertView
					.findViewById(R.id.tv_offer_type_summary);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.tv_description);
            viewHolder.vwTitleBar = convertView.findViewById(R.id.lay_title_bar);

			if (viewHolder.imageView != null) {
				viewHolder.imageView.setBackgroundColor(hv.getResources()
						.getColor(R.color.QListBackground));
			}

            // Only the label/value pairs present in this layout are collected, so layouts without
            // vertical features leave the list empty.
            viewHolder.verticalFeaturesView = convertView.findViewById(R.id.vw_vertical_features);
            addVerticalFeature(convertView, viewHolder.verticalFeatures, R.id.tv_vert_feature_label_1, R.id.tv_vert_feature_1);
            addVerticalFeature(convertView, viewHolder.verticalFeatures, R.id.tv_vert_feature_label_2, R.id.tv_vert_feature_2);
            addVerticalFeature(convertView, viewHolder.verticalFeatures, R.id.tv_vert_feature_label_3, R.id.tv_vert_feature_3);
            addVerticalFeature(convertView, viewHolder.verticalFeatures, R.id.tv_vert_feature_label_4, R.id.tv_vert_feature_4);
            addVerticalFeature(convertView, viewHolder.verticalFeatures, R.id.tv_vert_feature_label_5, R.id.tv_vert_feature_5);

			convertView.setTag(viewHolder);

			// Row height is applied only at inflation; recycled rows keep the height they got
			// then.
			if (viewType.hasFixedHeight) {
				AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView
						.getLayoutParams();
				if (lp == null) {
					lp = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
				} else {
					lp.height = rowHeight;
				}
				convertView.setLayoutParams(lp);
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row that already shows this offer keeps its text and image, so scrolling
			// back does not rebind them or reload the image; only its click takes the new
			// position. The loading row has no offer and is always rebound.
			final boolean samePost = product != null && product.offer.getId().equals(viewHolder.offerId);
			if (samePost) {
				convertView.setOnClickListener(new OnItemClickListener(position));
				return convertView;
			}
		}
		// Typefaces are reapplied on every rebind, the loading row included.
		final Typeface typeFace = Utils.getIranTypeFace();
		viewHolder.label.setTypeface(typeFace);
		viewHolder.price.setTypeface(typeFace);

		if (viewHolder.features != null) {
			viewHolder.features.setTypeface(typeFace);
		}

		if (viewHolder.distance != null) {
			viewHolder.distance.setTypeface(typeFace);
		}

		if (viewHolder.offerTypeSummary != null) {
			viewHolder.offerTypeSummary.setTypeface(typeFace);
		}

		if (viewHolder.category != null) {
			viewHolder.category.setTypeface(typeFace);
		}
		
		if (viewHolder.description != null) {
			viewHolder.description.setTypeface(typeFace);
		}
		
		viewHolder.date.setTypeface(typeFace);
		
		if (product != null) {
			populateProductView(viewHolder, product);
			convertView.setOnClickListener(new OnItemClickListener(position));
		} else {
			// Clearing the URL keeps the loading row from showing a previous offer's picture or
			// finishing a pending load for it.
			if (viewHolder.imageView != null) {
				viewHolder.imageView.setImageUrl(null, ImageManager.sharedInstance(getContext()).getImageLoader());
				viewHolder.imageView.setBackgroundColor(hv.getResources()
						.getColor(R.color.QListBackground));
				viewHolder.imageView.setImageBitmap(null);
			}
			populateAlternativeView(viewHolder);
			// Tapping the loading row shows the header and footer and toggles the search box.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hv.showHeaderAndFooter();
					hv.toggleSearchBox();
				}
			});
		}

		return convertView;
	}

    /**
     * Looks up one label/value pair by id and, only if the label exists in this layout, sets both
     * typefaces and appends the pair; the value view is expected whenever the label is present.
     */
    private void addVerticalFeature(View parent, List<VerticalFeatureViewHolder> list, int idLabel, int idValue) {
        TextView labelView = (TextView) parent.findViewById(idLabel);
        TextView valueView = (TextView) parent.findViewById(idValue);
        if (labelView != null) {
            labelView.setTypeface(Utils.getIranTypeFace());
            valueView.setTypeface(Utils.getIranTypeFace());
            list.add(new VerticalFeatureViewHolder(labelView, valueView));
        }
    }

    /**
     * Fills every view present in the holder from one offer, records the offer id for the
     * recycling check in getView, wires the image/info toggle and starts the image load.
     */
    private void populateProductView(final ViewHolder viewHolder, final QOfferWithState productWithState) {

        // Undoes the hiding done for the loading row when this view was used for it before.
        if (viewHolder.rootView != null) {
            viewHolder.rootView.setVisibility(View.VISIBLE);
        }

        final QOffer product = productWithState.offer;
        viewHolder.offerId = product.getId();
        if (viewHolder.label != null)
                viewHolder.label.setText(product.getTitle());
        if (viewHolder.price != null)
                viewHolder.price.setText(product.getFormatedCostString(hv.getApplicationContext()));

        if (viewHolder.date != null)
                viewHolder.date.setText(product.getAgeString(hv
                                .getApplicationContext()));

        if (viewHolder.features != null) {
                // The features label shows the contact location's city and locality.
                final QLocation contactLoc = product.getContact().getLocation();
                final String contactLocName = contactLoc.getCityAndLocality();

                viewHolder.features.setText(contactLocName);
        }

        int featuresCount = 0;
        // Slots beyond the offer's feature count get null text so a previously bound offer's
        // values do not remain; e.g. 5 slots and 3 features leave slots 4 and 5 empty.
        if (viewHolder.verticalFeatures.size() > 0) {
            List<QFeature> verticalFeatures = product.getVerticalFeatures(getContext());
            featuresCount = verticalFeatures.size();
            int numOfVertFeatures = viewHolder.verticalFeatures.size();
            for (int i = 0; i < numOfVertFeatures; i++) {
                VerticalFeatureViewHolder vertFeatureViewHolder = viewHolder.verticalFeatures.get(i);
                String titleOfFeature = null;
                String valueOfFeature = null;
                if (i < featuresCount) {
                    final QFeature feature = verticalFeatures.get(i);
                    titleOfFeature = feature.getTitle();
                    valueOfFeature = feature.getValue();
                }
                vertFeatureViewHolder.label.setText(titleOfFeature);
                vertFeatureViewHolder.value.setText(valueOfFeature);
            }
        }

        // Captured for the toggle handler below; stays 0 when the layout has no feature slots, so
        // only the description can count as info then.
        final int finalFeaturesCount = featuresCount;

        if (viewHolder.distance != null) {
                // A hidden contact location shows nothing; without a device location the text is a
                // dash followed by the kilometre suffix.
                if (product.getContact().isHideLocation()) {
                        viewHolder.distance.setText("");
                } else {
                        String distanceStr = "-";
                        // The device location is read anew at each bind.
                        final QLocation currentLocation = getCurrentLocation();
                        if (currentLocation != null) {

                                // Whole kilometres; e.g. 12 becomes "12" plus a space and the
                                // localized suffix, with digits converted under a Persian locale.
                                int distance = product.getContact().getLocation()
                                                .calculateDistanceKilometersTo(currentLocation);

                                if (isPersianLang()) {
                                        distanceStr = ArabicUtil.convertDigits(distance);
                                } else {
                                        distanceStr = String.valueOf(distance);
                                }

                        }
                        String kmFromYou = hv.getApplicationContext().getString(
                                        R.string.km_from_you);
                        viewHolder.distance.setText(distanceStr + " " + kmFromYou);
                }

        }

        if (viewHolder.offerTypeSummary != null)
                viewHolder.offerTypeSummary.setText(product
                                .getOfferTypeSummary(hv.getApplicationContext()));

        if (viewHolder.category != null)
                viewHolder.category.setText(product.getCategoryName(hv
                                .getApplicationContext()));

        if (viewHolder.description != null)
                viewHolder.description.setText(product.getDescription());

        updateShowInfoVisibility(viewHolder, productWithState, finalFeaturesCount > 0);

        if (viewHolder.vwTitleBar != null) {
            // One handler serves the title bar and both icons; it flips this offer's state and
            // reapplies visibility to the same holder without notifyDataSetChanged. The icons are
            // expected wherever the title bar exists.
            final View.OnClickListener toggleImageInfoHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     productWithState.toggleInfoState();
                     updateShowInfoVisibility(viewHolder, productWithState, finalFeaturesCount > 0);
                }
            };
            viewHolder.vwTitleBar.setOnClickListener(toggleImageInfoHandler);
            viewHolder.imgShowPhoto.setOnClickListener(toggleImageInfoHandler);
            viewHolder.imgShowInfo.setOnClickListener(toggleImageInfoHandler);
        }

        /* Load image */
        URL imageURL = null;
        // A malformed first image URL is reported and leaves imageURL null, so the category image
        // is used instead.
        if (product.hasImageURLs()) {
                String imageURLString = product
                                .getFirstImagePath(viewType.imageSize);
                try {
                        imageURL = new URL(imageURLString);
                } catch (final MalformedURLException e) {
                        QAnalytics.sharedInstance(getContext()).sendErrorReport(
                                        "Image URL is malformed: " + imageURLString, e);
                }
        }

        // Offer images sit on the list background color, category fallbacks on black.
        if (imageURL != null) {
                viewHolder.imageView.setBackgroundColor(hv.getResources().getColor(
                                R.color.QListBackground));
                viewHolder.imageView.setImageUrl(imageURL.toString(),
                                ImageManager.sharedInstance(getContext())
                                                .getImageLoader());
        } else {
                // No usable offer image: fall back to the category image
                QCategory category = CategoryManager.sharedManager(getContext())
                                .loadCategory(product.getCategoryID(),
                                                Locale.getDefault().getLanguage());
                final String categoryImage = category
                                .getImageUrl(viewType.imageSize);
                viewHolder.imageView.setBackgroundColor(Color.BLACK);
                viewHolder.imageView.setImageUrl(categoryImage, ImageManager
                                .sharedInstance(getContext()).getImageLoader());
        }

    }

	/**
	 * Asks the session for the device location on every call rather than using the value read at
	 * construction.
	 */
	private QLocation getCurrentLocation() {
		return QSessionManager.sharedInstance(getContext()).getDeviceLocation();
	}
	
    /**
     * Derives every toggle-related visibility from the offer's info state: image state shows the
     * picture and, only if there are features or a description, the info icon; info state shows
     * the photo icon plus the vertical features when there are any, else the description. Example:
     * no features, a non-empty description and info state hide the image and show the photo icon
     * and description.
     */
    private void updateShowInfoVisibility(ViewHolder viewHolder, QOfferWithState productWithState, boolean featuresEnabled)
    {
        final boolean hasDescription = !Utils.isNullOrEmpty(productWithState.offer.getDescription());
        final boolean infoExists = featuresEnabled || hasDescription;
        final boolean isInfoState =  productWithState.isInfoState();

        Utils.setVisible(viewHolder.imageView, !isInfoState);
        Utils.setVisible(viewHolder.imgShowInfo, !isInfoState && infoExists);
        Utils.setVisible(viewHolder.imgShowPhoto, isInfoState);
        Utils.setVisible(viewHolder.verticalFeaturesView, featuresEnabled && isInfoState);
        Utils.setVisible(viewHolder.description, !featuresEnabled && isInfoState);
    }

	/**
	 * Turns a row into the loading row: clearing the offer id means a later bind never treats it
	 * as the same offer, the root view is hidden and text fields are blanked while the title says
	 * loading.
	 */
	private void populateAlternativeView(ViewHolder viewHolder) {
            viewHolder.offerId = null;
            if (viewHolder.rootView != null) {
                viewHolder.rootView.setVisibility(View.GONE);
            }

            if (viewHolder.label != null) {
                    viewHolder.label.setText(R.string.loading___);
            }

            if (viewHolder.price != null) {
                    viewHolder.price.setText("");
            }

            if (viewHolder.date != null) {
                    viewHolder.date.setText("");
            }

            if (viewHolder.features != null) {
                    viewHolder.features.setText("");
            }
	}

	private String getKeyFeaturesString(List<String> keyFeatures,
			TextView textField) {
		String kf_string = "";
		for (String qFeature : keyFeatures) {
			String tempString = kf_string;
			if (tempString.equalsIgnoreCase("")) {
				tempString = qFeature;
			} else {
				tempString += " · " + qFeature;
			}
			// Skip features that would not fit into the measured text field
			if (textField.getWidth() != 0
					&& !(textField.getWidth() > getWidthOfString(tempString,
							textField))) {
				continue;
			}
			kf_string = tempString;
		}
		return kf_string;
	}

	private double getWidthOfString(String string, TextView label) {
		Paint textPaint = label.getPaint();
		return textPaint.measureText(string);
	}

	/**
	 * Remembers the adapter position at bind time and reports it to HomeView on click; getView
	 * sets a new one each time it returns a row, recycled same-offer rows included.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;

		OnItemClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			hv.selectedproductAtIndex(mPosition);
		}
	}

	/**
	 * Views looked up once per inflated row; any may be null when the current layout lacks that
	 * id, hence the null checks when binding. offerId is the offer currently shown, or null for
	 * the loading row.
	 */
	private static class ViewHolder {
		public View rootView;
		TextView label;
		TextView price;
		TextView features;
		TextView date;
		NetworkImageView imageView;
        public ImageView imgShowPhoto;
        public ImageView imgShowInfo;
		public TextView category;
		public TextView distance;
		public TextView offerTypeSummary;
		public TextView description;
		public String offerId;
        public View vwTitleBar;
        public View verticalFeaturesView;
        public List<VerticalFeatureViewHolder> verticalFeatures = new ArrayList<VerticalFeatureViewHolder>();
	}

    /**
     * One label/value pair of a vertical feature slot.
     */
    private static class VerticalFeatureViewHolder {
        final TextView label;
        final TextView value;

        VerticalFeatureViewHolder(TextView label, TextView value) {
            this.label = label;
            this.value = value;
        }
    }

	/**
	 * Stores the view type and splits the screen height minus the footer height evenly among its
	 * rows, rounding down; e.g. 1800 px of space and 3 rows give 600 px per row. Rows already
	 * inflated keep their old height.
	 */
	public void setViewType(BaseEnums.ViewType viewType) {
		this.viewType = viewType;
		double verticalHeigth = Utils.getScreenHeight(hv) - hv.getFooterHeight();
		QLog.i("Qalixa", "Number of rows: " + viewType.numberOfRows);
		QLog.i("Qalixa", "Number of columns: " + viewType.numberOfColumns);
		rowHeight = (int) Math.floor(verticalHeigth / viewType.numberOfRows);
	}
}
