/*
 * Tests the ad creation form opened from the home footer of department 1, against MarketStandIn.
 * Helpers fill the form as a user would: they pick a category in the browser, type the fields,
 * tick the terms box and attach photos by answering the gallery request with generated PNG bytes
 * registered in the content resolver. Tests then publish and poll for the resulting alert while
 * inspecting what the backend stored, or they check single controls, number limits, recreation
 * under a locale without a country, and the location picker.
 */
package com.brivovio.qandroidapp.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.brivovio.qandroidapp.AppHost;
import com.brivovio.qandroidapp.AppTestRunner;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.HomeView;
import com.brivovio.qandroidapp.activities.ProductView;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.postobjects.Vehicle;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import market.MarketStandIn;

@RunWith(AppTestRunner.class)
public class CreateAdTest {

    private MarketStandIn backend;
    private HomeView home;
    private CreateAdActivity form;

    @Before
    public void openTheVehicleForm() throws Exception {
        backend = MarketStandIn.start();
        home = AppHost.openHome(1);
        home.findViewById(R.id.footer_add).performClick();
        form = (CreateAdActivity) AppHost.next(home);
    }

    /**
     * Sets text on any TextView by id. The form's stored values follow this text, as the
     * large-number test shows.
     */
    private void type(int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /**
     * Encodes a blank 40×30 RGB image as PNG in memory, giving bytes that decode as a real image.
     */
    private static byte[] photo() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** Fills the slot with a photo picked in the gallery, as the gallery answers. */
    private void addPhoto(int slotId) throws IOException {
        // The slot opens a source dialog, and entry 0 starts the gallery request. That request is
        // taken from the shadow and answered with a content URI unique to the slot id.
        form.findViewById(slotId).performClick();
        AppHost.pick(0);
        Intent request = shadowOf(form).getNextStartedActivity();
        Uri picked = Uri.parse("content://media/external/images/media/" + slotId);
        // The stream is registered before the result is delivered, so the URI can be opened while
        // the form handles the result.
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo()));
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private void fillInACar() throws IOException {
        form.findViewById(R.id.lay_create_ad_category).performClick();
        Activity browser = AppHost.next(form);
        // Two clicks on row 0 open the first top-level vehicle category and then pick its first
        // child, which the form shows as Sedan.
        shadowOf(((android.app.ListActivity) browser).getListView()).performItemClick(0);
        shadowOf(((android.app.ListActivity) browser).getListView()).performItemClick(0);
        AppHost.returnResult(form, browser);
        AppHost.waitFor("the category", () -> "Sedan".equals(AppHost.text(form, R.id.tv_create_ad_category_value)));
        type(R.id.tv_create_ad_vehicle_make_value, "Peugeot");
        type(R.id.tv_create_ad_vehicle_model_value, "405");
        type(R.id.tv_create_ad_vehicle_modelyear_value, "2012");
        type(R.id.tv_create_ad_vehicle_mileage_value, "120000");
        type(R.id.et_create_ad_advertiser_name, "Nima");
        type(R.id.et_create_ad_advertiser_email, "nima@example.com");
        type(R.id.et_create_ad_advertiser_phone, "09127777777");
        type(R.id.et_create_ad_title, "Peugeot 405 in good shape");
        type(R.id.et_create_ad_description, "One owner.");
        type(R.id.et_create_ad_price_value, "42000000");
        // Ticking the terms box completes the form apart from the photos.
        form.findViewById(R.id.cb_create_ad_changed_terms).performClick();
    }

