/*
 * Tests the ad detail screen opened by tapping the first ad of department 1, with the backend kept
 * in a field so that tests can read what it received. The tests cover price and feature rendering,
 * intents handed to the dialer, map and SMS apps, the gallery position label and the seller map.
 * They also cover sending a contact message, closing its progress dialog on pause, and refusing a
 * report that has no reason.
 */
package com.brivovio.qandroidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivovio.qandroidapp.AppHost;
import com.brivovio.qandroidapp.AppTestRunner;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.searchobjects.QFeature;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import market.MarketStandIn;

@RunWith(AppTestRunner.class)
public class ProductViewTest {

    /**
     * The instance returned by start. Tests read the messages it recorded.
     */
    private MarketStandIn backend;
    private ProductView ad;

    @Before
    public void openTheFirstVehicleAd() throws Exception {
        backend = MarketStandIn.start();
        // Department 1's first ad is the one every assertion expects: priced 35,000,000 Toman,
        // with offer id 2001.
        ad = AppHost.tapAd(AppHost.openHome(1), 0);
    }

    @Test
    public void showsThePriceAndFeaturesAndHandsCallAndMapToTheSystem() {
        assertEquals("35,000,000 Toman", AppHost.text(ad, R.id.tv_price));
        ListView features = ad.findViewById(R.id.lv_vertical_features);
        // Six feature rows. Item 0 is the make, checked as its title and value joined by ": ".
        assertEquals(6, features.getAdapter().getCount());
        QFeature make = (QFeature) features.getAdapter().getItem(0);
        assertEquals("Make: Peugeot", make.getTitle() + ": " + make.getValue());

        // The call button starts ACTION_DIAL with a tel: URI, which opens the dialer with the
        // seller's number filled in.
        ad.findViewById(R.id.lay_call).performClick();
        Intent call = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:09121111111", call.getDataString());

        // The maps button sends the ad's coordinates both as the geo: centre and as the q query.
        ad.findViewById(R.id.img_open_google_maps).performClick();
        assertEquals("geo:35.7575,51.4098?q=35.7575,51.4098", shadowOf(ad).getNextStartedActivity().getDataString());
    }

    @Test
    public void theGalleryCountsThePhotos() {
        ad.findViewById(R.id.lay_ad_photo).performClick();
        Activity gallery = AppHost.next(ad);
        // The label shows the one-based position over the photo count: 1/2 when the gallery opens
        // and 2/2 after the photo is tapped.
        assertEquals("1/2", AppHost.text(gallery, R.id.tv_gallery_position));
        ImageView photo = gallery.findViewById(R.id.img_gallery_photo);
        // Waits for the first photo to load so that the tap advances from a loaded image.
        AppHost.waitFor("the seed photo", () -> photo.getDrawable() instanceof BitmapDrawable);
        gallery.findViewById(R.id.img_gallery_photo).performClick();
        assertEquals("2/2", AppHost.text(gallery, R.id.tv_gallery_position));
    }

    @Test
    public void theSellerMapCentresOnTheAdsPlaceAndNamesIt() {
        ad.findViewById(R.id.lay_map).performClick();
        Activity map = AppHost.next(ad);
        AppHost.waitFor("the camera", () -> true);
        // The map fragment's camera must rest on the same coordinates as the geo: URI in the
        // previous test.
        LatLng target = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.contact_map)).getMap().getCameraPosition().target;
        assertEquals(new LatLng(35.7575, 51.4098), target);
        assertEquals("Tehran", AppHost.text(map, R.id.contact_address));
        map.findViewById(R.id.contact_sms).performClick();
        assertEquals("sms:09121111111", shadowOf(map).getNextStartedActivity().getDataString());
    }

    /**
     * Opens the email contact form, fills name, email and message and presses send. It returns the
     * form so callers can check the result alert or the progress dialog.
     */
    private Activity sendAMessage() {
        ad.findViewById(R.id.lay_email).performClick();
        Activity mail = AppHost.next(ad);
        ((EditText) mail.findViewById(R.id.contact_name)).setText("Buyer");
        ((EditText) mail.findViewById(R.id.contact_email)).setText("buyer@example.com");
        ((EditText) mail.findViewById(R.id.contact_message)).setText("Is it still for sale?");
        mail.findViewById(R.id.contact_send_btn).performClick();
        return mail;
    }

    @Test
    public void aContactMessageReachesTheBackend() {
        Activity mail = sendAMessage();
        AppHost.waitFor("the sent alert", () -> mail.getString(R.string.your_message_was_sent).equals(AppHost.alertMessage()));
        // The last recorded message is the one just sent. Its department, kind and offer id mark
        // it as a vehicle contact about ad 2001, and its JSON body holds the typed text under
        // "message".
        MarketStandIn.Message message = backend.messages().get(backend.messages().size() - 1);
        assertEquals("vehicle contact 2001", message.department + " " + message.kind + " " + message.offerId);
        assertEquals("Is it still for sale?", message.body.get("message").getAsString());
    }

    @Test
    public void leavingWhileAMessageIsSentClosesItsProgress() {
        Activity mail = sendAMessage();
        // Right after send, the request is still running and its progress dialog is the latest
        // dialog. Pausing the form must close it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AppHost.lifecycle(mail).pause();
        assertFalse(progress.isShowing());
    }

    @Test
    public void aReportWithoutReasonIsRefused() {
        // The message count taken before sending, so the last assertion shows that nothing reached
        // the backend.
        int before = backend.messages().size();
        ad.findViewById(R.id.btn_report).performClick();
        Activity report = AppHost.next(ad);
        ((EditText) report.findViewById(R.id.contact_email)).setText("buyer@example.com");
        report.findViewById(R.id.contact_send_btn).performClick();
        // The missing-fields alert puts each missing label on its own line. Only the email is
        // filled, so the message label and one newline are expected.
        String missing = report.getString(R.string.message) + "\n";
        AppHost.waitFor("the missing-fields alert", () -> missing.equals(AppHost.alertMessage()));
        assertEquals(before, backend.messages().size());
    }
}
