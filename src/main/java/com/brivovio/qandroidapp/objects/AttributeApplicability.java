/*
 * The two levels an ApplicabilityRule can carry: required or optional.
 */
package com.brivovio.qandroidapp.objects;

public enum AttributeApplicability {
    required,
    optional
}
