/*
 * Wraps one first-image request for an offer as a Runnable, so an executor thread can call
 * QOffer.fetchFirstImage with the stored context, callback block and screen width.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;

import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.brivovio.qandroidapp.searchobjects.QOffer;

class ProductPhotoProcessTask implements Runnable {
	private Context context;
	private QOffer product;
	private ImageBlock imageBlock;
	private int width;

	public ProductPhotoProcessTask(Context applicationContext, QOffer product, ImageBlock imageBlock, int screenWidth) {
		context = applicationContext;
		this.product = product;
		this.imageBlock = imageBlock;
		width = screenWidth;
	}

	@Override
	public void run() {
		product.fetchFirstImage(context, imageBlock, width);
	}
}
