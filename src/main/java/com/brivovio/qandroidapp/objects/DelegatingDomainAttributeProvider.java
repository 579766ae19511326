/*
 * Reads an attribute in two steps: the wrapped provider first yields an intermediate attribute
 * container for the root and target, then the configured attribute definition is read from that
 * container.
 */
package com.brivovio.qandroidapp.objects;

public class DelegatingDomainAttributeProvider<TRoot, TTarget, TIn extends DomainAttributeContainer<TIn>, TOut>
        implements DomainAttributeProvider<TRoot, TTarget, TOut> {

    private final DomainAttributeProvider<TRoot, TTarget, TIn> provider;
    private final DomainAttributeDef<TIn, TOut> attribute;

    public DelegatingDomainAttributeProvider(DomainAttributeDef<TIn, TOut> attribute, DomainAttributeProvider<TRoot, TTarget, TIn> provider) {

        this.provider = provider;
        this.attribute = attribute;
    }

    @Override
    public TOut get(TRoot root, TTarget target) {
        DomainAttributeContainer<TIn> in = provider.get(root, target);
        // A missing intermediate container gives null instead of failing.
        return in == null ? null : in.get(attribute);
    }
}
