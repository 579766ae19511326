/*
 * Lets the user pick the category of the ad by opening a category browser activity and reading its
 * result. The browser is opened with an action string and a starting category taken from the
 * session's department category, or from the department's top-level category when there is none.
 * That top-level category is loaded asynchronously, and the browser starts only in the load
 * callback. The result carries a category ID string, which is loaded through CategoryManager and
 * stored on the offer, or clears the category when empty. applyViewRules shows the chosen
 * category's name.
 */
package com.brivovio.qandroidapp.post;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivovio.qandroidapp.AppConstant;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.Locale;

public class CategoryHandler extends CreateAdPartHandler {
	/**
	 * Request code for the browser; any other code reaching onActivityResult throws a
	 * RuntimeException.
	 */
	private static final int OPEN_CATEGORY_REQUEST = 2000;
	private TextView _categoryValue;

	public CategoryHandler(CreateAdActivity activity) {
		super(activity, R.id.lay_create_ad_category);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		_categoryValue = findTextView(R.id.tv_create_ad_category_value);

		getMainView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCategoryBrowser();
			}
		});
	}

	@Override
	protected void applyDomainRules() {
	}

	@Override
	protected void updateView() {
	}

	@Override
	protected void applyViewRules() {
		// With no category the field shows empty text.
		if (getOffer().getCategory() != null) {
			_categoryValue.setText(getOffer().getCategory().getName());
		} else {
			_categoryValue.setText("");
		}
	}

	private void openCategoryBrowser() {
		final android.content.Intent openCategoryMenuIntent = new android.content.Intent(
				"com.brivovio.qandroidapp.CATEGORYBROWSER");
		// Holds the handler's class string, for example "class
		// com.brivovio.qandroidapp.post.CategoryHandler".
		openCategoryMenuIntent.putExtra("owner", getClass().toString());
		getCategoryID();
		QCategory sendCategory = getSessionManager().getDepartmentCategory();
		if (sendCategory != null) {
			// A category with children is sent as itself; a leaf is replaced by its parent's ID,
			// so the browser starts one level up.
			if (sendCategory.haveChildren()) {
				openCategoryMenuIntent.putExtra(AppConstant.SELECTED_CATEGORY_KEY, sendCategory.getCategoryID());
			} else
				openCategoryMenuIntent.putExtra(AppConstant.SELECTED_CATEGORY_KEY, sendCategory.getParentCategoryID());

			startOpenCategoryMenu(openCategoryMenuIntent);
		} else {
			// Unlike the branch above, this puts the loaded QCategory object under the same key
			// rather than an ID, and ignores the cached flag.
			CategoryManager.sharedManager(getContext()).loadCategory(
					getSessionManager().getCurrentDepartment(getContext()).topLevelCategory,
					Locale.getDefault().getLanguage(),
					new CategoryBlock() {
						public void loadedCategory(QCategory category, boolean cached) {
							openCategoryMenuIntent.putExtra(AppConstant.SELECTED_CATEGORY_KEY,
									category);
							startActivityForResult(OPEN_CATEGORY_REQUEST, openCategoryMenuIntent);
						}
					});
		}
	}

	private void startOpenCategoryMenu(Intent openCategoryMenuIntent) {
		startActivityForResult(OPEN_CATEGORY_REQUEST, openCategoryMenuIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, Intent intent, int resultCode) {
		switch (requestCode) {
			case OPEN_CATEGORY_REQUEST:
				handleCategoryResult(intent, resultCode);
				break;
			default:
				throw new RuntimeException("UNEXPECTED ACTIVITY RESULT REQUEST CODE");
		}
	}

	private void handleCategoryResult(Intent intent, int resultCode) {
		// Any other result code, such as a cancel, leaves the offer's category unchanged.
		if (resultCode == Activity.RESULT_OK) {
			String data = intent.getStringExtra(AppConstant.SELECTED_CATEGORY_KEY);
			// A null or empty ID clears the category right away; otherwise the offer changes only
			// once the load callback runs.
			if (Utils.isNullOrEmpty(data)) {
				getOffer().setCategory(null);
				onModelUpdate();
			} else {
				CategoryManager.sharedManager(getContext()).loadCategory(data, Locale.getDefault().getLanguage(),
						new CategoryBlock() {
							public void loadedCategory(QCategory category, boolean cached) {
								getOffer().setCategory(category);
								onModelUpdate();
							}
						});
			}
		}
	}
}
