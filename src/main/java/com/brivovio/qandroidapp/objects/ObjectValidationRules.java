/*
 * Holds an ordered list of per-attribute rule sets. execute reads each rule's attribute from the
 * given container and lets that rule append its findings to a collector list shared by all rules,
 * so results accumulate in rule order.
 */
package com.brivovio.qandroidapp.objects;

import java.util.ArrayList;
import java.util.List;

public class ObjectValidationRules<T> {
    private List<DomainAttributeValidationRules> rules = new ArrayList<DomainAttributeValidationRules>();

    public ObjectValidationRules() {

    }

    public void add(DomainAttributeValidationRules rule) {
        rules.add(rule);
    }

    public void execute(DomainAttributeContainer container, List<ValidationResult> collector) {
        for (DomainAttributeValidationRules rule : rules) {
            Object value = container.get(rule.attribute);

            rule.execute(value, collector);
        }
    }
}
