/*
 * Holds a DomainObjectInfo together with a fixed root and target. forAttribute looks up the info
 * for one target attribute and wraps it in a BoundDomainAttributeInfo with the same pair, so later
 * applicability checks reuse that pair.
 */
package com.brivovio.qandroidapp.objects;

public class BoundDomainObjectInfo<TRoot extends DomainAttributeContainer<TRoot>, TTarget extends DomainAttributeContainer<TTarget>> {
    private final DomainObjectInfo<TRoot, TTarget> info;
    private final TRoot root;
    private final TTarget target;

    public BoundDomainObjectInfo(TRoot root, TTarget target, DomainObjectInfo<TRoot, TTarget> info){
        this.root = root;
        this.target = target;
        this.info = info;
    }

    /**
     * Creates a new bound wrapper on each call; the root and target are passed on as the same
     * references.
     */
    public <TAttribute> BoundDomainAttributeInfo<TRoot, TTarget, TAttribute> forAttribute(DomainAttributeDef<TTarget, TAttribute> attr) {
        DomainAttributeInfo<TRoot, TTarget, TAttribute> attributeInfo = info.forAttribute(attr);
        return new BoundDomainAttributeInfo<TRoot, TTarget, TAttribute>(root, target, attributeInfo);
    }

}
