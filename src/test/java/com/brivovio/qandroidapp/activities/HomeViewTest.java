/*
 * Drives the home screen through Robolectric against a MarketStandIn backend that is started
 * before each test. Each test opens home for a department with AppHost.openHome and acts through
 * views, the action bar and popup menus. Searches finish asynchronously, so the tests poll with
 * AppHost.waitFor until the shown ads or the status text reach the expected value. The tests cover
 * listing, view-type cycling, drawer filters, category picking, my ads and favorites, release of
 * location updates on destroy, and recovery after a failed search.
 */
package com.brivovio.qandroidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.brivovio.qandroidapp.AppHost;
import com.brivovio.qandroidapp.AppTestRunner;
import com.brivovio.qandroidapp.GPSTracker;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.QSavedUserData;
import com.brivovio.qandroidapp.objects.BaseEnums;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import market.MarketStandIn;

@RunWith(AppTestRunner.class)
public class HomeViewTest {

    /**
     * The four ads of department 0 in the order the list shows them. Tests compare against the
     * whole list or against single entries taken from it, so reordering it breaks several
     * assertions.
     */
    private static final List<String> CLASSIFIEDS = List.of("Used phone with charger | 5,000,000 Toman",
            "Wooden dining table | 12,000,000 Toman", "New laptop | 3,780,000 Toman", "Winter coat | 1,500,000 Toman");

    @Before
    public void startBackend() throws Exception {
        // Runs before every test. One test stops the backend and starts it again, so this start is
        // what gives every test a running backend at its beginning.
        MarketStandIn.start();
    }

    /**
     * Reads the title from the custom view placed in the action bar, where home names its current
     * listing mode, such as my ads or favorites.
     */
    private static String title(Activity screen) {
        return AppHost.text(screen.getActionBar().getCustomView(), R.id.tv_title);
    }

    @Test
    public void browsingListsTheAdsRefreshesAndCyclesTheViewType() {
        HomeView home = AppHost.openHome(0);
        assertEquals(CLASSIFIEDS, AppHost.shownAds(home));
        GridView grid = home.findViewById(R.id.prodlist_grid);
        // Renders the first grid cell straight through the adapter. Its age label must be digits
        // followed by " w", for example "3 w". The label text is passed as the assertion message
        // so a failure shows it.
        String age = AppHost.text(grid.getAdapter().getView(0, null, grid), R.id.date_label);
        assertTrue(age, age.matches("\\d+ w"));

        // The footer toggle moves the saved view type one step on from vInfoTextList, so the
        // expected value is computed with getNextLayout rather than written as a constant.
        home.findViewById(R.id.footer_view).performClick();
        assertEquals(BaseEnums.ViewType.getNextLayout(BaseEnums.ViewType.vInfoTextList),
                QSavedUserData.savedData(home).getViewType());

        // Calls the pull-to-refresh listener directly. The results arrive asynchronously, so the
        // check polls instead of asserting at once.
        home.getOnRefreshListener().onRefresh();
        AppHost.waitFor("the refreshed ads", () -> AppHost.shownAds(home).equals(CLASSIFIEDS));
    }

    @Test
    public void closingTheDrawerSearchesWithItsFiltersAndBackRestoresThem() {
        HomeView home = AppHost.openHome(0);
        SlidingDrawer drawer = home.findViewById(R.id.searchDrawer);
        // The option button opens the search drawer. A second tap on it closes the drawer and runs
        // the search with the filters set while it was open.
        AppHost.tapBar(home, R.id.lay_option);
        home.findViewById(R.id.lay_advertiser).performClick();
        // Picks the row at Business's ordinal in the dialog opened by the advertiser row, so that
        // dialog lists advertisers in enum order.
        AppHost.pick(BaseEnums.Advertiser.Business.ordinal());
        ((EditText) home.findViewById(R.id.et_filter_max_price)).setText("1000");
        AppHost.tapBar(home, R.id.lay_option);
        assertFalse(drawer.isOpened());
        AppHost.waitFor("the business ads", () -> AppHost.shownAds(home).equals(List.of("New laptop | 3,780,000 Toman")));

        // Reopens the drawer and types a query without submitting it. Back must close the drawer,
        // clear the unsent text and keep the advertiser filter from the last search.
        AppHost.tapBar(home, R.id.lay_option);
        EditText text = home.findViewById(R.id.Search_field);
        text.setText("coat");
        home.onBackPressed();
        assertFalse(drawer.isOpened());
        assertEquals("", text.getText().toString());
        assertEquals(home.getString(R.string.business), AppHost.text(home, R.id.tv_advertiser_value));
    }

