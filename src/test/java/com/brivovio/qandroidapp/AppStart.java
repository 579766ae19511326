package com.brivovio.qandroidapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brivovio.qandroidapp.activities.HomeView;
import com.brivovio.qandroidapp.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;

import market.MarketStandIn;

/**
 * The start: runs the backend stand-in and the app in its host. Robolectric launches Splash, and
 * the run follows the screens it opens, printing what each shows. On the department choice it
 * picks the department given as -Ddepartment (0 classifieds, 1 vehicles, 2 real estate; 1 when
 * not given). Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MarketStandIn.start();
        Activity screen = AppHost.start(Splash.class, new Intent());
        show(screen);
        // Follows one screen at a time until HomeView; only the department screen needs a tap.
        while (!(screen instanceof HomeView)) {
            if (screen.findViewById(R.id.department_grid_view) != null) {
                GridView tiles = screen.findViewById(R.id.department_grid_view);
                // Waits for all three tiles, since the child index is the department number.
                AppHost.waitFor("the department tiles", () -> tiles.getChildCount() == 3);
                tiles.getChildAt(Integer.getInteger("department", 1)).performClick();
            }
            screen = AppHost.next(screen);
            show(screen);
        }
        Activity home = screen;
        AppHost.locate(35.709803, 51.422603);
        AppHost.waitFor("the department's ads", () -> !AppHost.shownAds(home).isEmpty());
        for (String ad : AppHost.shownAds(home)) {
            System.out.println("    " + ad);
        }
    }

    private static void show(Activity screen) {
        // Screens without an action bar print their window title.
        View bar = screen.getActionBar() == null ? null : screen.getActionBar().getCustomView();
        CharSequence title = bar == null ? screen.getTitle() : ((TextView) bar.findViewById(R.id.tv_title)).getText();
        System.out.println(screen.getClass().getSimpleName() + ": " + title);
    }
}
