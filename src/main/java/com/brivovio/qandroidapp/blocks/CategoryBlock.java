package com.brivovio.qandroidapp.blocks;

import com.brivovio.qandroidapp.objects.QCategory;

/**
 * Callback that receives a loaded category and whether its subcategories were included.
 */
abstract public class CategoryBlock {
    abstract public void loadedCategory(QCategory category, boolean subcategoresIncluded);
}
