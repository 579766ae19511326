/*
 * Fills category rows for a CategoryBrowser list and reuses row views through a CategoryHolder
 * stored in each row's tag. A category that is not yet fully loaded triggers a CategoryManager
 * load, which fills the same QCategory object in place. Meanwhile the row's arrow keeps the
 * rotating animation started when the row was created. Once the category is fully loaded, the
 * arrow shows a next icon for categories with children or is hidden for leaves, and the animation
 * stops. Each row's image is fetched by URL through the shared ImageManager loader.
 */
package com.brivovio.qandroidapp.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.activities.CategoryBrowser;
import com.brivovio.qandroidapp.blocks.CategoryBlock;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.ImageManager;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.List;

public class AdapterCategory extends ArrayAdapter<QCategory>
{
    /**
     * The activity supplies the layout inflater and the context used to build rows and start
     * loads.
     */
    private CategoryBrowser mCategoryBrowser;
    private int layoutResourceId;
    private List<QCategory> data = null;
    private Bitmap backdrop;

    public AdapterCategory(CategoryBrowser categoryBrowser,
                           int layoutResourceId, List<QCategory> data)
    {
        super(categoryBrowser.getApplicationContext(), layoutResourceId, data);
        mCategoryBrowser = categoryBrowser;
        this.layoutResourceId = layoutResourceId;
        this.data = data;

        // Decoded once when the adapter is created, not once per row.
        backdrop = BitmapFactory.decodeResource(mCategoryBrowser.getResources(), R.drawable.backdrop);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        CategoryHolder holder = null;

        // A new row looks up its views once and starts the rotating arrow, which serves as the
        // loading indicator until the category is fully loaded.
        if (row == null) {
            LayoutInflater inflater = mCategoryBrowser.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new CategoryHolder();
            holder.imgIcon = (NetworkImageView) row.findViewById(R.id.cat_img);
            holder.txtTitle = (TextView) row.findViewById(R.id.cat_label);
            holder.arrow = (ImageView) row.findViewById(R.id.cat_arrow);

            Animation animRotate = AnimationUtils.loadAnimation(
                    mCategoryBrowser.getApplicationContext(), R.anim.rotator);
            holder.arrow.startAnimation(animRotate);

            row.setTag(holder);
        }
        else
        {
            holder = (CategoryHolder) row.getTag();
        }

        final QCategory category = data.get(position);

        // The callback copies the loaded data into the existing object, so the row shows it the
        // next time this position is bound.
        if(!category.isFullyLoaded())
        {
            CategoryBlock block = new CategoryBlock()
            {
                @Override
                public void loadedCategory(QCategory newCategory, boolean cached)
                {
                    category.populateWithCategory(newCategory);
                }
            };
            CategoryManager.sharedManager(mCategoryBrowser.getApplicationContext()).loadCategory(
                    category.getCategoryID(),
                    category.getLanguage(),
                    block);
        }

        holder.txtTitle.setText(category.getName());
        holder.txtTitle.setTypeface(Utils.getIranTypeFace());
        holder.imgIcon.setScaleType(NetworkImageView.ScaleType.FIT_CENTER);

        // For a partly loaded category the arrow is left untouched, so on a new row it keeps
        // spinning.
        if(category.isFullyLoaded())
        {
            if(category.isLeafCategory())
            {
                holder.arrow.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.arrow.setImageResource(R.drawable.ic_action_next_item);
            }
            holder.arrow.clearAnimation();
        }

        // Requests the 60-size image URL through the ImageLoader shared by ImageManager.
        holder.imgIcon.setImageUrl(category.getImageUrl(ImageManager.get60ImageSize()),
                ImageManager.sharedInstance(getContext()).getImageLoader());

        return row;

    }

    /**
     * Holds the three child views so that recycled rows skip findViewById.
     */
    private static class CategoryHolder {
        private NetworkImageView imgIcon;
        private TextView txtTitle;
        private ImageView arrow;
    }
}
