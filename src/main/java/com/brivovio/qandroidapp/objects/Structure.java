/*
 * Holds a category together with a map from string keys to integers and a list of integers,
 * through plain getters and setters that store and return the given references.
 */
package com.brivovio.qandroidapp.objects;

import java.util.List;
import java.util.Map;

public class Structure {

	private QCategory category;
	private Map<String, Integer> categoryicons;
	private List<Integer> backgrounds;

	public QCategory GetCategory() {
		return category;
	}

	public void SetCategory(final QCategory category) {
		this.category = category;
	}

	public Map<String, Integer> GetCategoryicons() {
		return categoryicons;
	}

	public void SetCategoryicons(final Map<String, Integer> categoryicons) {
		this.categoryicons = categoryicons;
	}

	public List<Integer> GetBackgrounds() {
		return backgrounds;
	}

	public void SetBackgrounds(final List<Integer> backgrounds) {
		this.backgrounds = backgrounds;
	}

}
