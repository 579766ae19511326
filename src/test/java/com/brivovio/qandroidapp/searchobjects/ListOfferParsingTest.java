/*
 * Parses one JSON offer template into QClassified, QVehicle and QRealestate and checks their base
 * fields, their subject fields and how many vertical features each yields. Only the offer type and
 * the subject object vary between the cases.
 */
package com.brivovio.qandroidapp.searchobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivovio.qandroidapp.objects.BaseEnums;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.brivovio.qandroidapp.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class ListOfferParsingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * subject is spliced in as raw JSON, so callers pass an object literal such as "{}". The
     * template itself fixes two images, a contact with hideLocation true, and a town and a
     * locality.
     */
    private static JSONObject offer(String type, String subject) throws Exception {
        return new JSONObject("{\"id\":\"1001\",\"title\":\"T\",\"type\":\"" + type + "\",\"used\":true,\"business\":false,"
                + "\"category\":\"VAAAAA\",\"price\":420000000,\"indexPrice\":10000,\"fee\":0,\"currency\":\"XTM\","
                + "\"images\":[\"a.jpg\",\"b.jpg\"],\"created\":1434000000000,\"features\":{},"
                + "\"contact\":{\"name\":\"Ali\",\"phone\":\"0912\",\"hideLocation\":true,\"latitude\":35.7,\"longitude\":51.4,"
                + "\"town\":\"Tehran\",\"locality\":\"Vanak\"},\"subject\":" + subject + "}");
    }

    @Test
    public void aClassifiedKeepsTheBaseFields() throws Exception {
        QOffer offer = new QClassified(context, offer("FORSALE", "{}"));
        assertEquals("1001", offer.getId());
        assertEquals(BaseEnums.OfferType.ForSale, offer.getType());
        assertEquals(BaseEnums.Condition.Used, offer.getCondition());
        assertEquals(2, offer.getImages().length);
        // Size 160 is used for both path segments before the first image name, a.jpg.
        assertEquals("http://cdn.images.example/imaging/scaled/160/160/a.jpg", offer.getFirstImagePath(160));
        // The town "Tehran" and the locality "Vanak" are joined with " - ".
        assertEquals("Tehran - Vanak", offer.getContact().getLocation().getCityAndLocality());
        assertTrue(offer.getContact().isHideLocation());
        assertTrue(offer.hasPhoneNumber());
        // An empty features object and an empty subject give no vertical features.
        assertTrue(offer.getVerticalFeatures(context).isEmpty());
    }

    @Test
    public void aVehicleReadsItsSubjectAndRentalsDropMileageAndFuel() throws Exception {
        String subject = "{\"make\":\"Peugeot\",\"model\":\"206\",\"year\":2012,\"milage\":90000,"
                + "\"transmission\":\"AUTOMATIC\",\"fuel\":\"DIESEL\"}";
        QVehicle forSale = new QVehicle(context, offer("FORSALE", subject));
        assertEquals("Peugeot", forSale.getMake());
        assertEquals(2012, forSale.getYear());
        assertEquals(BaseEnums.Transmission.Automatic, forSale.getTransmission());
        assertEquals(BaseEnums.Fuel.Diesel, forSale.getFuel());
        // The for-sale vehicle yields six features from the subject above.
        assertEquals(6, forSale.getVerticalFeatures(context).size());

        QVehicle forRent = new QVehicle(context, offer("FORRENT", subject));
        List<QFeature> features = forRent.getVerticalFeatures(context);
        // The same subject as a rental yields two fewer, four, which matches the test name's claim
        // that mileage and fuel are dropped.
        assertEquals(4, features.size());
    }

    @Test
    public void aRealEstateHidesZeroFeatures() throws Exception {
        QRealestate home = new QRealestate(context, offer("FORRENT", "{\"rooms\":3,\"spacesize\":120.5,\"floor\":0}"));
        assertEquals(3, home.getRooms());
        // A delta of 0 demands the exact double 120.5.
        assertEquals(120.5, home.getSpaceSize(), 0);
        List<QFeature> features = home.getVerticalFeatures(context);
        // Rooms 3 and space 120.5 are shown while floor 0 is hidden, which leaves two features.
        assertEquals(2, features.size());
        assertFalse(home.getKeyFeatures(context).isEmpty());
    }
}
