/*
 * Collects one condition on a value from a DomainAttributeProvider and turns it into a
 * DomainAttributePredicate. It keeps the builders it came from, so required, optional, whenRoot
 * and when hand the fluent chain back to them. The building and validation calls throw a
 * RuntimeException instead. isIn has to run before getDomainPredicate, because condition stays
 * null until isIn sets it.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

import java.util.Arrays;
import java.util.HashSet;

public class AttributeInfoRuleConditionBuilder<TRoot extends DomainAttributeContainer<TRoot>, TTarget extends DomainAttributeContainer<TTarget>, TRootAttribute, TConditionAttribute> implements AttributeInfoBuilder<TRoot, TTarget, TRootAttribute> {

    /**
     * Receives required and optional, so a chain can begin a new rule from inside a condition.
     */
    private final AttributeInfoBuilder<TRoot, TTarget, TRootAttribute> rootBuilder;
    /**
     * Receives whenRoot and when, so further conditions are added to the same applicability rule.
     */
    private final AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TRootAttribute> applicabilityBuilder;
    /**
     * Paired with condition in getDomainPredicate.
     */
    private final DomainAttributeProvider<TRoot, TTarget, TConditionAttribute> valueProvider;
    public Predicate<TConditionAttribute> condition;
    private boolean isId;

    public AttributeInfoRuleConditionBuilder(AttributeInfoBuilder<TRoot, TTarget, TRootAttribute> rootBuilder, AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TRootAttribute> applicabilityBuilder, DomainAttributeProvider<TRoot, TTarget, TConditionAttribute> valueProvider) {
        this.rootBuilder = rootBuilder;
        this.applicabilityBuilder = applicabilityBuilder;
        this.valueProvider = valueProvider;
    }

    @Override
    public AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TRootAttribute> required() {
        return rootBuilder.required();
    }

    @Override
    public AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TRootAttribute> optional() {
        return rootBuilder.optional();
    }

    public <TAttr extends DomainAttributeContainer<TAttr>, TAttr2> AttributeInfoRuleConditionBuilder<TRoot, TTarget, TRootAttribute, TAttr2> whenRoot(DomainAttributeDef<TRoot, TAttr> attr, DomainAttributeDef<TAttr, TAttr2> attr2) {
        return applicabilityBuilder.whenRoot(attr, attr2);
    }

    /**
     * Always throws a RuntimeException, as getAttribute and validate below also do.
     */
    @Override
    public DomainAttributeInfo buildAttributeInfo() {
        throw new RuntimeException("Not supposed to build");
    }

    @Override
    public DomainAttributeDef getAttribute() {
        throw new RuntimeException("Not supposed to call");
    }

    @Override
    public AttributeInfoBuilder<TRoot, TTarget, TRootAttribute> validate(Predicate<TRootAttribute>... validations) {
        throw new RuntimeException("Not supposed to call");
    }

    public void is(Predicate<Integer> validations) {
    }

    /**
     * Replaces any earlier condition with a membership test over the given items. They go into a
     * HashSet, so duplicates collapse; for example isIn(1, 2, 2) keeps {1, 2}. Returns this so the
     * chain can continue.
     */
    public AttributeInfoRuleConditionBuilder<TRoot, TTarget, TRootAttribute, TConditionAttribute> isIn(TConditionAttribute... items) {
        condition = new IsInPredicate<TConditionAttribute>(new HashSet<TConditionAttribute>(Arrays.asList(items)));
        return this;
    }

    public AttributeInfoRuleApplicabilityBuilder<TRoot, TTarget, TRootAttribute> when(Predicate<TRoot> predicate) {
        return applicabilityBuilder.when(predicate);
    }

    /**
     * Captures the current condition object; a later isIn only reassigns the field, so it does not
     * change a predicate that was already built.
     */
    public DomainAttributePredicate<TRoot, TTarget> getDomainPredicate() {
        return new SimpleDomainAttributePredicate<TRoot, TTarget, TConditionAttribute>(valueProvider, condition);
    }
}