    private AlertDialog waitForAlert(int messageId) {
        String message = form.getString(messageId);
        AppHost.waitFor("the alert: " + message, () -> message.equals(AppHost.alertMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aVehicleAdWithTwoPhotosIsPublishedAndShown() throws Exception {
        fillInACar();
        addPhoto(R.id.img_create_ad_image_0);
        addPhoto(R.id.img_create_ad_image_1);
        // The image count taken before publishing, so the two uploads can be counted.
        int imagesBefore = backend.images().size();

        form.findViewById(R.id.btn_create_ad_publish).performClick();
        // Publishing ends in the waiting-for-review alert, and its positive button leads on to a
        // new home and then to the ad's detail.
        waitForAlert(R.string.message_waitingforreview).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(imagesBefore + 2, backend.images().size());
        JsonObject posted = backend.offers("vehicle").get(backend.offers("vehicle").size() - 1);
        JsonObject subject = posted.getAsJsonObject("subject");
        // The posted subject joins make, model, year, milage and transmission. MANUAL was never
        // typed, so it is the form's default.
        assertEquals("Peugeot 405 2012 120000 MANUAL", subject.get("make").getAsString() + " " + subject.get("model").getAsString()
                + " " + subject.get("year").getAsInt() + " " + subject.get("milage").getAsInt() + " " + subject.get("transmission").getAsString());
        assertEquals(42000000, posted.get("price").getAsDouble(), 0);
        assertEquals("nima@example.com", posted.getAsJsonObject("contact").get("email").getAsString());
        assertEquals(2, posted.getAsJsonArray("images").size());
        // Two image ids are posted, and the second must be among the images the backend stored.
        assertTrue(backend.images().containsKey(posted.getAsJsonArray("images").get(1).getAsString()));

        Activity newHome = AppHost.next(form);
        ProductView shown = (ProductView) AppHost.next(newHome);
        assertEquals("42,000,000 Toman", AppHost.text(shown, R.id.tv_price));
        // The detail screen receives the posted offer as the "offer" extra, carrying the id the
        // backend assigned.
        assertEquals(posted.get("id").getAsString(), ((com.brivovio.qandroidapp.searchobjects.QOffer) shown.getIntent().getSerializableExtra("offer")).getId());
    }

    @Test
    public void publishingWithoutTitleListsItAsMissing() throws Exception {
        fillInACar();
        // Only the title is cleared, so the missing-fields alert names just the title label.
        type(R.id.et_create_ad_title, "");
        form.findViewById(R.id.btn_create_ad_publish).performClick();
        waitForAlert(R.string.title);
    }

    @Test
    public void theConditionCanBeChosen() {
        form.findViewById(R.id.lay_create_ad_condition).performClick();
        // Entry 1 of the condition dialog is New. Both the offer and the label must change.
        AppHost.pick(1);
        assertEquals(com.brivovio.qandroidapp.objects.BaseEnums.Condition.New, form.getOffer().getCondition());
        assertEquals(form.getString(R.string.New), AppHost.text(form, R.id.tv_create_ad_condition_value));
    }

    @Test
    public void aNumberTooLargeStoresNoValue() {
        // Eleven digits exceed the int range of 2,147,483,647, so no mileage value is stored
        // rather than a wrapped one.
        type(R.id.tv_create_ad_vehicle_mileage_value, "99999999999");
        assertNull(QSessionManager.sharedInstance(form).getAd().getVehicle().get(Vehicle._Mileage));
    }

    @Test
    public void theFormIsRestoredForALanguageWithoutCountry() {
        // With a language-only locale, recreating a freshly opened form must succeed and leave the
        // default locale unchanged.
        Locale.setDefault(new Locale("en"));
        home.findViewById(R.id.footer_add).performClick();
        AppHost.lifecycle(AppHost.next(home)).recreate();
        assertEquals(new Locale("en"), Locale.getDefault());
    }

    @Test
    public void theLocationScreenWithoutAFixOrAnAnswerKeepsTheAdsLocation() {
        QLocation before = form.getOffer().getQLocation();
        form.findViewById(R.id.lay_create_ad_offer_location).performClick();
        Post_LocationView picker = (Post_LocationView) AppHost.next(form);
        LocationManager manager = (LocationManager) picker.getSystemService(Context.LOCATION_SERVICE);
        // All three providers report no last location, so the picker has no fix. The my-location
        // click is still consumed, and an OK result with an empty intent must leave the ad's
        // location as it was.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.onMyLocationButtonClick());
        picker.setResult(Activity.RESULT_OK, new Intent());
        AppHost.returnResult(form, picker);
        assertEquals(before, form.getOffer().getQLocation());
    }

    @Test
    public void theFeeIntervalCanBeChosen() {
        form.findViewById(R.id.tv_create_ad_fee_interval_value).performClick();
        // Entry 2 of the interval dialog is Monthly, and the label shows its name resource.
        AppHost.pick(2);
        assertEquals(com.brivovio.qandroidapp.objects.BaseEnums.Interval.Monthly, form.getOffer().getFeeInterval());
        assertEquals(form.getString(com.brivovio.qandroidapp.objects.BaseEnums.Interval.Monthly.nameResource),
                AppHost.text(form, R.id.tv_create_ad_fee_interval_value));
    }

    @Test
    public void aFailedPhotoUploadEndsInTheErrorAlertWithPublishEnabled() throws Exception {
        fillInACar();
        addPhoto(R.id.img_create_ad_image_0);
        // The backend stops after the photo is attached, so the upload fails. The error alert must
        // appear and publish must be enabled again so the user can retry.
        MarketStandIn.stop();
        form.findViewById(R.id.btn_create_ad_publish).performClick();
        waitForAlert(R.string.encountered_server_error_please_try_again);
        assertTrue(form.findViewById(R.id.btn_create_ad_publish).isEnabled());
    }
}
