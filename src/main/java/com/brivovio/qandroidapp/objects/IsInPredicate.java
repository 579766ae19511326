/*
 * Predicate true when a value is in the set given at construction, tested with that set's
 * contains.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

import java.util.Set;

public class IsInPredicate<T> implements Predicate<T> {

    private final Set<T> values;

    public IsInPredicate(Set<T> values) {

        this.values = values;
    }

    @Override
    public boolean apply(T value) {
        return values.contains(value);
    }
}
