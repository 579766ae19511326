/*
 * Holds a fixed array of values passed as varargs at construction.
 */
package com.brivovio.qandroidapp.objects;

public class DomainAttributeMatcher<TValue> {

    private final TValue[] matchingValues;

    public DomainAttributeMatcher(TValue... matchingValues) {
        this.matchingValues = matchingValues;
    }
}
