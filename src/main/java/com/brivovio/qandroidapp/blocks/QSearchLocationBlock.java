package com.brivovio.qandroidapp.blocks;

import com.brivovio.qandroidapp.objects.QSearchLocation;

/**
 * Callback that receives either a fetched QSearchLocation or the Error raised while fetching a new
 * one.
 */
abstract public class QSearchLocationBlock {
    abstract public void fetchedSearchLocation(QSearchLocation location);
    abstract public void errorFetchingNewLocation(Error error);
}
