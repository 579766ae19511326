package com.brivovio.qandroidapp.blocks;

import android.content.Context;

/**
 * Callback that reports whether a category image loaded, and carries a public Context.
 */
abstract public class CategoryImageBlock {
    public Context context;

    abstract public void imageLoaded(boolean success);
}
