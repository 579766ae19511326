package com.brivovio.qandroidapp.objects;

/**
 * Defines an attribute of a domain object and holds the resource id of its name.  To obtain the value of the
 * attribute, use a DomainAttributeProvider.
 */
public class DomainAttributeDef<THost, TAttr> {
    public int nameResourceId;

    /**
     * Instances act as keys, and the resource id names the attribute in validation failures.
     */
    public DomainAttributeDef(int nameResourceId) {
        this.nameResourceId = nameResourceId;
    }
}
