package com.brivovio.qandroidapp.objects;

/**
 * can be any class which implement specific logic and you can use it insted of lambda functions
 *
 * @param <T>
 */
public interface RuleEvaluator<T> {

    /**
     * @param value
     * @return the result of the validation
     */
    ValidationResult execute(T value);
}
