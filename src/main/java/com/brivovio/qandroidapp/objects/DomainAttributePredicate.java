/*
 * Boolean test over a root object and a target object together.
 */
package com.brivovio.qandroidapp.objects;

public interface DomainAttributePredicate<TRoot, TTarget> {
    boolean execute(TRoot root, TTarget target);
}