    @Test
    public void aPickedCategoryNarrowsTheList() {
        HomeView home = AppHost.openHome(0);
        AppHost.tapBar(home, R.id.lay_option);
        home.findViewById(R.id.sb_cat).performClick();
        CategoryBrowser browser = (CategoryBrowser) AppHost.next(home);
        ListView list = browser.getListView();
        ImageView icon = list.getChildAt(0).findViewById(R.id.cat_img);
        // Waits until the first row's icon has been loaded as a bitmap, so the clicks land on
        // fully bound rows.
        AppHost.waitFor("the category icon", () -> icon.getDrawable() instanceof BitmapDrawable);
        // Row 0 descends into Electronics, which the header then shows. lay_up returns one level,
        // and rows 1 and then 0 make the choice that home later shows as Furniture.
        shadowOf(list).performItemClick(0);
        assertEquals("Electronics", AppHost.text(browser, R.id.cat_textView));
        AppHost.tapBar(browser, R.id.lay_up);
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(0);
        // Passes the browser's result back to home the way onActivityResult would.
        AppHost.returnResult(home, browser);
        assertEquals("Furniture", AppHost.text(home, R.id.sb_cat_value));

        // Closing the drawer searches with the category just picked.
        AppHost.tapBar(home, R.id.lay_option);
        AppHost.waitFor("the furniture ads", () -> AppHost.shownAds(home).equals(List.of("Wooden dining table | 12,000,000 Toman")));
    }

    @Test
    public void myAdsSearchesBySavedEmailAndFavoritesListTheHeartedAds() {
        HomeView home = AppHost.openHome(0);
        // My ads searches by the saved contact email. It is set before the menu opens, and only
        // the first ad matches it.
        QSavedUserData.savedData(home).setContactEmail("ali@example.com");
        home.findViewById(R.id.footer_user).performClick();
        // The footer user button opens a popup menu, and its item is fired through the shadow
        // menu.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.myads, 0);
        AppHost.waitFor("my ads", () -> AppHost.shownAds(home).equals(List.of(CLASSIFIEDS.get(0))));
        assertEquals(home.getString(R.string.myads), title(home));

        // Hearting the first ad in its detail screen makes it the only favorite, so the favorites
        // list holds exactly that ad.
        ProductView ad = AppHost.tapAd(home, 0);
        ad.findViewById(R.id.img_favorite).performClick();
        home.findViewById(R.id.footer_user).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.favorites, 0);
        AppHost.waitFor("the favorites", () -> AppHost.shownAds(home).equals(List.of(CLASSIFIEDS.get(0))));

        // A refresh while favorites are shown must keep the favorites list and its title rather
        // than return to the general search.
        home.getOnRefreshListener().onRefresh();
        AppHost.waitFor("the refreshed favorites", () -> AppHost.shownAds(home).equals(List.of(CLASSIFIEDS.get(0))));
        assertEquals(home.getString(R.string.favorites), title(home));
    }

    @Test
    public void aClosedHomeLetsGoOfTheLocationService() {
        HomeView home = AppHost.openHome(0);
        // Destroying home must clear GPSTracker's listening block and remove home from the system
        // LocationManager's update listeners.
        AppHost.lifecycle(home).destroy();
        assertNull(GPSTracker.sharedInstance(home).getListeningBlock());
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(home));
    }

    @Test
    public void aFailedSearchStopsAndTheNextSearchRuns() {
        HomeView home = AppHost.openHome(0);
        // With the backend stopped, the refresh fails and the status view must show the server
        // error text.
        MarketStandIn.stop();
        home.getOnRefreshListener().onRefresh();
        TextView status = home.findViewById(R.id.status_title);
        AppHost.waitFor("the error", () -> home.getString(R.string.encountered_server_error_please_try_again)
                .equals(status.getText().toString()));
        // start declares Exception and the test method declares none, so a failure to start is
        // rethrown as AssertionError to fail the test.
        try {
            MarketStandIn.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // After the restart, a new refresh must run and list all four ads, so a failed search may
        // not block the searches that follow it.
        home.getOnRefreshListener().onRefresh();
        AppHost.waitFor("the ads again", () -> AppHost.shownAds(home).equals(CLASSIFIEDS));
    }
}
