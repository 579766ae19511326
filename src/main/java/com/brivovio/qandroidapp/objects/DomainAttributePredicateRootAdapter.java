/*
 * Adapts a single-argument predicate on the root into a two-argument domain predicate; the target
 * is ignored, so the answer depends only on the root.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

public class DomainAttributePredicateRootAdapter<TRoot, TTarget> implements DomainAttributePredicate<TRoot, TTarget> {

    private final Predicate<TRoot> rootPredicate;

    public DomainAttributePredicateRootAdapter(Predicate<TRoot> rootPredicate) {
        this.rootPredicate = rootPredicate;
    }

    @Override
    public boolean execute(TRoot root, TTarget target) {
        return rootPredicate.apply(root);
    }
}
