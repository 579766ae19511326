package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;

public class ValidationRule<T> {

    public Predicate<T> ruleFilter;
    public RuleEvaluator<T> ruleEvaluator;

    /**
     * evaluate rule
     *
     * @param value
     * @return - null if the rule does not apply, otherwise the evaluator's result
     */
    public ValidationResult execute(T value) {
        // check filter
        boolean isApplied = ruleFilter.apply(value);

        // execute validation
        if (isApplied) {
            return ruleEvaluator.execute(value);
        } else {
            // A null result means the rule was skipped, which callers must keep apart from
            // success.
            return null;
        }
    }

}
