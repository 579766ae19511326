/*
 * Adds conditions to the attribute builder: when adds a root predicate and stays here, whenRoot
 * follows a two-step attribute path from the root into a condition builder, and
 * buildApplicabilityRule yields the rule.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

public interface AttributeInfoRuleApplicabilityBuilder<TRoot extends DomainAttributeContainer<TRoot>, TTarget extends DomainAttributeContainer<TTarget>, TAttribute> extends AttributeInfoBuilder<TRoot, TTarget, TAttribute> {
    ApplicabilityRule buildApplicabilityRule();

    <TMiddle extends DomainAttributeContainer<TMiddle>, TAttr2> AttributeInfoRuleConditionBuilder<TRoot, TTarget, TAttribute, TAttr2> whenRoot(DomainAttributeDef<TRoot, TMiddle> attr, DomainAttributeDef<TMiddle, TAttr2> attr2);

    AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> when(Predicate<TRoot> predicate);
}
