/*
 * An activity that receives external VIEW intents, makes sure currencies are loaded, and then
 * routes the link to the product screen or the home screen. Loading starts in onCreate.
 * handleIntent runs only from the currency callbacks: on success after the locale's currency is
 * stored in QSessionManager, and also on error. Navigation therefore happens only once that load
 * reports back. manageData splits the link into a target and key=value pairs,
 * processTargetAndValue reports a hit or miss to analytics and picks the screen, and processValues
 * turns the pairs into the map sent as the uriValues extra.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.ProductView;
import com.brivovio.qandroidapp.activities.QCoreActivity;
import com.brivovio.qandroidapp.activities.Splash;
import com.brivovio.qandroidapp.blocks.CurrencyBlock;
import com.brivovio.qandroidapp.objects.QCurrency;

import java.util.Arrays;
import java.util.HashMap;

public class UrlSchemeManager extends QCoreActivity {
    private static final String ACTIVITY_PRODUCT = "product";
    private static final String ACTIVITY_HOME = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.splash);
        loadVitalInformation();
        super.onCreate(savedInstanceState);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            // A link that cannot be parsed goes to the home screen with a single "-" value.
            // processValues drops that value, so Splash receives an empty map.
            if (!manageData(intent.getDataString())) {
                //No Slot Found
                String[] values = new String[1];
                values[0] = "-";
                processTargetAndValue(ACTIVITY_HOME, values);
            }
        }
    }

    // Expects data shaped like "scheme://target=<name>:<key>=<value>;<key>=<value>"
    private boolean manageData(String string) {
        boolean handled = false;
        String target;

        String[] splitedDataString = string.split("//");

        if (splitedDataString.length >= 2) {
            String[] targetAndValue = splitedDataString[1].split(":");

            if (targetAndValue.length >= 2) {
                // A first segment with no "=" names no target. Anything after a second ":" is
                // ignored.
                String[] targetString = targetAndValue[0].split("=");
                if (targetString.length < 2) {
                    return false;
                }
                target = targetString[1];

                String[] values = targetAndValue[1].split(";");

                processTargetAndValue(target, values);

                handled = true;
            }
        }

        return handled;
    }



    private void processTargetAndValue(String target, String[] values) {
        String category = "External url";

        // Targets are matched ignoring case, so Product and PRODUCT also open the product screen.
        if (target.equalsIgnoreCase(UrlSchemeManager.ACTIVITY_PRODUCT)) {
            getAnalytics().reportEvent(category, "Hit", "Target: " + target + " Value: " + Arrays.toString(values));
            startProductViewWithValues(values);
        }
        else if (target.equalsIgnoreCase(UrlSchemeManager.ACTIVITY_HOME)) {
            getAnalytics().reportEvent(category, "Hit", "Target: " + target + " Value: " + Arrays.toString(values));
            startHomeViewWithValues(values);
        }
        else {
            getAnalytics().reportEvent(category, "Missed", "Target: " + target + " Value: " + Arrays.toString(values));
            // An unknown target opens no screen. This activity stays open and only shows the raw
            // target and values in a toast.
            Toast.makeText(this, "Target: " + target + " Value: " + Arrays.toString(values), Toast.LENGTH_LONG).show();
        }
    }

    private void startProductViewWithValues(String[] values) {
        Intent i = new Intent(getApplicationContext(), ProductView.class);
        i.putExtra("uriValues", processValues(values));
        startActivity(i);
        // finish removes this routing activity once the target screen has been started.
        finish();
    }

    private void startHomeViewWithValues(String[] values) {
        Intent i = new Intent(getApplicationContext(), Splash.class);
        i.putExtra("uriValues", processValues(values));
        startActivity(i);
        finish();
    }

    private HashMap<String, String> processValues(String[] values) {
        HashMap<String, String> newMap = new HashMap<String, String>();
        for (String pair : values) {
            String[] valueSplit = pair.split("=");
            // Pairs that do not split into exactly two parts are skipped, such as a=b=c or "-". A
            // repeated key keeps its last value.
            if (valueSplit.length == 2) {
                String key = valueSplit[0];
                String value = valueSplit[1];
                newMap.put(key, value);
            }
        }

        return newMap;
    }

    public void loadVitalInformation() {
        boolean forceLoad = false;

        NetworkManager.sharedFetcher(getApplicationContext()).loadCurrencies(forceLoad, new CurrencyBlock() {
            @Override
            public void errorLoadingCurrency(String description) {
                handleIntent(getIntent());
            }

            @Override
            public void finishedLoadingCurrencies() {
                // The currency for the current locale becomes the session's current currency,
                // replacing any saved choice before routing.
                QCurrency c = NetworkManager.sharedFetcher(getApplicationContext()).getCurrencyForCurrentLocale(getApplicationContext());
                QSessionManager.sharedInstance(getApplicationContext()).setCurrentCurrency(c);

                handleIntent(getIntent());
            }
        });
    }
}
