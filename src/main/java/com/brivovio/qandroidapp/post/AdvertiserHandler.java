/*
 * Lets the user pick the advertiser type of the ad being created. Initialization copies the
 * advertiser type saved in QSavedUserData into the offer, runs handleUpdate, then fills the choice
 * list with Individual and Business. A click on the part builds localized labels from that list
 * and shows a selection dialog. The chosen index is mapped back through the same list, stored on
 * the offer, and reported with onModelUpdate. updateView shows the offer's current type.
 */
package com.brivovio.qandroidapp.post;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AdvertiserHandler extends CreateAdPartHandler {
	private TextView _advertiserType;
	/**
	 * Order fixes the mapping from dialog index to value: 0 is Individual, 1 is Business.
	 */
	private List<BaseEnums.Advertiser> _advertiserList = new ArrayList<BaseEnums.Advertiser>();

	public AdvertiserHandler(CreateAdActivity activity) {
		super(activity, R.id.lay_create_ad_advertiser_type);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		_advertiserType = findTextView(R.id.tv_create_ad_advertiser_type_value);

		updateModel(getSavedModel());
		handleUpdate();
		_advertiserList.add(BaseEnums.Advertiser.Individual);
		_advertiserList.add(BaseEnums.Advertiser.Business);
		getMainView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<String> tempAdvertiserList = new ArrayList<String>();
				// Labels are built in list order, so the dialog index lines up with
				// _advertiserList.
				for (BaseEnums.Advertiser advertiser : _advertiserList) {
					tempAdvertiserList.add(S(advertiser.nameResorce));
				}
				Utils.showSelectionDialog(_activity, S(R.string.advertiser), tempAdvertiserList,
						getAdvertiserTypeOnClickListener());
			}
		});
	}

	private BaseEnums.Advertiser getSavedModel() {
		return QSavedUserData.savedData(getContext()).getAdvertiser();
	}

	@Override
	protected void applyDomainRules() {
	}

	@Override
	protected void applyViewRules() {
	}

	private DialogInterface.OnClickListener getAdvertiserTypeOnClickListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selectedIx) {
				// For example, tapping the second label gives selectedIx 1, which stores Business
				// on the offer.
				updateModel(_advertiserList.get(selectedIx));
				onModelUpdate();
			}
		};
	}

	private void updateModel(BaseEnums.Advertiser advertiserType) {
		getOffer().setAdvertiserType(advertiserType);
	}

	private BaseEnums.Advertiser getModel() {
		return getOffer().getAdvertiserType();
	}

	@Override
	protected void updateView() {
		// Sets text from a string resource id; the offer must already hold a non-null advertiser
		// type here.
		_advertiserType.setText(getModel().nameResorce);
	}
}
