/*
 * Writes chosen attributes of one domain object into a given JSONObject under caller-supplied
 * keys, skipping attributes the bound info marks as not applicable.
 */
package com.brivovio.qandroidapp.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainObjectJsonBuilder<
        TRoot extends DomainAttributeContainer<TRoot>,
        TTarget extends DomainAttributeContainer<TTarget>> {
    private final TTarget domainObject;
    private final BoundDomainObjectInfo<TRoot, TTarget> info;
    private final JSONObject json;

    public DomainObjectJsonBuilder(TTarget domainObject, BoundDomainObjectInfo<TRoot, TTarget> info, JSONObject json) {
        this.domainObject = domainObject;
        this.info = info;
        this.json = json;
    }

    public <TAttribute> void add(DomainAttributeDef<TTarget, TAttribute> attr, String key) {
        BoundDomainAttributeInfo<TRoot, TTarget, TAttribute> attrInfo = info.forAttribute(attr);

        TAttribute value = domainObject.get(attr);
        boolean applicable = attrInfo.isApplicable();

        try {
            if (applicable) {
                // Values implementing PostValueProvider are written as their post value instead of
                // themselves; in org.json, putting a null value removes the key.
                if (value instanceof PostValueProvider) {
                    json.put(key, ((PostValueProvider)value).getPostValue());
                }
                else {
                    json.put(key, value);
                }
            }
        } catch (JSONException ex) {
            // JSONException is rethrown wrapped in a RuntimeException, so add declares no checked
            // exception.
            throw new RuntimeException(ex);
        }
    }
}
