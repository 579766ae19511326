/*
 * Holds ordered validation rules for one attribute definition and runs them against a value,
 * keeping only error results.
 */
package com.brivovio.qandroidapp.objects;

import java.util.ArrayList;
import java.util.List;

public class DomainAttributeValidationRules<THost,TAttribute> {

    private List<ValidationRule<TAttribute>> rules = new ArrayList<ValidationRule<TAttribute>>();
    public final DomainAttributeDef<THost, TAttribute> attribute;

    public DomainAttributeValidationRules(DomainAttributeDef<THost, TAttribute> attributeDef) {
        this.attribute = attributeDef;
    }

    public void add(ValidationRule<TAttribute> rule) {
        rules.add(rule);
    }


    public void execute(Object value, List<ValidationResult> results) {
        // The cast is unchecked, so a value of the wrong type fails only when a rule uses it;
        // every rule runs, even after an error.
        TAttribute typedValue = (TAttribute)value;

        for (ValidationRule<TAttribute> rule : rules) {
            ValidationResult result = rule.execute(typedValue);
            if (result.isError) {
                results.add(result);
            }
        }
    }
}
