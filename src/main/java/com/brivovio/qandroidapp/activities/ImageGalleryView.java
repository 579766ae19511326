/*
 * Reads the offer from the intent extra, binds the photo view and the position label, then shows
 * image 0. Each later tap on the photo moves one step forward, wrapping from the last image back
 * to the first. showImage keeps the position field in step with what is on screen. It asks
 * ImageManager for the 1024-size form of the image URL and loads it through the shared image
 * loader.
 */
package com.brivovio.qandroidapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.ImageManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.searchobjects.QOffer;

/**
 * Shows the photos of the offer in the extra "product" one at a time, with the position, e.g.
 * "2/4"; a tap on the photo shows the next one.
 */
public class ImageGalleryView extends QCoreActivity {

    private QOffer offer;
    private NetworkImageView imgPhoto;
    private TextView tvPosition;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_gallery);
        new QActionBar(this, QActionBar.Department.Off, QActionBar.OptionAction.Off, QActionBar.UpAction.On)
                .setTitle(R.string.images);

        offer = (QOffer) getIntent().getSerializableExtra("product");
        imgPhoto = (NetworkImageView) findViewById(R.id.img_gallery_photo);
        tvPosition = (TextView) findViewById(R.id.tv_gallery_position);
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The modulo wraps the index: with 4 images, position 3 gives (3 + 1) % 4 = 0, the
                // first image again.
                showImage((position + 1) % offer.getImages().length);
            }
        });
        showImage(0);
        QAnalytics.trackScreen(getApplicationContext(), "Image Gallery View");
    }

    private void showImage(int index) {
        // Stored before loading, so that the next tap counts from the image now shown.
        position = index;
        String url = ImageManager.processImageUrl(offer.getImages()[index], ImageManager.get1024ImageSize()).toString();
        imgPhoto.setImageUrl(url, ImageManager.sharedInstance(getApplicationContext()).getImageLoader());
        // The label is 1-based: index 2 of 4 images reads "3/4".
        tvPosition.setText((index + 1) + "/" + offer.getImages().length);
    }
}
