package com.brivovio.qandroidapp.blocks;

/**
 * Receives download progress as a percentage, or an error message if the download fails.
 */
abstract public class ProgressBlock {
    abstract public void progressUpdate(double progress);
    abstract public void errorDownlodingUpdate(String error);
}
