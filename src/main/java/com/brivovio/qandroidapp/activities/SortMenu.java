/*
 * Shows a sort picker with a price row and a date row. The starting sort comes from the launching
 * intent, and each tap on a row flips that row's direction. The selected row is shown in bold with
 * an arrow for its order. Leaving through back or the done action returns the choice as a result,
 * under the same extra keys it was read from.
 */
package com.brivovio.qandroidapp.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.utils.Utils;

public class SortMenu extends QCoreActivity implements View.OnClickListener {
    LinearLayout pris_lyo, modified_lyo;
    ImageView price_im, modified_im;
    TextView price_tv;
    TextView modified_tv;
    /**
     * Starts as date ascending and is replaced by the intent's values in onCreate; onClick and
     * sendResulte read and write it.
     */
    BaseEnums.Sort currentSort = BaseEnums.Sort.dateAsc;
    InputMethodManager inputMethodManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sort);


        ActionBar actionBar = getActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.sort_by);

        Intent i = getIntent();
        if (i != null) {
            // Missing extras default to date ascending, so an intent without them keeps the
            // initial sort.
            int sortType = i.getIntExtra("sortProperty", BaseEnums.Sort.dateAsc.type);
            boolean sortOrder = i.getBooleanExtra("sortReversed", BaseEnums.Sort.dateAsc.order);

            // The enum lookup turns the separate type and order extras back into one Sort value.
            currentSort = BaseEnums.Sort.getSortFromIdAndOrder(sortType, sortOrder);
        }

        init();
        showChoosedSortProperty();


        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft input only when the input method reports that it is accepting text.
        if (inputMethodManager != null && inputMethodManager.isAcceptingText()) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    private void init() {
        pris_lyo = (LinearLayout) findViewById(R.id.sort_prise_ly);
        modified_lyo = (LinearLayout) findViewById(R.id.sort_date_ly);

        price_tv = (TextView) findViewById(R.id.sort_prise_tv1);
        modified_tv = (TextView) findViewById(R.id.sort_date_tv1);

        price_im = (ImageView) findViewById(R.id.sort_prise_ima);
        modified_im = (ImageView) findViewById(R.id.sort_date_ima);

        pris_lyo.setOnClickListener(this);
        modified_lyo.setOnClickListener(this);

        price_tv.setTypeface(Utils.getIranTypeFace());
        modified_tv.setTypeface(Utils.getIranTypeFace());
    }

    /**
     * Highlights the row whose type matches the current sort and sets the arrow for its order; a
     * type that is neither price nor date changes nothing.
     */
    private void showChoosedSortProperty() {
        int sortType = currentSort.type;
        boolean sortOrder = currentSort.order;
        int price = BaseEnums.Sort.priceAsc.type;
        int date = BaseEnums.Sort.dateAsc.type;

        // Order true shows the expand icon and false the collapse icon.
        int imageToShow = sortOrder ? R.drawable.ic_action_expand : R.drawable.ic_action_collapse;

        if (sortType == price) {
            price_tv.setTypeface(Utils.getIranTypeFace(), Typeface.BOLD);
            modified_tv.setTypeface(Utils.getIranTypeFace(), Typeface.NORMAL);

            price_im.setVisibility(View.VISIBLE);
            modified_im.setVisibility(View.INVISIBLE);
            price_im.setBackgroundResource(imageToShow);
        } else if (sortType == date) {
            price_tv.setTypeface(Utils.getIranTypeFace(), Typeface.NORMAL);
            modified_tv.setTypeface(Utils.getIranTypeFace(), Typeface.BOLD);

            price_im.setVisibility(View.INVISIBLE);
            modified_im.setVisibility(View.VISIBLE);
            modified_im.setBackgroundResource(imageToShow);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utils.setupDoneHandler(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Utils.isGenericDoneAction(item)) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_prise_ly:
                // Tapping price from a date sort, or from price ascending, selects price
                // descending; only price descending flips to ascending.
                currentSort = (currentSort == BaseEnums.Sort.priceDesc ? BaseEnums.Sort.priceAsc : BaseEnums.Sort.priceDesc);
                break;
            case R.id.sort_date_ly:
                // Tapping date from a price sort, or from date descending, selects date ascending;
                // only date ascending flips to descending.
                currentSort = (currentSort == BaseEnums.Sort.dateAsc ? BaseEnums.Sort.dateDesc : BaseEnums.Sort.dateAsc);
                break;
        }
        showChoosedSortProperty();
    }

    @Override
    public void onBackPressed() {
        // Sets the result before the base back handling, so the caller receives the choice on
        // every back exit, including the done action, which routes here.
        sendResulte();
        super.onBackPressed();
    }

    private void sendResulte() {
        Intent returnIntent = new Intent();
        // Uses the same extra keys onCreate reads, so the caller can pass the result straight back
        // in next time.
        returnIntent.putExtra("sortProperty", currentSort.type);
        returnIntent.putExtra("sortReversed", currentSort.order);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
