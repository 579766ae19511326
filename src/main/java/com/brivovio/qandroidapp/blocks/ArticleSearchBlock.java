/*
 * Callback for an article search that receives offers one at a time, then the full list, and
 * finally an int stop code, alongside the AS_ status constants.
 */
package com.brivovio.qandroidapp.blocks;

import com.brivovio.qandroidapp.searchobjects.QOffer;

import java.util.List;

public abstract class ArticleSearchBlock {

    public static final int AS_NO_ERROR = 0;
    public static final int AS_ALREADY_WORKING = 1;
    public static final int AS_ALL_PRODUCTS_LOADED = 2;
    public static final int AS_NO_PRODUCTS_FOUND = 3;
    public static final int AS_ERROR = -1;

    abstract public void fetchedProduct(QOffer offer);
    abstract public void fetchedAllProducts(List<QOffer> offerList);
    abstract public void searchStopped(int result);
}
