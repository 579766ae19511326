/*
 * Models one node of a category tree whose ID grows by two characters per level, so the parent ID
 * and the depth are both derived from the ID's length. Besides name, language and links to parent
 * and children, it keeps image data: an icon name used to build scaled icon URLs, and a list of
 * background file names. One background is picked by date, downloaded and kept as JPEG bytes in a
 * serializable byte array. Image loads go through the shared ImageManager and report back through
 * a CategoryImageBlock.
 */
package com.brivovio.qandroidapp.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivovio.qandroidapp.blocks.CategoryImageBlock;
import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.ImageManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Calendar;

public class QCategory implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private QCategory parent;
	private QCategory[] children;
	private String id;
	private boolean isLeafCategory=false;
	private String language;
	
	//images
	private String icon;
	private byte[] backgroundImage;
	private String backDropImageUrl;
	private String imageUrl;
	private String[] backgrounds;
	
	public QCategory(){
	}

    /**
     * Requires a non-empty name, id, icon and language and a non-null children array, which may be
     * empty. The parent check runs only once the id is known to be non-null, so
     * getParentCategoryID cannot hit a null id. Because a parent ID exists only for ids longer
     * than two characters, a two-character top-level id such as "01" never counts as fully loaded.
     */
    public boolean isFullyLoaded() {
        boolean nameIsNotNull = name != null && !name.equals("");
        boolean idIsNotNull = id != null && !id.equals("");
        boolean childrenIsNotNull = children != null;
        boolean iconIsNotNull = icon != null && !icon.equals("");
        boolean languageIsNotNull = language != null && !language.equals("");
        boolean parentIsNotNull = idIsNotNull && getParentCategoryID() != null;

        return nameIsNotNull && idIsNotNull && parentIsNotNull && childrenIsNotNull && iconIsNotNull && languageIsNotNull;
    }
	
	public void setIcon(String _icon){
		icon = _icon;
	}

    public void setId(String catId) {
        id = catId;
    }

	/**
	 * Compares the id case-insensitively with each department's top-level category and stops at
	 * the first match; id must be non-null here.
	 */
	public boolean isRoot(){
		boolean result = false;

		for (BaseEnums.Department d : BaseEnums.Department.values()) {
			if (id.equalsIgnoreCase(d.topLevelCategory)){
				result = true;
				break;
			}
		}

		return result;
    }

	public boolean isLeafCategory(){
		return isLeafCategory || (children.length==0);
	}
	
	public boolean haveParent(){
		return parent!=null;
	}
	
	public boolean haveChildren(){
		return children !=null && children.length>0;
	}
	
	public void setParent(QCategory _parent){
		parent = _parent;
	}
	
	public QCategory getParent(){
		return parent;
	}
	
	public QCategory[] getChildren() {
		return children;
	}

	/**
	 * Uses the same size for width and height, with the icon as the file name, so size 100 asks
	 * for a 100 by 100 image. A size of zero is rejected with a RuntimeException that carries the
	 * current stack trace.
	 */
	public String getImageUrl(int size) {
        if (size == 0) {
           throw new RuntimeException("Trying to get image with size 0! "+ Utils.getStackTraceString());
        }

        return  "http://cdn.shopfront.example/imaging/scaled/" + size + "/" + size + "/categoryIcons/" + icon;
	}
	
	/**
	 * Returns without calling the block when there is no icon or no backdrop bitmap is available.
	 * Otherwise it hands the backdrop to the ImageManager together with the URL and category tag,
	 * and it tells the block only whether a bitmap arrived.
	 */
	public void loadScaledImage(final Context ctx, int size, final CategoryImageBlock block){
		if (icon==null || icon.equalsIgnoreCase("")) {
			return;
		}
		
		String url = getImageUrl(size);
		Bitmap backDrop = CategoryManager.getBackdropBitmap(ctx);

		if(backDrop ==null){
			return;
		}
		
		ImageManager.sharedInstance(ctx).getImageWithUrl(url, ImageManager.CATEGORY_IMAGE_TAG, backDrop, new ImageBlock(){
			@Override
			public void imageDownloaded(Bitmap imageBM) {
				block.imageLoaded(imageBM != null);
			}			
		});
	}
	
	/**
	 * Copies name, id, children, language and all background data from the other category; parent
	 * and icon are left unchanged.
	 */
	public void populateWithCategory(QCategory s){
		this.name = s.getName();
		this.id = s.getCategoryID();
		this.children = s.getChildren();
		this.imageUrl = s.imageUrl;
		this.language = s.language;
		
		this.backgrounds = s.backgrounds;
		this.backgroundImage = s.backgroundImage;
		this.backDropImageUrl = s.backDropImageUrl;
	}
	
	/**
	 * Decodes the stored JPEG bytes again on every call. It returns null when there are no bytes;
	 * a decoding exception is sent to analytics, and null is returned then as well.
	 */
	public Bitmap getBackgroundImage(QAnalytics analytics){
		Bitmap bmp = null;
		
		if(backgroundImage!=null){
			
			try {
				bmp = BitmapFactory.decodeByteArray(backgroundImage, 0, backgroundImage.length);
			} catch (Exception e) {
				analytics.sendErrorReport(e);
			}
		}
		return bmp;
	}

    /**
     * Returns true as soon as a download is requested, before it finishes; the block learns later
     * whether a bitmap arrived, and a received bitmap is stored through setBackgroundImage.
     * backgrounds must be non-null and non-empty, because integer modulo by zero throws.
     */
    public boolean loadBackgroundImage(final CategoryImageBlock block) {
        // Pick a background that changes with the weekday and month
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        int month = now.get(Calendar.MONTH) + 1;

        // Month runs from 1 to 12 and day of week from 1 (Sunday) to 7. For example, a Wednesday
        // (4) in March (3) with five backgrounds gives 12 % 5 = 2, so backgrounds[2] is used.
        int imgId = (month * day) % backgrounds.length;

        String url = null;

        if (backgrounds.length > imgId - 1) {
            String imgUrl = backgrounds[imgId];
            url = "http://cdn.shopfront.example/img/category/backgrounds/small/" + imgUrl;
        }
        boolean hasImage = false;

        if (url != null && !url.equalsIgnoreCase("")) {
            hasImage = true;
            ImageManager.sharedInstance(block.context).getImageWithUrl(url, ImageManager.CATEGORY_IMAGE_TAG, new ImageBlock() {
                @Override
                public void imageDownloaded(Bitmap imageBM) {
                    if (imageBM != null) {
                        setBackgroundImage(imageBM);
                    }
                    block.imageLoaded(imageBM != null);
                    super.imageDownloaded(imageBM);
                }
            });
        }

        return hasImage;
    }
	
	/**
	 * Re-encodes the bitmap as full-quality JPEG, so later reads go through getBackgroundImage's
	 * decode.
	 */
	public void setBackgroundImage(Bitmap newImage){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		newImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		this.backgroundImage = byteArray;
	}

	/**
	 * Strips the last two characters, so "0102" has parent "01", while ids of two characters or
	 * fewer such as "01" have no parent and return null.
	 */
	public String getParentCategoryID(){
		if(id.length()>2) {
            return id.substring(0, id.length() - 2);
        } else {
            return null;
        }
	}
	
	public String getCategoryID(){
		return this.id;
	}
    public void setCategoryID(String newCatId) {
        id = newCatId;
    }
	
	public String getName(){
        return name;
	}
	
	public void setName(String _name){
		this.name = _name;
	}

    public void setLanguage(String language) {
        this.language = language;
    }
	
	public String getLanguage(){
		return language;
	}
	
	@Override
	public String toString() {
		return id + " - " + language + " - " + name;
	}

    /**
     * Two characters per level: "01" is level 1 and "010203" is level 3; an odd length rounds
     * down.
     */
    public int level() {
        return id.length()/2;
    }
}
