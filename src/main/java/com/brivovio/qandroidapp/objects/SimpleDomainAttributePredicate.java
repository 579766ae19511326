package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

/**
 * @param <TRoot>  - required by provider
 * @param <TTarget> - required by provider
 * @param <TConditionAttribute>   - for what attribute to check the condition for
 */
public class SimpleDomainAttributePredicate<TRoot, TTarget, TConditionAttribute> implements DomainAttributePredicate<TRoot, TTarget> {

    private final DomainAttributeProvider<TRoot, TTarget, TConditionAttribute> valueProvider;

    private final Predicate<TConditionAttribute> predicate;

    public SimpleDomainAttributePredicate(DomainAttributeProvider<TRoot, TTarget, TConditionAttribute> valueProvider,
                                          Predicate<TConditionAttribute> predicate) {
        this.valueProvider = valueProvider;
        this.predicate = predicate;
    }

    @Override
    public boolean execute(TRoot root, TTarget target) {
        // The value may be null when the provider finds nothing; the predicate receives it
        // unchanged and must handle null.
        TConditionAttribute value = valueProvider.get(root, target);
        return predicate.apply(value);
    }

}
