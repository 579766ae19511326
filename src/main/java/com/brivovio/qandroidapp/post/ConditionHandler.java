/*
 * Lets the user pick the item condition of the ad being created. Initialization registers the
 * click listener, copies the saved condition into the offer, fills the choice list with Used and
 * New, and runs handleUpdate. A click shows a selection dialog of localized labels, and the chosen
 * index is mapped back through the list, stored on the offer, and reported with onModelUpdate. For
 * the real-estate department the condition is forced to New and the part is hidden; rent offers
 * hide it too.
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

public class ConditionHandler extends CreateAdPartHandler {
	private TextView _conditionValue;
	/**
	 * Order fixes the mapping from dialog index to value: 0 is Used, 1 is New.
	 */
	private List<BaseEnums.Condition> conditionList = new ArrayList<BaseEnums.Condition>();

	public ConditionHandler(CreateAdActivity activity) {
		super(activity, R.id.lay_create_ad_condition);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		_conditionValue = findTextView(R.id.tv_create_ad_condition_value);
		getMainView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSelectCondition();
			}
		});
		updateModel(getSavedModel());
		conditionList.add(BaseEnums.Condition.Used);
		conditionList.add(BaseEnums.Condition.New);
		handleUpdate();
	}

	private BaseEnums.Condition getSavedModel() {
		return QSavedUserData.savedData(getContext()).getCondition();
	}

	private void showSelectCondition() {
		List<String> tempConditionList = new ArrayList<String>();
		// Labels are built in list order so that the dialog index picks the matching entry.
		for (BaseEnums.Condition condition : conditionList) {
			tempConditionList.add(S(condition.nameResorce));
		}
		Utils.showSelectionDialog(_activity, S(R.string.condition), tempConditionList, getConditionOnClickListener());
	}

	private DialogInterface.OnClickListener getConditionOnClickListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selectedIx) {
				updateModel(conditionList.get(selectedIx));
				onModelUpdate();
			}
		};
	}

	@Override
	protected void applyDomainRules() {
		// Overrides any saved or chosen condition, so real-estate ads always carry New.
		if (getAd().getProductDepartment() == BaseEnums.Department.Realestate) {
			updateModel(BaseEnums.Condition.New);
		}
	}

	@Override
	protected void updateView() {
		// Sets text from a string resource id; the offer must hold a non-null condition here.
		_conditionValue.setText(getCondition().nameResorce);
	}

	@Override
	protected void applyViewRules() {
		// Real estate hides the part even though applyDomainRules still sets New on the offer.
		if (getAd().getProductDepartment() == BaseEnums.Department.Realestate) {
			setVisibility(View.GONE);
		} else
			if (getOffer().isOfType(BaseEnums.OfferType.WantToRent, BaseEnums.OfferType.ForRent)) {
				setVisibility(View.GONE);
			} else setVisibility(View.VISIBLE);
	}

	private void onAdvertiserTypeChanged() {
	}

	private void updateModel(BaseEnums.Condition condition) {
		getOffer().setCondition(condition);
	}

	private BaseEnums.Condition getCondition() {
		return getOffer().getCondition();
	}
}
