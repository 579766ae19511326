/*
 * Builds one applicability rule, required or optional, for an attribute, collecting the conditions
 * under which it applies. when() adds a predicate on the root object, and whenRoot() adds a
 * condition on a value reached from the root through two attribute definitions. Both kinds are
 * held until buildApplicabilityRule() merges them into one filter list. required() and optional()
 * hand back to the parent attribute builder, which starts a new sibling rule, so one fluent chain
 * can declare several rules. Methods that belong only to the parent builder throw a
 * RuntimeException here.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.List;

public class SimpleAttributeInfoRuleApplicabilityBuilder<TRoot extends DomainAttributeContainer<TRoot>, TTarget extends DomainAttributeContainer<TTarget>, TAttribute>
        implements AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> {

    private AttributeInfoBuilder<TRoot, TTarget, TAttribute> rootBuilder;
    private List<DomainAttributePredicate<TRoot, TTarget>> applicabilityRootConditions = new ArrayList<>();

    public AttributeApplicability applicability;
    /**
     * Every whenRoot condition is kept, in the order the calls were made.
     */
    private List<AttributeInfoRuleConditionBuilder<TRoot, TTarget, TAttribute, ?>> conditionBuilders = new ArrayList<>();

    public SimpleAttributeInfoRuleApplicabilityBuilder(AttributeApplicability applicability,
                                                       AttributeInfoBuilder<TRoot, TTarget, TAttribute> rootBuilder) {
        this.applicability = applicability;
        this.rootBuilder = rootBuilder;
    }

    @Override
    public <TAttr extends DomainAttributeContainer<TAttr>, TAttr2> AttributeInfoRuleConditionBuilder<TRoot, TTarget, TAttribute, TAttr2> whenRoot(DomainAttributeDef<TRoot, TAttr> attrSpec, DomainAttributeDef<TAttr, TAttr2> attrSpec2) {
        // value provider for applicability from root object
        DomainAttributeProvider<TRoot, TTarget, TAttr> rootProvider = new RootDomainAttributeProvider<>(attrSpec);
        // The value is read in two steps: attrSpec from the root via RootDomainAttributeProvider,
        // then attrSpec2 on that result through the delegating provider; the root step ignores the
        // target.
        DomainAttributeProvider<TRoot, TTarget, TAttr2> valueProvider = new DelegatingDomainAttributeProvider<>(attrSpec2, rootProvider);

        AttributeInfoRuleConditionBuilder<TRoot, TTarget, TAttribute, TAttr2> conditionBuilder = new AttributeInfoRuleConditionBuilder<TRoot, TTarget, TAttribute, TAttr2>(
                rootBuilder, this, valueProvider
        );
        // The condition builder is stored before the caller configures it; its predicate is
        // fetched only in buildApplicabilityRule().
        conditionBuilders.add(conditionBuilder);

        return conditionBuilder;
    }

    @Override
    public AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> when(Predicate<TRoot> applicabilityCondition) {
        // The adapter lets a root-only predicate sit in the same list as the root-and-target
        // predicates; returning this lets several when() calls add to this one rule.
        DomainAttributePredicate<TRoot, TTarget> adapter = new DomainAttributePredicateRootAdapter<>(applicabilityCondition);
        applicabilityRootConditions.add(adapter);
        return this;
    }

    @Override
    public DomainAttributeInfo buildAttributeInfo() {
        throw new RuntimeException("Not supposed to be called here");
    }

    @Override
    public ApplicabilityRule<TRoot, TTarget> buildApplicabilityRule() {
        // The list is copied so that adding the whenRoot predicates leaves the stored conditions
        // unchanged for later builds.
        List<DomainAttributePredicate<TRoot, TTarget>> filters = new ArrayList<>(applicabilityRootConditions);

        // Root conditions come first, then whenRoot conditions in call order.
        for (AttributeInfoRuleConditionBuilder<TRoot, TTarget, TAttribute, ?> conditionBuilder : conditionBuilders) {
            filters.add(conditionBuilder.getDomainPredicate());
        }

        return new ApplicabilityRule<TRoot, TTarget>(applicability, filters);
    }

    @Override
    public AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> required() {
        // Delegates to the parent, so this rule's applicability is left as set and a new rule is
        // added.
        return rootBuilder.required();
    }

    @Override
    public AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TAttribute> optional() {
        return rootBuilder.optional();
    }

    @Override
    public DomainAttributeDef getAttribute() {
        throw new RuntimeException("Not supposed to be called here");
    }

    @Override
    public AttributeInfoBuilder<TRoot, TTarget, TAttribute> validate(Predicate<TAttribute>... predicates) {
        throw new RuntimeException("Not supposed to be called here");
    }

}
