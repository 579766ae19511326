/*
 * Lets the user walk down a category tree and hands the chosen category ID back to the caller as
 * the activity result. The starting category comes from the intent or, failing that, from the
 * session's current department. OpenCategory is the single place that swaps in a category: it
 * refills the shared list, sets currentCategory, starts the background image load, reports timing
 * and updates the check button. Tapping a child that has children loads it asynchronously and
 * opens it. Tapping a fully loaded leaf returns it, while Up moves to the parent or cancels at the
 * top.
 */
package com.brivovio.qandroidapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovio.qandroidapp.AppConstant;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.adapter.AdapterCategory;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.blocks.CategoryImageBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.ImageManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryBrowser extends QCoreListActivity {
    QActionBar actionBar;
    AdapterCategory adapterCategory;
    public ImageView background;
    TextView categoryNameTextField;
    final List<QCategory> categoryList = new ArrayList<>();
    /**
     * Compared against the "owner" extra; Class.toString() includes the "class " prefix, so
     * callers must send the string in that same form.
     */
    public final String homeViewClass = HomeView.class.toString();

    /**
     * Number of cached children reported in the timing label; OpenCategory resets it to zero.
     */
    private int _cacheHits = 0;

    /**
     * Starts as an empty category and is replaced in onCreate; every click handler reads it.
     */
    QCategory currentCategory = new QCategory();

    /**
     * Taken from the "owner" intent extra and may be null. In that case updateSelectionAbility
     * only logs and leaves the check button as it is.
     */
    String SendTo = "";
    private long _childrenLoadTimeStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_layout);

        Intent i = getIntent();

        this.SendTo = i.getStringExtra("owner");

        categoryNameTextField = (TextView) findViewById(R.id.cat_textView);
        background = (ImageView) findViewById(R.id.cat_background);

        initializeActionBar();

        String catId = i.getStringExtra(AppConstant.SELECTED_CATEGORY_KEY);
        if (catId == null) {
            // With no category in the intent, browsing starts at the current department's
            // top-level category.
            catId = QSessionManager.sharedInstance(getApplicationContext()).getCurrentDepartment(getApplicationContext()).topLevelCategory;
        }


        Locale locale = Locale.getDefault();
        // This synchronous load uses the language of the device's default locale.
        currentCategory = CategoryManager.sharedManager(getApplicationContext()).loadCategory(catId, locale.getLanguage());

        QAnalytics.trackScreen(getApplicationContext(), "Category browser view");

        // Failures while opening the first category are reported with the category ID and owner
        // instead of crashing the activity.
        try {
            OpenCategory(currentCategory);
            updateSelectionAbility();
        } catch (Exception e) {
            QAnalytics.sharedInstance(getApplicationContext()).sendErrorReport("catId: " + catId + ", sendTo: " + SendTo, e);
        }
    }

    private void initializeActionBar() {
        actionBar = new QActionBar(this,
                QActionBar.Department.On,
                QActionBar.OptionAction.On,
                QActionBar.UpAction.On
        );

        actionBar.setOption(R.drawable.ic_check_white);
        actionBar.setTitle(R.string.select_category);

        actionBar.setUpAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showParentCategoryOrReturnFromActivity();
            }
        });

        actionBar.setOptionAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(currentCategory);
            }
        });
    }

    /**
     * A null category yields RESULT_CANCELED with an empty intent; otherwise RESULT_OK carries the
     * category ID under SELECTED_CATEGORY_KEY. The activity finishes in both cases.
     */
    private void sendResult(QCategory category) {
        Intent returnIntent = new Intent();

        if (category == null) {
            setResult(RESULT_CANCELED, returnIntent);
        } else {
            returnIntent.putExtra(AppConstant.SELECTED_CATEGORY_KEY, category.getCategoryID());
            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Pending image requests are stopped before the view switches, so images for the old
        // category do not keep loading.
        cancelLoading();
        // The position indexes straight into the children array; this works because OpenCategory
        // fills the adapter's list from that same array in order.
        QCategory chosenCategory = currentCategory.getChildren()[position];
        // A child with children is loaded through a callback and opened there. A fully loaded leaf
        // is returned at once, and a leaf that is not fully loaded does nothing on tap.
        if (chosenCategory.haveChildren()) {

            CategoryManager.sharedManager(getApplicationContext()).loadCategory(chosenCategory.getCategoryID(), chosenCategory.getLanguage(), new CategoryBlock() {
                @Override
                public void loadedCategory(QCategory category, boolean cached) {
                    try {
                        OpenCategory(category);
                    } catch (Exception e) {

                        getAnalytics().sendErrorReport(e);
                        e.printStackTrace();
                    }
                }
            });
        } else if (chosenCategory.isFullyLoaded()) {
            sendResult(chosenCategory);
        }

    }

    private void showParentCategoryOrReturnFromActivity() {
        // A null current category is reported to analytics and then rethrown, ending the Up
        // action.
        if (currentCategory == null) {
            QLog.e("Tradeview", "Current category was null when pressing back.");
            RuntimeException e = new RuntimeException("Current category was null when pressing back.");
            getAnalytics().sendErrorReport("Current category was null when pressing back.", e);
            throw e;
        }

        cancelLoading();
        // Looks up the parent in the same language; a null parent means the top has been passed,
        // so the browser cancels and returns.
        QCategory parent = CategoryManager.sharedManager(getApplicationContext()).loadCategory(currentCategory.getParentCategoryID(), currentCategory.getLanguage());
        if (parent != null) {
            try {
                OpenCategory(parent);
            } catch (Exception e) {
                getAnalytics().sendErrorReport(e);
                e.printStackTrace();
            }
        } else {
            cancelLoading();
            sendResult(null);
        }
    }


    public void cancelLoading() {
        ImageManager.sharedInstance(getApplicationContext()).cancelRequestsWithTag("CAT_BG_IMG");
        ImageManager.sharedInstance(getApplicationContext()).cancelRequestsWithTag("CAT_IMG");
    }

    /**
     * currentCategory is assigned before the null check, so a null argument leaves it null and the
     * exception reaches the caller's catch.
     */
    private void OpenCategory(QCategory category) {
        cancelLoading();

        categoryList.clear();

        currentCategory = category;
        if (category == null) {
            throw new RuntimeException("Category was null. Why? " + Utils.getStackTraceString());
        }

        for (int i = 0; i < category.getChildren().length; i++) {
            categoryList.add(category.getChildren()[i]);
        }

        // The image callback marshals to the UI thread because the ImageView may only be changed
        // there.
        CategoryImageBlock block = new CategoryImageBlock() {
            @Override
            public void imageLoaded(boolean loaded) {
                if (loaded) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            background.setImageBitmap(category.getBackgroundImage(getAnalytics()));
                        }
                    });
                }
            }
        };
        block.context = getApplicationContext();

        category.loadBackgroundImage(block);

        // A new adapter is built over the shared list on each open.
        adapterCategory = new AdapterCategory(this, R.layout.category_tile, categoryList);
        setListAdapter(adapterCategory);

        categoryNameTextField.setText(category.getName());
        _cacheHits = 0;
        _childrenLoadTimeStart = System.currentTimeMillis();
        updateListView();
        // Timing is reported right after the list refresh is posted, so it measures from just
        // before the adapter was set. With 2 cache hits out of 5 children, the variable would read
        // "all_children_loaded_cached_2/5".
        allChildrenLoaded();

        updateSelectionAbility();
    }

    private void updateSelectionAbility() {
        if (SendTo != null && currentCategory != null) {
            // The check button shows when the caller is HomeView, or when the category is a leaf
            // or at level 3 or deeper. For example, a level-2 category with children opened from
            // another screen hides it and clears the background tap.
            boolean shouldShowCheckButton = SendTo.equals(homeViewClass) || isLeafOrDepth3OrHigher(currentCategory);
            actionBar.setOptionActionVisible(shouldShowCheckButton);

            if (shouldShowCheckButton) {
                // When the button is visible, tapping the background image also submits the
                // current category.
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendResult(currentCategory);
                    }
                });
            } else {
                background.setOnClickListener(null);
            }
        } else {
            QLog.e("Tradeview", "SendTo=" + SendTo + ", currentCategory=" + currentCategory);
        }
    }

    private boolean isLeafOrDepth3OrHigher(QCategory category) {
        return category.isLeafCategory() || category.level() >= 3;
    }

    private void allChildrenLoaded() {
        String anaCategory = "load_category";
        long time = System.currentTimeMillis() - _childrenLoadTimeStart;
        String variable;
        if (_cacheHits > 0) {
            variable = "all_children_loaded_cached_" + _cacheHits + "/" + currentCategory.getChildren().length;
        } else {
            variable = "all_children_loaded";
        }
        String label = currentCategory.getCategoryID() + " - " + currentCategory.getLanguage() + " - " + currentCategory.getName();
        getAnalytics().reportTiming(anaCategory, time, variable, label);
    }

    public void updateListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // notifyDataSetChanged is posted to the UI thread because the adapter's views
                // belong to it.
                adapterCategory.notifyDataSetChanged();
            }
        });
    }
}
