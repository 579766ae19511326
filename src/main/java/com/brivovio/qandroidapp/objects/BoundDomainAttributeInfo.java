/*
 * Binds one DomainAttributeInfo to a fixed root and target, so callers can ask isApplicable
 * without passing them; the check simply delegates to info.isApplicable with the stored pair.
 */
package com.brivovio.qandroidapp.objects;

public class BoundDomainAttributeInfo<TRoot extends DomainAttributeContainer<TRoot>, TTarget extends DomainAttributeContainer<TTarget>, TAttribute> {
    private final DomainAttributeInfo<TRoot, TTarget, TAttribute> info;
    private final TRoot root;
    private final TTarget target;

    public BoundDomainAttributeInfo(TRoot root, TTarget target, DomainAttributeInfo<TRoot, TTarget, TAttribute> info){
        this.root = root;
        this.target = target;
        this.info = info;
    }

    public boolean isApplicable() {
        return info.isApplicable(root, target);
    }

}
