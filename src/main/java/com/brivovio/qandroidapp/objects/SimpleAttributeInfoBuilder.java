/*
 * Collects, for one attribute, a list of value validations and a list of applicability rule
 * builders, then turns them into a DomainAttributeInfo. Each required() or optional() call adds a
 * new rule builder that points back here, so fluent chains can keep adding rules to the same
 * attribute. buildAttributeInfo() must come after all such calls, since it converts each stored
 * builder into an ApplicabilityRule at that moment.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleAttributeInfoBuilder<TRoot extends DomainAttributeContainer<TRoot>, TTarget extends DomainAttributeContainer<TTarget>, TAttribute>
        implements AttributeInfoBuilder<TRoot, TTarget, TAttribute> {

    private final List<AttributeInfoRuleApplicabilityBuilder> attributeApplicabilityBuilders = new ArrayList<>();
    private final DomainAttributeDef<TTarget, TAttribute> attribute;
    private List<Predicate<TAttribute>> validations = new ArrayList<>();

    public SimpleAttributeInfoBuilder(DomainAttributeDef<TTarget, TAttribute> attribute) {
        this.attribute = attribute;
    }

    @Override
    public DomainAttributeDef getAttribute() {
        return attribute;
    }

    @Override
    public AttributeInfoBuilder<TRoot, TTarget, TAttribute> validate(Predicate<TAttribute>... validations) {
        // Calls add up: validations from several validate() calls are all kept, in call order.
        this.validations.addAll(Arrays.asList(validations));
        return this;
    }

    @Override
    public AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> required() {
        return addApplicability(AttributeApplicability.required);
    }

    @Override
    public AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> optional() {
        return addApplicability(AttributeApplicability.optional);
    }

    private AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> addApplicability(AttributeApplicability applicability) {
        SimpleAttributeInfoRuleApplicabilityBuilder builder = new SimpleAttributeInfoRuleApplicabilityBuilder<>(
                applicability, this);

        attributeApplicabilityBuilders.add(builder);

        return builder;
    }

    @Override
    public DomainAttributeInfo buildAttributeInfo() {
        // One rule per required() or optional() call, in call order; e.g.
        // required().when(a).optional().when(b) yields a required rule, then an optional rule.
        List<ApplicabilityRule<TRoot, TTarget>> applicabilityRules = new ArrayList<ApplicabilityRule<TRoot, TTarget>>();
        for (AttributeInfoRuleApplicabilityBuilder builder : attributeApplicabilityBuilders) {
            ApplicabilityRule rule = builder.buildApplicabilityRule();
            applicabilityRules.add(rule);
        }

        return new DomainAttributeInfo<>(attribute, validations, applicabilityRules);
    }
}
