/*
 * Typed attribute store keyed by attribute definitions; the two-definition get reads a nested
 * container's attribute in one call.
 */
package com.brivovio.qandroidapp.objects;

public interface DomainAttributeContainer<TDomainType> {

    public <TAttr> TAttr get(DomainAttributeDef<TDomainType, TAttr> attr);


    public <TAttr extends DomainAttributeContainer<TAttr>, TAttr2> TAttr2 get(DomainAttributeDef<TDomainType, TAttr> attr, DomainAttributeDef<TAttr, TAttr2> attr2);

    public <TAttr> void set(DomainAttributeDef<TDomainType, TAttr> attr, TAttr value);



}
