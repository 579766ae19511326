package com.brivovio.qandroidapp.objects;

/**
 * DomainAttributes are used to describe certain values that we want to attach to a domain object.
 */
public class DomainAttribute<T> {
    private T _value;

    public T value() {
        return _value;
    }
}
