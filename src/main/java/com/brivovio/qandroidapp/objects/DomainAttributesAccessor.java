/*
 * Generic type over a root and a result, built from an attribute definition.
 */
package com.brivovio.qandroidapp.objects;

public class DomainAttributesAccessor<
        TRoot,
        TResult> {

    public DomainAttributesAccessor(DomainAttributeDef<TRoot, TResult> attrDef) {
    }
}
