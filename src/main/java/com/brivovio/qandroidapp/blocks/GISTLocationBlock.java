package com.brivovio.qandroidapp.blocks;

import com.brivovio.qandroidapp.objects.GistLocation;

/**
 * Callback that receives either a loaded GistLocation or the Error that stopped the lookup.
 */
abstract public class GISTLocationBlock {

    abstract public void recivedLocation(GistLocation location);

    abstract public void encounteredError(Error error);
}
