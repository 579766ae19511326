/*
 * A ValueProvider that stores a DomainAttributeDef through the chaining call fromAttribute; its
 * get always throws a RuntimeException instead of returning a value.
 */
package com.brivovio.qandroidapp.objects;

public class AttributeContext<TRoot, TProperty> implements ValueProvider<TRoot, TProperty> {
    @SuppressWarnings("FieldCanBeLocal")
    private DomainAttributeDef attributeDef;

    public AttributeContext fromAttribute(DomainAttributeDef attr) {
        this.attributeDef = attr;
        return this;
    }

    @Override
    public TProperty get(TRoot item) {
        throw new RuntimeException("APPLICABILITY ??? ");
    }
}
