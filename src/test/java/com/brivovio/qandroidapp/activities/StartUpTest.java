/*
 * Tests the Splash start path, where currencies load and the app then goes to DepartmentSelector
 * or HomeView depending on whether a department was saved. A silent backend must bring a retry
 * alert instead. Each test starts MarketStandIn and reads the activity that Splash starts with
 * AppHost.next.
 */
package com.brivovio.qandroidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.util.List;

import com.brivovio.qandroidapp.AppHost;
import com.brivovio.qandroidapp.AppTestRunner;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.managers.QSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import market.MarketStandIn;

@RunWith(AppTestRunner.class)
public class StartUpTest {

    @Before
    public void startBackend() throws Exception {
        MarketStandIn.start();
    }

    @Test
    public void aFirstStartLoadsCurrenciesAndOpensTheDepartmentChoice() {
        Activity next = AppHost.next(AppHost.start(Splash.class, new Intent()));
        assertEquals(DepartmentSelector.class, next.getClass());
        // A first start sets the current currency to XTM with rate 4200.0, compared with zero
        // tolerance.
        assertEquals("XTM", QSessionManager.sharedInstance(next).getCurrentCurrency().getNameShort());
        assertEquals(4200.0, QSessionManager.sharedInstance(next).getCurrentCurrency().getCurrencyRate(), 0);
    }

    @Test
    public void aSavedDepartmentOpensHome() {
        // With department 1 saved before the start, Splash skips the chooser, and home's current
        // category is VA.
        QSavedUserData.savedData(RuntimeEnvironment.getApplication()).setCurrentDepartment(1);
        Activity next = AppHost.next(AppHost.start(Splash.class, new Intent()));
        assertEquals(HomeView.class, next.getClass());
        assertEquals("VA", QSessionManager.sharedInstance(next).getCurrentCategory().getCategoryID());
    }

    @Test
    public void choosingVehiclesOpensHomeWithTheVehicleAds() {
        DepartmentSelector selector = (DepartmentSelector) AppHost.next(AppHost.start(Splash.class, new Intent()));
        GridView tiles = selector.findViewById(R.id.department_grid_view);
        // The tiles appear once loaded, three in all. Each tile's name label must have a height
        // and end inside its tile, so no name is clipped.
        AppHost.waitFor("the department tiles", () -> tiles.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            View tile = tiles.getChildAt(i), name = tile.findViewById(R.id.department_name_tv);
            assertTrue(name.getHeight() > 0 && name.getBottom() <= tile.getHeight());
        }
        // The second tile selects department 1 and saves it at once.
        tiles.getChildAt(1).performClick();
        assertEquals(1, QSavedUserData.savedData(selector).getCurrentDepartment());

        Activity home = AppHost.next(selector);
        // A device location is supplied after home opens. The four vehicle ads must then appear in
        // this order, the last one priced per day.
        AppHost.locate(35.709803, 51.422603);
        AppHost.waitFor("the vehicle ads", () -> AppHost.shownAds(home).size() == 4);
        List<String> ads = AppHost.shownAds(home);
        assertEquals(List.of("Peugeot 206 2012 | 35,000,000 Toman", "Toyota Corolla sedan | 120,000,000 Toman",
                "Honda motorcycle | 8,000,000 Toman", "SUV for rent | 500,000 Toman / Daily"), ads);
    }

    @Test
    public void aSilentBackendBringsTheRetryAlert() {
        // With the backend stopped, Splash must show the retry alert and start no activity.
        MarketStandIn.stop();
        Splash splash = AppHost.start(Splash.class, new Intent());
        String retry = splash.getString(R.string.unable_to_connect_to_internet__please_check_your_internet_connection_and_retry);
        AppHost.waitFor("the retry alert", () -> retry.equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
