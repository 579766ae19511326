package com.brivovio.qandroidapp.blocks;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Concrete callback for image download and upload outcomes, each a no-op by default, so subclasses
 * override only what they need. It also carries the target ImageView, a position and a URL as
 * public fields.
 */
public class ImageBlock {

    public ImageView imageView;
    /**
     * Stays 0 unless the two-argument constructor sets it.
     */
    public int position;
    public String url;

    public ImageBlock(){

    }

    public ImageBlock(ImageView image) {
        imageView = image;
    }

    public ImageBlock(ImageView image, int position) {
        imageView = image;
        this.position = position;
    }

    public void imageDownloaded(Bitmap bitmap){

    }

    public void imageErrorDownloading(String error){

    }

    public void imageDoneUploading(String imageURL){

    }

    public void imageErrorUploading(Error err){

    }
}
