/*
 * Fluent builder contract for one domain attribute: validate adds predicates and returns a
 * builder, required and optional move on to rule building, and buildAttributeInfo yields the
 * DomainAttributeInfo.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

public interface AttributeInfoBuilder<TRoot extends DomainAttributeContainer<TRoot>, TTarget extends DomainAttributeContainer<TTarget>, TAttribute> {

    DomainAttributeInfo buildAttributeInfo();

    AttributeInfoBuilder<TRoot, TTarget, TAttribute> validate(Predicate<TAttribute>... validations);

    DomainAttributeDef getAttribute();

    AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> required();

    AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> optional();
}
