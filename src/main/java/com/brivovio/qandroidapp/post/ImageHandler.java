/*
 * initialize restores the pending slot and camera file, wires each slot's tap to choosePhoto, and
 * calls handleUpdate. choosePhoto remembers the slot and starts a gallery pick or a camera
 * capture. onActivityResult decodes the photo, scales it, writes it as a JPEG and stores its path
 * and bitmap on the ad, then calls onModelUpdate. updateView draws each slot from the ad or shows
 * a placeholder. Saved state carries the slot and camera path across activity recreation while the
 * other app is open.
 */
package com.brivovio.qandroidapp.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.postobjects.RegisterProductObject;
import com.brivovio.qandroidapp.utils.FileUtils;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The ad's four photo slots. A tap on a slot picks a photo from the gallery or takes one with the
 * camera; the photo is scaled into the draft's cache folder, which is what gets uploaded. Ads that
 * want to buy or rent have no photos, so the section hides for them.
 */
public class ImageHandler extends CreateAdPartHandler {
	/**
	 * These request codes tell the two results apart in onActivityResult.
	 */
	private static final int REQUEST_GALLERY = 4000;
	private static final int REQUEST_CAMERA = 4001;
	private static final int MAX_IMAGE_SIDE = 1024;
	private static final String STATE_SLOT = "ImageHandlerSlot";
	private static final String STATE_CAMERA_FILE = "ImageHandlerCameraFile";
	/**
	 * Position in this array is the slot index 0 to 3, the same index used with getImageInfo and
	 * setImageInfo.
	 */
	private static final int[] SLOT_IDS = {R.id.img_create_ad_image_0, R.id.img_create_ad_image_1,
			R.id.img_create_ad_image_2, R.id.img_create_ad_image_3};

	private final ImageView[] _slots = new ImageView[SLOT_IDS.length];
	/**
	 * The slot the next result belongs to; it is saved so it survives recreation.
	 */
	private int _pendingSlot;
	/**
	 * The camera app writes into this file. The result intent is not read for the camera, so the
	 * path itself is kept.
	 */
	private File _cameraFile;

	public ImageHandler(CreateAdActivity activity) {
		super(activity, R.id.lay_create_ad_images);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// getInt gives 0 when the key is absent.
			_pendingSlot = savedInstanceState.getInt(STATE_SLOT);
			String cameraPath = savedInstanceState.getString(STATE_CAMERA_FILE);
			_cameraFile = cameraPath == null ? null : new File(cameraPath);
		}
		for (int i = 0; i < SLOT_IDS.length; i++) {
			final int slot = i;
			_slots[i] = (ImageView) findView(SLOT_IDS[i]);
			_slots[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					choosePhoto(slot);
				}
			});
		}
		handleUpdate();
	}

	private void choosePhoto(final int slot) {
		// Set before the dialog, so the result lands in the slot that was tapped.
		_pendingSlot = slot;
		Utils.showSelectionDialog(_activity, S(R.string.images), Arrays.asList(S(R.string.gallery), S(R.string.camera)),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selectedIx) {
						// Index 0 is the gallery, matching the order of the list above.
						if (selectedIx == 0) {
							Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(REQUEST_GALLERY, pick);
						} else {
							// The fixed name "camera" is reused, so each capture overwrites the
							// last one.
							_cameraFile = imageFile("camera");
							// The draft's cache folder may not exist yet, and the camera app needs
							// it in order to write.
							_cameraFile.getParentFile().mkdirs();
							Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_cameraFile));
							startActivityForResult(REQUEST_CAMERA, capture);
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, Intent data, int resultCode) {
		// A cancelled pick or capture leaves the slot as it was.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		try {
			InputStream in;
			// The gallery result needs the intent's data URI; the camera result is read from the
			// stored file instead.
			if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
				in = _activity.getContentResolver().openInputStream(data.getData());
			} else if (requestCode == REQUEST_CAMERA && _cameraFile != null) {
				in = new FileInputStream(_cameraFile);
			} else {
				return;
			}
			Bitmap photo;
			try {
				photo = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			// null when the stream is not a decodable image, and the slot stays unchanged.
			if (photo == null) {
				return;
			}
			Bitmap scaled = scale(photo);
			// The timestamp makes every saved photo a new file, even when the same slot is
			// refilled.
			File file = imageFile("image_" + _pendingSlot + "_" + System.currentTimeMillis());
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				// JPEG at quality 85 is the file that is uploaded.
				scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
			}
			// The path is kept for upload and the bitmap for display.
			getAd().setImageInfo(_pendingSlot, new RegisterProductObject.ImageInfo(file.getAbsolutePath(), scaled));
			onModelUpdate();
		} catch (IOException e) {
			// On I/O errors the error is reported and the slot keeps its previous photo.
			getAnalytics().sendErrorReport("ImageHandler.onActivityResult", e);
		}
	}

	private File imageFile(String name) {
		return new File(FileUtils.getPostOfferImageCacheFile(getContext(), getAd()), name + ".jpg");
	}

	private static Bitmap scale(Bitmap photo) {
		int longest = Math.max(photo.getWidth(), photo.getHeight());
		if (longest <= MAX_IMAGE_SIDE) {
			return photo;
		}
		// A 4000x3000 photo gives a ratio of 0.256, which scales it to 1024x768.
		float ratio = (float) MAX_IMAGE_SIDE / longest;
		return Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * ratio), Math.round(photo.getHeight() * ratio), true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(STATE_SLOT, _pendingSlot);
		if (_cameraFile != null) {
			savedInstanceState.putString(STATE_CAMERA_FILE, _cameraFile.getAbsolutePath());
		}
	}

	@Override
	protected void applyDomainRules() {
	}

	@Override
	protected void applyViewRules() {
		// The section is hidden only for WantToBuy and WantToRent offers.
		boolean hasPhotos = !getOffer().isOfType(BaseEnums.OfferType.WantToBuy, BaseEnums.OfferType.WantToRent);
		setVisibility(hasPhotos ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void updateView() {
		for (int i = 0; i < _slots.length; i++) {
			RegisterProductObject.ImageInfo info = getAd().getImageInfo(i);
			if (info == null) {
				// An empty slot shows the add-photo placeholder.
				_slots[i].setImageResource(R.drawable.ic_add_photo);
			} else {
				_slots[i].setImageBitmap(info.bitmap);
			}
		}
	}
}
