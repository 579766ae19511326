package com.brivovio.qandroidapp.blocks;

/**
 * Callback that receives one fetched string result.
 */
abstract public class StringBlock {
    abstract public void fetchedString(String code);
}
