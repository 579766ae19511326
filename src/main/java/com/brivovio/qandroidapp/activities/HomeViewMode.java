/*
 * Declares three home view modes: ads, myAds and favorites.
 */
package com.brivovio.qandroidapp.activities;

enum HomeViewMode {
	ads, myAds, favorites
}
