/*
 * Decides whether an attribute has a given applicability for a root and target pair: a rule holds
 * one level, required or optional, plus filter predicates that must all pass.
 */
package com.brivovio.qandroidapp.objects;

import java.util.List;

public class ApplicabilityRule<TRoot, TTarget> {
    public final AttributeApplicability applicability;
    private final List<DomainAttributePredicate<TRoot, TTarget>> applicabilityFilters;

    public ApplicabilityRule(AttributeApplicability applicability, List<DomainAttributePredicate<TRoot, TTarget>> filters) {
        this.applicability = applicability;
        this.applicabilityFilters = filters;
    }

    /**
     * The level is compared first with ==, so the filters run only when it matches.
     */
    public boolean applies(AttributeApplicability applicability, TRoot root, TTarget target) {
        return this.applicability == applicability && allFilterApply(root, target);
    }

    /**
     * Stops at the first filter that returns false; an empty list passes, so a rule without
     * filters applies whenever its level matches.
     */
    private boolean allFilterApply(TRoot root, TTarget target) {
        for (DomainAttributePredicate<TRoot, TTarget> filter : applicabilityFilters) {
            if (filter.execute(root, target) == false) {
                return false;
            }
        }
        return true;
    }
}
