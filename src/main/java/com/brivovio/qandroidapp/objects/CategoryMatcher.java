/*
 * Collects category strings, singly or in bulk, into one set and answers as a predicate whether a
 * given category was added; adding the same category twice keeps a single entry.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

import java.util.HashSet;
import java.util.Set;

public class CategoryMatcher extends ValueConsumer<String>
        implements Predicate<String>{
    private Set categories = new HashSet();

    public void add(Set<String> categories) {
        this.categories.addAll(categories);
    }
    public void add(String category) {
        this.categories.add(category);
    }

    @Override
    public boolean apply(String category) {
        return categories.contains(category);
    }
}
