package com.brivovio.qandroidapp.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.QTimer;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Start screen where the user picks a department; it loads that department's top-level category
 * and then opens HomeView.
 */
public class DepartmentSelector extends QCoreActivity {

    private GridView departmentGridView;

    private List<BaseEnums.Department> departmentList;

    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set Title with logo pic
        QActionBar.withoutIcons(this).setTitle(R.string.department);
        // The layout and grid are set up before super.onCreate, so the grid adapter exists before
        // the base class runs.
        setContentView(R.layout.department_layout);
        setupGridView();
        // Call Super
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new dialog is created on every start, so isShowing below is always false for it.
        pd = new ProgressDialog(this, R.style.MyTheme);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCanceledOnTouchOutside(false);

        if (pd.isShowing()) {
            pd.hide();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed on stop so the dialog does not outlive the window; onStart recreates it.
        pd.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupGridView() {
        // Get GridView
        departmentGridView = (GridView) findViewById(R.id.department_grid_view);

        // Set Adapter
        departmentGridView.setAdapter(getDepartmentGridViewAdapter());

    }

    /**
     * The list order sets the tile order and the index used by userSelectedTileAtPosition.
     */
    private ListAdapter getDepartmentGridViewAdapter() {
        // Create List
        departmentList = new ArrayList<BaseEnums.Department>();

        // Add Values
        departmentList.add(BaseEnums.Department.Classified);
        departmentList.add(BaseEnums.Department.Vehicle);
        departmentList.add(BaseEnums.Department.Realestate);

        // Return Adapter
        return new DepartmentGridViewAdapter(departmentList);

    }

    private void userSelectedTileAtPosition(int pos) {

        // QTimer
        final QTimer timer = new QTimer("Department load category").startTiming();

        // Get selected Department
        final BaseEnums.Department department = departmentList.get(pos);

        // Update recently altered settings
        // The department id is saved before the category loads, so it is stored even if the load
        // fails.
        QSavedUserData.savedData(getApplicationContext()).setCurrentDepartment(department.id);

        // Show the progress indicator if it is not already showing
        try {
            // Failure to show the dialog is only logged, so the category load still goes ahead.
            if (!pd.isShowing()) {
                pd.show();
            }
        } catch (Exception e) {
            QLog.e("MarketApp", "Error showing progress dialog in department selector");
        }

        // We need to start loading the correct offers, and we do that by
        // loading
        // the top level category. The top level category is loaded by id. To be
        // more clear: we want to load "Classified" to be able to show all
        // offers
        // for classified. We don't want to show any subcategory

        // Prepare to load data
        final String categoryID = department.topLevelCategory;
        // The category is requested in the device language, for example "en".
        final String language = Locale.getDefault().getLanguage();

        timer.splitTimer("prepared loding data");

        CategoryManager.sharedManager(getApplicationContext()).loadCategory(categoryID, language, new CategoryBlock() {

            @Override
            public void loadedCategory(QCategory category, boolean cached) {

                // Set the recently loaded category to the singelton class QSessionManager
                // If the category was loaded, we store it so we can use it later
                if (category != null) {
                    // On failure the current category is left unchanged, but HomeView still opens.
                    QSessionManager.sharedInstance(getApplicationContext()).setCurrentCategory(category);
                } else {
                    getAnalytics().sendErrorReport("Error loading category for id " + categoryID + " - " + language + " in department selector");
                }

                // Timer stop loading data
                timer.stop();

                // Open Starting Point
                Intent openStartingPoint = new Intent(getApplicationContext(), HomeView.class);

                // Start activity and close current one
                startActivity(openStartingPoint);
                // Finishing removes the selector from the back stack after navigation.
                finish();

            }
        });
    }

    private class DepartmentGridViewAdapter extends BaseAdapter {

        // ////////////////////////////////////////////////////
        // //////// Properties ///////////
        // ////////////////////////////////////////////////////

        private List<BaseEnums.Department> departments;

        // ////////////////////////////////////////////////////
        // //////// Constructors ///////////
        // ////////////////////////////////////////////////////

        private DepartmentGridViewAdapter(List<BaseEnums.Department> newDepartments) {
            this.departments = newDepartments;
        }

        public int getCount() {
            return departments.size();
        }

        public Object getItem(int position) {
            return departments.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Layout Inflater
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Holder
            View returnedView;

            // The height is set only for newly inflated tiles; recycled views keep the height they
            // already have.
            if (convertView == null) {

                // Inflate Row Layout
                returnedView = mInflater.inflate(R.layout.department_tile_post, null);

                /*
                 * Programatically turn off scrolling by setting every view to it's maximum size
                 * Step1. Get screen height
                 */
                final int screenHeight = Utils.getScreenHeight(DepartmentSelector.this);

                /*
                 * Step2. Calculate cell height by dividing the screen height by the number of cells
                 */

                final int cellHeight = (int) Math.floor(screenHeight / this.getCount());

                /*
                 * Step3. Set height using a layout params
                 */
                ViewGroup.LayoutParams lp = returnedView.getLayoutParams();
                if (lp == null) {
                    // Without existing params, this creates params that fill the width and use the
                    // computed height.
                    lp = new AbsListView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, cellHeight);
                } else {
                    lp.height = cellHeight;
                }
                returnedView.setLayoutParams(lp);

            } else {
                // Get Holder
                returnedView = convertView;
            }

            // Get Department Row
            BaseEnums.Department d = (BaseEnums.Department) getItem(position);

            // Get Holder Elements
            ImageView imageView = (ImageView) returnedView.findViewById(R.id.department_imageview);
            TextView textView = (TextView) returnedView.findViewById(R.id.department_name_tv);

            // Set image
            imageView.setImageResource(d.imageResorce);

            // Set Text
            String cellTitle = getString(d.nameResorce);
            textView.setText(cellTitle);

            // Row click
            returnedView.setClickable(true);
            // A new listener is set on every bind so a recycled view reports its current position.
            returnedView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userSelectedTileAtPosition(position);
                }
            });

            // Return
            return returnedView;
        }

    }
}
