package com.brivovio.qandroidapp.blocks;

/**
 * Zoom listener in which zoomedToScale must be implemented, while zoomedOut is an optional no-op
 * hook.
 */
public abstract class ImageScaleListenerBlock {

    abstract public void zoomedToScale(float scale);

    public void zoomedOut() {

    }
}
