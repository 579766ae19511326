package com.brivovio.qandroidapp.blocks;

import com.brivovio.qandroidapp.objects.QLocation;

/**
 * Callback that receives either a loaded QLocation or the Error raised while loading it.
 */
abstract public class LocationBlock {
    abstract public void loadedLocation(QLocation location);
    abstract public void errorLoadingLocation(Error error);
}
