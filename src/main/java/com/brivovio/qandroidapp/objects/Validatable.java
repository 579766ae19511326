package com.brivovio.qandroidapp.objects;

import java.util.List;

/**
 * can be implemented by different domain object to apply validation react depending from an offer category
 *
 * @param <TRoot>
 * @param <TTarget>
 */
public interface Validatable<TRoot, TTarget> {
    /**
     * Problems are added to the caller's errors list instead of being returned.
     */
    void validate(TRoot root, TTarget target, List<ValidationResult> errors);
}
