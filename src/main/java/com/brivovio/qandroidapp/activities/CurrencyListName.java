package com.brivovio.qandroidapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.adapter.CurrencyAdapter;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.QCurrency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Lists the session currencies alphabetically by short name, with a fixed preferred set moved to
 * the top.
 */
public class CurrencyListName extends QCoreListActivity {

    List<String> currencyOrder;
    HashMap<String, QCurrency> currencyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QActionBar actionBar = new QActionBar(this, QActionBar.Department.Off, QActionBar.OptionAction.Off, QActionBar.UpAction.On);
        actionBar.setTitle(R.string.currency);

        // Get Currency List
        currencyList = QSessionManager.sharedInstance(getApplicationContext()).getCurrencies();

        // Get keys (currency short name) to sort currency
        Set<String> keySet = currencyList.keySet();

        // Add all key to the list to sort them
        currencyOrder = new ArrayList<String>();
        // Copies the keys so they can be sorted; the HashMap itself has no order.
        Object[] keyArray = keySet.toArray();
        for (int i = 0; i < keySet.size(); i++) {
            currencyOrder.add((String) keyArray[i]);
        }

        // Sort the currency order
        Collections.sort(currencyOrder);

        // Move prefered currency to top
        fixPreferedCurrencies();

        // Create adapter
        CurrencyAdapter adapter = new CurrencyAdapter(currencyList, currencyOrder, getApplicationContext());
        setListAdapter(adapter);

        // Get user prefrences
        QCurrency currentCurrency = QSessionManager.sharedInstance(getApplicationContext()).getCurrentCurrency();

        // Select users currency
        ListView list = (ListView) findViewById(android.R.id.list);
        // If the current currency is absent, indexOf gives -1.
        list.setSelection(currencyOrder.indexOf(currentCurrency.getNameShort()));

    }

    /**
     * Must run after the sort; preferred codes end up at indexes 0..n-1 in list order, with the
     * rest kept alphabetical below them.
     */
    private void fixPreferedCurrencies() {

        // Get list of prefered currency order
        List<String> preferedList = getPreferedCurrencies();
        int position = 0;

        for (int i = 0; i < preferedList.size(); i++) {

            // Get Item in List
            String currencyString = preferedList.get(i);

            // Make sure currency exists
            if (currencyOrder.contains(currencyString)) {

                // Remove its current position
                currencyOrder.remove(currencyString);

                // Insert after the prefered ones found so far, so the prefered order is kept
                currencyOrder.add(position++, currencyString);

            } else {

                // Log currency not found
                QLog.e("MarketApp", "No Currency found for: " + currencyString);

            }

        }

    }

    private List<String> getPreferedCurrencies() {

        // Add items to list
        List<String> preferedList = new ArrayList<String>();
        // The order here is the display order at the top of the list.
        preferedList.add("XTM");
        preferedList.add("USD");
        preferedList.add("EUR");
        preferedList.add("GBP");
        preferedList.add("AUD");
        preferedList.add("JPY");
        preferedList.add("CNY");

        // Return
        return preferedList;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Get currency by number in ordered list, then obtain the dictionary
        // object
        String key = currencyOrder.get(position);
        QCurrency currency = currencyList.get(key);
        selectedCurrency(currency);

    }

    private void selectedCurrency(QCurrency currency) {

        // Set recently selected currency
        QSessionManager.sharedInstance(getApplicationContext()).setCurrentCurrency(currency);

        // Return that a currency was selected
        setResult(RESULT_OK);

        // Close this activity
        finish();

    }
}
