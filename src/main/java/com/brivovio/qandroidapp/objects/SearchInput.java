/*
 * Holds one search's settings (filter, sort order, category, location and free text) and can
 * duplicate them field by field.
 */
package com.brivovio.qandroidapp.objects;

import com.brivovio.qandroidapp.activities.SearchLocation;

import java.io.Serializable;

public class SearchInput implements Serializable {
	public FilterSearch filter;
	public BaseEnums.Sort sort;
	public QCategory category;
	private SearchLocation location;
	private String textFilter;


	public SearchInput() {
		filter = new FilterSearch();
		sort = BaseEnums.Sort.dateDesc;
		textFilter = "";
	}

	/**
	 * Copies the six filter values into a new FilterSearch and the location through its own
	 * copy(); category and sort are shared by reference.
	 */
	public SearchInput copy() {
		SearchInput result = new SearchInput();
		result.filter = new FilterSearch();
		result.filter.SetCondition(filter.GetCondition());
		result.filter.SetMaxPrice(filter.GetMaxPrice());
		result.filter.SetMustHaveImages(filter.GetMustHaveImages());
		result.filter.SetAdvertiser(filter.GetAdvertiser());
		result.filter.SetMinPrice(filter.GetMinPrice());
		result.filter.SetType(filter.GetType());
		result.sort = sort;

		result.location = (location != null) ? location.copy() : null;
		result.category = category;
		result.textFilter = textFilter;

		return result;
	}

	public SearchLocation getLocation() {
		return location;
	}

	public void setLocation(SearchLocation location) {
		this.location = location;
	}

	public String getTextFilter() {
		return textFilter;
	}

	/**
	 * Null is ignored, so textFilter, which starts as an empty string, stays non-null.
	 */
	public void setTextFilter(String text) {
		if (text != null) {
			textFilter = text;
		}
	}
}
