package com.brivovio.qandroidapp.post;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick what the ad offers: for sale, for rent, want to buy or want to rent. The ad
 * already holds the user's saved choice.
 */
public class OfferTypeHandler extends CreateAdPartHandler {
	private TextView _offerType;
	private List<BaseEnums.OfferType> _offerTypeList = new ArrayList<BaseEnums.OfferType>();

	/**
	 * Binds this handler to the offer type row of the create-ad form.
	 */
	public OfferTypeHandler(CreateAdActivity activity) {
		super(activity, R.id.lay_create_ad_offer_type);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		_offerType = findTextView(R.id.tv_create_ad_offer_type_value);
		// updateView reads the type from the ad, not from _offerTypeList, so this can run before
		// the list is filled.
		handleUpdate();
		// Dialog indexes map onto this list, so labels and list keep the same order.
		_offerTypeList.add(BaseEnums.OfferType.ForSale);
		_offerTypeList.add(BaseEnums.OfferType.ForRent);
		_offerTypeList.add(BaseEnums.OfferType.WantToBuy);
		_offerTypeList.add(BaseEnums.OfferType.WantToRent);
		getMainView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<String> labels = new ArrayList<String>();
				for (BaseEnums.OfferType offerType : _offerTypeList) {
					labels.add(S(offerType.nameResorce));
				}
				Utils.showSelectionDialog(_activity, S(R.string.offertype), labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selectedIx) {
						// selectedIx is a position in _offerTypeList, so a reordered or filtered
						// label list would store the wrong type.
						getOffer().setOfferType(_offerTypeList.get(selectedIx));
						onModelUpdate();
					}
				});
			}
		});
	}

	/**
	 * Nothing to enforce here; all four types are accepted as picked.
	 */
	@Override
	protected void applyDomainRules() {
	}

	@Override
	protected void applyViewRules() {
	}

	@Override
	protected void updateView() {
		_offerType.setText(getOfferType().nameResorce);
	}
}
