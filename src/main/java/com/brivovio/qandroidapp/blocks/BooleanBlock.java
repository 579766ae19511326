package com.brivovio.qandroidapp.blocks;

/**
 * Callback that receives a single true or false result.
 */
public abstract class BooleanBlock {
    abstract public void result(boolean result);
}
