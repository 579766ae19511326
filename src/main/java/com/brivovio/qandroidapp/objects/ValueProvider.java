package com.brivovio.qandroidapp.objects;

/**
 * Unlike DomainAttributeProvider, this reads the value from a single host object.
 */
public interface ValueProvider<THost, TAttribute> {

    /**
     * returns the value of specific attribute
     *
     * @param host
     * @return the attribute value
     */
    TAttribute get(THost host);

}
