/*
 * Collects per-attribute descriptions of a domain object and validates a target against all of
 * them. Callers first call describe for each attribute and configure the returned builder, then
 * call build, which turns every builder into attribute info. Validate and forAttribute see only
 * what build has produced, so anything described after the last build is ignored until build runs
 * again.
 */
package com.brivovio.qandroidapp.objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomainObjectInfo<
        TRoot extends DomainAttributeContainer<TRoot>,
        TTarget extends DomainAttributeContainer<TTarget>>
            implements Validatable<TRoot,TTarget> {

    private Map<DomainAttributeDef, DomainAttributeInfo> attributeInfos =
            new HashMap<DomainAttributeDef, DomainAttributeInfo>();

    private Map <DomainAttributeDef, SimpleAttributeInfoBuilder> builders =
            new HashMap<DomainAttributeDef, SimpleAttributeInfoBuilder>();

    public <TAttr> SimpleAttributeInfoBuilder<TRoot, TTarget, TAttr> describe(DomainAttributeDef<TTarget,TAttr> attr) {
        SimpleAttributeInfoBuilder builder = new SimpleAttributeInfoBuilder(attr);
        // Describing the same definition again replaces its earlier builder.
        builders.put(attr, builder);
        return builder;
    }

    @Override
    public void validate(TRoot root, TTarget target, List<ValidationResult> results) {
        for (Validatable <TRoot, TTarget> attrValidatable : attributeInfos.values()) {
            attrValidatable.validate(root, target, results);
        }
    }

    @SuppressWarnings("unchecked")
    public <TAttribute> DomainAttributeInfo<TRoot, TTarget, TAttribute> forAttribute(DomainAttributeDef<TTarget, TAttribute> attrDef) {
        return (DomainAttributeInfo<TRoot, TTarget, TAttribute>)attributeInfos.get(attrDef);
    }

    public void build() {
        for (SimpleAttributeInfoBuilder builder : builders.values()) {
            DomainAttributeInfo info = builder.buildAttributeInfo();
            // Infos are keyed by each builder's attribute, so rebuilding overwrites earlier
            // entries rather than duplicating them.
            attributeInfos.put(builder.getAttribute(), info);
        }
    }

    public BoundDomainObjectInfo bind(TRoot root, TTarget target) {
        return new BoundDomainObjectInfo<TRoot, TTarget>(root, target, this);
    }
}
