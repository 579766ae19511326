/*
 * Holds one offer's listing data, from title, prices and seller details to coordinates and
 * contact, along with cached copies of its first image. A full-size copy is kept as JPEG bytes in
 * imagesByte and a thumbnail no larger than 300 pixels on its longer side in thumbnail.
 * fetchFirstImage serves the cached copy when present and otherwise downloads the first image URL
 * through ImageManager. The download is sized to the screen width, or a third of it for
 * thumbnails, and its result is passed to the caller before being saved for later calls.
 */
package com.brivovio.qandroidapp.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.brivovio.qandroidapp.managers.ImageManager;
import com.brivovio.qandroidapp.managers.QLocationManager;
import com.brivovio.qandroidapp.postobjects.Contact;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class QOffer implements Serializable {

    private static final long serialVersionUID = -440321166331762671L;
    private List<String> images;
    private String title;
    private int condition;
    private double price;
    private double indexPrice;
    private String currency;
    private String description;
    private String retailer;
    private String retailerId;
    private String externalURL;
    private boolean webshop;

    public double getIndexPrice() {
        return indexPrice;
    }

    public void setIndexPrice(double indexPrice) {
        this.indexPrice = indexPrice;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    private double longitude;
    private double latitude;

    /**
     * Created empty on first access by getImagesByte, so callers never see null.
     */
    private List<byte[]> imagesByte;

    public List<byte[]> getImagesByte() {
        if (imagesByte == null) {
            imagesByte = new ArrayList<byte[]>();
        }
        return imagesByte;
    }

    private byte[] thumbnail;

    private String location;

    private String site;

    public boolean selected;

    private int flags;

    private int advertiserType;

    private long published;

    private String externalId;

    private String key;

    private long created;
    private String locationName;
    private Contact contact;

    /**
     * Full-size images are appended to the list, so a second full-size download adds another entry
     * while reads keep using entry 0. Non-full-size images are scaled down and replace the single
     * thumbnail.
     */
    private void saveImage(Bitmap imageBM, int imagePosition,boolean isBest) {
        if (isBest) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            imageBM.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            byte[] byteArray = stream.toByteArray();
            getImagesByte().add(byteArray);
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            imageBM = scaleImageToProperSize(imageBM);

            imageBM.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            byte[] byteArray = stream.toByteArray();
            thumbnail = byteArray;
        }
    }

    /**
     * Caps the longer side at 300 and keeps the aspect ratio. For example, 1200x800 becomes
     * 300x200 and 400x900 becomes 133x300 after truncation; images already within 300 keep their
     * size.
     */
    private Bitmap scaleImageToProperSize(Bitmap bm) {

        double originalWidth = bm.getWidth();
        double originalHeight = bm.getHeight();

        double scaledHeight, scaledWidth;

        int maxSize = 300;

        if (originalWidth > originalHeight) {
            if (originalWidth > maxSize) {
                scaledWidth = maxSize;
            } else {
                scaledWidth = originalWidth;
            }
            scaledHeight = originalHeight / originalWidth * scaledWidth;
        } else {
            if (originalHeight > maxSize) {
                scaledHeight = maxSize;
            } else {
                scaledHeight = originalHeight;
            }
            scaledWidth = originalWidth / originalHeight * scaledHeight;
        }

        return Bitmap.createScaledBitmap(bm, (int) scaledWidth, (int) scaledHeight, false);
    }


    /**
     * Only decodes what is cached and never downloads; it returns null when the requested kind is
     * not cached yet.
     */
    public Bitmap getFirstImage(Context ctx, boolean best) {

        Bitmap bm = null;
        if (best) {
            if (getImagesByte().size() > 0) {
                byte[] byteArray = getImagesByte().get(0);
                bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }
        } else {
            if (thumbnail != null) {
                bm = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
            }
        }

        return bm;
    }

    public boolean haveImageURLs() {
        return images != null && images.size() > 0;
    }

    /**
     * In full-size mode the cache wins, and otherwise a download starts only if the URL list is
     * non-empty, so with both empty the block is never called. In thumbnail mode a missing
     * thumbnail always leads to downloadFirstImage, which reports an error when there are no URLs.
     */
    public void fetchFirstImage(Context ctx, final ImageBlock imgBlock, final boolean best, int screenWidth) {
        if (best) {
            if (getImagesByte().size() > 0) {
                decodeFirstImage(imgBlock, best);
            } else if (images.size() > 0) {
                downloadFirstImage(ctx, imgBlock, best, screenWidth);
            }
        } else {
            if (thumbnail != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                imgBlock.imageDownloaded(bm);
            } else {
                downloadFirstImage(ctx, imgBlock, best, screenWidth);
            }

        }

    }

    /**
     * Also handles the thumbnail case, although the shown caller passes it only full-size requests
     * with a non-empty cache.
     */
    private void decodeFirstImage(final ImageBlock imgBlock, final boolean best) {
        Bitmap bm;
        if (best && getImagesByte().size() > 0) {
            byte[] byteArray = getImagesByte().get(0);
            bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            imgBlock.imageDownloaded(bm);
        } else {
            bm = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
            imgBlock.imageDownloaded(bm);
        }
    }

    private void downloadFirstImage(final Context ctx, final ImageBlock imgBlock, final boolean best, int screenWidth) {

        // A missing or empty URL list is reported to the caller as a download error.
        if (images == null || images.size() == 0) {
            imgBlock.imageErrorDownloading("Error downloading image!");
            return;
        }

        // The caller's block gets the bitmap first; only afterwards is a non-null result cached
        // through saveImage, before the base handler runs.
        ImageBlock imageManagerBlock = new ImageBlock() {

            @Override
            public void imageDownloaded(Bitmap imageBM) {
                imgBlock.imageDownloaded(imageBM);

                if (imageBM != null) {
                    saveImage(imageBM, 0, best);
                }
                super.imageDownloaded(imageBM);
            }

            @Override
            public void imageErrorDownloading(String errorMessage) {
                imgBlock.imageErrorDownloading(errorMessage);
                super.imageErrorDownloading(errorMessage);

            }
        };

        // Asks for the full screen width for full-size images and a third of it for thumbnails, so
        // a 1080-pixel screen requests 360 for a thumbnail.
        URL url = ImageManager.processImageUrl(images.get(0), best ? screenWidth : screenWidth / 3);
        // When the URL cannot be processed, that is reported as a download error.
        if (url != null) {
            // The processed URL is recorded on the caller's block before the download starts.
            imgBlock.url = url.toString();
            ImageManager.sharedInstance(ctx).getImageWithUrl(url.toString(), imageManagerBlock);
        } else {
            imgBlock.imageErrorDownloading("Error downloading image!");
        }

    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public boolean getWebshop() {
        return webshop;
    }

    public String getExternalURL() {
        return externalURL;
    }

    public String getRetailerId() {
        return retailerId;
    }

    public String getDescription() {
        return description;
    }

    public String getRetailer() {
        return retailer;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<String> getImageURLs() {
        return images;
    }

    public String getLocationID() {
        return location;
    }

    /**
     * Condition 0 maps to the "new" string and 1 to "used"; any other value gives an empty string.
     */
    public String getCondition(Context context) {
        String c = "";
        switch (condition) {
            case 0:
                c = context.getString(R.string.New);
                break;
            case 1:
                c = context.getString(R.string.used);
                break;
        }

        return c;
    }

    public long getPublished() {
        return published;
    }

    public String getSite() {
        return site;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * The advertiser is stored as its int id and mapped back through BaseEnums.Advertiser on every
     * read.
     */
    public BaseEnums.Advertiser getAdvertiser() {
        return BaseEnums.Advertiser.getAdvertiser(advertiserType);
    }

    public void setAdvertiser(BaseEnums.Advertiser adveriser) {
        advertiserType = adveriser.id;
    }

    public String getExternalId() {
        return externalId;
    }

    public long getCreated() {
        return created;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getKey() {
        return key;
    }


    /**
     * Looks up the name from the coordinates once and caches it. Any exception is swallowed and
     * leaves the name null, so the next call tries again.
     */
    public String getLocationName(Context c) {
        if (locationName == null) {
            try {
                locationName = QLocationManager.getGistLocationFrom(c, latitude, longitude).name;
            } catch (Exception e) {
            }
        }

        return locationName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Clears the URL list and the thumbnail but keeps the full-size bytes; images must be non-null
     * here.
     */
    public void clearHeavyData(){
        images.clear();
        thumbnail=null;
    }

    @Override
    public String toString() {
        return "QOffer [title=" + title + ", indexPrice=" + indexPrice
                + ", currency=" + currency + "]";
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
