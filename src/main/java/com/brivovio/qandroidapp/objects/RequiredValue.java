/*
 * Fails with the required string resource for null; any non-null value passes.
 */
package com.brivovio.qandroidapp.objects;

import com.brivovio.qandroidapp.R;

public class RequiredValue<T> implements RuleEvaluator<T> {
    @Override
    public ValidationResult execute(T value) {
        return value != null ? ValidationResult.success : ValidationResult.failure(R.string.required);
    }
}
