/*
 * Map navigation actions; Search is the only declared constant.
 */
package com.brivovio.qandroidapp.activities;

public enum MapNaviationAction {
	Search,
}
