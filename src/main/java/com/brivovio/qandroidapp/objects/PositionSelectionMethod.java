/*
 * The two ways a position can be chosen: by pin or by search.
 */
package com.brivovio.qandroidapp.objects;

public enum PositionSelectionMethod {
    Pin, Search;
}
