package com.brivovio.qandroidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.brivovio.qandroidapp.AppHost;
import com.brivovio.qandroidapp.AppTestRunner;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.managers.UrlSchemeManager;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;

import market.MarketStandIn;

@RunWith(AppTestRunner.class)
public class SettingsAndLinksTest {

    /**
     * Kept so a test can set remote config values before home opens.
     */
    private MarketStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = MarketStandIn.start();
    }

    /**
     * The footer settings button starts the settings activity, which is returned.
     */
    private static Activity openSettings(HomeView home) {
        home.findViewById(R.id.footer_set).performClick();
        return AppHost.next(home);
    }

    @Test
    public void theCurrencyChosenInSettingsPricesTheAds() {
        HomeView home = AppHost.openHome(0);
        Activity settings = openSettings(home);
        settings.findViewById(R.id.setting_currency_lay).performClick();
        ListActivity currencies = (ListActivity) AppHost.next(settings);
        // Row 1 is USD. After the result returns, settings shows USD and the already shown home
        // list is repriced: 5,000,000 / 4200 = 1,190.476…, shown as $1,190.48, where 4200 is the
        // rate StartUpTest reads for the first-start currency.
        shadowOf(currencies.getListView()).performItemClick(1);
        AppHost.returnResult(settings, currencies);
        assertEquals("USD", AppHost.text(settings, R.id.setting_currency_tv2));
        assertEquals("Used phone with charger | $1,190.48", AppHost.shownAds(home).get(0));
    }

    @Test
    public void aChosenLanguageIsSetAndKeptAtTheNextStart() {
        Activity settings = openSettings(AppHost.openHome(0));
        settings.findViewById(R.id.setting_lang_lay).performClick();
        // Entry 1 of the language dialog sets the default locale to Swedish in Sweden and also
        // switches the session currency to SEK.
        AppHost.pick(1);
        assertEquals(new Locale("sv", "SE"), Locale.getDefault());
        assertEquals("SEK", QSessionManager.sharedInstance(settings).getCurrentCurrency().getNameShort());

        // The JVM default is reset to US before a fresh Splash start, so reading sv afterwards
        // shows that the choice was stored and reapplied on start.
        Locale.setDefault(Locale.US);
        AppHost.start(Splash.class, new Intent());
        assertEquals("sv", Locale.getDefault().getLanguage());
    }

    @Test
    public void aLinkTileLoadsItsPage() {
        Activity settings = openSettings(AppHost.openHome(0));
        // The FAQ row opens a tile list. Clicking the first tile's view opens a WebView that loads
        // the FAQ page with locale=en appended.
        settings.findViewById(R.id.setting_faq_and_help_lay).performClick();
        Activity tiles = AppHost.next(settings);
        ListView list = tiles.findViewById(R.id.q_tile_viewer_list);
        list.getAdapter().getView(0, null, list).performClick();
        Activity page = AppHost.next(tiles);
        WebView web = page.findViewById(R.id.webView1);
        assertEquals("http://www.examplemarket.example/help/faq.html?locale=en", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Two page starts arrive before one finish, and each may show a progress dialog. The first
        // dialog is captured so the test can check that the finish closes it as well as the latest
        // one.
        client.onPageStarted(web, "http://www.examplemarket.example/help/faq.html", null);
        Dialog first = ShadowDialog.getLatestDialog();
        client.onPageStarted(web, "http://www.examplemarket.example/help/faq.html?locale=en", null);
        client.onPageFinished(web, "http://www.examplemarket.example/help/faq.html?locale=en");
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // External storage is marked mounted so the download has a place to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Remote config advertises version 1.1. Home must treat it as newer and offer the update
        // as soon as it opens.
        backend.setParseConfig("version_android", "1.1");
        HomeView home = AppHost.openHome(0);
        String offer = home.getString(R.string.app_update_available);
        AppHost.waitFor("the update offer", () -> offer.equals(AppHost.alertMessage()));
        // Accepting the offer opens the download activity. Once it starts the installer, the
        // intent must be a VIEW with the APK MIME type.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity download = AppHost.next(home);
        AppHost.waitFor("the installer", () -> shadowOf(download).peekNextStartedActivity() != null);
        Intent install = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The written file must be as long as target/resources.ap_, so a partly written download
        // fails the test.
        assertEquals(new File("target/resources.ap_").length(), new File(install.getData().getPath()).length());
    }

    @Test
    public void aFailedUpdateDownloadIsNotHandedToTheInstaller() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Home is opened while the backend is up, and the backend is stopped before the download
        // screen starts.
        AppHost.openHome(0);
        MarketStandIn.stop();
        Activity download = AppHost.start(DownloadLatestApplicationView.class, new Intent());
        // The failure is detected through the log line the download writes.
        AppHost.waitFor("the download error", () -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("Error downloading update")));
        // A further 500 ms after the error gives the task time to end, so an installer intent
        // started late would still be caught.
        long settled = System.currentTimeMillis() + 500;
        AppHost.waitFor("the download task's end", () -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(download).getNextStartedActivity());
    }

    @Test
    public void anAreaPickedOnTheMapIsSearched() {
        HomeView home = AppHost.openHome(0);
        AppHost.tapBar(home, R.id.lay_option);
        // Entry 0 of the location dialog opens LocationFinder. A map click chooses the point, and
        // the option button finishes with that area.
        home.findViewById(R.id.sb_loc).performClick();
        AppHost.pick(0);
        LocationFinder finder = (LocationFinder) AppHost.next(home);
        finder.onMapClick(new LatLng(59.3320, 18.0640));
        AppHost.tapBar(finder, R.id.lay_option);
        AppHost.returnResult(home, finder);
        AppHost.tapBar(home, R.id.lay_option);
        // Only one ad, which is not among department 0's four, lies in the picked area.
        AppHost.waitFor("the ads in that area", () -> AppHost.shownAds(home).equals(List.of("Bookshelf | 160,000 Toman")));
    }

    @Test
    public void theAreaPickerWithNoPlaceYetReturnsTheMapCentreAndLetsGoOfTheDevice() {
        LocationFinder finder = AppHost.start(LocationFinder.class, new Intent());
        // Idles the main looper so the finder's queued setup runs before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // With no place chosen, the my-location handler consumes the click. Finishing still
        // returns RESULT_OK, carrying the map centre.
        assertTrue(finder.onMyLocationButtonClick());
        AppHost.tapBar(finder, R.id.lay_option);
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        LocationManager manager = (LocationManager) finder.getSystemService(Context.LOCATION_SERVICE);
        // Destroying the finder must remove exactly one location update listener.
        int listening = shadowOf(manager).getLocationUpdateListeners().size();
        AppHost.lifecycle(finder).destroy();
        assertEquals(listening - 1, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void aProductLinkOpensThatAd() {
        AppHost.openHome(1);
        // A product link with id 2001 opens the vehicle ad's detail screen. Department 1's home is
        // opened first.
        Activity link = AppHost.start(UrlSchemeManager.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("qandroidapp://target=product:id=2001")));
        Activity ad = AppHost.next(link);
        AppHost.waitFor("the linked ad", () -> "35,000,000 Toman".equals(AppHost.text(ad, R.id.tv_price)));
    }

    @Test
    public void aLinkWithoutATargetOpensHome() {
        // A bare home link and a link that has a value but no target= part both land on Splash.
        for (String link : new String[]{"qandroidapp://home", "qandroidapp://home:id=1"}) {
            Activity manager = AppHost.start(UrlSchemeManager.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(Splash.class, AppHost.next(manager).getClass());
        }
    }

    @Test
    public void aLinkIsFollowedWhenTheCurrenciesFailToLoad() {
        // With the backend down the currency load fails, yet the link is still followed to Splash.
        MarketStandIn.stop();
        Activity link = AppHost.start(UrlSchemeManager.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("qandroidapp://target=home:id=1")));
        assertEquals(Splash.class, AppHost.next(link).getClass());
    }

    @Test
    public void aLinkToAnUnknownTargetIsReportedAndOpensNothing() {
        AppHost.openHome(1);
        Activity link = AppHost.start(UrlSchemeManager.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("qandroidapp://target=nowhere:id=1")));
        AppHost.waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown target is reported in a toast that names the target and the remaining parts,
        // and no activity starts.
        assertEquals("Target: nowhere Value: [id=1]", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(link).getNextStartedActivity());
    }
}
