/*
 * Follows two attribute definitions in a row, from a root container to an intermediate container
 * and then to the final value. It returns null when the root or the intermediate value is null.
 */
package com.brivovio.qandroidapp.objects;

public class Navigate {
    static public <TRoot extends DomainAttributeContainer<TRoot>, TAttr extends DomainAttributeContainer<TAttr>, TAttr2> TAttr2 get(TRoot root, DomainAttributeDef<TRoot, TAttr> attr, DomainAttributeDef<TAttr, TAttr2> attr2) {
        TAttr2 value = null;
        if (root != null) {
            TAttr intermediate = root.get(attr);
            if (intermediate != null) {
                value = intermediate.get(attr2);
            }
        }

        return value;
    }
}
