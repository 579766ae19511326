/*
 * Computes an attribute value from a root object and a target.
 */
package com.brivovio.qandroidapp.objects;

public interface DomainAttributeProvider<TRoot, TTarget, TAttribute> {
    TAttribute get(TRoot root, TTarget target);
}
