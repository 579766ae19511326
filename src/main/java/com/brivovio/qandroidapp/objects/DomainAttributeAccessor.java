package com.brivovio.qandroidapp.objects;

/**
 * DomainAttributeAccessors are used to actually do the work of traversing through an attribute chain in order to obtain
 * a result.
 * They do not actually store the attributes, they only store the way to get them.
 */
public abstract class DomainAttributeAccessor<TRoot, TResult> {

    /**
     * Subclasses walk from the root to the result. They hold the path to the value, never the
     * value itself.
     */
    protected abstract TResult get(TRoot root);

}
