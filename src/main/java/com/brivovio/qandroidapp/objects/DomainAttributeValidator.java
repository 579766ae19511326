/*
 * Generic interface over an attribute type that declares no methods.
 */
package com.brivovio.qandroidapp.objects;

public interface DomainAttributeValidator<TAttribute> {
}
